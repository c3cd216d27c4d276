/*
 * Builds, on each call, the set of lifecycle handlers a VPN session runs with, wrapped in one
 * OpenVpnLifeCycleHandlerList. The base handler always comes first. The API client, stunnel,
 * shadowsocks and screen-status handlers follow in that order, each added only when its
 * application flag or setting is on. Settings are read fresh from QualeLioPreferences on every
 * call, so a change applies to the next session created.
 */
package net.qualelio.openvpn.client.api14.handlers;

import android.content.Context;

import de.pelrelin.android.openvpn.service.impl.OpenVpnLifeCycleHandler;
import de.pelrelin.android.openvpn.service.impl.OpenVpnLifeCycleHandlerFactory;
import de.pelrelin.android.openvpn.service.impl.OpenVpnLifeCycleHandlerList;

import java.util.ArrayList;
import java.util.List;

import net.qualelio.openvpn.client.STunnelPreference;
import net.qualelio.openvpn.client.QualeLioLibApi4Application;
import net.qualelio.openvpn.client.QualeLioPreferences;
import net.qualelio.openvpn.client.api14.OpenVpnService;

public class OpenVpnHandlerListFactoryImpl implements OpenVpnLifeCycleHandlerFactory
{
    private Context context;
    /**
     * Used only to pass on to ScreenStatusHandler, which hands it to its ScreenStatusReceiver.
     */
    private OpenVpnService openvpnservice;

    public OpenVpnHandlerListFactoryImpl(Context context, OpenVpnService openvpnservice)
    {
        this.context = context;
        this.openvpnservice = openvpnservice;
    }

    @Override
    public OpenVpnLifeCycleHandler createOpenVpnLifeCycleHandler()
    {
        QualeLioPreferences preferences = new QualeLioPreferences(context);

        // The handlers keep the order in which they are added here.
        List<OpenVpnLifeCycleHandler> handler = new ArrayList<OpenVpnLifeCycleHandler>();
        handler.add(new OpenVpnLifeCycleHandlerImpl(context));

        if (QualeLioLibApi4Application.isQualeLioAPIClientEnabled())
        {
            handler.add(new QualeLioAPIClientHandler(context));
        }

        if (new STunnelPreference().usesStunnel(context, preferences) )
        {
            handler.add(new STunnelHandler(context));
        }

        final boolean stealthActivated = preferences.stealthActive();

        if (stealthActivated)
        {
            handler.add(new ShadowSocksHandler(context));
        }

        // Screen-status handling is switched on by the network sleep duration setting, not by a
        // separate option.
        if(preferences.isNetworkSleepDurationActivated()){
            handler.add(new ScreenStatusHandler(context, openvpnservice));
        }

        return new OpenVpnLifeCycleHandlerList(handler);
    }
}
