/*
 * Plain enum naming six kinds of validation, with no other members.
 */
package com.quariro.th01.impl;

public enum Validation {
	Validation,
	InternalValidation,
	Info,
	ControlPlan,
	ExtraPassFail,
	ExtraInfo
}
