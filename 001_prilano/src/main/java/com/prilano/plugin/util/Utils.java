/*
 * Removes one trailing slash from a URL, or returns the URL unchanged.
 */
package com.prilano.plugin.util;

public class Utils {

    public static String urlCutoutStr (String url) {
        if("/".equals(url.split("")[url.length()-1])){
            return url.substring(0, url.length()-1);
        }
        return url;
    }

}
