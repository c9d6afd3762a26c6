/*
 * Plays the rewarded video through VideoExo and drives playback by advancing the main looper's
 * clock. The tests cover the countdown text and the mute toggle. They check that closing after the
 * reward point pays, that closing before it asks first while playback pauses, that the plain Video
 * screen resumes from a saved seek position, and that the end of playback opens the campaign.
 */
package com.evrazo.aos_zena2d_sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.VideoView;

import com.google.android.exoplayer2.SimpleExoPlayer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

public class VideoTest extends Harness {

    private VideoExo play() {
        init();
        Zena2d.getInstance().readyAd(Zena2d.VIDEO, "video-1");
        await("onReady 2 true ");
        Zena2d.getInstance().createAd(Zena2d.VIDEO);
        Intent intent = nextStarted();
        assertEquals(VideoExo.class.getName(), intent.getComponent().getClassName());
        VideoExo screen = Robolectric.buildActivity(VideoExo.class, intent).setup().get();
        await("onCreate 2 true ");
        return screen;
    }

    /**
     * Moves the main looper's clock forward, so tasks due within that time run and
     * SystemClock-based positions advance.
     */
    private void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * The countdown TextView is a field declared on Video, so it is read by reflection through
     * that class.
     */
    private String countdown(VideoExo screen) {
        TextView text = field(Video.class, screen, "textView");
        return text.getText().toString();
    }

    private SimpleExoPlayer player(VideoExo screen) {
        return field(screen, "exoPlayer");
    }

    @Test
    public void playsCountsDownAndClosingAfterTheRewardPointPays() {
        VideoExo screen = play();
        idleUntil(() -> count("/ad/v1/CONSUMER_AD_IMPRESSION") == 1);
        assertEquals(1, count("/ad/v1/CONSUMER_AD_IMPRESSION"));
        advance(600);
        // 600 ms in, the countdown already reads 4.
        assertEquals("4", countdown(screen));

        ToggleButton mute = find(screen.getWindow().getDecorView(), ToggleButton.class);
        mute.performClick();
        // Muting sets the player volume to 0 and shows the mute drawable; a second click restores
        // volume 1.
        assertEquals(0f, (float) field(player(screen), "volume"), 0);
        assertEquals(R.drawable.mute, shadowOf(mute.getBackground()).getCreatedFromResId());
        mute.performClick();
        assertEquals(1f, (float) field(player(screen), "volume"), 0);

        // With 2600 ms played, playback is past the reward point, so back pays onReward 2 ETH 20
        // rather than asking first.
        advance(2000);
        screen.onBackPressed();
        await("onReward 2 ETH 20");
        assertTrue(events.contains("onClose 2 video-1"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void closingBeforeTheRewardPointAsksAndCancelResumes() {
        VideoExo screen = play();
        advance(1000);
        screen.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // While the dialog shows, playback stays paused: a further second leaves the position
        // unchanged.
        long paused = player(screen).getCurrentPosition();
        advance(1000);
        assertEquals(paused, player(screen).getCurrentPosition());

        // The negative button resumes playback; 700 ms later the position has moved on and the
        // countdown reads 3.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        advance(700);
        assertTrue(player(screen).getCurrentPosition() > paused);
        assertEquals("3", countdown(screen));

        screen.onBackPressed();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.contains("onClose 2 video-1"));
        assertFalse(events.stream().anyMatch(e -> e.startsWith("onReward")));
        assertEquals(0, count("/ad/v3/CONSUMER_AD_WATCH"));
    }

    @Test
    public void theVideoViewScreenGoesOnFromTheSavedPosition() throws Exception {
        play();
        // The seek extra goes on the SDK's sub intent, and the Video screen is then built from
        // that intent.
        Zena2d.getInstance().getSubIntent().putExtra("seek", 2000L);
        Video screen = Robolectric.buildActivity(Video.class, Zena2d.getInstance().getSubIntent()).setup().get();
        VideoView view = find(screen.getWindow().getDecorView(), VideoView.class);
        // A 5000 ms media entry lets the shadow MediaPlayer prepare, and the prepared callback
        // must seek it to the saved 2000 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("video"), new ShadowMediaPlayer.MediaInfo(5000, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource("video");
        player.prepare();
        shadowOf(view).getOnPreparedListener().onPrepared(player);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2000, player.getCurrentPosition());
    }

    @Test
    public void theEndOpensTheCampaign() {
        VideoExo screen = play();
        // 6000 ms runs the video to its end, which must start the campaign URL and leave the
        // countdown at 0.
        advance(6000);
        Intent view = nextStarted();
        assertEquals("https://store.example/details?id=com.example.movie", view.getDataString());
        assertEquals("0", countdown(screen));
    }
}
