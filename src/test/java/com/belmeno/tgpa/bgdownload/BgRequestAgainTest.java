/*
 * Checks the config-query throttle: updateBgPreDownloadNewTask always queries, while
 * checkCloudCtlConfig queries only once lastRequestTime has been moved back by 600.
 */
package com.belmeno.tgpa.bgdownload;

import static org.junit.Assert.assertEquals;

import com.belmeno.tgpa.bgdownload.core.BgPreDownloadManager;

import org.junit.Test;

public class BgRequestAgainTest extends BgTestBase {

    @Test
    public void updateAlwaysAsksAndCheckAsksOnlyAfter600s() throws Exception {
        // both files already there, so nothing is unfinished and the service may ask again
        copyToDownloadDir("pkg_a.pak");
        copyToDownloadDir("pkg_b.pak");
        ask(provider::initAndCheck);
        ask(provider::updateBgPreDownloadNewTask);
        assertEquals(2, queries());

        provider.checkCloudCtlConfig();
        // No reply is awaited here because none should come; the fixed sleep gives a wrongly sent
        // query time to show up in the count.
        Thread.sleep(4000);
        assertEquals(2, queries());

        // Moving the last request time back by 600 makes the next check eligible to query again.
        BgPreDownloadManager.lastRequestTime -= 600;
        ask(provider::checkCloudCtlConfig);
        assertEquals(3, queries());
    }
}
