/*
 * Keeps one dependency graph per app id and sets up debug logging at start-up. Screens reach the
 * graph through getApp and getObjectGraph, which build a graph from a BrivivelModule the first
 * time an id is asked for.
 */
package com.brivivel.android.app;

import android.app.Application;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import dagger.ObjectGraph;
import timber.log.Timber;

/**
 * Holds one object graph per app id.
 */
public class BaseBrivivelApplication extends Application {

    /**
     * The cache of graphs, keyed by app id; it is only touched inside the synchronized
     * getObjectGraph.
     */
    private final Map<String, ObjectGraph> mObjectGraphs = new HashMap<>();

    public static BaseBrivivelApplication getApp(Context context) {
        return (BaseBrivivelApplication) context.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Timber.plant(new Timber.DebugTree());
    }

    /**
     * The graph of an app id; null means this app's own id from its settings.
     */
    public synchronized ObjectGraph getObjectGraph(String appId) {
        if (appId == null) {
            // A null id falls back to the id in the builder_app_id string resource, so both forms
            // share one cached graph.
            appId = getString(R.string.builder_app_id);
        }
        ObjectGraph objectGraph = mObjectGraphs.get(appId);
        // The graph is built at most once per id, so singletons provided by BrivivelModule are
        // shared by every caller of that id.
        if (objectGraph == null) {
            objectGraph = ObjectGraph.create(new BrivivelModule(this, appId));
            mObjectGraphs.put(appId, objectGraph);
        }
        return objectGraph;
    }
}
