/*
 * Declares no members; all its state and behaviour come from AbstractTemplate.
 */
package com.prilano.plugin.DueDateReminder.bean;

import com.prilano.plugin.DueDateReminder.bean.base.AbstractTemplate;

public class EmailTemplate extends AbstractTemplate {
}
