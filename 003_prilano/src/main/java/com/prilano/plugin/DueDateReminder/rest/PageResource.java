/*
 * REST resource under /page whose single method, getPages, returns an empty success response
 * without reading any input or state.
 */
package com.prilano.plugin.DueDateReminder.rest;

import com.prilano.confluence.plugin.common.web.response.Resp;

import javax.ws.rs.Consumes;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/page")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class PageResource {

    @Path("getPages")
    public Response getPages(){
        return Resp.ok();
    }

}
