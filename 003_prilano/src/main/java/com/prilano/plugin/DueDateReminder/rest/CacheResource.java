/*
 * Stores a value under a two-part key through CacheHelper via a JSON POST, and reads it back by
 * the same two keys given as path segments.
 */
package com.prilano.plugin.DueDateReminder.rest;

import com.prilano.confluence.plugin.common.web.response.Resp;
import com.prilano.plugin.DueDateReminder.utils.CacheHelper;

import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("cache")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class CacheResource {

    @POST
    @Path("/saveCache")
    public Response saveCache(Map<String,Object> map){
        // Both key1 and key2 must be in the body because toString is called on each, while value
        // is passed on unconverted.
        CacheHelper.saveCache(map.get("key1").toString(),map.get("key2").toString(),map.get("value"));
        return Resp.ok();
    }

    @GET
    @Path("/getCache/{key1}/{key2}")
    public Response deleteTimeFormat(@PathParam("key1") String key1,@PathParam("key2") String key2){
        Object cache = CacheHelper.getCache(key1, key2);
        // A missing entry still answers with the no-argument Resp.ok rather than an error, so
        // callers tell a miss by the absent payload.
        if(cache!=null){
            return Resp.ok(cache);
        }else {
            return Resp.ok();
        }
    }
}
