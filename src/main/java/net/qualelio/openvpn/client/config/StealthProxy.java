package net.qualelio.openvpn.client.config;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.InvalidParameterException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.qualelio.openvpn.client.util.IsoCountryCode;

/**
 * Proxy endpoint keyed by country and city. The host is validated on construction and classified
 * as IPv4 literal or hostname.
 */
public class StealthProxy {

	String countryCode;
	String city;
	AddressType addressType;
	String hostnameOrAddress;
	int port;
	String password;
	String method;

	public StealthProxy(String countryCode, String city,
			String hostnameOrAddress, String port, String password, String method) {
		super();
		this.countryCode = countryCode;
		this.city = city;
		this.password = password;
		this.method = method;
		// An invalid port throws before the host is checked.
		this.port = checkPort(port);
		setHostnameOrAddress(hostnameOrAddress);
	}
	
	enum AddressType {
		NONE, HOSTNAME, IPV4
	}

	public void setHostnameOrAddress(String hostnameOrIpAddress) {
		// Null or blank input is rejected. The untrimmed value is matched below, so surrounding
		// whitespace fails both patterns.
		if (hostnameOrIpAddress == null || hostnameOrIpAddress.trim().length() == 0)
			throw new InvalidParameterException("Not a valid hostname or IP address: " + hostnameOrIpAddress);

		Pattern pattern = Pattern.compile("^(([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])\\.){3}([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])$");
		Matcher matcher = pattern.matcher(hostnameOrIpAddress);
		if (matcher.matches()) {
			this.hostnameOrAddress = hostnameOrIpAddress;
			addressType = AddressType.IPV4;
			return;
		}

		// Dot-separated labels of letters, digits and inner hyphens. A trailing dot or a label
		// starting or ending with a hyphen is rejected.
		pattern = Pattern.compile("^(([a-zA-Z0-9]|[a-zA-Z0-9][a-zA-Z0-9\\-]*[a-zA-Z0-9])\\.)*([A-Za-z0-9]|[A-Za-z0-9][A-Za-z0-9\\-]*[A-Za-z0-9])$");
		matcher = pattern.matcher(hostnameOrIpAddress);
		if (matcher.matches()) {
			this.hostnameOrAddress = hostnameOrIpAddress;
			addressType = AddressType.HOSTNAME;
			return;
		}
		
		throw new InvalidParameterException("Not a valid hostname or IP address: " + hostnameOrIpAddress);
	}

	static int checkPort(String port) {
		int portNumber;
		try {
			portNumber = Integer.parseInt(port);
		} catch (NumberFormatException e) {
			throw new InvalidParameterException("Not a port number: " + port);
		}
		// Accepts 0 to 65535 inclusive, so 0 passes.
		if (portNumber > 65535 || portNumber < 0)
			throw new InvalidParameterException("Port number out of range: " + port);
		return portNumber;
	}

	/**
	 * Only hostnames need a DNS lookup. IPv4 literals are parsed directly.
	 */
	public boolean mustResolve() {
		return addressType == AddressType.HOSTNAME;
	}

	/**
	 * Format "country-city", e.g. "de-Berlin". toCountryCode and toCity split it back on "-".
	 */
	public String getId() {
		return countryCode + "-" + city;
	}
	
	public String getCountryCode() {
		return countryCode;
	}

	public IsoCountryCode getIsoCountryCode() {
		return getIsoCountryCode(countryCode);
	}
	
	public String getCity() {
		return city;
	}

	public String getHostnameOrAddress() {
		return hostnameOrAddress;
	}

	public InetAddress getAddress() throws UnknownHostException {
		switch (addressType) {
			case IPV4:
				return InetAddress.getByName(hostnameOrAddress);
			case NONE:
			case HOSTNAME:
			default:
				return InetAddress.getByName("");
		}
	}

	public int getPort() {
		return port;
	}

	public String getPassword() {
		return password;
	}

	public String getMethod() {
		return method;
	}


	/**
	 * Transforms a combination of country and city name into just the
	 * country name.
	 * @param countryCity combination of country and city in format "country-city"
	 * @return country name, or an empty string for null or empty input
	 */
	public static String toCountryCode(String countryCity) {
		if(countryCity == null || countryCity.length() == 0)
			return "";
		else
			return countryCity.split("-")[0];
	}

	/**
	 * Transforms a combination of country and city name into just the
	 * city name.
	 * @param countryCity combination of country and city in format "country-city"
	 * @return city name
	 */
	public static String toCity(String countryCity) {
		if(countryCity == null ||countryCity.length() == 0)
			return "";
		else {
			String[] arr = countryCity.split("-");
			// A city containing a hyphen splits into more than two parts, so "us-New-York" yields
			// "".
			if(arr.length == 2)
				return countryCity.split("-")[1]; /* return city name if available			 */
			else 
				return "";
		}
	}


	/**
	 * Transforms a isoCode into a IsoCountryCode Object.
	 * Returns NULL if the code isn't existing yet in
	 * the IsoCountryCode enum.
	 * @param isoCode The iso code of the country, e.g. "at" for austria
	 * @return IsoCountryCode object or NULL
	 */
	public static IsoCountryCode getIsoCountryCode(String isoCode) {
		// Unknown codes map to IsoCountryCode.NULL rather than null.
		if(IsoCountryCode.hasCountryCode(isoCode))
			return IsoCountryCode.forIsoCode(isoCode);
		else
			return IsoCountryCode.NULL;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof StealthProxy)) return false;

		StealthProxy that = (StealthProxy) o;

		if (port != that.port) return false;
		if (countryCode != null ? !countryCode.equals(that.countryCode) : that.countryCode != null) return false;
		if (city != null ? !city.equals(that.city) : that.city != null) return false;
		// hostnameOrAddress is never null after construction. addressType is derived from it, so
		// it is not compared.
		if (!hostnameOrAddress.equals(that.hostnameOrAddress)) return false;
		if (password != null ? !password.equals(that.password) : that.password != null) return false;
		return method != null ? method.equals(that.method) : that.method == null;
	}

	@Override
	public int hashCode() {
		int result = countryCode != null ? countryCode.hashCode() : 0;
		result = 31 * result + (city != null ? city.hashCode() : 0);
		result = 31 * result + hostnameOrAddress.hashCode();
		result = 31 * result + port;
		result = 31 * result + (password != null ? password.hashCode() : 0);
		result = 31 * result + (method != null ? method.hashCode() : 0);
		return result;
	}
}
