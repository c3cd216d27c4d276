package net.qualelio.openvpn.client.config;

import java.math.BigInteger;
import java.net.URL;

/**
 * The parsed config.txt: version, md5 sum and address of the config.zip it announces.
 */
public final class ConfigTxt {
    public String configTxt;
    public int version;
    public BigInteger md5sum;
    public URL urlToConfigZip;

    public ConfigTxt(int version) {
        this.version = version;
    }
}
