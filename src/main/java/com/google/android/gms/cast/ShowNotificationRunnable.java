/*
 * Holds a service and notification settings captured at construction and, when run, passes those
 * settings to the service's updateNotificationSettings, so the update can be scheduled for later.
 */
package com.google.android.gms.cast;

final class ShowNotificationRunnable implements Runnable {

    private CastRemoteDisplayLocalService service;

    private CastRemoteDisplayLocalService.NotificationSettings settings;

    ShowNotificationRunnable(CastRemoteDisplayLocalService service, CastRemoteDisplayLocalService.NotificationSettings settings) {
        this.service = service;
        this.settings = settings;
    }

    @Override
    public final void run() {
        service.updateNotificationSettings(settings);
    }
}
