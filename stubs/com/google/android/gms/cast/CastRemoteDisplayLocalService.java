/**
 * Stand-in for Google Cast's CastRemoteDisplayLocalService: a plain Service with only the members
 * ShowNotificationRunnable and StopCompleteListener call. Nothing is cast.
 */
package com.google.android.gms.cast;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.google.android.gms.tasks.Task;

public class CastRemoteDisplayLocalService extends Service {

    private NotificationSettings notificationSettings;
    /** The pending stop operation; StopCompleteListener resets it to null. */
    private Task<Void> stopTask;

    void updateNotificationSettings(NotificationSettings settings) {
        this.notificationSettings = settings;
    }

    void setStopTask(Task<Void> stopTask) {
        this.stopTask = stopTask;
    }

    void log(String message) {
        Log.d("MyPoi", message);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static class NotificationSettings {
    }
}
