package com.galvano.platform.account.exception;

import com.galvano.platform.account.exception.type.JoypleExceptionType;
import com.galvano.platform.account.net.Response;

/**
 * Why a login or request failed: the server's error, or one of Joyple's own.
 */
public class JoypleException extends Exception {

    private final Response.APIError apiError;

    public JoypleException(Response.APIError apiError) {
        super(apiError.getErrorType());
        this.apiError = apiError;
    }

    public Response.APIError getAPIError() {
        return apiError;
    }

    /**
     * Joyple's own error of that type; its error type is the type's name.
     */
    public static JoypleException getJoypleExceptionTemplate(JoypleExceptionType type) {
        return new JoypleException(new Response.APIError(type.getCode(), type.name()));
    }
}
