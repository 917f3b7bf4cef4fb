package com.prilano.plugin.DueDateReminder.bean.slack;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A Slack text object in mrkdwn format.
 */
@Data
@NoArgsConstructor
public class MarkdownBean {
    private String type = "mrkdwn";
    private String text;

    public MarkdownBean(String text) {
        this.text = text;
    }
}
