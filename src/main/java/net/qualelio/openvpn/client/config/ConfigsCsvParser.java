/*
 * Turns semicolon-separated server site lines into QualeLioServerSite objects rooted at baseDir.
 * Each line gives country, site name, site, description, two flags and coordinates. Each site's
 * cipher list comes from the ConfigJson entry found under serverSites, then the country, then the
 * site name, with the ConfigJson defaults used when that lookup yields nothing. Blank lines and a
 * header starting with "country" are skipped.
 */
package net.qualelio.openvpn.client.config;

import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigsCsvParser
{
	public final File baseDir;
	/**
	 * Public and mutable; parseConfigs throws NullPointerException on the first data line if this
	 * has been set to null.
	 */
	public ConfigJson configJson;

	public ConfigsCsvParser(File baseDir) {
		this.baseDir = baseDir;
		this.configJson = new ConfigJson();
	}

	/**
	 * Trims the text and ignores case, so only "true" and "yes" give true; "1", "y" or an empty
	 * field give false, and a null argument throws.
	 */
	public final boolean parseBoolean(String fromString) {
		String lowerCase = fromString.trim().toLowerCase(Locale.ROOT);
		if ("true".equals(lowerCase)) {
			return true;
		} else if ("yes".equals(lowerCase)) {
			return true;
		} else {
			return false;
		}
	}

	public List<QualeLioServerSite> parseConfigs(LineNumberReader reader) throws IOException {
		List<QualeLioServerSite> configs = new ArrayList<QualeLioServerSite>(32);
		String line;
		while( ( line = reader.readLine() ) != null )
		{
			line = line.trim();

			if( line.length() == 0 )
				continue;

			// skip the header line
			if( line.toLowerCase(Locale.ROOT).startsWith( "country" ) )
				continue;

			// Consecutive semicolons yield empty fields, so "DE;Berlin;;x" leaves site empty.
			// Missing trailing fields default to "", false or 0.0.
			TextUtils.SimpleStringSplitter sss = new TextUtils.SimpleStringSplitter( ';' );
			sss.setString( line );
			Iterator<String> fields = sss.iterator();

			final String country =   fields.hasNext() ? fields.next().trim()                : "";
			final String siteName =  fields.hasNext() ? fields.next().trim()                : "";
			final String site =      fields.hasNext() ? fields.next().trim()                : "";
			final String siteDesc =  fields.hasNext() ? fields.next().trim()                : "";
			final boolean p2p =      fields.hasNext() ? parseBoolean( fields.next() ) : false;
			final boolean port1hop = fields.hasNext() ? parseBoolean( fields.next() ) : false;
			// A non-numeric or empty coordinate throws NumberFormatException, which is not caught
			// here and ends the whole parse.
			final double latitude =  fields.hasNext() ? Double.parseDouble( fields.next() ) : 0.0d;
			final double longitude = fields.hasNext() ? Double.parseDouble( fields.next() ) : 0.0d;

			if (configJson == null) {
				throw new NullPointerException();
			}

			List<OpenVpnConfigCipher> ciphers = new ArrayList<>();
			// For the line "DE;Berlin;…" the lookup reads serverSites.DE.Berlin. A missing key at
			// any level throws JSONException, which is swallowed, leaving the list empty.
			try {
				JSONObject serverSites = configJson.json.getJSONObject("serverSites");
				JSONObject currentCountry = serverSites.getJSONObject(country);
				JSONObject currentCity = currentCountry.getJSONObject(siteName);
				ciphers = configJson.getCiphers(currentCity);
			} catch (JSONException inner) {}

			if(ciphers.isEmpty()) {
				ciphers = configJson.getDefaultCiphers();
			}

			// Copies the cipher list, so each site gets its own list even when the defaults are
			// shared.
			configs.add(new QualeLioServerSiteImpl( country, siteName, site, siteDesc, p2p, port1hop, baseDir, new ArrayList<>(ciphers), new GeoLocation( latitude, longitude ), null ));
		}
		return configs;
	}

}
