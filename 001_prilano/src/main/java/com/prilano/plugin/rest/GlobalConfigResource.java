/*
 * Serves the /globalConfig REST endpoints that list, add and delete white-list entries, each
 * delegating to the injected WhiteListServiceImpl. Listing has no permission check, while adding
 * and deleting first require a logged-in Confluence admin and answer 403 otherwise. Adding trims
 * the URL through Utils.urlCutoutStr before both the duplicate check and the save.
 */
package com.prilano.plugin.rest;

import com.prilano.confluence.plugin.common.web.response.Resp;
import com.prilano.plugin.bean.WhiteListBean;
import com.prilano.plugin.service.impl.WhiteListServiceImpl;
import com.prilano.plugin.util.DsdHelper;
import com.prilano.plugin.util.Utils;

import java.beans.ConstructorProperties;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import lombok.RequiredArgsConstructor;

@Path("/globalConfig")
@Consumes({MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_JSON})
@RequiredArgsConstructor(onConstructor = @__({@ConstructorProperties("whiteListService")}))
public class GlobalConfigResource {

    // Set through the Lombok-generated constructor, whose ConstructorProperties entry names this
    // parameter "whiteListService".
    private final WhiteListServiceImpl whiteListService;

    @GET
    @Path("whiteList")
    public Response getAllWhiteList(){
        // No admin check here, so any caller that reaches this endpoint gets every stored entry.
        List<WhiteListBean> allWhiteListBean = whiteListService.getAllWhiteListBean();
        return Resp.ok(allWhiteListBean);
    }

    @POST
    @Path("addWhiteList")
    public Response addWhiteList(WhiteListBean whiteListBean){
        if (!DsdHelper.isConfluenceAdminLogged()) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }
        // The URL is rewritten before the count lookup, so the duplicate check and the saved row
        // use the same form.
        whiteListBean.setUrl(Utils.urlCutoutStr(whiteListBean.getUrl()));
        if (whiteListService.getWhiteListCountByUrl(whiteListBean.getUrl()) == 0){
            whiteListService.addWhiteList(whiteListBean);
            return Resp.ok();
        }
        else {
            // A URL whose count is above zero is rejected with the localized message instead of
            // adding a second row.
            return Resp.err(DsdHelper.getDsdException(DsdHelper.getI18nText("com.prilano.plugin.globalConfig.addVerify")));
        }

    }


    @DELETE
    @Path("deleteWhiteList/{id}")
    public Response deleteWhiteList(@PathParam("id") int id){
        if (!DsdHelper.isConfluenceAdminLogged()) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }
        // The id is not checked for existence first, so OK is returned whenever this call returns
        // without throwing.
        whiteListService.deleteWhiteListById(id);
        return Resp.ok();
    }

}
