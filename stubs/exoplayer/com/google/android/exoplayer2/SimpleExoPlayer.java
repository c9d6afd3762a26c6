// Stand-in for ExoPlayer 2.8 (stubs/exoplayer, see README): only the members the SDK calls.
// A plain player with no renderer: prepare reads the video size and duration from the MP4 file's
// header, and the playback position advances with SystemClock while playWhenReady is set.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceView;

import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class SimpleExoPlayer {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Player.EventListener> listeners = new ArrayList<>();
    private int state = Player.STATE_IDLE;
    private boolean playWhenReady;
    private Format format;
    private long duration;
    private long position;
    private long startedAt;
    private float volume = 1;
    private final Runnable end = new Runnable() {
        @Override
        public void run() {
            position = duration;
            setState(Player.STATE_ENDED);
        }
    };

    SimpleExoPlayer() {
    }

    /**
     * The surface is ignored in this stub, whereas ExoPlayer renders video frames onto it.
     */
    public void setVideoSurfaceView(SurfaceView surfaceView) {
    }

    public void addListener(Player.EventListener listener) {
        listeners.add(listener);
    }

    public void removeListener(Player.EventListener listener) {
        listeners.remove(listener);
    }

    /**
     * Only an ExtractorMediaSource over a local MP4 file works here, and only its header is read,
     * on the main looper. ExoPlayer instead loads and decodes the media on its own threads.
     */
    public void prepare(MediaSource mediaSource) {
        final File file = new File(((ExtractorMediaSource) mediaSource).getUri().getPath());
        handler.post(new Runnable() {
            @Override
            public void run() {
                setState(Player.STATE_BUFFERING);
                try {
                    readHeader(file);
                } catch (IOException e) {
                    state = Player.STATE_IDLE;
                    for (Player.EventListener listener : new ArrayList<>(listeners)) {
                        listener.onPlayerError(new ExoPlaybackException(e));
                    }
                    return;
                }
                startedAt = SystemClock.uptimeMillis();
                setState(Player.STATE_READY);
                scheduleEnd();
            }
        });
    }

    public Format getVideoFormat() {
        return format;
    }

    public long getDuration() {
        return duration;
    }

    /**
     * The position comes from the clock rather than from rendered media: it advances only while
     * READY with playWhenReady set, and it stops at duration.
     */
    public long getCurrentPosition() {
        if (state != Player.STATE_READY || !playWhenReady) return position;
        return Math.min(duration, position + SystemClock.uptimeMillis() - startedAt);
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) return;
        position = getCurrentPosition();
        startedAt = SystemClock.uptimeMillis();
        this.playWhenReady = playWhenReady;
        scheduleEnd();
    }

    public void seekTo(long positionMs) {
        position = Math.max(0, Math.min(duration, positionMs));
        startedAt = SystemClock.uptimeMillis();
        if (state == Player.STATE_ENDED && position < duration) setState(Player.STATE_READY);
        scheduleEnd();
    }

    /**
     * The volume is only stored in this stub and nothing is played; in ExoPlayer it scales the
     * audio output.
     */
    public void setVolume(float volume) {
        this.volume = volume;
    }

    public void release() {
        handler.removeCallbacksAndMessages(null);
        listeners.clear();
        state = Player.STATE_IDLE;
        playWhenReady = false;
    }

    private void scheduleEnd() {
        handler.removeCallbacks(end);
        if (state == Player.STATE_READY && playWhenReady) {
            handler.postDelayed(end, duration - position);
        }
    }

    private void setState(int state) {
        this.state = state;
        for (Player.EventListener listener : new ArrayList<>(listeners)) {
            listener.onPlayerStateChanged(playWhenReady, state);
        }
    }

    /**
     * Walks the MP4 boxes: mvhd gives the duration, the tkhd of the video track its size.
     */
    private void readHeader(File file) throws IOException {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.seek(4);
            if (in.length() < 8 || in.readInt() != box("ftyp")) throw new IOException("not an MP4 file: " + file);
            long[] movie = new long[2];
            int[] size = new int[2];
            readBoxes(in, 0, in.length(), movie, size);
            if (movie[0] <= 0 || size[0] <= 0) throw new IOException("no video in " + file);
            duration = movie[1] * 1000 / movie[0];
            format = new Format(size[0], size[1]);
        }
    }

    private static void readBoxes(RandomAccessFile in, long from, long to, long[] movie, int[] size) throws IOException {
        long at = from;
        while (at + 8 <= to) {
            in.seek(at);
            long length = in.readInt() & 0xffffffffL;
            int type = in.readInt();
            int header = 8;
            if (length == 1) {
                length = in.readLong();
                header = 16;
            } else if (length == 0) {
                length = to - at;
            }
            if (length < header) throw new IOException("bad MP4 box");
            if (type == box("moov") || type == box("trak")) {
                readBoxes(in, at + header, at + length, movie, size);
            } else if (type == box("mvhd")) {
                boolean v1 = in.read() == 1;
                in.skipBytes(3 + (v1 ? 16 : 8));
                movie[0] = in.readInt() & 0xffffffffL;
                movie[1] = v1 ? in.readLong() : in.readInt() & 0xffffffffL;
            } else if (type == box("tkhd") && size[0] == 0) {
                in.seek(at + length - 8);
                size[0] = in.readInt() >>> 16;
                size[1] = in.readInt() >>> 16;
            }
            at += length;
        }
    }

    private static int box(String type) {
        return (type.charAt(0) << 24) | (type.charAt(1) << 16) | (type.charAt(2) << 8) | type.charAt(3);
    }
}
