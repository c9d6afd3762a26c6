/*
 * Full-screen video ad activity built on AdView: it plays a downloaded creative in a VideoView,
 * shows a countdown, and grants the reward once the countdown gets near its end. setListener must
 * run before createView, since createView hands the listener fields to the VideoView; loadVideo
 * then starts preparation, and onPrepared seeks, starts playback and reports the impression. Close
 * and back presses report a completed watch when isReward is set, and otherwise pause the video
 * and show the no-reward dialog. Playback state moves into the Zena2d sub intent in onDestroy and
 * is read back in setInfo, so a recreated activity resumes at the same position with the same
 * mute, reward, completion, dialog and click flags.
 */
package com.evrazo.aos_zena2d_sdk;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.VideoView;

public class Video extends AdView {
    /* Video */
    protected ImageView ethMark;
    private TextView textView;
    private ImageView blindImage;
    private VideoView videoView;
    private CountDownTimer timer;
    protected AlertDialog closeDialog;
    private MediaPlayer mediaPlayer;
    /**
     * Conversion factor between the seconds in videoLength and the countdown's milliseconds.
     */
    final protected int MILLISECOND = 1000;
    /**
     * Length in seconds taken from bidInfo "VideoLength"; 0 means the player's own duration is
     * used instead.
     */
    protected int videoLength = 0;

    /* Status */
    protected long seek = 0;
    protected boolean isMute = false;
    protected boolean isReward = false;
    protected boolean isPlayComplete = false;
    protected boolean isCloseDialog = false;
    protected boolean isClick = false;

    @Override
    protected void setInfo() {
        super.setInfo();
        // Expects the sub intent to carry extras; each missing key keeps the field's current
        // default.
        Bundle extras = Zena2d.getInstance().getSubIntent().getExtras();
        seek = extras.getLong("seek", seek);
        isMute = extras.getBoolean("mute", isMute);
        isReward = extras.getBoolean("reward", isReward);
        isPlayComplete = extras.getBoolean("playComplete", isPlayComplete);
        isCloseDialog = extras.getBoolean("isCloseDialog", isCloseDialog);
        isClick = extras.getBoolean("isClick", isClick);
    }

    @Override
    protected void setListener() {
        preparedListener = new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer player) {
                // Kept so setMute and setListenerMediaPlayer can reach the player, which VideoView
                // does not expose otherwise.
                mediaPlayer = player;
                // Removes the black cover that hides the view until the first frame can be shown.
                blindImage.setVisibility(View.GONE);
                Zena2d.getInstance().stopDialog();
                setTimer(getDuration());
                setMute();
                if (null != ethMark) {
                    ethMark.setVisibility(View.VISIBLE);
                }

                // Resuming after completion moves back 100 ms from the saved position; before it,
                // playback goes on from that position. SEEK_CLOSEST is available only from API 26.
                if (isPlayComplete) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        mediaPlayer.seekTo((int)seek - 100, MediaPlayer.SEEK_CLOSEST);
                    } else {
                        mediaPlayer.seekTo((int)seek - 100);
                    }

                    // isClick set after completion means the user left through the ad's open
                    // action, so the ad is closed through onBackPressed right away without
                    // restarting playback.
                    if (isClick) {
                        isClick = false;
                        onBackPressed();
                        return;
                    }
                } else {
                    mediaPlayer.seekTo((int)seek);
                }

                mediaPlayer.start();
                setImpression();

                // A close dialog that was open before recreation is shown again, pausing the video
                // that was just started.
                if (isCloseDialog) {
                    videoPause();
                }
            }
        };

        completionListener = new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // Guards against a second completion callback reporting adOpen again.
                if (isPlayComplete) {
                    return;
                }

                isPlayComplete = true;
                timeFinish();
                // Reports the open action right after the video ends, and isClick makes the next
                // onPrepared close the ad.
                Zena2d.getInstance().adOpen(bidInfo);
                isClick = true;
            }
        };

        bufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {

            @Override
            public void onBufferingUpdate(MediaPlayer mediaPlayer, int i) {
            }
        };

        infoListener = new MediaPlayer.OnInfoListener() {

            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                switch (what) {
                    case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                        Log.d(Config.LOG_TAG, "RENDERING_START");
                        break;
                    case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                        Log.d(Config.LOG_TAG, "MEDIA_INFO_BUFFERING_START");
                        // The countdown is stopped while buffering so it does not run ahead of the
                        // stalled video.
                        Zena2d.getInstance().startDialog(Video.this);
                        removeTimer();
                        break;
                    case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                        Log.d(Config.LOG_TAG, "MEDIA_INFO_BUFFERING_END");
                        Zena2d.getInstance().stopDialog();
                        // Restarting with the full duration still shows the right number, because
                        // each tick subtracts the current position.
                        setTimer(getDuration());
                        break;
                }
                return false;
            }
        };

        errorListener = new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                Log.d(Config.LOG_TAG, "what : " + what + " extra : " + extra);
                Zena2d.getInstance().stopDialog();
                errorAlert();
                // Returning true marks the error as handled, so the completion listener is not
                // also called.
                return true;
            }
        };
    }

    private MediaPlayer.OnPreparedListener preparedListener;
    private MediaPlayer.OnCompletionListener completionListener;
    private MediaPlayer.OnBufferingUpdateListener bufferingUpdateListener;
    private MediaPlayer.OnInfoListener infoListener;
    private MediaPlayer.OnErrorListener errorListener;


    /**
     * Only the buffering listener is set here, and only once a player has been prepared.
     */
    protected void setListenerMediaPlayer() {
        if (null == mediaPlayer) {
            return;
        }
        mediaPlayer.setOnBufferingUpdateListener(bufferingUpdateListener);
    }

    protected void setVideoPause(boolean isPause) {
        if (isPause) videoView.pause();
        else videoView.start();
    }

    protected void errorAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.noVideo);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        finish();
                    }
                });
        builder.show();
    }

    protected void setTimer(int duration) {
        getTimer(getDuration(duration)).start();
    }

    protected int getDuration() {
        return videoView.getDuration();
    }

    /**
     * Once playback has completed, a duration of 0 makes the timer finish at once; otherwise
     * videoLength 15 gives 15000 ms, and 0 falls back to the player's duration.
     */
    private int getDuration(int duration) {
        if (isPlayComplete) return 0;
        return (videoLength > 0) ? (videoLength * MILLISECOND) : duration;
    }

    private CountDownTimer getTimer(int duration) {
        // Only one timer runs at a time; any earlier one is cancelled first.
        removeTimer();
        timer = new CountDownTimer(duration, 500) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Remaining seconds come from the playback position, not from millisUntilFinished,
                // so seeking is reflected: duration 15000 at position 12600 gives 2, which grants
                // the reward.
                int remainSec = (duration - getSeek()) / MILLISECOND;
                textView.setText(String.valueOf(remainSec));
                if (1 > remainSec) {
                    timeFinish();
                } else if (3 > remainSec) {
                    isReward = true;
                }
            }

            @Override
            public void onFinish() {
                // onFinish fires after duration ms of wall-clock time from start, even if the
                // position has not reached the end.
                timeFinish();
            }
        };
        return timer;
    }

    protected int getSeek() {
        return videoView.getCurrentPosition();
    }

    /**
     * Marks the reward as earned and shows 0; also reached on completion and when a tick finds
     * under one second left.
     */
    protected void timeFinish() {
        removeTimer();
        isReward = true;
        textView.setText("0");
    }

    protected void setImpression() {
        // isImpression makes sure the impression and the onCreate callback are sent only once per
        // instance.
        if (isImpression) return ;

        isImpression = true;
        Zena2d.getInstance().adImpression(product, medID, bidInfo);
        ListenerManager.getInstance().getMainListener().onCreate(product, true, "");
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void createView(ViewGroup adView, ViewGroup layout) {
        videoView = new VideoView(this);
        videoView.setId(Util.getUniqueId());
        videoView.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Without a view or event, the click is reported with an empty position.
                if (null == view || null == motionEvent) {
                    Zena2d.getInstance().adClick(product, medID, bidInfo, "");
                    return false;
                }

                int action = motionEvent.getActionMasked();
                // Returning true for every other action consumes the gesture, so the later
                // ACTION_UP still reaches this listener.
                if (MotionEvent.ACTION_UP != action) return true;

                view.getHitRect(hitRect);
                // A release outside the view's bounds is consumed without counting as a click.
                if (!Util.isHit(motionEvent.getX(), motionEvent.getY(), hitRect)) return true;

                Zena2d.getInstance().adClick(product, medID, bidInfo, Util.posToStr(motionEvent.getX(), motionEvent.getY()));
                isClick = true;
                return false;
            }
        });
        // The view has to be added first, because setVideoScale edits the layout params that
        // addView creates; the casts there and in setMuteButton and setTimeText require
        // RelativeLayout parents.
        adView.addView(videoView);
        setVideoScale(videoView);
        setBlind(layout);
        setCommon(layout);

        videoView.setOnPreparedListener(preparedListener);
        videoView.setOnCompletionListener(completionListener);
        videoView.setOnErrorListener(errorListener);

        // VideoView.setOnInfoListener exists only from API 17, so buffering events are not tracked
        // on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            videoView.setOnInfoListener(infoListener);
        }

        loadVideo();
    }

    private void setVideoScale(VideoView videoView) {
        RelativeLayout.LayoutParams videoLayout = (RelativeLayout.LayoutParams)videoView.getLayoutParams();
        videoLayout.addRule(RelativeLayout.CENTER_IN_PARENT);
        // Portrait fills the width and lets the height follow the video; landscape fills the
        // height instead.
        if (isPortrain) {
            videoLayout.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            videoLayout.width = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            videoLayout.height = ViewGroup.LayoutParams.MATCH_PARENT;
            videoLayout.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
    }

    protected void setBlind(ViewGroup layout) {
        blindImage = new ImageView(this);
        blindImage.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        blindImage.setBackgroundColor(Color.BLACK);
        layout.addView(blindImage);
    }

    protected void setCommon(final ViewGroup layout) {
        final ImageView zenaMark = setMarkZena(layout);
        // The second mark is placed relative to the first, so it waits for the first layout pass
        // to give it a position.
        zenaMark.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ethMark = setMarkEth(layout, zenaMark);
                if (null != ethMark) {
                    // Kept hidden until onPrepared shows it along with the video.
                    ethMark.setVisibility(View.INVISIBLE);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // Below API 16 the listener is not removed, so setMarkEth runs again on every
                    // layout pass.
                    zenaMark.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });

        setCloseButton(layout);
        setMuteButton(layout);
        setTimeText(layout);
        // Builds closeDialog here; videoPause shows it and expects it to exist.
        setAlert();
        videoLength = Util.getValueInt(bidInfo, "VideoLength");
    }

    protected void loadVideo() {
        // The file name is the first entry of the bidInfo "MatNames" array; a true result from
        // FileManager means the video was handed to the view.
        if (FileManager.loadVideo(FileManager.getFile(Util.getValueStr(bidInfo, "MatNames", 0)), videoView)) {
            return ;
        }

        ListenerManager.getInstance().getMainListener().onError(product, Config.NOT_FILE, "");
    }

    private ToggleButton setMuteButton(ViewGroup layout) {
        final ToggleButton toggleButton = new ToggleButton(this);
        toggleButton.setId(Util.getUniqueId());
        toggleButton.setChecked(isMute);
        setMuteImage(toggleButton);
        // Clearing all texts leaves only the mute or volume background image visible.
        toggleButton.setTextOff(null);
        toggleButton.setTextOn(null);
        toggleButton.setText(null);

        toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                isMute = isChecked;
                setMuteImage(toggleButton);
                setMute();
            }
        });

        layout.addView(toggleButton);
        RelativeLayout.LayoutParams muteLayout = (RelativeLayout.LayoutParams)toggleButton.getLayoutParams();
        muteLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        // Margins and size are raw pixel values, so the button's apparent size depends on screen
        // density.
        muteLayout.setMargins(15,100,0,0);
        muteLayout.height = 70;
        muteLayout.width = 70;
        return toggleButton;
    }

    private void setMuteImage(ToggleButton toggleButton){
        toggleButton.setBackgroundResource(isMute ? R.drawable.mute : R.drawable.volume);
    }

    protected void setMute() {
        // Before preparation there is no player, so the saved mute state is applied later by
        // onPrepared.
        if (null == mediaPlayer) {
            return ;
        }

        if (isMute) {
            mediaPlayer.setVolume(0, 0);
        } else {
            mediaPlayer.setVolume(1, 1);
        }
    }

    private TextView setTimeText(ViewGroup layout) {
        textView = new TextView(this);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
        textView.setShadowLayer(3, 0, 0, Color.BLACK);
        textView.setTextColor(Color.WHITE);

        layout.addView(textView);
        RelativeLayout.LayoutParams timeLayout = (RelativeLayout.LayoutParams)textView.getLayoutParams();
        timeLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        timeLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        timeLayout.setMargins(0,0,30,30);
        return textView;
    }

    private void setAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.noReward);
        builder.setCancelable(false);

        builder.setPositiveButton(R.string.exit,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        // Exit gives up the reward and closes the ad through onClose.
                        onClose();
                    }
                });
        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancel resumes playback, restarts the countdown from the current
                        // position and reapplies the immersive flags, since the dialog may have
                        // brought the system bars back.
                        setVideoPause(false);
                        setTimer(getDuration());
                        getWindow().getDecorView().setSystemUiVisibility(Util.getScreenMode());
                        dialog.dismiss();
                        isCloseDialog = false;
                    }
                });

        closeDialog = builder.create();
    }

    protected void videoPause() {
        // The timer is stopped before pausing so no tick runs while the dialog is open.
        removeTimer();
        setVideoPause(true);
        closeDialog.show();
        isCloseDialog = true;
    }

    protected void removeTimer() {
        if (null != timer) {
            timer.cancel();
        }
        timer = null;
    }

    private void completeWatch(String pos) {
        Zena2d.getInstance().adVideoWatch(product, medID, bidInfo, pos);
    }

    /**
     * A missing event is reported with an empty position string.
     */
    @Override
    void onCloseButton(MotionEvent event) {
        if (isReward) {
            completeWatch(null == event ? "" : Util.posToStr(event.getX(), event.getY()));
        } else {
            videoPause();
        }
    }

    /**
     * super is not called, so back never closes the activity directly; it either reports the
     * completed watch or pauses with the dialog.
     */
    @Override
    public void onBackPressed() {
        if (isReward) {
            completeWatch("");
        } else {
            videoPause();
        }
    }

    @Override
    void onClose() {
        ListenerManager.getInstance().getMainListener().onClose(product, medID);
        // Clearing the sub intent stops onDestroy from saving state, so a later video ad starts
        // fresh.
        Zena2d.getInstance().setSubIntent(null);
        finish();
    }

    @Override
    public void onPause() {
        super.onPause();
        removeTimer();

        if (null != videoView) {
            // Saves the position so onDestroy can store it and the next onPrepared can seek back
            // to it.
            seek = videoView.getCurrentPosition();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Saved state is read again by setInfo when the activity is created anew with the same sub
        // intent.
        Intent intent = Zena2d.getInstance().getSubIntent();
        if (null != intent) {
            intent.putExtra("seek", seek);
            intent.putExtra("mute", isMute);
            intent.putExtra("reward", isReward);
            intent.putExtra("playComplete", isPlayComplete);
            intent.putExtra("isCloseDialog", isCloseDialog);
            intent.putExtra("isClick", isClick);
        }

        if (null != closeDialog) {
            // Dismissed so the dialog window does not outlive the destroyed activity.
            closeDialog.dismiss();
        }
        closeDialog = null;
    }
}
