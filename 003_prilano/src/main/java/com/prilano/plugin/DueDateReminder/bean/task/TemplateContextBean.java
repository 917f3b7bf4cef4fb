/*
 * Acts as the model map for template rendering: each setter stores its value in a field and also
 * puts it into the map under the field's name, so templates can read fillName, tasks, baseUrl and
 * dsdTempHelper.
 */
package com.prilano.plugin.DueDateReminder.bean.task;

import com.prilano.plugin.DueDateReminder.manager.DsdTempHelper;

import java.util.HashMap;

import lombok.Getter;

/**
 * @PackageName:com.prilano.plugin.DueDateReminder.bean.task
 * @Description: 渲染包信息
 */
@Getter
public class TemplateContextBean extends HashMap<String, Object> {

    /**
     * These fields change only through the setters; calling put directly does not update them, so
     * a field and its map entry can differ.
     */
    private String fillName;
    private TaskClassifyBean tasks;
    private String baseUrl;
    private DsdTempHelper dsdTempHelper;

    public void setFillName(String fillName) {
        this.fillName = fillName;
        put("fillName", fillName);
    }

    public void setTasks(TaskClassifyBean tasks) {
        this.tasks = tasks;
        put("tasks", tasks);
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
        put("baseUrl", baseUrl);
    }

    public void setDsdTempHelper(DsdTempHelper dsdTempHelper) {
        this.dsdTempHelper = dsdTempHelper;
        put("dsdTempHelper", dsdTempHelper);
    }
}
