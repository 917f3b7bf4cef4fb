/*
 * Holds one cached value with its time-out and last refresh time; Lombok @Data generates the
 * accessors, equals, hashCode and toString.
 */
package com.prilano.plugin.enterPriseWeChatToolKits.utils.cache;

import java.beans.ConstructorProperties;

import lombok.Data;

@Data
public class EntityCache {

  private Object datas;

  private long timeOut;

  private long lastRefeshTime;

  @ConstructorProperties({"datas", "timeOut", "lastRefeshTime"})
  public EntityCache(Object datas, long timeOut, long lastRefeshTime) {
    this.datas = datas;
    this.timeOut = timeOut;
    this.lastRefeshTime = lastRefeshTime;
  }

  public EntityCache() {
  }

}
