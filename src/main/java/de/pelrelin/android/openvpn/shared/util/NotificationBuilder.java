/*
 * Builds the ongoing connection-status notifications, taking every string and resource from a
 * context that may be switched to the user's preferred locale. build picks one of three forms from
 * the VpnStateEvent: a plain notification when credentials are required, a custom view with
 * disconnect and pause for connected or connecting, and a custom view with disconnect and an
 * optional resume otherwise. When the platform does not support notification actions, these
 * buttons go into an expanded RemoteViews layout instead. Every button's PendingIntent targets
 * QualeLioVpnService, and the buttons are told apart only by the Intent action string.
 */
package de.pelrelin.android.openvpn.shared.util;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import de.pelrelin.android.openvpn.service.models.VpnStateEvent;
import de.pelrelin.android.openvpn.shared.R;
import de.pelrelin.android.openvpn.shared.util.apilevel.ApiLevel14;

import java.util.Locale;

import net.qualelio.openvpn.client.api14.QualeLioVpnService;
import net.qualelio.openvpn.client.config.QualeLioServerSite;
import net.qualelio.openvpn.client.preferences.QualeLioPreferences;
import net.qualelio.openvpn.client.util.IsoCountryCode;

public class NotificationBuilder
{
    /**
     * This may be a context reconfigured for the preferred locale rather than the one passed in,
     * so all getString calls follow the chosen language.
     */
    public final Context context;

    public NotificationBuilder( Context context, QualeLioPreferences preferences )
    {
        if( preferences.isSystemLanguageEnabled() )
        {
            this.context = context;
        }
        else
        {
            // The stored locale is lowercased and then passed to Locale(String), which treats the
            // whole value as a language code.
            String configurationLocaleString = preferences.getLocale().toLowerCase(Locale.getDefault());
            Locale configurationLocale = new Locale( configurationLocaleString );
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            Configuration configuration = context.getResources().getConfiguration();
            ApiLevel14.API_LEVEL.setLocale(configuration, configurationLocale);
            Context configurationContext = ApiLevel14.API_LEVEL.updateConfiguration(configuration, context);
            //update configuration
            this.context = configurationContext;
            // The new context's resources are also updated with the configuration and the original
            // display metrics, so string lookups through this.context resolve in the chosen
            // locale.
            this.context.getResources().updateConfiguration(configuration, displayMetrics);
        }
    }

    public Notification build( QualeLioServerSite server, VpnStateEvent status )
    {
        // This is checked first, so a credentials request takes precedence even when the status is
        // also connected or connecting.
        if ( status.requiresCredentials )
        {
            NotificationCompat.Builder builder = newNotificationBuilder();
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_logo));
            builder.setSmallIcon(R.drawable.ic_stat_exclamation_white);
            builder.setContentTitle(getServerDisplayName(server));
            builder.setContentText(String.format(Locale.ROOT,"%s: %s", context.getString(R.string.app_name), context.getString(R.string.user_name_password_required)));
            return builder.build();
        }
        // Connected and connecting share the connected icon and a pause button; every other status
        // falls through to the disconnected branch.
        if (status.isConnected || status.isConnecting())
        {
            int flagId = getFlagId(server);
            String title = getServerDisplayName(server);
            String text = context.getString(status.getVirtualVpnStateMessageResourceId());
            RemoteViews collapsedView = getCollapsedView(context, title, text, flagId);

            NotificationCompat.Builder builder = newNotificationBuilder();
            builder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
            builder.setCustomContentView( collapsedView );
            builder.setContent( collapsedView );
            builder.setLargeIcon(null);
            builder.setSmallIcon(R.drawable.tgicon_connected);

            if (ApiLevel14.API_LEVEL.areNotificationActionsSupported() )
            {
                builder.addAction( 0, context.getString(R.string.disable), getDisconnectPendingIntent() );
                builder.addAction( 0, context.getString(R.string.vpn_pause), getPausePendingIntent() );
            }
            else // fallback...
            {
                // In the fallback, the expanded layout's pause/resume button is labelled pause,
                // and both buttons are wired by view id.
                RemoteViews extendedView = getExtendedView(context, title, text, context.getString(R.string.vpn_pause), flagId);
                extendedView.setOnClickPendingIntent(R.id.notification_pause_resume_action, getPausePendingIntent());
                extendedView.setOnClickPendingIntent(R.id.notification_disconnect_action, getDisconnectPendingIntent());

                builder.setCustomBigContentView( extendedView );
            }

            return builder.build();
        }
        else
        {
            int flagId = getFlagId(server);
            String title = getServerDisplayName(server);
            String text = context.getString(status.getVirtualVpnStateMessageResourceId());
            RemoteViews collapsedView = getCollapsedView(context, title, text, flagId);

            NotificationCompat.Builder builder = newNotificationBuilder();
            builder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
            builder.setCustomContentView( collapsedView );
            builder.setContent( collapsedView );
            builder.setLargeIcon(null);
            builder.setSmallIcon(R.drawable.tgicon_disconnected);


            if (ApiLevel14.API_LEVEL.areNotificationActionsSupported() )
            {
                builder.addAction( 0, context.getString(R.string.disable), getDisconnectPendingIntent() );
                // Resume is only offered when the status reports it as resumable; disable is
                // always offered.
                if( status.isResumable() )
                    builder.addAction( 0, context.getString(R.string.vpn_resume), getResumePendingIntent() );
            }
            else // fallback...
            {
                // The button is labelled resume even when it is then hidden with GONE because the
                // status is not resumable.
                RemoteViews extendedView = getExtendedView(context, title, text, context.getString(R.string.vpn_resume), flagId);
                if( status.isResumable() )
                {
                    extendedView.setViewVisibility(R.id.notification_pause_resume_action, View.VISIBLE);
                    extendedView.setOnClickPendingIntent(R.id.notification_pause_resume_action, getResumePendingIntent());
                }
                else
                {
                    extendedView.setViewVisibility(R.id.notification_pause_resume_action, View.GONE);
                }
                // This builds the same service target, action, request code and flags as
                // getDisconnectPendingIntent, inline.
                Intent intent = new Intent(context, QualeLioVpnService.class);
                intent.setAction("QualeLio.Vpn.DISABLE");
                extendedView.setOnClickPendingIntent(R.id.notification_disconnect_action, PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE));

                builder.setCustomBigContentView( extendedView );
            }
            return builder.build();
        }
    }

    /**
     * Minimal notification showing the app name and the not-connected text, without a server, flag
     * or custom view.
     */
    public Notification buildInitial()
    {
        NotificationCompat.Builder builder = newNotificationBuilder();
        builder.setSmallIcon(R.drawable.tgicon_disconnected);
        builder.setContentTitle( context.getString(R.string.app_name) );
        builder.setContentText( context.getString(R.string.vpn_not_connected) );
        return builder.build();
    }

    /**
     * Fills the collapsed layout; the power-saver check uses this.context, not the context
     * parameter, and the warning icon and link are always shown or hidden together.
     */
    public final RemoteViews getCollapsedView(Context context, String title, String text, int flagId )
    {
        RemoteViews collapsedView = new RemoteViews( context.getPackageName(), R.layout.vpn_state_notification_collapsed );
        collapsedView.setImageViewResource(R.id.notification_logo, flagId);
        collapsedView.setTextViewText(R.id.notification_title, title);
        collapsedView.setTextViewText(R.id.notification_text, text);
        boolean isPowerSaverMode = ApiLevel14.API_LEVEL.checkForPowerSavingMode(this.context);
        collapsedView.setViewVisibility(R.id.notification_battery_saver_warning_icon, isPowerSaverMode ? View.VISIBLE : View.GONE);
        collapsedView.setViewVisibility(R.id.notification_battery_saver_link, isPowerSaverMode ? View.VISIBLE : View.GONE);
        return collapsedView;
    }

    public final PendingIntent getDisconnectPendingIntent()
    {
        // All three service PendingIntents use request code 0 and FLAG_UPDATE_CURRENT. Because
        // their Intent actions differ, they remain separate PendingIntents and do not overwrite
        // each other's extras.
        return PendingIntent.getService(
                context,
                0,
                new Intent(context, QualeLioVpnService.class).setAction("QualeLio.Vpn.DISABLE"),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
        );
    }

    /**
     * Same fields as the collapsed view, plus actionString as the text of the pause/resume button.
     */
    public final RemoteViews getExtendedView(Context context, String title, String text, String actionString, int flagId )
    {
        RemoteViews extendedView = new RemoteViews(context.getPackageName(), R.layout.vpn_state_notification_extended);
        extendedView.setTextViewText(R.id.notification_pause_resume_action, actionString);
        extendedView.setImageViewResource(R.id.notification_logo, flagId);
        extendedView.setTextViewText(R.id.notification_title, title);
        extendedView.setTextViewText(R.id.notification_text, text);
        boolean isPowerSaverMode = ApiLevel14.API_LEVEL.checkForPowerSavingMode(this.context);
        extendedView.setViewVisibility(R.id.notification_battery_saver_warning_icon, isPowerSaverMode ? View.VISIBLE : View.GONE);
        extendedView.setViewVisibility(R.id.notification_battery_saver_link, isPowerSaverMode ? View.VISIBLE : View.GONE);
        return extendedView;
    }

    public final int getFlagId(QualeLioServerSite site)
    {
        IsoCountryCode countryCode = IsoCountryCode.forIsoCode(site.getCountryCode());
        // When forIsoCode yields the NULL entry, 0 is returned instead of that entry's flagId.
        return IsoCountryCode.NULL.equals(countryCode) ? 0 : countryCode.flagId;
    }

    public final PendingIntent getPausePendingIntent()
    {
        return PendingIntent.getService(
                context,
                0,
                new Intent(context, QualeLioVpnService.class).setAction("QualeLio.Vpn.PAUSE"),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
        );
    }

    public final PendingIntent getResumePendingIntent()
    {
        return PendingIntent.getService(
                context,
                0,
                new Intent(context, QualeLioVpnService.class).setAction("QualeLio.Vpn.RESUME"),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
        );
    }

    /**
     * Joins the localized country name and the city with " - ". For example, country "France" with
     * city "Paris" gives "France - Paris", and an empty city gives just "France".
     */
    public final String getServerDisplayName(QualeLioServerSite site)
    {
        IsoCountryCode countryCode = IsoCountryCode.forIsoCode(site.getCountryCode());
        String countryName = context.getString(countryCode.nameId);
        String cityName = site.getCityName();
        if (cityName.length() > 0)
        {
            return  countryName + " - " + cityName;
        }
        else
        {
            return countryName;
        }
    }

    public final NotificationCompat.Builder newNotificationBuilder()
    {
        // Every notification from this class posts to the single connection-status channel.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NotificationChannelId.CONNECTION_STATUS_ID.channelId);

        // Tapping the notification opens this package's launcher activity; setOngoing(true) keeps
        // the user from swiping the notification away.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        builder.setContentIntent( PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_MUTABLE) );
        builder.setOngoing(true);

        return builder;
    }
}
