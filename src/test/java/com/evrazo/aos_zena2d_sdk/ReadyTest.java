/*
 * Exercises readyAd across products. It covers downloading material into the Zena2d cache folder,
 * reusing files already cached, server error codes reaching the host as onReady failures, bidding
 * again when an ad points at the host's own package, and trimming the cache to its configured
 * size.
 */
package com.evrazo.aos_zena2d_sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;

public class ReadyTest extends Harness {

    /**
     * Cached files sit in a Zena2d folder under the app's cache dir; an empty name gives that
     * folder itself.
     */
    private File cached(String name) {
        return new File(new File(activity.getCacheDir(), "Zena2d"), name);
    }

    @Test
    public void readyDownloadsTheMaterialOfEachProduct() {
        init();
        Zena2d.getInstance().readyAd(Zena2d.BANNER, "banner-1");
        await("onReady 0 true ");
        Zena2d.getInstance().readyAd(Zena2d.INTERSTITIAL, "interstitial-1");
        await("onReady 1 true ");
        Zena2d.getInstance().readyAd(Zena2d.VIDEO, "video-1");
        await("onReady 2 true ");
        assertTrue(Zena2d.getInstance().isReadyAd(Zena2d.BANNER));
        assertTrue(Zena2d.getInstance().isReadyAd(Zena2d.VIDEO));
        assertEquals(new File("stubs/server/material/video/video_a.mp4").length(), cached("video_a.mp4").length());
        assertTrue(cached("banner_a.png").exists());
        // No .tmp file is left beside the finished banner.
        assertFalse(cached("banner_a.png.tmp").exists());
    }

    @Test
    public void filesOnDiskAreReusedWithoutADownload() {
        init();
        Zena2d.getInstance().readyAd(Zena2d.INTERSTITIAL, "interstitial-1");
        await("onReady 1 true ");
        Zena2d.getInstance().clearBid();
        events.clear();
        Zena2d.getInstance().readyAd(Zena2d.INTERSTITIAL, "interstitial-1");
        await("onReady 1 true ");
        // Two bid requests but a single image download: the second ready finds interstitial_a.png
        // already on disk.
        assertEquals(2, count("/ad/v3/CONSUMER_AD_READY"));
        assertEquals(1, count("/interstitial/interstitial_a.png"));
    }

    @Test
    public void serverErrorsReachTheHostAsReadyFailures() {
        init();
        Zena2d.getInstance().readyAd(Zena2d.BANNER, "nobody");
        await("onReady 0 false UNKNOWN_MEDID");
        // Emptying the server's VIDEO entry makes the video bid come back as AD_NOTFOUND.
        server.data.setProperty("VIDEO", "");
        Zena2d.getInstance().readyAd(Zena2d.VIDEO, "video-1");
        await("onReady 2 false AD_NOTFOUND");
        // the second file still arrives after the first one's failure dropped the bid
        server.data.setProperty("ad.interstitial-a.MatNames", "missing.png,interstitial_a.png");
        Zena2d.getInstance().readyAd(Zena2d.INTERSTITIAL, "interstitial-1");
        idleUntil(() -> cached("interstitial_a.png").exists());
        // A 200 ms grace period lets late events arrive before checking that the missing first
        // file left the ad not ready.
        idleUntil(() -> false, 200);
        assertTrue(events.stream().anyMatch(e -> e.startsWith("onReady 1 false")));
        assertFalse(Zena2d.getInstance().isReadyAd(Zena2d.INTERSTITIAL));
    }

    @Test
    public void anAdOfTheHostsOwnPackageIsBidAgainUpToTheLimit() {
        init();
        server.data.setProperty("ad.interstitial-a.CampURL", "https://store.example/details?id=" + activity.getPackageName());
        Zena2d.getInstance().readyAd(Zena2d.INTERSTITIAL, "interstitial-1");
        await("onReady 1 false AD_NOTFOUND");
        // A campaign URL for the host's own package makes the SDK bid again; the first bid plus
        // getBidRefreshMax retries (1 + 3 = 4 requests) ends in AD_NOTFOUND with no material
        // fetched.
        assertEquals(1 + Config.getBidRefreshMax(), count("/ad/v3/CONSUMER_AD_READY"));
        assertEquals(0, count("/interstitial/interstitial_a.png"));
    }

    @Test
    public void theCacheDropsTheOldestFilesPastItsSize() throws Exception {
        init();
        File dir = cached("");
        dir.mkdirs();
        File old = cached("old.bin");
        File recent = cached("recent.bin");
        java.nio.file.Files.write(old.toPath(), new byte[600]);
        java.nio.file.Files.write(recent.toPath(), new byte[600]);
        // Two 600-byte files exceed the 1000-byte limit; old.bin is dated 1000 ms after the epoch,
        // so it is the oldest, and dropping it leaves 600 bytes.
        old.setLastModified(1000);
        Config.setCacheSizeByte(1000);
        // Clearing the singleton makes getInstance build a new CacheManager, and its creation must
        // apply the size limit to the files already on disk.
        setStatic(CacheManager.class, "instance", null);
        CacheManager.getInstance();
        assertFalse(old.exists());
        assertTrue(recent.exists());
    }
}
