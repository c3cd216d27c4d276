package net.qualelio.openvpn.client;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

/**
 * The system's job scheduler as Robolectric gives it, keeping the work that the app enqueues
 * (Robolectric's drops it), so that a test can read and run what was queued.
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class EnqueuedWork extends ShadowJobScheduler.ShadowJobSchedulerImpl {
    public static final List<Intent> intents = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    public int enqueue(JobInfo job, JobWorkItem work) {
        intents.add(work.getIntent());
        return super.enqueue(job, work);
    }

    /** The last work queued with this action, or null. */
    public static Intent last(String action) {
        Intent found = null;
        for (Intent intent : intents) {
            if (action.equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }
}
