/*
 * Game-side callback that adds a pre-download version lookup, keyed by a build-time string, to the
 * base callback.
 */
package com.belmeno.mgpa.predownload;

public interface GameCallback extends PreDownloadCallbacks.BaseCallback {

    int getPreDownloadVersionInfo(String buildTime);
}
