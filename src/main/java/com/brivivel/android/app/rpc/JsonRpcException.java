/*
 * Unchecked exception holding the server's error; its message joins code and text, so code 4 with
 * message "denied" reads "4: denied".
 */
package com.brivivel.android.app.rpc;

/**
 * A JSON-RPC answer carrying "error" instead of "result".
 */
public class JsonRpcException extends RuntimeException {

    public static class RpcError {
        public int code;
        public String message;
    }

    public final RpcError mRpcError;

    public JsonRpcException(RpcError rpcError) {
        super(rpcError.code + ": " + rpcError.message);
        mRpcError = rpcError;
    }
}
