/*
 * Contract for storing a defect received as a bean.
 */
package com.prilano.plugin.doubletools.ao.service;

import com.prilano.plugin.doubletools.rest.bean.DefectBean;

public interface DefectService {

    void create(DefectBean defectBean);

}
