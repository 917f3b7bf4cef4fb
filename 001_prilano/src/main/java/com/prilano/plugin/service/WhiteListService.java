/*
 * Contract for listing whitelist entries, adding one, counting entries by URL and deleting one by
 * id.
 */
package com.prilano.plugin.service;

import com.prilano.plugin.bean.WhiteListBean;

import java.util.List;

public interface WhiteListService {

    List<WhiteListBean> getAllWhiteListBean();

    void addWhiteList(WhiteListBean whiteListBean);

    int getWhiteListCountByUrl(String url);

    void deleteWhiteListById(int id);
}
