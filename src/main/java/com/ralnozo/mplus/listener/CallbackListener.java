/*
 * Callback pair that reports a string result on success or on failure.
 */
package com.ralnozo.mplus.listener;

public interface CallbackListener{
	void onSuccess(String result);
	void onFailure(String result);
}
