/*
 * Turns VPN state events into a status notification and, once connected, queues follow-up worker
 * jobs. Each event first makes sure the cached server site matches the stored default server,
 * fetching it again when it does not. It then builds a notification from that site and the event,
 * and posts it under the fixed id 1 so each new one replaces the last. When the event reports a
 * connection, a DELAY job and then an UPDATE_CONFIG job are queued for WorkerService in that
 * order. The cached site is the only state kept between events.
 */
package net.qualelio.openvpn.client.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import de.pelrelin.android.openvpn.shared.util.NotificationBuilder;
import de.pelrelin.android.openvpn.service.models.VpnStateEvent;

import net.qualelio.openvpn.client.WorkerService;
import net.qualelio.openvpn.client.config.GetDefaultQualelioSite;
import net.qualelio.openvpn.client.config.QualeLioServerSite;
import net.qualelio.openvpn.client.preferences.QualeLioPreferences;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public final class NotificationHandler {
    public final Context context;
    public final QualeLioPreferences qualeLioPreferences;
    public final GetDefaultQualelioSite getDefaultQualelioSite;
    public final EventBus eventBus;
    public final NotificationBuilder notificationBuilder;

    /**
     * Null until the first event is handled. It is reused for as long as its id equals the stored
     * "default-server" value.
     */
    public QualeLioServerSite cachedServerSite;

    public NotificationHandler(final Context context, final QualeLioPreferences qualeLioPreferences,
                               final GetDefaultQualelioSite getDefaultQualelioSite, final EventBus eventBus,
                               final NotificationBuilder notificationBuilder) {
        this.context = context;
        this.qualeLioPreferences = qualeLioPreferences;
        this.getDefaultQualelioSite = getDefaultQualelioSite;
        this.eventBus = eventBus;
        this.notificationBuilder = notificationBuilder;
    }

    /**
     * With BACKGROUND mode, EventBus runs this off the main thread when the event is posted from
     * it, so the site lookup and the notify call do not block the UI.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onVpnStateEvent(VpnStateEvent event) {
        // The site is fetched again when nothing is cached or the preference changed. For example,
        // if "Germany" is cached and the user picks another server, the next event calls
        // execute(). When the key is unset, "USA-Dallas" is used for the comparison.
        if (null == cachedServerSite || !cachedServerSite.getId().equals(qualeLioPreferences.prefs.getString("default-server", "USA-Dallas"))) {
            cachedServerSite = getDefaultQualelioSite.execute();
        }

        Notification notification;
        final Context applicationContext = context;
        // Both branches build and post the notification the same way. Only events that do not
        // require credentials can go on to queue worker jobs.
        if (event.requiresCredentials) {
            notification = notificationBuilder.build(cachedServerSite, event);
            final NotificationManager notificationManager = (NotificationManager) applicationContext.getSystemService(Context.NOTIFICATION_SERVICE);
            // The fixed id 1 makes each state update replace the previous notification instead of
            // stacking a new one.
            notificationManager.notify(1, notification);
        } else {
            notification = notificationBuilder.build(cachedServerSite, event);
            final NotificationManager notificationManager = (NotificationManager) applicationContext.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(1, notification);

            // Once connected, queue a delay followed by a config update
            if (event.isConnected) {
                // DELAY is queued before UPDATE_CONFIG, so the config update request comes after
                // the delay request in the queue.
                WorkerService.enqueueWork(applicationContext, new Intent(applicationContext, WorkerService.class).setAction("DELAY"));
                WorkerService.enqueueWork(applicationContext, new Intent(applicationContext, WorkerService.class).setAction("UPDATE_CONFIG"));
            }
        }
    }
}
