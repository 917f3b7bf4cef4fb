package com.prilano.plugin.DueDateReminder.manager;

import com.atlassian.confluence.api.model.content.Space;
import com.atlassian.confluence.api.service.search.CQLSearchService;
import com.atlassian.confluence.spaces.SpaceManager;
import com.prilano.plugin.DueDateReminder.bean.SpaceBean;
import com.prilano.plugin.DueDateReminder.converter.SpaceConverter;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;

/**
 * Space lookups for the space pickers and the task schemes.
 */
@AllArgsConstructor
public class DsdSpaceManager {

    private final SpaceManager spaceManager;
    private final CQLSearchService cqlSearchService;

    /**
     * The spaces a CQL query finds, e.g. {@code type = "space"}.
     */
    public List<SpaceBean> getSpaceByCql(String cql) {
        List<SpaceBean> spaceBeans = new ArrayList<>();
        for (Space space : cqlSearchService.searchSpaces(cql).getResults()) {
            SpaceBean spaceBean = SpaceConverter.toBean(space);
            com.atlassian.confluence.spaces.Space found = spaceManager.getSpace(space.getKey());
            if (found != null) {
                spaceBean.setId(found.getId());
            }
            spaceBeans.add(spaceBean);
        }
        return spaceBeans;
    }

    /**
     * The existing spaces of the given keys, in the order of the keys; unknown keys are left out.
     */
    public List<SpaceBean> getSpaceByKeys(List<String> spaceKeys) {
        List<SpaceBean> spaceBeans = new ArrayList<>();
        for (String spaceKey : spaceKeys) {
            com.atlassian.confluence.spaces.Space space = spaceManager.getSpace(spaceKey);
            if (space != null) {
                spaceBeans.add(SpaceConverter.toBean(space));
            }
        }
        return spaceBeans;
    }
}
