package com.prilano.confluence.plugin.core.config;

/**
 * One item of a configuration group (see {@link ConfigBase}).
 */
public interface ConfigItem {
}
