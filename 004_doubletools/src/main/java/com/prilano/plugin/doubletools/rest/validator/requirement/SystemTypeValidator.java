/*
 * Passes every system type, including null, by always returning true with an empty-message
 * exception.
 */
package com.prilano.plugin.doubletools.rest.validator.requirement;

import com.prilano.plugin.doubletools.rest.validator.Validator;
import com.prilano.plugin.doubletools.rest.validator.ValidatorException;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

/**
 * It has no fields, so ValidatorUtils' caller can build it with the default constructor, unlike
 * ProjectValidator.
 */
@Slf4j
public class SystemTypeValidator implements Validator{

    @Override
    public Pair<Boolean, ValidatorException> validate(@Nullable String systemType) {
        List<String> systemTypeList = new ArrayList<>(5);
        return new ImmutablePair<>(true, new ValidatorException(""));
    }
}
