/*
 * Unchecked exception carrying a validation message; the shown validators return it rather than
 * throw it.
 */
package com.prilano.plugin.doubletools.rest.validator;

public class ValidatorException extends RuntimeException {

    public ValidatorException(String string) {
        super(string);
    }
}
