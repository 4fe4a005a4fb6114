/*
 * Application subclass that holds one ScreenRecorder for the whole process so components can share
 * it; getRecorder returns null until setRecorder has been called.
 */
package com.example.screenrecorder;

import android.app.Application;
import android.content.Context;
import android.support.annotation.NonNull;

public class RecorderApplication extends Application {

    private ScreenRecorder mScreenRecorder;

    public static RecorderApplication getApplication(@NonNull Context context) {
        // Casting the application context throws ClassCastException unless the manifest declares
        // this class as the application.
        return (context instanceof RecorderApplication) ? (RecorderApplication) context : (RecorderApplication) context.getApplicationContext();
    }

    public void setRecorder(@NonNull ScreenRecorder recorder) {
        mScreenRecorder = recorder;
    }

    public ScreenRecorder getRecorder() {
        return mScreenRecorder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

}
