package com.prilano.plugin.DueDateReminder.bean.base;

/**
 * @ Title AbstractTemplate
 */
public abstract class AbstractTemplate {

}
