/*
 * Pairs a one-thread scheduled executor with a LocalDnsJsonRefresher built from the context.
 * Creating it already loads the cached DNS json through that refresher, and future starts out
 * null.
 */
package net.qualelio.openvpn.client.config.hostnameresolvers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DnsJsonRefresherScheduler {
    public static final Logger LOGGER = LoggerFactory.getLogger(DnsJsonRefresherScheduler.class);

    @NonNull
    public final LocalDnsJsonRefresher dnsJsonRefresher;

    @Nullable
    public ScheduledFuture<?> future = null;

    @NonNull
    public final ScheduledExecutorService scheduler;

    public DnsJsonRefresherScheduler(@NonNull final Context context) {
        scheduler = Executors.newScheduledThreadPool(1);
        dnsJsonRefresher = new LocalDnsJsonRefresher(context);
    }

}
