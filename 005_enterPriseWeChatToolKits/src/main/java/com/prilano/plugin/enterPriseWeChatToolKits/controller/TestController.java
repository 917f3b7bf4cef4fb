/*
 * Exposes one endpoint that looks up the WeChat-to-Jira user record for a fixed WeChat user ID and
 * returns its toString form.
 */
package com.prilano.plugin.enterPriseWeChatToolKits.controller;

import com.prilano.plugin.enterPriseWeChatToolKits.pojo.WeChatAndJiraUserBean;
import com.prilano.plugin.enterPriseWeChatToolKits.service.WeChatAndJiraUserService;

import java.io.IOException;
import java.net.URISyntaxException;

import net.oauth.OAuthException;

import org.json.JSONException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("testController")
public class TestController {

    @Autowired
    WeChatAndJiraUserService weChatAndJiraUserService;

    @RequestMapping("test")
    @ResponseBody
    public String test() throws IOException, OAuthException, JSONException, URISyntaxException {
        // The ID is fixed in code, so the response never depends on the request; a null result
        // from the service throws a NullPointerException on the next line.
        WeChatAndJiraUserBean weChatAndJiraUser = weChatAndJiraUserService.getWeChatAndJiraUserByWeChatUserId("SampleUser");
        return  weChatAndJiraUser.toString();
    }
}
