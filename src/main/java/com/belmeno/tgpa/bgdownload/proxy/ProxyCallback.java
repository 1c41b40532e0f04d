package com.belmeno.tgpa.bgdownload.proxy;

/**
 * Receives the config query's reply text; ProxyManager ignores the int it returns.
 */
public interface ProxyCallback {
    int onResponse(String info);
}
