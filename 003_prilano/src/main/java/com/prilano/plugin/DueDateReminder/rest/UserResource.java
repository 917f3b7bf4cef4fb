/*
 * Provides JSON endpoints under the user path that resolve a comma-separated list of user keys to
 * user beans and run a combined user and group search. Key lookups go through the user accessor,
 * while the search is handed straight to the plugin's user manager; both return their results
 * through Resp.ok.
 */
package com.prilano.plugin.DueDateReminder.rest;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.user.EntityException;
import com.prilano.confluence.plugin.common.web.response.Resp;
import com.prilano.plugin.DueDateReminder.bean.ConfluenceUserBean;
import com.prilano.plugin.DueDateReminder.manager.DsdUserManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("user")
@Consumes({MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_JSON})
public class UserResource {

    private final UserAccessor userAccessor;

    private final DsdUserManager userManager;

    @Inject
    public UserResource(UserAccessor userAccessor, DsdUserManager userManager) {
        this.userAccessor =userAccessor;
        this.userManager = userManager;
    }

    @POST
    @Path("/getUsersByKeys")
    public Response getUsersByKeys(Map<String, String> map){
        String keys = map.get("keys");
        // Keys are split on commas with no trimming, so "a,b" gives two lookups and a key written
        // with a leading space is looked up with that space.
        String[] keyArr = keys.split(","); // 每个key
        List<ConfluenceUserBean> usersList = new ArrayList<>();
        for (String key : keyArr){
            ConfluenceUser user = userAccessor.getUserByKey(new UserKey(key));
            // Unknown keys are skipped silently, so the list follows the input order but may be
            // shorter than the number of keys sent.
            if (user != null) {
                ConfluenceUserBean userBean = new ConfluenceUserBean(user);
                usersList.add(userBean);
            }
        }
        return Resp.ok(usersList);
    }


    /**
     * @param param   q:(String) 查询关键字, value:(String) 查询选项
     * @return 用户与用户组信息的映射
     */
    @POST
    @Path("getUserAndGroup")
    public Response getUserAndGroup(Map<String, String> param) throws EntityException {
        String q = param.get("q");
        String value = param.get("value");
        // q and value are passed on exactly as read from the body, including null when absent, and
        // an EntityException from the manager propagates out.
        Map<String, List<Object>> userGroupMap = userManager.getUserGroupMap(q, value);
        return Resp.ok(userGroupMap);
    }
}
