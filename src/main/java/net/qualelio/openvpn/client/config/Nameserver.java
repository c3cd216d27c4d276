/*
 * Names a set of DNS servers. The no-argument constructor makes the default "VPN DNS" entry with
 * an empty address list; the other constructor makes a custom named entry holding the list it is
 * given. equals compares the default flag, the name and the address list, and getDnsAsString turns
 * the addresses into text.
 */
package net.qualelio.openvpn.client.config;

import com.google.common.base.Preconditions;
import com.google.common.net.InetAddresses;

import java.net.InetAddress;
import java.util.ArrayList;

public final class Nameserver {

    public final boolean isDefault;
    public final String name;
    /**
     * The two-argument constructor stores the caller's list itself, so later changes the caller
     * makes to that list show up here.
     */
    public ArrayList<InetAddress> dns = new ArrayList<>();

    public Nameserver() {
        this.isDefault = true;
        this.name = "VPN DNS";
    }

    public Nameserver(String name, ArrayList<InetAddress> dns) {
        this.isDefault = false;
        Preconditions.checkNotNull(name, "name");
        this.name = name;
        this.dns = dns;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o)
            return true;
        if (o == null || this.getClass() != o.getClass())
            return false;
        final Nameserver that = (Nameserver) o;
        return this.isDefault == that.isDefault && this.name.equals(that.name) && this.dns.equals(that.dns);
    }

    public ArrayList<String> getDnsAsString() {
        final ArrayList<String> dnsStringList = new ArrayList<>();
        for (int i = 0; i < this.dns.size(); i++) {
            String dnsString = "";

            final InetAddress dns = this.dns.get(i);
            if (dns != null) {
                // Guava writes IPv6 addresses in compressed form, without brackets.
                dnsString = InetAddresses.toAddrString(dns);
            }

            dnsStringList.add(dnsString);
        }
        return dnsStringList;
    }
}
