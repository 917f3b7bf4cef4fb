package com.prilano.plugin.enterPriseWeChatToolKits.pojo;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

/**
 * 描述：企业微信用户实体Bean result/list返回的数据
 */
@Getter
@Setter
@AllArgsConstructor
public class WeChatUser {

    /**
     * userId	成员UserID。对应管理端的账号，企业内必须唯一。不区分大小写，长度为1~64个字节
     */
    private String weChatUserId;
    /**
     * name	成员名称。
     * 长度为1~64个utf8字符
     */
    private String name;

    /**
     * mobile	手机号码。
     * 企业内必须唯一，mobile/email二者不能同时为空。
     */
    private String mobile;

    /**
     * email	邮箱。
     * 长度6~64个字节，且为有效的email格式。
     * 企业内必须唯一，mobile/email二者不能同时为空。
     */
    private String email;

    /**
     * department	成员所属部门id列表，仅返回该应用有查看权限的部门id
     */
    private List<WeChatDepartment> depts;

    /**
     * A single department id kept alongside the depts list; nothing in this class keeps them
     * consistent.
     */
    private String deptId;

}
