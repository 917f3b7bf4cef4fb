/*
 * Contract for checking one possibly null string and returning a pass flag paired with an
 * exception that carries the message.
 */
package com.prilano.plugin.doubletools.rest.validator;

import javax.annotation.Nullable;

import org.apache.commons.lang3.tuple.Pair;

public interface Validator {

    Pair<Boolean, ValidatorException> validate(@Nullable String input);
}
