package com.google.android.gms.cast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * A listener used to get notified when an async stop service operation is completed. In case the stop operation is
 * successful or not this listener will cleanup the stop operation state.
 */
final class StopCompleteListener implements OnCompleteListener<Void> {

    private CastRemoteDisplayLocalService service;

    StopCompleteListener(CastRemoteDisplayLocalService service) {
        this.service = service;
    }

    @Override
    public final void onComplete(Task<Void> task) {
        // Only the logged message depends on the outcome; the cleanup below runs either way.
        if (!task.isSuccessful()) {
            service.log("Unable to stop the remote display, result unsuccessful");
        } else {
            service.log("remote display stopped");
        }
        // Runs after success and failure alike, so the stop operation's state is reset whatever
        // the result.
        service.setStopTask(null);
    }
}
