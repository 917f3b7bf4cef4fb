/*
 * Builds page requests from 1-based page numbers and cuts in-memory lists into Jira Page objects.
 */
package com.prilano.plugin.teamBase.util;

import com.atlassian.jira.util.Page;
import com.atlassian.jira.util.PageRequest;
import com.atlassian.jira.util.Pages;

import java.util.List;

/**
 * 分页工具, 页码从 1 开始
 */
public class PageHelper {

    private PageHelper() {
    }

    public static PageRequest request(int pageNum, int pageSize) {
        // Page numbers below 1 act as 1, and the product is taken in long so that it does not
        // overflow int; page 3 of size 20, for example, starts at 40.
        long start = (long) Math.max(pageNum - 1, 0) * pageSize;
        return new PageRequest() {
            @Override
            public long getStart() {
                return start;
            }

            @Override
            public int getLimit() {
                return pageSize;
            }
        };
    }

    /**
     * 取列表中请求的那一页
     */
    public static <T> Page<T> listToPage(List<T> list, PageRequest request) {
        // The start is clamped to the list size, so a page past the end is empty; 45 items with
        // start 40 and limit 20 give items 40 to 44 and a total of 45.
        int from = (int) Math.min(request.getStart(), list.size());
        int to = Math.min(from + request.getLimit(), list.size());
        return Pages.page(list.subList(from, to), list.size(), request);
    }
}
