/*
 * Declares reads and writes for WeChatAndJiraUserBean records that pair a chat user id with a Jira
 * user key and email, including bind, unbind, reject and upsert operations that report success as
 * a boolean. Many methods declare URISyntaxException, OAuthException, JSONException and
 * IOException, so callers must catch or propagate them; the rest declare no checked exceptions.
 */
package com.prilano.plugin.enterPriseWeChatToolKits.service;

import com.prilano.plugin.enterPriseWeChatToolKits.pojo.WeChatAndJiraUserBean;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;

import net.oauth.OAuthException;

import org.json.JSONException;

public interface WeChatAndJiraUserService {
    Map<String, WeChatAndJiraUserBean> getMapforWeChatAndJiraUser();

    /**
     * Overload of the no-argument getWeChatAndJiraUser below; only this one takes a Jira token and
     * declares checked exceptions.
     */
    List<WeChatAndJiraUserBean> getWeChatAndJiraUser(String jiraToken) throws URISyntaxException, OAuthException, JSONException, IOException;

    List<WeChatAndJiraUserBean> getNotBindUser(String jiraToken);

    boolean bindUser(String emailAddress, String weChatId) throws URISyntaxException, OAuthException, JSONException, IOException;

    List<WeChatAndJiraUserBean> getWeChatAndJiraUserByBindAndApprove() throws URISyntaxException, OAuthException, JSONException, IOException;

    WeChatAndJiraUserBean getWeChatAndJiraUserByWeChatUserId(String weChatUserId) throws URISyntaxException, OAuthException, JSONException, IOException;

    WeChatAndJiraUserBean getWeChatAndJiraUserByJiraUserKey(String jiraUserKey) throws URISyntaxException, OAuthException, JSONException, IOException;

    List<WeChatAndJiraUserBean> getWeChatAndJiraUser();

    boolean doUnBind(String weChatUserId) throws URISyntaxException, OAuthException, JSONException, IOException;

    boolean rejectBindApplication(String weChatUserId) throws URISyntaxException, OAuthException, JSONException, IOException;

    WeChatAndJiraUserBean getWeChatAndJiraUserByJiraUserEmail(String jiraUserEmail);

    boolean createOrUpdateByWeChatUserId(WeChatAndJiraUserBean weChatAndJiraUserBean);

    boolean createOrUpdateByJiraUserKey(WeChatAndJiraUserBean weChatAndJiraUserBean);

    /**
     * Takes the token first and the email second; swapping the two Strings still compiles.
     */
    boolean updateJiraAccessToken(String jiraAccessToken, String jiraUserEmail);

    List<WeChatAndJiraUserBean> getApproveStateInfo();
}
