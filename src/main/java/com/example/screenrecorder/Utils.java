/*
 * Static helpers: a display scale factor relative to a 1136x640 reference, a millisecond-to-clock
 * formatter, and the timestamp pattern that ScreenRecorder uses for file names.
 */
package com.example.screenrecorder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.DisplayMetrics;

import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressLint("SimpleDateFormat")
public class Utils {
    private static float imageWidth = 1136;
    private static float imageHeight = 640;
    private static float scale = 1;

    public static int nW;
    public static int nH;

    public class MilliSeconds {
        public static final int ONE_SECOND = 1000;
        public static final int ONE_MINUTE = 60000;
        public static final int ONE_HOUR = 3600000;
    }

    /**
     * Caches the screen size in nW and nH and returns the smaller of height/1136 and width/640; on
     * 1080x1920, 1920/1136 is about 1.690 and 1080/640 is 1.6875, so the result is 1.6875.
     */
    public static float getScalePotrait(Context ctx) throws NullPointerException {

        DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
        nW = metrics.widthPixels;
        nH = metrics.heightPixels;

        if ( nH /imageWidth <=  nW / imageHeight ) {
            scale = nH /imageWidth;
        } else {
            scale = nW / imageHeight;
        }
        return scale;
    }
    /**
     * Hours appear only when nonzero: 3723000 ms gives "01:02:03", while 65000 ms gives "01:05".
     */
    public static String toFormattedTime(long time) {
        long milliseconds = time;
        int hours = (int) (milliseconds / Utils.MilliSeconds.ONE_HOUR);
        milliseconds = milliseconds - (hours * Utils.MilliSeconds.ONE_HOUR);
        int minutes = (int) (milliseconds / Utils.MilliSeconds.ONE_MINUTE);
        milliseconds = milliseconds - (minutes * Utils.MilliSeconds.ONE_MINUTE);
        int seconds = (int) (milliseconds / Utils.MilliSeconds.ONE_SECOND);
        String formatted = "";
        if (hours > 0) {
            formatted = String.format("%02d:%02d:%02d", hours, minutes, seconds);
        } else {
            formatted = String.format("%02d:%02d", minutes, seconds);
        }
        return formatted;
    }

    public static String convertDateToString(Date date) {
        // Uses the default locale and time zone at one-second resolution, so calls within the same
        // second return the same string.
        String format = "yyyy-MM-dd-HH-mm-ss";
        SimpleDateFormat formatter = new SimpleDateFormat(format);
        return formatter.format(date);
    }

}
