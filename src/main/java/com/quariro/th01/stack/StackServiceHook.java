/*
 * Callback run on each wafermap after its dies have been stacked.
 */
package com.quariro.th01.stack;

import com.quariro.th01.ThWafermap;

public interface StackServiceHook {
	void afterStack(ThWafermap wafermap);
}
