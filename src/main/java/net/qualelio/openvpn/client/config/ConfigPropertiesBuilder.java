package net.qualelio.openvpn.client.config;

import java.math.BigInteger;
import java.util.Properties;

/**
 * This Class build a Properties Collection out of
 * Version Number and md5sum on request.
 */
class ConfigPropertiesBuilder {

    /**
     * Defaults apply when a setter is never called, giving version "0" and md5sum "0".
     */
    private int version = 0;
    private BigInteger md5sum = BigInteger.ZERO;
    
    public void setVersion(int version) {
    	this.version = version;
    }
    
    public void setMd5Sum(BigInteger bigint) {
    	this.md5sum = bigint;
    }

    public Properties createProperties() {
        Properties properties = new Properties();
        properties.setProperty("version", Integer.toString(version));
        // Lowercase hex without leading zeros, e.g. 255 becomes "ff".
        properties.setProperty("md5sum", md5sum.toString(16));
        return properties;
	}
}
