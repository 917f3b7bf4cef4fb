/*
 * Builds a PageBean in one of two ways. toBean takes the title and URL path from any AbstractPage.
 * toBeanTwo takes the ID, title and space logo from a Page. Neither method fills the other's
 * fields.
 */
package com.prilano.plugin.DueDateReminder.converter;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.prilano.plugin.DueDateReminder.bean.PageBean;
import com.prilano.plugin.DueDateReminder.utils.Utils;

public class PageConverter {

	public static PageBean toBean(AbstractPage abstractPage) {
		PageBean pageBean = new PageBean();

		pageBean.setTitle(abstractPage.getTitle());
		pageBean.setHomeUrl(abstractPage.getUrlPath());

		return pageBean;
	}
	
	public static PageBean toBeanTwo(Page page) {
		PageBean pageBean = new PageBean();
		
		pageBean.setId(page.getId());
		pageBean.setTitle(page.getTitle());
		pageBean.setSpaceLogo(Utils.getSpaceLogo(page.getSpace()));
		
		return pageBean;
	}
}
