/*
 * Holds one stealth proxy server and checks its port and host in the constructor. A built instance
 * always has a port in 0..65535 and a nonblank host that is a dotted IPv4 address or a hostname.
 * getId gives the "country-city" key the settings store, and equals and hashCode compare all six
 * fields.
 */
package net.qualelio.openvpn.client.preferences.proxy;

import java.security.InvalidParameterException;
import java.util.regex.Pattern;

public final class StealthProxy {

    public final String countryCode;

    public final String city;

    public final String hostnameOrAddress;

    public final int port;

    public final String password;

    public final String method;

    /**
     * Country, city, password and method are stored unchecked and may be null; the port arrives as
     * text and is parsed here.
     */
    public StealthProxy(String country, String city, String hostnameOrAddress, String port, String password, String encryptionMethod) {

        this.countryCode = country;
        this.city = city;
        this.password = password;
        this.method = encryptionMethod;

        int portNumberTemp;
        try {
            portNumberTemp = Integer.parseInt(port);
        } catch (NumberFormatException nfe) {
            // InvalidParameterException extends IllegalArgumentException, so callers can catch it
            // as an unchecked argument error.
            throw new InvalidParameterException("Not a port number: " + port);
        }

        // Zero passes this check, unlike in the dialog's own port validation.
        if (portNumberTemp > 65535 || portNumberTemp < 0) {
            throw new InvalidParameterException("Port number out of range: " + port);
        }

        this.port = portNumberTemp;

        if (hostnameOrAddress == null || hostnameOrAddress.trim().length() == 0) {
            throw new InvalidParameterException("Not a valid hostname or IP address: " + hostnameOrAddress);
        } else {

            String ipPattern = "^(([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])\\.){3}([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])$";
            Pattern addressPattern = Pattern.compile(ipPattern);

            if (addressPattern.matcher(hostnameOrAddress).matches()) {
                this.hostnameOrAddress = hostnameOrAddress;
            } else {

                // Accepts dot-separated labels of letters, digits and inner hyphens, none starting
                // or ending with a hyphen: "a-1.b2" matches, while "-a.b" and "a..b" do not.
                String hostnameRegex = "^(([a-zA-Z0-9]|[a-zA-Z0-9][a-zA-Z0-9\\-]*[a-zA-Z0-9])\\.)*([A-Za-z0-9]|[A-Za-z0-9][A-Za-z0-9\\-]*[A-Za-z0-9])$";
                Pattern hostnamePattern = Pattern.compile(hostnameRegex);

                if (hostnamePattern.matcher(hostnameOrAddress).matches()) {
                    this.hostnameOrAddress = hostnameOrAddress;
                } else {
                    throw new InvalidParameterException("Not a valid hostname or IP address: " + hostnameOrAddress);
                }
            }
        }
    }

    /**
     * This key is stored under stealth_proxy_server_id and matched in the dialog; string
     * concatenation turns a null part into "null".
     */
    public String getId() {

        return countryCode + "-" + city;
    }

    @Override public boolean equals(Object o) {

        if (this == o) return true;

        if (!(o instanceof StealthProxy)) return false;

        StealthProxy that = (StealthProxy) o;

        String method = that.method;
        String password = that.password;
        String city = that.city;
        String country = that.countryCode;

        // Nullable fields are compared null-safely; hostnameOrAddress needs no null check because
        // the constructor rejects null.
        if (port != that.port) return false;

        if (countryCode != null ? !countryCode.equals(country) : country != null) return false;

        if (this.city != null ? !this.city.equals(city) : city != null) return false;

        if (!hostnameOrAddress.equals(that.hostnameOrAddress)) return false;

        if (this.password != null ? !this.password.equals(password) : password != null)
            return false;

        return this.method != null ? this.method.equals(method) : method == null;
    }

    @Override
    public int hashCode() {
        int country = (countryCode != null ? countryCode.hashCode() : 0);
        int city = (this.city != null ? this.city.hashCode() : 0);
        int host = hostnameOrAddress.hashCode();
        int port = this.port;
        int password = (this.password != null ? this.password.hashCode() : 0);
        int method = (this.method != null ? this.method.hashCode() : 0);

        // Combines the same six fields as equals with the usual multiply-by-31 scheme, so equal
        // objects get equal hashes.
        int result = country;
        result = 31 * result + city;
        result = 31 * result + host;

        result = 31 * result + port;
        result = 31 * result + password;
        result = 31 * result + method;

        return result;
    }
}
