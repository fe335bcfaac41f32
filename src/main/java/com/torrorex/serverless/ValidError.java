/*
 * Unchecked exception, so it can be thrown without a throws clause; its constructors mirror
 * RuntimeException's message and cause forms.
 */
package com.torrorex.serverless;

public class ValidError extends RuntimeException {

    public ValidError() {
    }

    public ValidError(String message) {
        super(message);
    }

    public ValidError(String message, Throwable cause) {
        super(message, cause);
    }

    public ValidError(Throwable cause) {
        super(cause);
    }

}
