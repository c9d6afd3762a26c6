/*
 * Drives a banner through readyAd and createAd against the AdServer and checks the flipper it
 * fills: the next bid is appended by itself, each roll counts one impression and fetches another
 * bid, taps click through only when released inside the shown image, pausing the host stops the
 * rolling, removeBanner keeps the unshown bid, and a new host Activity gets the live banner.
 * Private state is read through Harness.field, so the tests rely on the field names banner,
 * flipper, popupWindow, activity and mListener.
 */
package com.evrazo.aos_zena2d_sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.animation.Animation;
import android.widget.PopupWindow;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Robolectric draws nothing, so the flipper's slide-in animation never starts; the tests make the
 * calls that its listener would get at the start and the end of a roll. Robolectric's ViewAnimator
 * shadow also keeps the displayed child through removeAllViews, so a rebuilt flipper may bid once
 * more than on a device.
 */
public class BannerTest extends Harness {

    /**
     * Read again on each call because removeBanner and a new init replace the Zena2d field.
     */
    private Banner banner() {
        return field(Zena2d.getInstance(), "banner");
    }

    private ViewFlipper flipper() {
        return field(banner(), "flipper");
    }

    private Animation.AnimationListener rollListener() {
        // mListener is declared on Animation, so the lookup names that class rather than the
        // in-animation's runtime class.
        return field(Animation.class, flipper().getInAnimation(), "mListener");
    }

    private void showBanner() {
        init();
        // Set before the banner is built so rolls come within a few idle rounds.
        Config.setBannerRollingInterval(1000);
        Zena2d.getInstance().readyAd(Zena2d.BANNER, "banner-1");
        await("onReady 0 true ");
        Zena2d.getInstance().createAd(Zena2d.BANNER);
        await("onCreate 0 true ");
        // the next bid is fetched by itself and appended
        idleUntil(() -> flipper().getChildCount() == 2);
    }

    private void roll() {
        // Returns at the 10 s deadline without failing, so the next line asserts the roll happened
        // before the start hook is called by hand.
        idleUntil(() -> flipper().getDisplayedChild() == 1);
        assertEquals(1, flipper().getDisplayedChild());
        rollListener().onAnimationStart(flipper().getInAnimation());
    }

    @Test
    public void createShowsThePopupAndAppendsTheNextBid() {
        showBanner();
        PopupWindow popup = field(banner(), "popupWindow");
        assertTrue(popup.isShowing());
        assertNotNull(((BannerImageView) flipper().getChildAt(0)).getDrawable());
        // Two ad requests: one for the shown bid and one for the bid appended behind it.
        assertEquals(2, count("/ad/v3/CONSUMER_AD_REQ"));
        // The impression is sent off the main thread, so it is awaited, not asserted at once.
        idleUntil(() -> count("/ad/v1/CONSUMER_AD_IMPRESSION") == 1);
        assertEquals(2, flipper().getChildCount());
    }

    @Test
    public void eachRollShowsTheNextImageOnceAndFetchesAnother() {
        showBanner();
        BidInfoObj first = banner().getBidInfoObjs().get(0);
        roll();
        // A second start call for the same roll; the count settles at 2, one from create and one
        // from this roll, not 3.
        rollListener().onAnimationStart(flipper().getInAnimation());
        idleUntil(() -> count("/ad/v1/CONSUMER_AD_IMPRESSION") == 2);
        rollListener().onAnimationEnd(flipper().getInAnimation());
        // the rolled-out bid is released, and a third one is bid for and appended
        idleUntil(() -> banner().getBidInfoObjs().stream().anyMatch(o -> "BID-3".equals(Util.getValueStr(o.getBidInfo(), "BidID"))));
        assertFalse(banner().getBidInfoObjs().contains(first));
        assertEquals("BID-2", Util.getValueStr(banner().getBidInfoObjs().get(0).getBidInfo(), "BidID"));
        assertEquals(2, count("/ad/v1/CONSUMER_AD_IMPRESSION"));
    }

    @Test
    public void aTapReleasedInsideAShownImageClicksThrough() {
        showBanner();
        // Child 1 is not displayed, and a release at x 400 falls outside the shown image, so
        // neither tap starts an Activity.
        BannerImageView unshown = (BannerImageView) flipper().getChildAt(1);
        tap(unshown, 10, 10);
        BannerImageView shown = (BannerImageView) flipper().getChildAt(0);
        tap(shown, 400, 10);
        assertNull(shadowOf(activity).peekNextStartedActivity());

        // Only this tap, released at 10, 10 inside the shown image, opens the campaign URL and
        // sends one click request.
        tap(shown, 10, 10);
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://store.example/details?id=com.example.shop", view.getDataString());
        idleUntil(() -> count("/ad/v3/CONSUMER_AD_CLICK") == 1);
        assertEquals(1, count("/ad/v3/CONSUMER_AD_CLICK"));

        // the second ad's CampURL is point.window
        roll();
        // After the roll the earlier unshown view is displayed, so the same tap now opens
        // PointWindowWeb; the click count stays 1.
        tap(unshown, 10, 10);
        assertEquals(PointWindowWeb.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals(1, count("/ad/v3/CONSUMER_AD_CLICK"));
    }

    @Test
    public void pauseFreezesTheRollingAndResumeGoesOn() {
        showBanner();
        host.pause();
        // Waits the full 2.5 s for a roll that must not come, since idleUntil returns at the
        // deadline without failing.
        idleUntil(() -> flipper().getDisplayedChild() == 1, 2500);
        assertEquals(0, flipper().getDisplayedChild());
        host.resume();
        roll();
    }

    @Test
    public void removeBannerClosesItAndKeepsTheUnshownBid() {
        showBanner();
        // A readyAd while the banner is shown is refused with this message.
        Zena2d.getInstance().readyAd(Zena2d.BANNER, "banner-1");
        await("onReady 0 false removeBanner call before");
        PopupWindow popup = field(banner(), "popupWindow");
        Zena2d.getInstance().removeBanner();
        // removeBanner clears the field at once, not on a later looper turn.
        assertNull(banner());
        assertFalse(popup.isShowing());
        assertTrue(events.contains("onClose 0 banner-1"));

        // without readyAd nothing is created
        Zena2d.getInstance().createAd(Zena2d.BANNER);
        assertNull(banner());
        // Cleared so the next assertions see only events from this readyAd.
        events.clear();
        // the unshown bid is ready at once and shown without a new bid
        Zena2d.getInstance().readyAd(Zena2d.BANNER, "banner-1");
        // onReady is recorded without idling, and READY requests total 2 across the three readyAd
        // calls.
        assertTrue(events.contains("onReady 0 true "));
        assertEquals(2, count("/ad/v3/CONSUMER_AD_READY"));
        Zena2d.getInstance().createAd(Zena2d.BANNER);
        idleUntil(() -> banner() != null && flipper().getChildCount() > 0);
        assertEquals("BID-2", Util.getValueStr(banner().getBidInfoObjs().get(0).getBidInfo(), "BidID"));
        assertTrue(events.contains("onCreate 0 true "));
    }

    @Test
    public void aNewHostActivityGetsTheLiveBannerWithItsBids() {
        showBanner();
        Banner old = banner();
        PopupWindow popup = field(old, "popupWindow");
        // Destroying the host dismisses the popup and clears the SDK's main listener.
        host.pause().stop().destroy();
        assertFalse(popup.isShowing());
        assertNull(ListenerManager.getInstance().getMainListener());

        // A plain Activity stands in as the new host; init with it yields a new Banner object
        // bound to it, holding the same two children.
        Activity next = Robolectric.buildActivity(Activity.class).setup().get();
        Zena2d.getInstance().init(next, listener);
        idleUntil(() -> banner() != old);
        assertSame(next, field(banner(), "activity"));
        assertTrue(((PopupWindow) field(banner(), "popupWindow")).isShowing());
        assertEquals(2, flipper().getChildCount());
    }
}
