/*
 * Interface through which a configuration type reports its group name and its ConfigItem.
 */
package com.prilano.confluence.plugin.core.config;

public interface ConfigBase {
   String getGroup();

   ConfigItem getConfigItem();
}
