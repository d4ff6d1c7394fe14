/*
 * Anything with a string id, as each item of a Streamable page must be.
 */
package com.brivivel.android.app.data;

public interface Identifiable {
    String getId();
}
