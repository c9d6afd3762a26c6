/*
 * Locates ad material files in a Zena2d folder under the client activity's cache directory and
 * hands video files to either a VideoView or an ExoPlayer. The path helpers build on one another:
 * getDirPath gives the folder, getFilePath appends a name, and getFile returns the file only if it
 * exists.
 */
package com.evrazo.aos_zena2d_sdk;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.widget.VideoView;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

import java.io.File;

public class FileManager
{

    /**
     * Calls getCacheDir on the activity returned by Zena2d, so that activity must be available
     * before any path is built. For example, a cache directory of /data/app/cache gives
     * /data/app/cache/Zena2d.
     */
    public static String getDirPath(){
        return Zena2d.getInstance().getClientActivity().getCacheDir()
                + File.separator
                + Config.CACHE_DIR;
    }
    public static String getFilePath(String fileName){
        return getDirPath() + File.separator + fileName;
    }
    public static File getFile(String fileName){
        File file = new File(getFilePath(fileName));
        if (file.exists()) return file;

        // When nothing is there, returns null instead of a File and logs the NOT_FILE result code.
        Log.d(Config.LOG_TAG, "getLocalFile : " + Config.NOT_FILE);
        return null;
    }

    public static boolean createDir(){
        // mkdirs returns false both when the folder already exists and when creation fails, so
        // false alone does not mean the folder is missing.
        return (new File(getDirPath())).mkdirs();
    }

    @SuppressWarnings("UnusedReturnValue")
    public static boolean loadVideo(File file, VideoView videoView){
        // The File overloads check that the file exists and return false without touching the
        // player if it does not. The Uri overloads pass the address through unchecked.
        if (!file.exists())
            return false;

        loadVideo(Uri.fromFile(file), videoView);
        return true;
    }

    public static void loadVideo(Uri videoUri, VideoView videoView){
        videoView.setVideoURI(videoUri);
    }

    @SuppressWarnings("UnusedReturnValue")
    public static boolean loadVideo(File file, SimpleExoPlayer player, Context context){
        if (!file.exists())
            return false;

        loadVideo(Uri.fromFile(file), player, context);
        return true;
    }

    public static void loadVideo(Uri videoUri, SimpleExoPlayer player, Context context){
        // Builds a media source from the URI with the default extractors and no event handler or
        // listener, and prepare then loads it into the player.
        DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(context, "ua");
        ExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
        MediaSource mediaSource = new ExtractorMediaSource(videoUri, dataSourceFactory, extractorsFactory, null, null);
        player.prepare(mediaSource);
    }

}
