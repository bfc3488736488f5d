package it.syvelio.android.veer.util.billing;

/**
 * Exception thrown when something went wrong with in-app billing. An IabException has an associated BillingResult (an error). To get the result that caused this
 * exception to be thrown, call {@link #getResult()}.
 */
public class IabException extends Exception {
    /**
     * The billing result that caused this exception. It is also the source of the exception
     * message.
     */
    BillingResult result;

    public IabException(BillingResult r) {
        this(r, null);
    }

    public IabException(int response, String message) {
        this(new BillingResult(response, message));
    }

    /**
     * r must not be null, because its message becomes this exception's message.
     */
    public IabException(BillingResult r, Exception cause) {
        super(r.getMessage(), cause);
        result = r;
    }

    /**
     * Builds the BillingResult from the response code and message, keeping the cause.
     */
    public IabException(int response, String message, Exception cause) {
        this(new BillingResult(response, message), cause);
    }

    /** Returns the result that triggered this exception. */
    public BillingResult getResult() {
        return result;
    }
}
