/*
 * Pairs a response code with a message. Only 0 counts as success and only 1 as a user cancel, so
 * each negative own code and every other service code reads as a failure.
 */
package it.syvelio.android.veer.util.billing;

/**
 * The outcome of a billing operation: the service's response code (0 = OK, 1 = user cancelled, negative
 * codes come from BillingClient itself) and a message.
 */
public class BillingResult {
    int response;
    String message;

    public BillingResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public int getResponse() { return response; }
    public String getMessage() { return message; }

    public boolean isSuccess() { return response == 0; }
    public boolean isUserCancelled() { return response == 1; }

    @Override
    public String toString() {
        return "BillingResult: " + message + " (response " + response + ")";
    }
}
