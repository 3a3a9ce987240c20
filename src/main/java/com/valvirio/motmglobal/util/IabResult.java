package com.valvirio.motmglobal.util;

// The outcome of a billing operation: the store's response code (or IabHelper's own) and a message.
public class IabResult {
	int mResponse;
	String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public boolean isSuccess() {
		// Only 0 counts as success; user cancel and IabHelper's negative codes are failures.
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	public String toString() {
		return "IabResult: " + mMessage + " (response: " + mResponse + ")";
	}
}
