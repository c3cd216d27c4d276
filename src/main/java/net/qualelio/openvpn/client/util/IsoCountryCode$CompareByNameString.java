package net.qualelio.openvpn.client.util;

import android.content.Context;
import android.location.Location;


import com.google.common.net.InetAddresses;

import java.util.Comparator;

import lombok.RequiredArgsConstructor;

import net.qualelio.openvpn.client.config.QualeLioServerSite;

/**
 * A single comparator class for two orderings chosen by kind. The type of context must match the
 * kind.
 */
@RequiredArgsConstructor
public final class IsoCountryCode$CompareByNameString implements Comparator {

    public final int kind;
    public final Object context;

    @Override  // interface java.util.Comparator
    public final int compare(Object left, Object right) {
        switch (kind) {
            // Orders countries by their localized display names; context must be a Context.
            case 0:
                IsoCountryCode leftController = (IsoCountryCode) left;
                IsoCountryCode rightController = (IsoCountryCode) right;
                Context context = (Context) this.context;
                return context.getString(leftController.nameId).compareTo(context.getString(rightController.nameId));
            default:
                // Any other kind orders server sites nearest first; context must be a Location.
                return Double.compare(getDistance((QualeLioServerSite) left), getDistance((QualeLioServerSite) right));
        }
    }

    public int getDistance(QualeLioServerSite site) {
        if (site.hasDedicatedIp()) {
            int distance = 0;
            if (InetAddresses.isInetAddress(site.dedicatedIp())) {
                for (byte b : InetAddresses.forString(site.dedicatedIp()).getAddress()) {
                    distance += b & 0xFF;
                }
            } else {
                for (char c : site.dedicatedIp().toCharArray()) {
                    distance += c;
                }
            }
            return Integer.MAX_VALUE - distance;
        } else {
            // Distance to the reference location, truncated to int.
            return (int) site.getServerSiteLocation().distanceTo((Location) context);
        }
    }

}
