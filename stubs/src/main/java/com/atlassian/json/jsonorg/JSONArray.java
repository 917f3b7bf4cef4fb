/* Stand-in for the host's API (not the real library): only the members the plug-ins call. */
package com.atlassian.json.jsonorg;

/** A JSON array (the org.json API, handed on to org.json). */
public class JSONArray {
    private final org.json.JSONArray json;

    /** The elements of a Java array or collection. */
    public JSONArray(Object array) {
        json = new org.json.JSONArray(array);
    }

    public int length() {
        return json.length();
    }

    public String getString(int index) {
        return json.getString(index);
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
