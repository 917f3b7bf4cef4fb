/*
 * First knowledge-base step: it answers with a prompt and records in the per-user cache that the
 * user is on home page 2 at step 1, so the next message is routed onward. Both entry points refuse
 * a user whose Jira username equals the empty string; a null username passes that check.
 */
package com.prilano.plugin.enterPriseWeChatToolKits.service.knowledgebase.impl;

import com.prilano.plugin.enterPriseWeChatToolKits.enums.WeChatConstantEnum;
import com.prilano.plugin.enterPriseWeChatToolKits.pojo.WeChatAndJiraUserBean;
import com.prilano.plugin.enterPriseWeChatToolKits.service.InterfaceDataService;
import com.prilano.plugin.enterPriseWeChatToolKits.service.impl.WeChatUserDataServiceImpl;
import com.prilano.plugin.enterPriseWeChatToolKits.service.knowledgebase.KnowledgeBaseService;

import java.util.Objects;

/**
 * @Description: jira知识库 首页 实现类
 */
public class KnowledgeBaseStepOneImpl extends WeChatUserDataServiceImpl implements KnowledgeBaseService {

    /**
     * @Description: 服务方法-
     * @param homePage 1-首页 2-知识库 3-我的 4-快速创建
     * @param step 服务类型得细分步骤 默认第一步
     * @param user 当前jira用户，包括微信id
     */
    @Override
    public StringBuilder showMessage(int homePage, int step, WeChatAndJiraUserBean user,String content, InterfaceDataService interfaceDataService,String localPath){
        StringBuilder message = new StringBuilder();
        if(Objects.equals(user.getJiraUserName(), "")){
            return message.append("当前用户信息错误");
        }
        // The builder is replaced rather than appended to, so only the prompt text is returned.
        message = new StringBuilder("您正在进行快查询知识库;");
        message.append("\n\n").append("请输入您需要查询的内容");
        // 设置选择的服务类型 快速查询
        setUserCache(user.getWeChatUserId(), WeChatConstantEnum.STEP.getValue(), 1);
        // Both values are keyed by WeChat user id; later steps read this cache to decide which
        // handler runs.
        setUserCache(user.getWeChatUserId(), WeChatConstantEnum.HOME_PAGE.getValue(), 2);
        return message;
    }

    @Override
    public StringBuilder getStepOperate(int homePage, int step, WeChatAndJiraUserBean user, String localPath, String content, InterfaceDataService interfaceDataService) {
        // This leaves the cache in the same state as showMessage (home page 2, step 1), so either
        // entry point leads to the same next step; only the reply text differs.
        StringBuilder message = new StringBuilder();
        if(Objects.equals(user.getJiraUserName(), "")){
            return message.append("当前用户信息错误");
        }
        message = new StringBuilder("您正在进行快速创建请求;");
        message .append("\n\n").append("以下为您推荐常用请求类型，如无您需要的类型。请输入类型名称查询");
        message.append("\n\n").append("输入\"门户\"显示门户列表信息");
        // 设置选择的服务类型 快速查询
        setUserCache(user.getWeChatUserId(), WeChatConstantEnum.STEP.getValue(), 1);
        setUserCache(user.getWeChatUserId(), WeChatConstantEnum.HOME_PAGE.getValue(), 2);
        return message;
    }

    /**
     * @Description: 返回首页
     * @param user 当前jira用户，包括微信id
     */
    @Override
    public StringBuilder returnHome(WeChatAndJiraUserBean user){
        // Delegates unchanged to the inherited home-menu text.
        return super.returnHome(user);
    }

}
