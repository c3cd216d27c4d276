package net.qualelio.openvpn.client.screens.serverslist.sorting;

import android.location.Location;


import com.google.common.net.InetAddresses;

import java.util.Comparator;

import net.qualelio.openvpn.client.config.QualeLioServerSite;

/**
 * Order QualeLioServerSite nearest first.
 */
public class CompareQualelioSiteByDistanceFromMyLocation implements Comparator
{
	public final Location myLocation;

	public CompareQualelioSiteByDistanceFromMyLocation( Location myLocation)
	{
		this.myLocation = myLocation;
	}

	@Override
	public int compare(Object o0, Object o1) {
		 QualeLioServerSite site0 = (QualeLioServerSite) o0;
		 QualeLioServerSite site1 = (QualeLioServerSite) o1;
		 int dist0 = getDistance(site0);
		 int dist1 = getDistance(site1);
		 // Smaller value sorts first, so nearest sites lead and dedicated sites follow.
		 return Double.compare(dist0, dist1);
	}

	public final int getDistance( QualeLioServerSite site)
	{
        if (site.hasDedicatedIp()) { //If server is custom, ordering just by IP
			int hashdItp = 0; //Hashing the IP as an int
			if(InetAddresses.isInetAddress(site.dedicatedIp())) //if its a real IP
				for (byte phrase: InetAddresses.forString(site.dedicatedIp()).getAddress()) { //Hashing the IP as an int
					hashdItp += phrase & 0xFF;
				}
			else //Some sites are listed as custom, but don't have an IP, only DNS
				for (char phrase: site.dedicatedIp().toCharArray()) { //Hashing the IP as an int
					hashdItp += (int) phrase;
				}
			return Integer.MAX_VALUE-hashdItp;
		}

		Location location = site.getServerSiteLocation();
		// Distance is in meters, truncated to int.
		return (int)location.distanceTo( myLocation);
	}
}
