package com.galvano.platform.account.net;

/**
 * The outcome of a Joyple request: no error when it succeeded, else the server's error code and
 * type (RequestRunner.NO_REPLY and the cause when no usable reply came).
 */
public class Response {

    private final APIError apiError;

    Response(APIError apiError) {
        this.apiError = apiError;
    }

    public APIError getAPIError() {
        return apiError;
    }

    public static class APIError {
        private final int errorCode;
        private final String errorType;

        public APIError(int errorCode, String errorType) {
            this.errorCode = errorCode;
            this.errorType = errorType;
        }

        public int getErrorCode() {
            return errorCode;
        }

        public String getErrorType() {
            return errorType;
        }
    }
}
