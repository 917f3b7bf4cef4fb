package com.prilano.confluence.plugin.common.web.response;

import com.prilano.confluence.plugin.common.error.DsdException;
import com.prilano.confluence.plugin.common.error.EnumBusinessError;

import javax.ws.rs.core.Response;

/**
 * REST answers: the data itself on success; the error's code and message with its HTTP status on failure.
 */
public class Resp {

    public static Response ok() {
        return Response.ok().build();
    }

    public static Response ok(Object data) {
        return Response.ok(data).build();
    }

    public static Response err(DsdException e) {
        return Response.status(e.getErrStatus()).entity(e.getErrorMap()).build();
    }

    public static Response err(String errMsg) {
        return err(new DsdException(EnumBusinessError.PARAMETER_VALLIDATION_ERROR, errMsg));
    }
}
