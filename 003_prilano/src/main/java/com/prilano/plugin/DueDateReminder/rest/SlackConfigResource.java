/*
 * Exposes JSON endpoints under slack that read and save the Slack configuration through
 * SlackConfigServiceImpl and send a test message through SlackUtil. For the test send, missing
 * input is reported as i18n messages wrapped by DsdHelper instead of being thrown.
 */
package com.prilano.plugin.DueDateReminder.rest;

import com.prilano.confluence.plugin.common.web.response.Resp;
import com.prilano.plugin.DueDateReminder.ao.SlackConfigEntity;
import com.prilano.plugin.DueDateReminder.ao.service.impl.SlackConfigServiceImpl;
import com.prilano.plugin.DueDateReminder.bean.SlackConfigBean;
import com.prilano.plugin.DueDateReminder.converter.SlackConfigConverter;
import com.prilano.plugin.DueDateReminder.utils.DsdHelper;
import com.prilano.plugin.DueDateReminder.utils.slack.SlackUtil;

import java.io.IOException;
import java.util.Map;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;

@Path("slack")
@Consumes({MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_JSON})
public class SlackConfigResource {

    private final SlackConfigServiceImpl slackConfigService;

    @Inject
    public SlackConfigResource(SlackConfigServiceImpl slackConfigService) {
        this.slackConfigService = slackConfigService;
    }

    @GET
    @Path("/slackConfig")
    public Response getSlackConfig(){
        SlackConfigEntity slackConfig = slackConfigService.getSlackConfig();
        // When no config is stored the response is an empty ok, so callers must handle a missing
        // body.
        if (slackConfig!=null){
            return Resp.ok(SlackConfigConverter.convertBean(slackConfig));
        }else{
            return Resp.ok();
        }
    }

    @POST
    @Path("/add")
    public Response addSlackConfig(SlackConfigBean slackConfigBean){
        // The bean goes to the service with no checks here, and the response carries no data.
        slackConfigService.addSlackConfig(slackConfigBean);
        return Resp.ok();
    }

    // Checks run in a fixed order: missing body first, then token, then email, each with its own
    // i18n error. Only when both token and email are non-empty is the i18n test text sent and
    // SlackUtil's result map returned. An IOException from sending is not caught here and passes
    // to the REST layer.
    @POST
    @Path("/send")
    public Response sendSlack(Map<String,String> requestMap) throws IOException {
        if (requestMap!=null){
            String token = requestMap.get("token");
            String email = requestMap.get("email");
            if (StringUtils.isEmpty(token)){
                return Resp.err(DsdHelper.getDsdException(DsdHelper.getI18nText("com.prilano.plugin.dueDateReminder.slackTokenError")));
            }else if (StringUtils.isEmpty(email)){
                return Resp.err(DsdHelper.getDsdException(DsdHelper.getI18nText("com.prilano.plugin.dueDateReminder.slackConfigSendEmailError")));
            }else{
                Map<String,Object> response = SlackUtil.sendSlackMsg(token,email, DsdHelper.getI18nText("com.prilano.plugin.dueDateReminder.slackSendTestContent"),0);
                return Resp.ok(response);
            }
        }else{
            return Resp.err(DsdHelper.getDsdException(DsdHelper.getI18nText("com.prilano.plugin.dueDateReminder.slackConfigParam")));
        }
    }
}
