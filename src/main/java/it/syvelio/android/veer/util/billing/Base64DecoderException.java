package it.syvelio.android.veer.util.billing;

/**
 * Exception thrown by the Base64 decoder.
 */
public class Base64DecoderException extends Exception {
    public Base64DecoderException() {
        super();
    }

    /**
     * Carries a detail message describing the decode failure.
     */
    public Base64DecoderException(String s) {
        super(s);
    }
}
