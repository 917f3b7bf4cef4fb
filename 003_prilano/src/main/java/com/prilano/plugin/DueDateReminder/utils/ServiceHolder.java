/*
 * Caches components from the Spring ContainerManager in a static map, keyed either by canonical
 * class name or by a bean name. On the first lookup of a key the component is fetched and stored,
 * and later lookups return the stored object. A class lookup derives the bean name from the
 * class's simple name with its first letter lowercased.
 */
package com.prilano.plugin.DueDateReminder.utils;

import com.atlassian.spring.container.ContainerManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * 缓存通过ContainerManager获取的组件
 */
public class ServiceHolder {

	public static <T> T get(Class<T> clazz) {
		// The cast is unchecked, so a component of the wrong type fails with ClassCastException at
		// the caller's assignment.
		return (T) Holder.get(clazz);
	}

	public static <T> T get(String key) {
		return (T) Holder.get(key);
	}

	private static class Holder {
		private static Map<String, Object> serviceHolder = new HashMap<>();

		static Object get(Class clazz) {
			String canonicalName = clazz.getCanonicalName();
			Object service = serviceHolder.get(canonicalName);
			if (Objects.isNull(service)) {
				synchronized (Holder.class) {
					if (Objects.isNull(service)) {
						service = getComponent(clazz);
						// A null result is stored too, but the null check then fails on the next
						// call, so a missing component is looked up again every time.
						serviceHolder.put(canonicalName, service);
					}
				}
			}
			return service;
		}

		static Object get(String key) {
			Object service = serviceHolder.get(key);
			if (Objects.isNull(service)) {
				synchronized (Holder.class) {
					if (Objects.isNull(service)) {
						service = getComponent(key);
						serviceHolder.put(key, service);
					}
				}
			}
			return service;
		}

		// 组件名为类的简单名称, 首字母小写
		private static Object getComponent(Class clazz) {
			// For example, I18NBeanFactory becomes the bean name "i18NBeanFactory", while the
			// cache key stays the canonical class name.
			return ContainerManager.getComponent(clazz.getSimpleName().substring(0, 1).toLowerCase()
					+ clazz.getSimpleName().substring(1));
		}

		private static Object getComponent(String key) {
			return ContainerManager.getComponent(key);
		}
	}
}
