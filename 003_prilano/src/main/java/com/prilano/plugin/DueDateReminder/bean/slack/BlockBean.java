package com.prilano.plugin.DueDateReminder.bean.slack;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A Slack layout block ("section" with a text, or "divider").
 */
@Data
@NoArgsConstructor
public class BlockBean {
    private String type;
    private MarkdownBean text;

    public BlockBean(String type) {
        this.type = type;
    }
}
