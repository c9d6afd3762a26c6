/*
 * Static helpers shared across the SDK: regex concatenation, lenient JSON reads and writes, screen
 * and text measurement, string masking, view ids, hit testing, coordinate formatting and
 * value-ordered maps. Each JSON getter catches JSONException, prints the stack trace and returns a
 * fallback (null, false or 0) instead of throwing, so callers must check for those fallbacks. The
 * only shared state is the id counter behind getUniqueId, which hands out increasing view ids
 * starting at 1. posToStr reads the coordinate precision from Config on every call, so it follows
 * runtime changes to that setting.
 */
package com.evrazo.aos_zena2d_sdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Util {
    /* Regex */
    public static String strToRegex(String text, String regex) {
        // Joins every match back to back with no separator, so "a1b22" with "\\d+" gives "122"; no
        // match gives "".
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(text);
        String result = "";
        while (matcher.find()) {
            result += matcher.group();
        }
        return result;
    }

    /* JSON */
    public static JSONObject strToJson(String text) {
        JSONObject json = null;
        try {
            json = new JSONObject(text);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Returns null when the tag is missing or not an array, unlike jsonArrayToArrayList, which
     * returns an empty list for a null array.
     */
    public static ArrayList<String> JsonObjectGetArrayList(JSONObject json, String tag) {
        ArrayList<String> list = null;
        try {
            list = jsonArrayToArrayList(json.getJSONArray(tag));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    public static ArrayList<String> jsonArrayToArrayList(JSONArray jsonArray) throws JSONException {
        ArrayList<String> list = new ArrayList<>();
        if (null == jsonArray) {
            return list;
        }

        for (int i = 0; i < jsonArray.length(); i++) {
            // getString converts non-string elements to their string form, so numbers come back as
            // text such as "5".
            list.add(jsonArray.getString(i));
        }
        return list;
    }

    /**
     * Reads element pos of the array stored under tag; a missing tag, a non-array value or an
     * out-of-range pos all yield null.
     */
    public static String getValueStr(JSONObject json, String tag, int pos) {
        String result = null;
        try {
            result = json.getJSONArray(tag).getString(pos);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static void setValueStr(JSONObject json, String tag, String value) {
        try {
           // accumulate stores a plain value on the first call for a tag and turns it into an
           // array on repeat calls, so writing "a" then "b" leaves ["a","b"].
           json.accumulate(tag, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static String getValueStr(JSONObject json, String tag) {
        String result = null;
        try {
            result = json.getString(tag);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static Boolean getValueBoolean(JSONObject json, String tag) {
        // Missing or non-boolean values fall back to false.
        Boolean result = false;
        try {
            result = json.getBoolean(tag);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static int getValueInt(JSONObject json, String tag) {
        // Missing or non-numeric values fall back to 0, which callers such as Video treat as "no
        // value given".
        int result = 0;
        try {
            result = json.getInt(tag);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }


    /* Screen */
    public static boolean isStatusBarVisible(Activity context) {
        Rect rect = new Rect();
        Window window = context.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rect);
        // A visible frame that starts at the very top means nothing is drawn above the window,
        // which is read as a hidden status bar.
        if (rect.top == 0)
            return false;
        else
            return true;
    }

    /**
     * Returns the smaller of width and height, so it gives the same value in portrait and
     * landscape.
     */
    public static int getDisplaySizeShort(Activity context) {
        Point point = getDisplaySize(context);
        int width = point.x;
        int height = point.y;
        return width < height ? width : height;
    }

    public static Point getDisplaySize(Activity context) {
        Display display = context.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    public static Point getRealScreenSize(Context context) {
        Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point realScreenSize = new Point();
        // Uses getRealSize from API 17 on; on API 16 the raw size is read by reflection, and any
        // reflection failure is swallowed, leaving the point at 0,0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealSize(realScreenSize);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            try {
                realScreenSize.x = ((Integer)Display.class.getMethod("getRawWidth", new Class[0]).invoke(display, new Object[0]));
                realScreenSize.y = ((Integer)Display.class.getMethod("getRawHeight", new Class[0]).invoke(display, new Object[0]));
            } catch (IllegalAccessException e) {

            } catch (InvocationTargetException e) {

            } catch (NoSuchMethodException e) {

            }
        }
        // Below API 16 neither branch runs, so the result is 0,0.
        return realScreenSize;
    }

    /**
     * Immersive sticky mode exists only from API 19 on, so older versions only hide the navigation
     * bar.
     */
    public static int getScreenMode() {
        int screenMode = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            screenMode = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        return screenMode;
    }

    public static Rect getTextSize(String text, Paint paint) {
        Rect bounds = new Rect();
        // Bounds are relative to the text baseline, so top is usually negative and height() gives
        // the drawn height.
        paint.getTextBounds(text, 0, text.length(), bounds);
        return bounds;
    }

    /* String */
    public static String strToAsterisk(String text, int size, boolean isEnd) {
        // At least one asterisk is always produced, even for size 0 or less.
        StringBuilder asterisk = new StringBuilder("*");
        for (int i = 1; i < size; i++) {
            asterisk.append("*");
        }

        if (isEnd) {
            // With isEnd, the first size characters are replaced: "123456" with size 2 gives
            // "**3456"; a size longer than the text throws StringIndexOutOfBoundsException.
            return asterisk.toString() + text.substring(size, text.length());
        } else {
            // Otherwise the last size characters are replaced: "123456" with size 2 gives
            // "1234**".
            return text.substring(0, text.length() - size) + asterisk.toString();
        }
    }

    /**
     * Atomic, so concurrent callers each get a distinct value; ids start at 1.
     */
    private static final AtomicInteger uniqueId = new AtomicInteger(1);

    public static int getUniqueId() {
        return uniqueId.getAndIncrement();
    }

    public static ImageView getMark(Context context, int resource) {
        ImageView mark = new ImageView(context);
        mark.setImageResource(resource);
        // FIT_XY stretches the drawable to the view's bounds without keeping its aspect ratio.
        mark.setScaleType(ImageView.ScaleType.FIT_XY);
        mark.setAdjustViewBounds(true);
        return mark;
    }

    public static Boolean isHit(float x, float y, Rect hitRect) {
        // x and y are relative to the view, while hitRect is in parent coordinates, so the offset
        // of left/top moves the touch into the same space.
        float touchX = hitRect.left + x;
        float touchY = hitRect.top + y;

        // Edges are excluded: with left 10 and right 110, x 0 gives touchX 10, which is not
        // greater than left, so it misses.
        boolean hitX = (hitRect.left < touchX) && (hitRect.right > touchX);
        boolean hitY = (hitRect.top < touchY) && (hitRect.bottom > touchY);
        return hitX && hitY;
    }

    public static String posToStr(float x, float y) {
        StringBuilder pos = new StringBuilder();
        // Integer mode truncates each coordinate, so 12.9 becomes 12.
        if (Config.INTEGER.equals(Config.getCoordinateAccuracy())) {
            pos.append((int)x);
            pos.append(",");
            pos.append((int)y);
        } else {
            // Otherwise each coordinate is rounded to one decimal: 12.36 becomes round(123.6) / 10
            // = 12.4.
            pos.append(Math.round(x * 10f) / 10f);
            pos.append(",");
            pos.append(Math.round(y * 10f) / 10f);
        }
        return pos.toString();
    }


    /* Value */
    public static <K, V extends Comparable<V>> Map<K, V> sortByValues(final Map<K, V> map) {
        // Orders keys by descending value and looks values up in the source map, so every value
        // must be non-null.
        Comparator<K> valueComparator = new Comparator<K>() {
            @Override
            public int compare(K key1, K key2) {
                int compare = map.get(key2).compareTo(map.get(key1));
                // Returning 1 on equal values keeps TreeMap from treating two keys with the same
                // value as one key, so no entry is dropped.
                if (compare == 0) return 1;
                else return compare;
            }
        };
        Map<K, V> sortedByValues = new TreeMap<K, V>(valueComparator);
        sortedByValues.putAll(map);
        // Copying into a LinkedHashMap keeps the descending order for iteration.
        return new LinkedHashMap<K, V>( sortedByValues );
    }

}
