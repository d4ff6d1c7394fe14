/*
 * Holds one JSON-RPC 2.0 request whose public final fields form the serialized body.
 */
package com.brivivel.android.app.rpc;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * JSON-RPC 2.0 request body: {"jsonrpc":"2.0","id":n,"method":"...","params":[...]}.
 */
public class RpcRequest {

    private static final AtomicInteger sIds = new AtomicInteger();

    public final String jsonrpc = "2.0";
    /**
     * Taken from the counter shared by all requests when the request is built, so ids run 1, 2, 3
     * even across threads.
     */
    public final int id = sIds.incrementAndGet();
    public final String method;
    public final List<Object> params;

    public RpcRequest(String method, Object... params) {
        this.method = method;
        // Arrays.asList wraps the varargs array in a fixed-size list, so params cannot be added to
        // or removed from later.
        this.params = Arrays.asList(params);
    }
}
