/*
 * Describes a message sent to a WeChat group chat by a chat id, a message type and a safe flag,
 * with plain accessors and a labelled toString.
 */
package com.prilano.plugin.enterPriseWeChatToolKits.beans;

import com.alibaba.fastjson.JSONObject;

/**
 * The WeChat-group-chat message description
 */
public class WeChatGroupChatSendMessageBean {

    private String chatid;

    private String msgtype;

    private Integer safe;

    /**
     * Only assigns the three fields, yet the declared Exception still forces every caller to catch
     * or declare it.
     */
    public WeChatGroupChatSendMessageBean(String chatid, String msgtype, Integer safe) throws Exception {
        this.chatid = chatid;

        this.msgtype = msgtype;

        this.safe = safe;
    }

    public WeChatGroupChatSendMessageBean() {
    }

    public String getChatid() {
        return chatid;
    }

    public void setChatid(String chatid) {
        this.chatid = chatid;
    }

    public String getMsgtype() {
        return msgtype;
    }

    public void setMsgtype(String msgtype) {
        this.msgtype = msgtype;
    }

    public Integer getSafe() {
        return safe;
    }

    public void setSafe(Integer safe) {
        this.safe = safe;
    }

    /**
     * Unlike the other beans, prefixes the class name before the braces.
     */
    @Override
    public String toString() {
        return "WeChatGroupChatSendMessageBean{" +
                "chatid='" + chatid + '\'' +
                ", msgtype='" + msgtype + '\'' +
                ", safe=" + safe +
                '}';
    }

    /**
     * Standalone entry point that prints a three-element String array as JSON through fastjson and
     * uses none of this class's state.
     */
    public static void main(String[] args) {
        String[] sdf = new String[]{"1","4","sad"};
        System.out.println(JSONObject.toJSONString(sdf));
    }
}
