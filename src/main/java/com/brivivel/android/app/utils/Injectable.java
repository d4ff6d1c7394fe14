package com.brivivel.android.app.utils;

/**
 * Marks a fragment whose @Inject fields are filled from the activity's object graph.
 */
public interface Injectable {
}
