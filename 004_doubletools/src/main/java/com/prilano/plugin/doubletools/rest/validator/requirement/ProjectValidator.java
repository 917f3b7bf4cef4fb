/*
 * Confirms that an application code names an existing Jira project. It removes hyphens and looks
 * up the result as a current project key, reporting failure in the returned pair.
 */
package com.prilano.plugin.doubletools.rest.validator.requirement;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.prilano.plugin.doubletools.rest.validator.Validator;
import com.prilano.plugin.doubletools.rest.validator.ValidatorException;

import javax.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

@AllArgsConstructor
@Slf4j
public class ProjectValidator implements Validator {
    private final ProjectManager projectManager;


    @Override
    public Pair<Boolean, ValidatorException> validate(@Nullable String applicationCode) {
        // For example, "AB-C" becomes "ABC"; StringUtils.replace returns null for null input.
        String projectKey = StringUtils.replace(applicationCode, "-", "");
        Project projectObject = projectManager.getProjectByCurrentKey(projectKey);
        // The failure message contains the stripped key, not the original code.
        if(projectObject==null){
            log.error("IT 门户传入参数对应的项目不存在！！");
            return new ImmutablePair<>(false, new ValidatorException(projectKey+" 对应的项目不存在！！"));
        }
        // Success still carries an exception, one with an empty message, so callers can read
        // getMessage without a null check.
        return new ImmutablePair<>(true, new ValidatorException(""));
    }
}
