/*
 * Orders server sites for display: sites with a dedicated IP come first, then sites are sorted by
 * localized country name, then by city name.
 */
package net.qualelio.openvpn.client;

import android.content.Context;

import java.util.Comparator;

import net.qualelio.openvpn.client.config.QualeLioServerSite;
import net.qualelio.openvpn.client.util.IsoCountryCode;

public class CompareQualeLioServerSitesByLocalizedCountryName implements Comparator<QualeLioServerSite>
{
    private final Context context;

    public CompareQualeLioServerSitesByLocalizedCountryName(Context context) {
        // Holds the application context so the comparator keeps no reference to the caller's
        // activity.
        this.context = context.getApplicationContext();
    }

    @Override
    public int compare(QualeLioServerSite s1, QualeLioServerSite s2) {
        // Subtracting in s2-minus-s1 order puts dedicated-IP sites first. If s1 has one and s2
        // does not, the result is 0 - 1 = -1, so s1 sorts ahead.
        int dedicatedIpCompare = (s2.hasDedicatedIp() ?1:0) - (s1.hasDedicatedIp() ?1:0);
        if( dedicatedIpCompare!=0 ) {
            return dedicatedIpCompare;
        }

        int countryNameCompare = localizedNameOf(s1).compareTo(localizedNameOf(s2));
        if( countryNameCompare!=0 ) {
            return countryNameCompare;
        }

        int cityNameCompare = s1.getCityName().compareTo(s2.getCityName());
        return cityNameCompare;
    }

    /**
     * A known ISO code gives the translated country name. Any other code is returned as is, so it
     * still sorts by its own text.
     */
    private String localizedNameOf(QualeLioServerSite s) {
        if( IsoCountryCode.hasCountryCode(s.getCountryCode()) ) {
            return context.getString(IsoCountryCode.forIsoCode(s.getCountryCode()).nameId);
        } else {
            return s.getCountryCode();
        }
    }
}
