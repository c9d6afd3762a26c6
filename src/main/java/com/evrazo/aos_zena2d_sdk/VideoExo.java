/*
 * Plays a locally cached ad video in a SurfaceView through ExoPlayer, as a Video subclass.
 * createView builds the surface with zero size, creates the player, registers playerListener and
 * loads the file named in bidInfo, so setListener must already have run. Player state changes and
 * onResume both go through setReady. On a ready, paused player whose frame format is known,
 * setReady scales the surface to the video, starts the timer and resumes at the saved position.
 * onPause stores the position in seek and stops playback, and onDestroy releases the player.
 */
package com.evrazo.aos_zena2d_sdk;

import android.annotation.SuppressLint;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

import java.io.File;

public class VideoExo extends Video {

    private SimpleExoPlayer exoPlayer;
    private SurfaceView surface;

    private Player.EventListener playerListener;
    /**
     * Starts true so that READY events arriving before onResume do not start playback; onResume,
     * onPause and setVideoPause keep it current.
     */
    private boolean isPause = true;

    @Override
    protected void setListener() {
        playerListener = new Player.EventListener() {
            @Override
            public void onTimelineChanged(Timeline timeline, Object manifest) {}
            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {}
            @Override
            public void onLoadingChanged(boolean isLoading) {}
            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {}
            @Override
            public void onRepeatModeChanged(int repeatMode) {}
            @Override
            public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {}
            @Override
            public void onPlayerError(ExoPlaybackException error) {}
            @Override
            public void onPositionDiscontinuity(int reason) {}
            @Override
            public void onSeekProcessed() {}

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                switch (playbackState) {
                    case Player.STATE_IDLE:
                        break;
                    case Player.STATE_BUFFERING:
                        // Buffering stops the countdown; the next READY event restarts it with the
                        // full duration.
                        removeTimer();
                        break;
                    case Player.STATE_READY:
                        if (isPause)
                            break;
                        // setReady returns true when it handled the state itself (the first-time
                        // setup, or the close after a click); otherwise playback is already
                        // running (for example after buffering), so only the dialog and timer are
                        // restored.
                        if (setReady())
                            break;
                        Zena2d.getInstance().stopDialog();
                        setTimer(getDuration());
                        break;
                    case Player.STATE_ENDED:
                        // ENDED is handled once per play; the flags it sets make the next setReady
                        // close the screen through onBackPressed instead of replaying.
                        if (isPlayComplete)
                            break;
                        isPlayComplete = true;
                        timeFinish();
                        Zena2d.getInstance().adOpen(bidInfo);
                        isClick = true;
                        break;
                }
            }
        };
    }

    @Override
    protected void setVideoPause(boolean pause) {
        isPause = pause;
        // playWhenReady is the inverse of the pause flag.
        exoPlayer.setPlayWhenReady(!isPause);
    }

    @Override
    protected int getDuration() {
        // ExoPlayer reports milliseconds as a long, narrowed here to int for the base class.
        return (int) exoPlayer.getDuration();
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void createView(ViewGroup videoContainer, ViewGroup commonContainer) {
        surface = new SurfaceView(this);
        surface.setId(Util.getUniqueId());
        surface.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // With a missing view or event the touch still counts as a click, but with an
                // empty position string.
                if (v == null || event == null) {
                    Zena2d.getInstance().adClick(product, medID, bidInfo, "");
                    return false;
                }

                // Only the finger lift is a click; other actions are consumed so the rest of the
                // gesture keeps arriving.
                if (event.getActionMasked() != MotionEvent.ACTION_UP)
                    return true;

                v.getHitRect(hitRect);
                // A lift outside the view's hit rectangle is ignored.
                if (!Util.isHit(event.getX(), event.getY(), hitRect))
                    return true;

                String pos = Util.posToStr(event.getX(), event.getY());
                Zena2d.getInstance().adClick(product, medID, bidInfo, pos);
                isClick = true;
                // Returning false leaves the event unconsumed after the click is reported.
                return false;
            }
        });
        videoContainer.addView(surface);
        setCommon(commonContainer);

        exoPlayer = ExoPlayerFactory.newSimpleInstance(new DefaultRenderersFactory(this),
                new DefaultTrackSelector(),
                new DefaultLoadControl());
        exoPlayer.setVideoSurfaceView(surface);
        exoPlayer.addListener(playerListener);
        loadVideo();

        // Zero size keeps the surface hidden until setReady knows the frame size and calls
        // setVideoScale.
        ViewGroup.LayoutParams vp = surface.getLayoutParams();
        vp.width = 0;
        vp.height = 0;
        surface.setLayoutParams(vp);
    }

    @Override
    protected void loadVideo() {
        String fileName = Util.getValueStr(bidInfo, "MatNames", 0);
        File file = FileManager.getFile(fileName);
        // On false, the main listener gets NOT_FILE for this product.
        boolean isFile = FileManager.loadVideo(file, exoPlayer, getApplicationContext());
        if (!isFile)
            ListenerManager.getInstance().getMainListener().onError(product, Config.NOT_FILE, "");
    }

    @Override
    protected int getSeek() {
        return (int) exoPlayer.getCurrentPosition();
    }

    /**
     * Returns false while there is no player, playback is already running, or no video format is
     * known yet; otherwise it does the full setup and returns true.
     */
    private boolean setReady() {
        if (exoPlayer == null || exoPlayer.getPlayWhenReady())
            return false;
        Format format = exoPlayer.getVideoFormat();
        if (format == null) {
            return false;
        }
        Zena2d.getInstance().stopDialog();
        setVideoScale(surface, format.width, format.height);
        setTimer(getDuration());
        setMute();
        if (ethMark != null) {
            ethMark.setVisibility(View.VISIBLE);
        }
        if (isPlayComplete) {
            // After completion the player is placed 100 ms before the saved position; if the ad
            // was opened at the end (isClick), the screen closes instead of playing again.
            exoPlayer.seekTo(seek - 100);
            if (isClick) {
                isClick = false;
                onBackPressed();
                return true;
            }
        } else {
            exoPlayer.seekTo(seek);
        }
        exoPlayer.setPlayWhenReady(true);
        setImpression();

        // While the close dialog is showing, playback is paused right after it was started.
        if (isCloseDialog) {
            videoPause();
        }
        return true;
    }

    /**
     * Fits the video inside the display while keeping its aspect ratio; for a 1080x1920 display
     * and a 1920x1080 video, widthRatio 0.5625 < heightRatio 1.78, so width fills the parent and
     * height becomes 0.5625*1080 = 607.
     */
    private void setVideoScale(View v, int width, int height) {
        ViewGroup.LayoutParams params = v.getLayoutParams();
        Point point = Util.getDisplaySize(this);
        float widthRatio = point.x / (float) width;
        float heightRatio = point.y / (float) height;
        if (widthRatio < heightRatio) {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = (int)(widthRatio * height);
        } else {
            params.width = (int)(heightRatio * width);
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        v.setLayoutParams(params);
    }

    private void setStop() {
        if (exoPlayer == null) {
            return;
        }
        // Saved so that setReady can resume from here.
        seek = exoPlayer.getCurrentPosition();
        exoPlayer.setPlayWhenReady(false);
    }

    private void setRelease() {
        if (exoPlayer == null)
            return;
        // Fields are nulled so that later calls to setStop, setMute and setReady return early.
        exoPlayer.removeListener(playerListener);
        exoPlayer.release();
        exoPlayer = null;
        surface = null;
    }

    @Override
    protected void setMute() {
        if (exoPlayer == null)
            return;
        if (isMute) {
            exoPlayer.setVolume(0);
        } else {
            exoPlayer.setVolume(1);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        isPause = false;
        // Resumes at once if the player is ready and paused; otherwise the next READY event calls
        // setReady.
        setReady();
    }

    @Override
    public void onPause() {
        super.onPause();
        isPause = true;
        // The stored position and isPause keep READY events from restarting playback while the
        // activity is paused.
        setStop();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        setRelease();
    }
}
