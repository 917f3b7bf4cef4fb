/*
 * Declares an enum with no constants, so values() is empty.
 */
package com.prilano.plugin.DueDateReminder.constants;

public enum PageEnum {

	;

}
