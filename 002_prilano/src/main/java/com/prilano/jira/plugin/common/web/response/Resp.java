/*
 * Builds 200 REST responses, with or without an entity; the private constructor keeps the class
 * from being instantiated.
 */
package com.prilano.jira.plugin.common.web.response;

import javax.ws.rs.core.Response;

/**
 * REST 返回结果
 */
public class Resp {

    private Resp() {
    }

    public static Response ok(Object data) {
        return Response.ok(data).build();
    }

    public static Response ok() {
        return Response.ok().build();
    }
}
