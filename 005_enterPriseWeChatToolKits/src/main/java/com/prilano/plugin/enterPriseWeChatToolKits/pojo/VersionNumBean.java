/*
 * Pairs a numeric id with a version number string; Lombok generates accessors, equality and both
 * constructors.
 */
package com.prilano.plugin.enterPriseWeChatToolKits.pojo;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class VersionNumBean {
    /**
     * 标识
     */
    private int id;
    /**
     * 版本号
     */
    private String versionNum;
}
