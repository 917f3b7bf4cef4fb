package com.prilano.plugin.bean;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One referer URL of the white list, as the REST resource reads and writes it.
 */
@Data
@NoArgsConstructor
public class WhiteListBean {

    private int id;

    private String url;

    private String remark;
}
