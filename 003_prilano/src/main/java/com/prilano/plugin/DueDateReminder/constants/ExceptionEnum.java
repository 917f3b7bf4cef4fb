package com.prilano.plugin.DueDateReminder.constants;

import lombok.Getter;

/**
 * Reminder errors, each with its i18n message key.
 */
public enum ExceptionEnum {

    REMINDER_CONFIG_REQUIRED("com.prilano.message.exception.reminderConfigRequired");

    @Getter
    private final String messageKey;

    ExceptionEnum(String messageKey) {
        this.messageKey = messageKey;
    }
}
