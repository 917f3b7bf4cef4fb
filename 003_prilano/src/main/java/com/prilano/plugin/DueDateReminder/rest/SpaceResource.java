/*
 * Answers space lookups by running a CQL search through DsdSpaceManager, optionally matching a
 * title and leaving out the given keys. Spaces listed in value that the search did not return are
 * then read from Confluence's SpaceManager and appended. The QueryParam body carries the search
 * text, the keys to add and the keys to exclude.
 */
package com.prilano.plugin.DueDateReminder.rest;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.spaces.SpacesQuery;
import com.prilano.confluence.plugin.common.web.response.Resp;
import com.prilano.plugin.DueDateReminder.bean.SpaceBean;
import com.prilano.plugin.DueDateReminder.converter.SpaceConverter;
import com.prilano.plugin.DueDateReminder.manager.DsdSpaceManager;
import com.prilano.plugin.DueDateReminder.utils.Utils;

import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Data;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

@Path("space")
@Consumes({MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_JSON})
public class SpaceResource {

    private final DsdSpaceManager dsdSpaceManager;
    private final SpaceManager spaceManager;
    private static final Logger LOGGER = Logger.getLogger("com.prilano.plugin.DueDateReminder");


    /**
     * Constructor
     */
    @Inject
    public SpaceResource(DsdSpaceManager dsdSpaceManager,final SpaceManager spaceManager) {
        this.dsdSpaceManager=dsdSpaceManager;
        this.spaceManager = spaceManager;

    }

    /**
     * Get spaces by cql, if have value parameter,will get spaces and add to return value.
     */
    @POST
    @Path("getSpaces")
    public Response getSpaces(QueryParam queryParam){
        //Default query spaces
        String cql = "type = \"space\"";
        // The blank check below calls getQ again, so q and that check see the same value only
        // while the body is not changed in between.
        String q = queryParam.getQ();
        //Exclude spaces
        List<String> excludeSpaceKeys = queryParam.getExcludeSpaceKeys();
        if (StringUtils.isNotBlank(queryParam.getQ())){
            //Escape backslashes and quotes so the search text stays inside the CQL string literal
            String escapedQ = q.replace("\\", "\\\\").replace("\"", "\\\"");
            // The title is matched both as a term and as a prefix wildcard. For q "Team" the query
            // becomes (title ~ "Team" OR title ~ "Team*") AND type = "space".
            cql="(title ~ \""+escapedQ+"\" OR title ~ \""+escapedQ+"*\") AND type = \"space\"";
        }
        if (excludeSpaceKeys!=null && excludeSpaceKeys.size()>0){
            // Exclusion keys get the same escaping, and null keys are passed on as null to
            // Utils.listToInStr.
            List<String> escapedKeys = excludeSpaceKeys.stream()
                    .map(key -> key == null ? null : key.replace("\\", "\\\\").replace("\"", "\\\""))
                    .collect(Collectors.toList());
            cql+=" AND space not in ("+ Utils.listToInStr(escapedKeys)+")";
        }
        // Search results come first in the response, and any spaces added from value follow after
        // them.
        List<SpaceBean> spaceBeanList = dsdSpaceManager.getSpaceByCql(cql);
        List<String> spaceKeys = spaceBeanList.stream().map(SpaceBean::getKey).collect(Collectors.toList());
        if (queryParam.getValue()!=null && queryParam.getValue().size()>0){
            //Remove the keys already in the list
            queryParam.getValue().removeIf(spaceKeys::contains);
            if (queryParam.getValue().size()>0){
                // The remaining keys are read directly through SpaceManager, outside the CQL
                // search and its exclusion clause. A key listed in both value and excludeSpaceKeys
                // can therefore still appear in the result.
                List<Space> valueSpaces = spaceManager.getAllSpaces(SpacesQuery.newQuery().withSpaceKeys(queryParam.getValue()).build());
                LOGGER.debug("cs："+valueSpaces);
                for (Space valueSpace : valueSpaces) {
                    valueSpace.getUrlPath();
                    LOGGER.debug("key："+valueSpace.getKey()+"-------Home："+valueSpace.getHomePage()+"-------- URL："+valueSpace.getUrlPath());
                }
                if (CollectionUtils.isNotEmpty(valueSpaces)){
                    spaceBeanList.addAll(valueSpaces.stream().map(SpaceConverter::toBean).collect(Collectors.toList()));
                }
            }
        }
        return Resp.ok(spaceBeanList);
    }

    // Request body for getSpaces. Lombok @Data generates the getters used above, and getSpaces
    // removes entries from value in place.
    @Data
    @XmlAccessorType
    public static class QueryParam{
        private String q;
        private List<String> value;
        private List<String> excludeSpaceKeys;
    }
}
