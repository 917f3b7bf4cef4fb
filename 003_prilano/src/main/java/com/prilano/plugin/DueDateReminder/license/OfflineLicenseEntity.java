/*
 * Active Objects table holding the raw offline license text in one unlimited-length column.
 * LicenseServiceImpl keeps a single row in it.
 */
package com.prilano.plugin.DueDateReminder.license;

import net.java.ao.Entity;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("OFFLINE_LIC")
public interface OfflineLicenseEntity extends Entity {

    public static enum COLUMN {
        ID,
        CONTENT
    }

    @StringLength(-1)
    String getContent();
    void setContent(String content);

}
