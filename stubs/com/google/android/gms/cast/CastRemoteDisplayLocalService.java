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

    static void access$2800(CastRemoteDisplayLocalService service, NotificationSettings settings) {
        service.notificationSettings = settings;
    }

    static void access$3700(CastRemoteDisplayLocalService service, Task<Void> stopTask) {
        service.stopTask = stopTask;
    }

    void zzdn(String message) {
        Log.d("MyPoi", message);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static class NotificationSettings {
    }
}
