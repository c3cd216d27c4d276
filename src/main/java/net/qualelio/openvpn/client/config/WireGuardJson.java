/*
 * Holds the parsed wireguard.json and answers whether a given country and city are listed under
 * serverSites.
 */
package net.qualelio.openvpn.client.config;

import net.qualelio.openvpn.client.util.Utilities;
import java.io.FileInputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class WireGuardJson {

	public final static Logger LOGGER = LoggerFactory.getLogger(WireGuardJson.class);

	public final JSONObject json;

	public WireGuardJson() {
		json = new JSONObject();
	}

	public final boolean supportsWireGuard(String country, String city) {
		try {
			// Any missing object along the path throws JSONException, which is reported as not
			// supported.
			return json.getJSONObject("serverSites").getJSONObject(country).has(city);
		} catch (JSONException exception) {
			return false;
		}
	}

	/**
	 * A read or parse failure is logged and leaves an empty object, so every later
	 * supportsWireGuard call then returns false.
	 */
	public WireGuardJson(FileInputStream fis) {
		JSONObject parsed;
		try {
			parsed = new JSONObject(Utilities.inputStreamToString(fis));
		} catch (IOException | JSONException | RuntimeException exception) {
			LOGGER.error("Parsing wireguard.json to JSONObject failed", exception);
			parsed = new JSONObject();
		}
		json = parsed;
	}
}
