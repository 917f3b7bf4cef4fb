/*
 * Active Objects entity for one whitelist row, holding a URL and a remark, each limited to 255
 * characters.
 */
package com.prilano.plugin.ao;

import net.java.ao.Entity;
import net.java.ao.schema.StringLength;

public interface WhiteListEntity extends Entity {
    @StringLength(255)
    void setUrl(String url);

    String getUrl();

    @StringLength(255)
    void setRemark(String remark);

    String getRemark();

    enum COLUMN {
        ID, URL, REMARK
    }
}
