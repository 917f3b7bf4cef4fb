/* Stand-in for the host's API (not the real library): only the members the plug-ins call. */
package com.atlassian.json.jsonorg;

/** A JSON object (the org.json API, handed on to org.json). */
public class JSONObject {
    private final org.json.JSONObject json;

    public JSONObject() {
        json = new org.json.JSONObject();
    }

    /** Parses JSON text. */
    public JSONObject(String source) {
        json = new org.json.JSONObject(source);
    }

    /** The bean's getter properties. */
    public JSONObject(Object bean) {
        json = bean instanceof String ? new org.json.JSONObject((String) bean) : new org.json.JSONObject(bean);
    }

    public Object get(String key) {
        return json.get(key);
    }

    public boolean has(String key) {
        return json.has(key);
    }

    public JSONObject put(String key, Object value) {
        json.put(key, value);
        return this;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
