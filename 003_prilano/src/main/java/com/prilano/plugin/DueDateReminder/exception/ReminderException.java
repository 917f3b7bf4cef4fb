package com.prilano.plugin.DueDateReminder.exception;

import com.prilano.plugin.DueDateReminder.constants.ExceptionEnum;

import lombok.Getter;

/**
 * A reminder configuration error; the message is the error's i18n key.
 */
@Getter
public class ReminderException extends Exception {

    private final ExceptionEnum exceptionEnum;

    public ReminderException(ExceptionEnum exceptionEnum) {
        super(exceptionEnum.getMessageKey());
        this.exceptionEnum = exceptionEnum;
    }
}
