/*
 * Runs the project validator and then the system-type validator against a requirement's
 * application code. The first failure is reported, or the last success if both pass, as a triple
 * whose issue slot is null.
 */
package com.prilano.plugin.doubletools.rest.validator;

import com.atlassian.jira.issue.Issue;
import com.prilano.plugin.doubletools.rest.bean.RequirementBean;
import com.prilano.plugin.doubletools.rest.validator.requirement.ProjectValidator;
import com.prilano.plugin.doubletools.rest.validator.requirement.SystemTypeValidator;

import java.util.LinkedList;
import java.util.List;

import lombok.AllArgsConstructor;

import org.apache.commons.lang3.tuple.ImmutableTriple;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;

@AllArgsConstructor
public class ValidatorUtils {

    private final ProjectValidator projectValidator;
    private final SystemTypeValidator systemTypeValidator;

    /**
     * A new list is built on every call, and its insertion order makes the project check run
     * first.
     */
    private List<Validator> getList() {
        List<Validator> list = new LinkedList<>();
        list.add(projectValidator);
        list.add(systemTypeValidator);
        return list;
    }


    public Triple<Issue,Boolean,String> isValid(RequirementBean requirementBean){
        Pair<Boolean, ValidatorException> pair = null;
        // stops at the first validator that fails
        for (Validator validator : getList()) {
            // The instanceof checks choose which bean value each validator receives.
            if (validator instanceof ProjectValidator) {
                pair = validator.validate(requirementBean.getApplicationCode());
                if(!pair.getLeft()) break;
            }
            if(validator instanceof SystemTypeValidator){
                pair = validator.validate(requirementBean.getApplicationCode());
                if (!pair.getLeft()) break;
            }
        }
        // Both shown validators always return a non-null exception, so getMessage is safe here. On
        // success the message is empty. For a missing project the result is (null, false, the
        // key's not-found message).
        return new ImmutableTriple<>(null,pair.getLeft(), pair.getRight().getMessage());

    }
}
