/*
 * Declares team lookups, paging, saving, deletion and permission checks on WiseTeamEntity, on top
 * of the shared DAO and logical-delete contracts. Team ids are Long everywhere except
 * findReportByTeamId, which takes Integer, so callers holding a Long must narrow it.
 */
package com.prilano.plugin.teamBase.service;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.PageRequest;
import com.atlassian.jira.util.json.JSONException;
import com.prilano.plugin.teamBase.ao.entity.WiseTeamEntity;
import com.prilano.plugin.teamBase.rest.vo.WiseTeamBean;
import com.prilano.plugin.teamBase.service.base.IDaoService;
import com.prilano.plugin.teamBase.service.base.ILogicalDeleteService;

import java.util.List;
import java.util.Map;

public interface WiseTeamService extends IDaoService<WiseTeamEntity>, ILogicalDeleteService<WiseTeamEntity> {
    WiseTeamEntity[] getWiseTeams();

    List<WiseTeamBean> getWiseTeamsByName(String search);

    /**
     * Paged results come back as an untyped Map rather than a list, so callers must know its keys
     * and cast its values; getWiseTeamByUserKey returns the same shape.
     */
    Map<String, Object> getPageWiseTeams(PageRequest pageRequest, String search, Integer teamType, Boolean isCurrentUser);

    WiseTeamEntity[] getWiseTeamsByTeamIds(String ids);

    WiseTeamEntity getWiseTeamByTeamId(Long id);

    Map<String, Object> getWiseTeamByUserKey(PageRequest pageRequest, String userKey, Integer teamType, Boolean isCurrentUser);

    List<WiseTeamBean> getWiseTeamByUser(ApplicationUser user);

    WiseTeamEntity findOneTeamByName(WiseTeamBean bean);

    WiseTeamEntity saveWiseTeam(WiseTeamBean bean);

    WiseTeamEntity deleteTeam(Long id);

    /**
     * @param id: team id
     */
    Boolean findReportByTeamId(Integer id) throws JSONException;

    Boolean whetherOperateTeam(Long teamId);


    List<WiseTeamBean> findTeamAndTeamUserBean();

    List<WiseTeamBean> findTeamAndTeamProjectBean();

    List<WiseTeamBean> findWiseTeamNotProject();
}
