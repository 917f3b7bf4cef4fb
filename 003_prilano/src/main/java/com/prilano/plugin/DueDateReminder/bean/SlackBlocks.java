package com.prilano.plugin.DueDateReminder.bean;

import com.alibaba.fastjson2.JSONObject;

/**
 * One Slack layout block as read from Json/slackTemplate.json; any block shape is kept as it is.
 */
public class SlackBlocks extends JSONObject {
}
