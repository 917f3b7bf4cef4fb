/*
 * Copies whitelist entities into beans one field at a time (id, url, remark), and the list variant
 * walks an array and reuses that single-entity copy for each element.
 */
package com.prilano.plugin.util.converter;

import com.prilano.plugin.ao.WhiteListEntity;
import com.prilano.plugin.bean.WhiteListBean;

import java.util.ArrayList;
import java.util.List;

public class WhiteListConverter {
	
	
	public static WhiteListBean convert2Bean( WhiteListEntity whiteListEntity) {
		WhiteListBean whiteListBean = new WhiteListBean();
		whiteListBean.setId(whiteListEntity.getID());
		whiteListBean.setUrl(whiteListEntity.getUrl());
		whiteListBean.setRemark(whiteListEntity.getRemark());
		return whiteListBean;
	}
	
	public static List<WhiteListBean> convert2BeanList( WhiteListEntity[] whiteListEntities) {
		List<WhiteListBean> whiteListBeanList = new ArrayList<WhiteListBean>();
		// A null array throws here, while an empty array yields an empty list.
		for(WhiteListEntity whiteListEntity :whiteListEntities) {
			whiteListBeanList.add(convert2Bean(whiteListEntity));
		}
		return whiteListBeanList;
	}

	
	
}
