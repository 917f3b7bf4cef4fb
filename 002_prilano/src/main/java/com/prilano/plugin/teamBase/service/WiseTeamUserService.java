/*
 * Declares team-membership operations on WiseTeamUserEntity: listing a team's rows, saving or
 * deleting from a WiseTeamUserBean, and finding teams by user key or by user groups.
 */
package com.prilano.plugin.teamBase.service;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.user.ApplicationUser;
import com.prilano.plugin.teamBase.ao.entity.WiseTeamUserEntity;
import com.prilano.plugin.teamBase.rest.vo.WiseTeamBean;
import com.prilano.plugin.teamBase.rest.vo.WiseTeamUserBean;
import com.prilano.plugin.teamBase.service.base.IDaoService;
import com.prilano.plugin.teamBase.service.base.ILogicalDeleteService;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface WiseTeamUserService extends IDaoService<WiseTeamUserEntity>, ILogicalDeleteService<WiseTeamUserEntity> {
    WiseTeamUserEntity[] getUsers(Long teamId);

    /**
     * This method and getUsersByTeamId take an Integer team id while getUsers takes Long, so
     * callers holding a Long must narrow it first.
     */
    Map<String, Boolean> getUserKeys(Integer id);

    List<ApplicationUser> getUsersByTeamId(Integer id);

    WiseTeamUserEntity save(WiseTeamUserBean bean);

    void delete(WiseTeamUserBean bean);


    List<Integer> findWiseTeamByKey(String userKey);

    List<WiseTeamBean> findWiseTeamByGroup(Collection<Group> groupsByUser);
}
