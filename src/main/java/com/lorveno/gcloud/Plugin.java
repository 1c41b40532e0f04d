/*
 * Abstract base for plugins that receive Activity lifecycle, activity-result and new-intent
 * callbacks; onInitialize returns a success flag.
 */
package com.lorveno.gcloud;

import android.app.Activity;
import android.content.Intent;

public abstract class Plugin {
    protected abstract boolean onInitialize(Activity activity);

    protected abstract void onStart();

    protected abstract void onResume();

    protected abstract void onStop();

    protected abstract void onPause();

    protected abstract void onDestroy();

    protected abstract void onRestart();

    protected abstract void onActivityResult(int requestCode, int resultCode, Intent data);

    protected abstract void onNewIntent(Intent intent);

    /**
     * Every construction adds the instance to PluginManager.Instance. This runs before a
     * subclass's own field initializers, so addPlugin sees the subclass not yet fully built.
     */
    public Plugin() {
        PluginManager.Instance.addPlugin(this);
    }
}
