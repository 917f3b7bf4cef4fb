/*
 * Active Objects entity stored in table DARK_CURTAIN, holding a key, a salt and a creation date
 * for each record.
 */
package com.prilano.plugin.ao;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.schema.Table;

@Table("DARK_CURTAIN")
public interface DarkCurtain extends Entity
{
    //执行我们需要的get/set方法
    public String getKey();

    public void setKey(String key);

    public String getSalt();

    public void setSalt(String salt);

    public void setCreateDate(Date date);

    public Date getCreateDate();

    /**
     * Column names that the service writes into its raw where clauses.
     */
    enum COLUMN {
        KEY, SALT, CREATE_DATE
    }

}
