/*
 * Pairs a response code with a text built from IabHelper's code descriptions; success means
 * exactly code 0, and every other code is a failure.
 */
package com.evdarix.lib.mlkc.utilities.billing.core;

/**
 * Outcome of a billing operation: the store's response code (0 for success, negative for the
 * helper's own errors) and a message that also names that code.
 */
public class ErrorResponse {

    private final int response;

    private final String message;

    public ErrorResponse(final int response, final String message) {
        this.response = response;
        // A null or blank message leaves only the description; otherwise the description is
        // appended, e.g. code 3 with "Unable to buy item" gives "Unable to buy item (response:
        // 3:Billing Unavailable)".
        if (message == null || message.trim().length() == 0) {
            this.message = IabHelper.getResponseDesc(response);
        } else {
            this.message = message + " (response: " + IabHelper.getResponseDesc(response) + ")";
        }
    }

    public String getMessage() {
        return this.message;
    }

    public boolean isSuccess() {
        return this.response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "ErrorResponse: " + getMessage();
    }

}
