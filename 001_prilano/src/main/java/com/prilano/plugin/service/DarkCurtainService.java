/*
 * Contract for adding, purging and looking up key and salt records; the Active Objects
 * Transactional annotation runs its methods inside transactions.
 */
package com.prilano.plugin.service;

import com.atlassian.activeobjects.tx.Transactional;
import com.prilano.plugin.bean.DarkCurtainBean;

@Transactional
public interface DarkCurtainService {

    void addDarkCurtain(DarkCurtainBean DarkCurtainBean);

    void deleteDarkCurtain(String key);

    DarkCurtainBean getDarkCurtain(String key);

}
