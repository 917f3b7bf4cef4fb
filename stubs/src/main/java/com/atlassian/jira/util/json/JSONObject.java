/* Stand-in for the tracker host's API (not the real product): only the members the plug-ins call. */
package com.atlassian.jira.util.json;

import java.util.Iterator;

/** A JSON object, parsed by org.json. */
public class JSONObject {
    private final org.json.JSONObject json;

    public JSONObject(String source) throws JSONException {
        try {
            json = new org.json.JSONObject(source);
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage());
        }
    }

    JSONObject(org.json.JSONObject json) {
        this.json = json;
    }

    public Iterator<String> keys() {
        return json.keys();
    }

    public Object get(String key) throws JSONException {
        try {
            return JSONArray.wrap(json.get(key));
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage());
        }
    }

    /** The value of the key, or null when it is absent. */
    public Object opt(String key) {
        return JSONArray.wrap(json.opt(key));
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
