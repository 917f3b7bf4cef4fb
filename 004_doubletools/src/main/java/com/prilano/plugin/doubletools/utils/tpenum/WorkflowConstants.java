/*
 * Holds the shared status and transition strings that WorkflowEnum passes to its OAWorkflow
 * entries.
 */
package com.prilano.plugin.doubletools.utils.tpenum;

class WorkflowConstants {
    static String CCD = "发布";
    static String CR01 = "待发布";
    static String CR02 = "已发布";
}
