/*
 * Sends the SDK's JSON requests to the ad server and the eth server, and downloads files into the
 * cache. Each req method builds a JSONObject, turns it into a string and hands it to a new
 * NetworkTask. The task POSTs it off the UI thread and reports the response or a failure to
 * ListenerManager under the given NetworkType, typeID and mediaId. The eth requests return false
 * without sending anything when Config.getEthPath() is empty. reqDownLoad starts a DownLoadTask
 * that appends to a temp file, renames it when done, registers it with CacheManager and notifies
 * the DownLoadType listener.
 */
package com.evrazo.aos_zena2d_sdk;

import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import com.evrazo.aos_zena2d_sdk.listener.IListenerDownLoad;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Network {

    private static Network instance;
    /**
     * Creates the one shared instance on the first call; the class keeps no other state, so each
     * request stands on its own.
     */
    public static Network getInstance() {
        if (instance == null) instance = new Network();
        return instance;
    }

    /**
     * Adds only the non-null arguments, so writeReq(adId, null, null, null) yields just {"ADID":
     * adId}. On a fresh object accumulate acts like put, because each key is added at most once. A
     * JSONException is printed and the partly filled object is still returned.
     */
    private JSONObject writeReq(String adID, String medID, String bidID, String URL)
    {
        JSONObject obj = new JSONObject();
        try
        {
            if (adID != null) obj.accumulate("ADID", adID);
            if (medID != null) obj.accumulate("MedID", medID);
            if (bidID != null) obj.accumulate("BidID", bidID);
            if (URL != null) obj.accumulate("URL", URL);
        }
        catch (JSONException ex) { ex.printStackTrace(); }

        return obj;
    }

    void reqConfig(String adId, ListenerManager.NetworkType type) {
        JSONObject obj = writeReq(adId, null, null, null);
        String jsonStr = obj.toString();
        // The config and eth requests use typeID -2 and a null mediaId; NetworkTask only hands
        // these back to ListenerManager along with the result.
        new NetworkTask(-2, null, Config.getServerPath() + Config.getConfigPath(), type).execute(jsonStr);
    }

    void reqBidInfo(int typeID, String adId, String mediaId, ListenerManager.NetworkType type) {
        JSONObject obj = writeReq(adId, mediaId, null, null);
        // The bid request also carries the product name for typeID, install time, band, platform,
        // SDK version and the default locale's country code, which can be an empty string.
        Util.setValueStr(obj, "Product", PRODUCT.name(typeID));
        Util.setValueStr(obj, "InstallTime", Zena2d.getInstance().getInstallTime());
        Util.setValueStr(obj, "Band", Zena2d.getInstance().getBand());
        Util.setValueStr(obj, "Platform", PLATFORM.name(PLATFORM.ANDROID));
        Util.setValueStr(obj, "SDKVersion", Config.VERSION);
        Util.setValueStr(obj, "Country", Locale.getDefault().getCountry());
        String jsonStr = obj.toString();
        // typeID and mediaId are stored on the task and returned to ListenerManager with the
        // response or the error.
        new NetworkTask(typeID, mediaId, Config.getServerPath() + Config.getBidPath(), type).execute(jsonStr);
    }

    void reqReqInfo(int typeID, String adId, String mediaId, String bidId, ListenerManager.NetworkType type) {
        JSONObject obj = writeReq(adId, mediaId, bidId, null);
        String jsonStr = obj.toString();
        new NetworkTask(typeID, mediaId, Config.getServerPath() + Config.getReqPath(), type).execute(jsonStr);
    }

    void reqImpression(int typeID, String adId, String mediaId, String bidId, ListenerManager.NetworkType type) {
        JSONObject obj = writeReq(adId, mediaId, bidId, null);
        String jsonStr = obj.toString();
        new NetworkTask(typeID, mediaId, Config.getServerPath() + Config.getImpressionPath(), type).execute(jsonStr);
    }

    void reqAdClick(int typeID, String adId, String mediaId, String bidId, String URL, String xyPos, ListenerManager.NetworkType type) {
        JSONObject obj = writeReq(adId, mediaId, bidId, URL);
        // Coord carries xyPos exactly as given; the click request is the only one that also fills
        // URL.
        Util.setValueStr(obj, "Coord", xyPos);
        String jsonStr = obj.toString();
        new NetworkTask(typeID, mediaId, Config.getServerPath() + Config.getClickPath(), type).execute(jsonStr);
    }

    void reqAdVideoWatch(int typeID, String adId, String mediaId, String bidId, String xyPos, ListenerManager.NetworkType type) {
        JSONObject obj = writeReq(adId, mediaId, bidId, null);
        Util.setValueStr(obj, "Coord", xyPos);
        String jsonStr = obj.toString();
        new NetworkTask(typeID, mediaId, Config.getServerPath() + Config.getWatchPath(), type).execute(jsonStr);
    }

    public boolean reqAddressCount(String platformAddress, ListenerManager.NetworkType type) {
        String ethPath = Config.getEthPath();
        // An empty eth path means the method returns false and starts no task. A true result only
        // means the request was queued, not that it succeeded.
        if ("".equals(ethPath))
            return false;
        JSONObject obj = new JSONObject();
        Util.setValueStr(obj, "Address", platformAddress);
        String jsonStr = obj.toString();
        // The endpoint is the eth path plus a constant suffix, not the ad server path used by the
        // ad requests.
        new NetworkTask(-2, null, ethPath + Config.ETH_ADDRESSCOUNT, type)
                .execute(jsonStr);
        return true;
    }

    public boolean reqGetMyInfo(String adId, ListenerManager.NetworkType type) {
        String ethPath = Config.getEthPath();
        // Same empty-path guard as reqAddressCount.
        if ("".equals(ethPath))
            return false;
        JSONObject obj = new JSONObject();
        Util.setValueStr(obj, "ADID", adId);
        String jsonStr = obj.toString();
        new NetworkTask(-2, null, ethPath + Config.ETH_GETMYINFO, type)
                .execute(jsonStr);
        return true;

    }


    public boolean reqPutAddress(String adId, String platformAddress, ListenerManager.NetworkType type) {
        String ethPath = Config.getEthPath();
        if ("".equals(ethPath))
            return false;
        JSONObject obj = new JSONObject();
        Util.setValueStr(obj, "ADID", adId);
        Util.setValueStr(obj, "Platform", PLATFORM.name(PLATFORM.ANDROID));
        Util.setValueStr(obj, "Address", platformAddress);
        String jsonStr = obj.toString();
        new NetworkTask(-2, null, ethPath + Config.ETH_PUTADDRESS, type)
                .execute(jsonStr);
        return true;
    }

    public boolean reqWithDraw(String adId, String ether, ListenerManager.NetworkType type) {
        String ethPath = Config.getEthPath();
        if ("".equals(ethPath))
            return false;
        JSONObject obj = new JSONObject();
        Util.setValueStr(obj, "ADID", adId);
        Util.setValueStr(obj, "Ether", ether);
        String jsonStr = obj.toString();
        new NetworkTask(-2, null, ethPath + Config.ETH_WITHDRAW, type)
                .execute(jsonStr);
        return true;
    }


    /**
     * One-shot task per request: doInBackground sends the JSON in strings[0] and returns the body,
     * onPostExecute delivers a success, and onError delivers failures. An AsyncTask can execute
     * only once, which is why every req method creates a new one.
     */
    class NetworkTask extends AsyncTask<String, Void, String> {
        private ListenerManager.NetworkType type;
        private String urlStr;
        private int typeID;
        private String mediaId;
        NetworkTask(int typeID, String mediaId, String urlStr, ListenerManager.NetworkType type) {
            this.typeID = typeID;
            this.mediaId = mediaId;
            this.urlStr = urlStr;
            this.type = type;
        }

        @Override
        protected String doInBackground(String... strings) {

            String res = null;
            BufferedReader reader = null;
            OutputStream os = null;
            HttpURLConnection urlConnection = null;
            URL url;

            // Exceptions are caught from most to least specific so that the logged prefix names
            // the kind; each failure calls onError and leaves res null.
            try {
                Log.d(Config.LOG_TAG, "NetworkTask : " + urlStr);
                Log.d(Config.LOG_TAG, strings[0]);
                url = new URL(urlStr);
                urlConnection = (HttpURLConnection) url.openConnection();
                // Both timeouts are 20000 ms, and hitting either raises SocketTimeoutException.
                urlConnection.setReadTimeout(20000);
                urlConnection.setConnectTimeout(20000);
                // setDoOutput(true) makes HttpURLConnection send the body with POST.
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);
                urlConnection.setRequestProperty("Content-Type", "application/json");

                // Encodes the JSON as UTF-8 and writes it in one go. Closing the stream here ends
                // the body before the response is read.
                byte[] outputBytes = strings[0].getBytes("UTF-8");
                os = urlConnection.getOutputStream();
                os.write(outputBytes);
                os.close();

                // Forces the request to complete. The status is not checked here, but for an error
                // status getInputStream throws an IOException, which ends in onError.
                urlConnection.getResponseCode();

                InputStream inputStream = urlConnection.getInputStream();
                StringBuilder builder = new StringBuilder();
                reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));

                String inputLine = "";
                // readLine drops line breaks, so a multi-line body arrives joined into one string.
                while ((inputLine = reader.readLine()) != null)
                    builder.append(inputLine);

                reader.close();
                res = builder.toString();
                Log.d(Config.LOG_TAG, "Response : " + res);

            }
            catch (ConnectException e) { onError(e, "ConnectException : " + e.getLocalizedMessage()); }
            catch (SocketTimeoutException e) { onError(e, "SocketTimeoutException : " + e.getLocalizedMessage()); }
            catch (IOException e) { onError(e, "IOException : " + e.getLocalizedMessage()); }
            catch (Exception e) { onError(e, "Exception : " + e.getLocalizedMessage()); }

            finally {
                // Releases the connection whatever happened above; the stream closes are repeated
                // here for paths that threw before their own close.
                if (urlConnection != null)
                    urlConnection.disconnect();

                try {
                    if (os != null)
                        os.close();

                    if (reader != null)
                        reader.close();
                }
                catch (IOException e) {
                    onError(e, "IOException");
                }
            }

            // On any failure res stays null, and onPostExecute passes nothing on.
            return res;
        }

        @Override
        protected void onPostExecute(String res) {
            super.onPostExecute(res);
            // Runs on the UI thread. A null res was already delivered by onError.
            if (res == null) return;
            // Passes the raw response string and true to the listener registered for type.
            ListenerManager.getInstance().onListener(type, typeID, mediaId, res, true);
        }

        /**
         * Called from doInBackground, so the failure reaches ListenerManager on the background
         * thread, with the prefixed message as payload and false as the flag.
         */
        private void onError(Exception e, String str) {
            e.printStackTrace();
            Log.d(Config.LOG_TAG, str + " : " + e.getMessage());
            ListenerManager.getInstance().onListener(type, typeID, mediaId, str, false);
        }

    }

    /**
     * Returns the running task so the caller can cancel it. A cancel stops writing at the next
     * buffer and leaves the partial temp file.
     */
    DownLoadTask reqDownLoad(String urlStr, String path, ListenerManager.DownLoadType type, View view, int typeID) {
        DownLoadTask downLoadTask = new DownLoadTask(type, view, typeID);
        downLoadTask.execute(urlStr, path);
        return downLoadTask;
    }

    /**
     * strings[0] is the URL and strings[1] the final file path; data goes to that path plus
     * Config.TMP until the download completes.
     */
    class DownLoadTask extends AsyncTask<String, Void, File> {

        private ListenerManager.DownLoadType type;
        private View view;
        private int typeID;

        DownLoadTask(ListenerManager.DownLoadType type, View view, int typeID) {
            this.type = type;
            this.view = view;
            this.typeID = typeID;
        }

        @Override
        protected File doInBackground(String... strings) {

            InputStream is = null;
            OutputStream os = null;
            File file = null;
            try {
                String fileUrl = strings[0];
                String filePath = strings[1];
                // Writing under the temp name keeps an unfinished file off the final path that
                // onPostExecute renames to.
                file = new File(filePath + Config.TMP);

                Log.d(Config.LOG_TAG, "DownLoadTask : " + fileUrl);

                URL url = new URL(fileUrl);
                is = url.openStream();

                // resume a partial download by skipping what the temp file already holds; skip
                // may skip less than asked, so it is repeated until it skips nothing
                long skipped = 0, step;
                while (skipped < file.length() && (step = is.skip(file.length() - skipped)) > 0)
                    skipped += step;
                // Append mode keeps the bytes already on disk. For example, a 5000-byte temp file
                // with skips of 4096 and 904 resumes writing at byte 5000.
                os = new FileOutputStream(file, true);

                byte[] buffer = new byte[8 * 1024];
                int length;
                // Copies 8 KB at a time until read returns -1. After a cancel the current buffer
                // is dropped, leaving the partial temp file for a later resume.
                while ((length = is.read(buffer)) > 0) {
                    if (isCancelled())
                        break;
                    os.write(buffer, 0, length);
                }

                os.flush();
            }
            catch (Exception e) { onError(e); }

            finally {
                try {
                    if (os != null)
                        os.close();

                    if (is != null)
                        is.close();

                }
                catch (IOException e) {
                    onError(e);
                }
            }

            // The File is returned even after an error. A task that hit onError is cancelled, so
            // AsyncTask calls onCancelled instead of onPostExecute and no rename happens.
            return file;
        }

        @Override
        protected void onPostExecute(File file) {
            super.onPostExecute(file);

            if (!isCancelled()) {
                Log.d(Config.LOG_TAG, "onPostExecute : file");

                // Removes Config.TMP from the path to get the final name; the cache entry and the
                // listener both receive that final path.
                String rename = file.getPath().replace(Config.TMP, "");
                file.renameTo(new File(rename));
                CacheManager.getInstance().addCacheFile(new File(rename));
                // With a null type the file is cached but no listener is told.
                if (type != null) {
                    IListenerDownLoad listener = ListenerManager.getInstance().getListener(type);
                    if (listener != null) {
                        listener.onDownLoad(new File(rename), view, typeID);
                    }
                }
            }

            // Drops the View reference so the finished task no longer holds it.
            view = null;
        }

        /**
         * Runs on the background thread and can run twice, once for the download failure and once
         * for a close failure. cancel(true) makes AsyncTask skip onPostExecute, and the listener
         * gets the message and typeID.
         */
        private void onError(Exception e) {
            Log.d(Config.LOG_TAG, "onError : " + e);

            cancel(true);
            if (type != null) {
                IListenerDownLoad listener = ListenerManager.getInstance().getListener(type);
                if (listener != null) {
                    listener.onDownLoadError(e.getMessage(), typeID);
                }
            }

            view = null;
        }
    }

}
