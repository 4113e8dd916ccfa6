/*
 * Wraps an ErrorResponse as a checked exception whose message comes from that error. Each
 * constructor chains to the (ErrorResponse, Exception) one, and the status-code forms build the
 * ErrorResponse first.
 */
package com.evdarix.lib.mlkc.utilities.billing.core;

public class BillingException extends Exception {

    final ErrorResponse error;

    public BillingException(final ErrorResponse error) {
        this(error, null);
    }

    public BillingException(final int statusCode, final String statusDescription) {
        this(new ErrorResponse(statusCode, statusDescription));
    }

    public BillingException(final ErrorResponse error, final Exception cause) {
        // The error must not be null, because its message is read before the field is set.
        super(error.getMessage(), cause);
        this.error = error;
    }

    public BillingException(final int statusCode, final String statusDescription, final Exception cause) {
        this(new ErrorResponse(statusCode, statusDescription), cause);
    }

    public ErrorResponse getError() {
        return this.error;
    }

}
