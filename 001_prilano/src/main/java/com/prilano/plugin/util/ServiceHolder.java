/*
 * Caches container components in a static map, keyed by a class's canonical name or by a string
 * key, and fetches each one from ContainerManager the first time it is asked for. For a class, the
 * component key is the simple class name with its first letter lowercased. The get methods cast
 * the result to whatever type the caller expects, without checking it.
 */
package com.prilano.plugin.util;

import com.atlassian.spring.container.ContainerManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class ServiceHolder {

    public static <T> T get(Class<T> clazz){
        return (T) Holder.get(clazz);
    }

    public static <T> T get(String key){
        return (T)Holder.get(key);
    }

    private static class Holder{
        private static Map<String, Object> serviceHolder = new HashMap<>();

        static Object get(final Class clazz) {
            String canonicalName = clazz.getCanonicalName();
            Object service = serviceHolder.get(canonicalName);
            // A null from the container is stored too, so the lookup is repeated on every later
            // call until a component is found.
            if(Objects.isNull(service)){
                synchronized (Holder.class){
                    if(Objects.isNull(service)){
                        service = getComponent(clazz);
                        serviceHolder.put(canonicalName, service);
                    }
                }
            }

            return service;
        }

        static Object get(final String key) {
            Object service = serviceHolder.get(key);
            if(Objects.isNull(service)){
                synchronized (Holder.class){
                    if(Objects.isNull(service)){
                        service = getComponent(key);
                        serviceHolder.put(key, service);
                    }
                }
            }

            return service;
        }

        private static Object getComponent(Class clazz) {
            // For example, I18NBeanFactory becomes the key "i18NBeanFactory".
            return ContainerManager.getComponent(clazz.getSimpleName().substring(0, 1).toLowerCase() + clazz.getSimpleName().substring(1));
        }

        private static Object getComponent(String key) {
           return ContainerManager.getComponent(key);
        }

    }
}
