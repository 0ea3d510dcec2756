/*
 * A checked exception type that adds no fields, constructors or methods.
 */
package com.quariro.th01;

public class PropertyNotFoundException extends Exception {
}
