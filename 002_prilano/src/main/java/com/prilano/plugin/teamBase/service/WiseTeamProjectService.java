/*
 * Declares team-to-project link operations on top of the shared DAO and logical-delete contracts:
 * listing a team's links, saving or deleting from a WiseTeamProjectBean, and finding one link by
 * team and project id.
 */
package com.prilano.plugin.teamBase.service;

import com.prilano.plugin.teamBase.ao.entity.WiseTeamProjectEntity;
import com.prilano.plugin.teamBase.rest.vo.WiseTeamProjectBean;
import com.prilano.plugin.teamBase.service.base.IDaoService;
import com.prilano.plugin.teamBase.service.base.ILogicalDeleteService;

public interface WiseTeamProjectService extends IDaoService<WiseTeamProjectEntity>, ILogicalDeleteService<WiseTeamProjectEntity> {
    WiseTeamProjectEntity[] getProjects(Long teamId);

    WiseTeamProjectEntity save(WiseTeamProjectBean bean);

    WiseTeamProjectEntity[] getProjectByTeamIds(String ids);

    void delete(WiseTeamProjectBean bean);

    WiseTeamProjectEntity getWiseProjectBean(Long teamId, Long projectId);
}
