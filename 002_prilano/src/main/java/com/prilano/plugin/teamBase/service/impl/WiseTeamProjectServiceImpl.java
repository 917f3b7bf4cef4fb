/*
 * Maintains team-to-project link rows (WiseTeamProjectEntity) through the ao helper inherited from
 * BaseService, exported as WiseTeamProjectService under the name wiseTeamProjectService. The
 * private getWiseTeamProject lookup by team id plus project id drives save, which creates the link
 * when it is missing and otherwise saves the found row, and delete, which removes the found row
 * and does nothing when there is none. getProjects and getProjectByTeamIds read links for one team
 * or for a comma-separated list of team ids, parsed by the same quote-aware splitter
 * GlobalSettingServiceImpl uses.
 */
package com.prilano.plugin.teamBase.service.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.prilano.jira.plugin.common.ao.DBParamBuilder;
import com.prilano.plugin.teamBase.ao.entity.WiseTeamProjectEntity;
import com.prilano.plugin.teamBase.rest.vo.WiseTeamProjectBean;
import com.prilano.plugin.teamBase.service.WiseTeamProjectService;
import com.prilano.plugin.teamBase.service.base.BaseService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

import net.java.ao.DBParam;
import net.java.ao.Query;

@ExportAsService(WiseTeamProjectService.class)
@Named("wiseTeamProjectService")
public class WiseTeamProjectServiceImpl extends BaseService<WiseTeamProjectEntity> implements WiseTeamProjectService {

    @Inject
    public WiseTeamProjectServiceImpl(@ComponentImport ActiveObjects ao) {
        super(ao);
    }

    @Override
    public WiseTeamProjectEntity[] getProjects(Long id) {
        // Returns all links of one team, as an empty array when it has none.
        Query query = Query.select().where(String.format("%s = ?", WiseTeamProjectEntity.COLUMN.TEAM_ID), id);
        WiseTeamProjectEntity[] wiseTeamProjectEntities = this.ao.findLogical(WiseTeamProjectEntity.class, query);
        return wiseTeamProjectEntities;
    }

    @Override
    public WiseTeamProjectEntity save(WiseTeamProjectBean bean) {
        // An existing link with the same team and project ids is reused, so repeated saves do not
        // add duplicate rows.
        WiseTeamProjectEntity wiseTeamProject = getWiseTeamProject(bean);
        if (wiseTeamProject == null) {
            DBParam[] teamParams = new DBParamBuilder()
                    .append(WiseTeamProjectEntity.COLUMN.TEAM_ID, bean.getTeamId())
                    .append(WiseTeamProjectEntity.COLUMN.PROJECT_ID, bean.getProjectId())
                    .build();
            return this.ao.create(WiseTeamProjectEntity.class, teamParams);
        } else {
            // 存在则更新
            final WiseTeamProjectEntity entity = this.ao.get(WiseTeamProjectEntity.class, wiseTeamProject.getID());
            entity.setTeamId(bean.getTeamId());
            entity.setProjectId(bean.getProjectId());
            entity.save();
            return entity;
        }
    }

    @Override
    public WiseTeamProjectEntity[] getProjectByTeamIds(String teamIds) {
        List<Long> teamIdList = new ArrayList<>();
        for (String teamId : splitInList(teamIds)) {
            // Each item must parse as a long: "1, 2" gives [1, 2] and "TEAM_ID in (?, ?)", while a
            // non-numeric item such as "x" throws NumberFormatException before any query runs.
            teamIdList.add(Long.valueOf(teamId));
        }
        // With no ids the method returns early instead of building "TEAM_ID in ()", which is not
        // valid SQL.
        if (teamIdList.isEmpty()) {
            return new WiseTeamProjectEntity[0];
        }
        String placeholders = String.join(", ", Collections.nCopies(teamIdList.size(), "?"));
        Query query = Query.select().where(String.format("%s in (%s)", WiseTeamProjectEntity.COLUMN.TEAM_ID, placeholders), teamIdList.toArray());
        WiseTeamProjectEntity[] wiseTeamProjectEntities = this.ao.findLogical(WiseTeamProjectEntity.class, query);
        return wiseTeamProjectEntities;
    }

    /**
     * Same splitter as in GlobalSettingServiceImpl: single quotes group text, a doubled quote
     * inside quotes is a literal quote, whitespace outside quotes is dropped and empty items are
     * skipped, so "1,,2" gives [1, 2].
     */
    private static List<String> splitInList(String values) {
        List<String> result = new ArrayList<>();
        if (values == null) {
            return result;
        }
        StringBuilder current = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < values.length(); i++) {
            char c = values.charAt(i);
            if (c == '\'') {
                if (quoted && i + 1 < values.length() && values.charAt(i + 1) == '\'') {
                    current.append(c);
                    i++;
                } else {
                    quoted = !quoted;
                }
            } else if (c == ',' && !quoted) {
                if (current.length() > 0) {
                    result.add(current.toString());
                }
                current.setLength(0);
            } else if (quoted || !Character.isWhitespace(c)) {
                current.append(c);
            }
        }
        if (current.length() > 0) {
            result.add(current.toString());
        }
        return result;
    }

    @Override
    public void delete(WiseTeamProjectBean bean) {

        // A link that is not found is ignored, so deleting a missing link is a no-op.
        WiseTeamProjectEntity entity = getWiseTeamProject(bean);
        if (entity != null) {
            WiseTeamProjectEntity wiseTeamProjectEntity = this.ao.get(WiseTeamProjectEntity.class, entity.getID());
            // Throws only when the row matched by the lookup can no longer be fetched by its ID.
            if (wiseTeamProjectEntity == null) {
                throw new IllegalArgumentException("没有该 wiseTeamProject");
            } else {
                this.ao.delete(wiseTeamProjectEntity);
            }
        }
    }

    @Override
    public WiseTeamProjectEntity getWiseProjectBean(Long teamId, Long projectId) {

        // Returns the first row matching both ids, or null; this is the same query as
        // getWiseTeamProject, taking the ids directly.
        Query query = Query.select().where(String.format("%s = ? AND %s = ?", WiseTeamProjectEntity.COLUMN.TEAM_ID, WiseTeamProjectEntity.COLUMN.PROJECT_ID),
                teamId, projectId);
        WiseTeamProjectEntity[] wiseTeamProjectEntities = this.ao.findLogical(WiseTeamProjectEntity.class, query);
        if (wiseTeamProjectEntities.length > 0) {
            return wiseTeamProjectEntities[0];
        } else {
            return null;
        }
    }
    
    /**
     * Shared by save and delete: finds the first link whose team and project ids equal the bean's,
     * or returns null.
     */
    private WiseTeamProjectEntity getWiseTeamProject(WiseTeamProjectBean bean) {

        Query query = Query.select()
                .where(String.format("%s = ? AND %s = ?", WiseTeamProjectEntity.COLUMN.TEAM_ID, WiseTeamProjectEntity.COLUMN.PROJECT_ID),
                        bean.getTeamId(), bean.getProjectId());
        WiseTeamProjectEntity[] wiseTeamProjectEntities = this.ao.findLogical(WiseTeamProjectEntity.class, query);
        if (wiseTeamProjectEntities.length > 0) {
            return wiseTeamProjectEntities[0];
        }
        return null;
    }
}
