/*
 * Stores a requirement bean once per business number and reads it back by that number.
 */
package com.prilano.plugin.doubletools.ao.service;

import com.prilano.plugin.doubletools.rest.bean.RequirementBean;

public interface RequirementService {
    void create(RequirementBean requirementBean);

    RequirementBean getByBusNo(String busNo);
}
