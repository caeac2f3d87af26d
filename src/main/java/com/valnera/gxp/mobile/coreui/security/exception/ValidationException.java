package com.valnera.gxp.mobile.coreui.security.exception;

/**
 * An exception indicating that an attempt to validate data has failed. The thrower must explain in detail why the
 * validation failed and include this explanation in the error message.
 */
public class ValidationException extends Exception {
    /**
     * Constructor.
     *
     * @param errorMessage Details about why a validation failed.
     */
    public ValidationException(String errorMessage) {
        super(errorMessage);
    }
}
