/*
 * Returns an encrypted token built by TokenUtil from a username and Jira and Confluence URLs given
 * as query parameters. Besides the admin RequirePermission annotation, the method checks the
 * calling user itself.
 */
package com.prilano.plugin.rest;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.RequirePermission;
import com.prilano.confluence.plugin.common.web.response.Resp;
import com.prilano.plugin.util.DsdHelper;
import com.prilano.plugin.util.TokenUtil;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/test")
@Consumes({MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_JSON})
public class TestResource {

    @GET
    @Path("/getTestToken")
    @RequirePermission("admin")
    public Response getTestToken(@QueryParam("username") String username, @QueryParam("jiraUrl") String jiraUrl,
                                 @QueryParam("confluenceUrl") String confluenceUrl)
    {
        ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();
        // Because && binds tighter than ||, the request is refused when nobody is logged in, or
        // when the name differs from username and the caller is not an admin. So "alice" asking
        // for "bob" without admin rights gets 403, while "alice" asking for "alice" passes.
        if (currentUser == null || !currentUser.getName().equals(username) && !DsdHelper.isConfluenceAdminLogged()) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }
        String token = TokenUtil.getEncryptToken(username,jiraUrl,confluenceUrl);
        return Resp.ok(token);
    }

}
