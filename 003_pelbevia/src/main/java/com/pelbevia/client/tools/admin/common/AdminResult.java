package com.pelbevia.client.tools.admin.common;

import com.pelbevia.client.remoting.enums.ResponseCode;

/**
 * Outcome of one admin call: whether it succeeded, the failure code and message, and the data the
 * call returned (its type depends on the call).
 */
public class AdminResult {
    private final boolean success;
    private final int code;
    private final String errorMsg;
    /**
     * Callers cast this; AccountListCommand tries the element type before choosing how to print.
     */
    private final Object data;

    private AdminResult(boolean success, int code, String errorMsg, Object data) {
        this.success = success;
        this.code = code;
        this.errorMsg = errorMsg;
        this.data = data;
    }

    public static AdminResult success() {
        return success(null);
    }

    public static AdminResult success(Object data) {
        // Success always carries code 0 and a null error message.
        return new AdminResult(true, 0, null, data);
    }

    public static AdminResult failure(int code, String errorMsg) {
        return failure(code, errorMsg, null);
    }

    public static AdminResult failure(int code, String errorMsg, Object data) {
        return new AdminResult(false, code, errorMsg, data);
    }

    /**
     * Takes the code and the remark of the given response code.
     */
    public static AdminResult failure(ResponseCode responseCode) {
        // No data is attached, so getData returns null for this failure.
        return failure(responseCode.getStateCode(), responseCode.getRemark());
    }

    public boolean isSuccess() {
        return success;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public Object getData() {
        return data;
    }

    @Override
    public String toString() {
        // The code appears only here, as no getter exposes it.
        return "AdminResult{" +
                "success=" + success +
                ", code=" + code +
                ", errorMsg='" + errorMsg + '\'' +
                ", data=" + data +
                '}';
    }
}
