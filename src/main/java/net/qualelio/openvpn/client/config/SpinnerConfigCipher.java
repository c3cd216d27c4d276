package net.qualelio.openvpn.client.config;

import android.content.Context;

import com.google.common.base.Optional;

import java.util.ArrayList;
import java.util.List;

import net.qualelio.openvpn.client.R;
import net.qualelio.openvpn.client.preferences.QualeLioPreferences;

/**
 * Stands for one choice in a cipher picker: a single OpenVPN cipher config, or an "Auto" bundle of
 * several. getSpinnerConfigCipherList builds the choices for a site and protocol, with the bundle
 * first unless the site is a managed dedicated IP. getSpinnerConfigCipherFromPreferences picks the
 * stored choice by cipher id and falls back to a bundle. Equality and hashing depend only on the
 * wrapped list, and ordering compares list sizes first, then elements in pairs.
 */
public final class SpinnerConfigCipher implements Comparable {
    public ArrayList configCipherList;

    public SpinnerConfigCipher(ArrayList configCipherList) {
        this.configCipherList = configCipherList;
    }

    /**
     * Keeps only ciphers without a scramble method, in their original order. Because the bundle is
     * built from this, stealth ciphers appear only as single entries.
     */
    public static ArrayList filterStealthCiphers(List list) {
        ArrayList arrayList = new ArrayList();
        for (int i = 0; i < list.size(); i++) {
            if (!((OpenVpnConfigCipher) list.get(i)).scrambleMethod.isPresent()) {
                arrayList.add((OpenVpnConfigCipher) list.get(i));
            }
        }
        return arrayList;
    }

    /**
     * The stored preference defaults to "Auto", which matches the bundle entry through
     * getCipherId. If nothing matches, for example on a managed dedicated IP site that has no
     * bundle entry, a new non-stealth bundle is built anyway.
     */
    public static SpinnerConfigCipher getSpinnerConfigCipherFromPreferences(QualeLioPreferences qualeLioPreferences, QualeLioServerSite qualeLioServerSite, QualeLioServerSite.Protocol protocol) {
        ArrayList spinnerConfigCipherList = getSpinnerConfigCipherList(qualeLioServerSite, protocol);
        String string = qualeLioPreferences.prefs.getString("default-spinner-cipher", "Auto");
        for (int i = 0; i < spinnerConfigCipherList.size(); i++) {
            if (((SpinnerConfigCipher) spinnerConfigCipherList.get(i)).getCipherId().equals(string)) {
                return (SpinnerConfigCipher) spinnerConfigCipherList.get(i);
            }
        }
        ArrayList filterStealthCiphers = filterStealthCiphers(qualeLioServerSite.supportedCiphers(protocol));
        SpinnerConfigCipher spinnerConfigCipher = new SpinnerConfigCipher(filterStealthCiphers);
        return spinnerConfigCipher;
    }

    /**
     * After the optional bundle, adds one single-cipher entry for each supported cipher, stealth
     * ones included.
     */
    public static ArrayList getSpinnerConfigCipherList(QualeLioServerSite qualeLioServerSite, QualeLioServerSite.Protocol protocol) {
        ArrayList arrayList = new ArrayList();
        List supportedCiphers = qualeLioServerSite.supportedCiphers(protocol);
        if (!qualeLioServerSite.isManagedDedicatedIp()) {
            SpinnerConfigCipher spinnerConfigCipher = new SpinnerConfigCipher(filterStealthCiphers(supportedCiphers));
            arrayList.add(spinnerConfigCipher);
        }
        for (int i = 0; i < supportedCiphers.size(); i++) {
            OpenVpnConfigCipher openVpnConfigCipher = (OpenVpnConfigCipher) supportedCiphers.get(i);
            SpinnerConfigCipher spinnerConfigCipher2 = new SpinnerConfigCipher();
            spinnerConfigCipher2.configCipherList = new ArrayList();
            spinnerConfigCipher2.configCipherList.add(openVpnConfigCipher);
            arrayList.add(spinnerConfigCipher2);
        }
        return arrayList;
    }

    /**
     * Shorter lists sort first, so a single cipher (size 1) comes before a bundle of 3. Lists of
     * equal size are compared element by element using OpenVpnConfigCipher's ordering.
     */
    public final int compareTo(Object obj) {
        SpinnerConfigCipher spinnerConfigCipher = (SpinnerConfigCipher) obj;
        if (this.configCipherList.size() != spinnerConfigCipher.configCipherList.size()) {
            return this.configCipherList.size() < spinnerConfigCipher.configCipherList.size() ? -1 : 1;
        }
        int i = 0;
        while (i < this.configCipherList.size()) {
            int compareTo = ((OpenVpnConfigCipher) this.configCipherList.get(i)).compareTo((OpenVpnConfigCipher) spinnerConfigCipher.configCipherList.get(i));
            if (compareTo == 0) {
                i++;
            } else {
                return compareTo;
            }
        }
        return 0;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || SpinnerConfigCipher.class != obj.getClass()) {
            return false;
        }
        SpinnerConfigCipher spinnerConfigCipher = (SpinnerConfigCipher) obj;
        return this.configCipherList.equals(spinnerConfigCipher.configCipherList);
    }

    /**
     * Every list whose size isn't 1 reports "Auto", an empty list included.
     */
    public final String getCipherId() {
        return this.configCipherList.size() == 1 ? ((OpenVpnConfigCipher) this.configCipherList.get(0)).getCipherId() : "Auto";
    }

    /**
     * Checks each wrapped config's cipherNameList in order and returns the first match. Throws
     * CipherNotFound when no config matches.
     */
    public final OpenVpnConfigCipher getConfigByCipherName(String str) throws CipherNotFound {
        for (int i = 0; i < this.configCipherList.size(); i++) {
            if (((OpenVpnConfigCipher) this.configCipherList.get(i)).cipherNameList.contains(str)) {
                return (OpenVpnConfigCipher) this.configCipherList.get(i);
            }
        }
        throw new CipherNotFound();
    }

    /**
     * Left-pads with figure spaces (U+2007) to a width of at least four so ports line up. For
     * example, 443 becomes a figure space plus "443", and 12345 keeps all five digits. A stealth
     * suffix takes priority over the auth suffix.
     */
    public final String getDisplayPort(Context context) {
        String str;
        if (this.configCipherList.size() == 1) {
            OpenVpnConfigCipher openVpnConfigCipher = (OpenVpnConfigCipher) this.configCipherList.get(0);
            Optional optional = openVpnConfigCipher.auth;
            Integer num = openVpnConfigCipher.port;
            StringBuilder sb = new StringBuilder();
            sb.append("\u2007\u2007\u2007\u2007\u2007");
            sb.append(num);
            String obj = sb.toString();
            int max = Math.max(4, Integer.toString(num.intValue()).length());
            String substring = obj.substring(obj.length() - max);
            if (openVpnConfigCipher.scrambleMethod.isPresent()) {
                StringBuilder sb2 = new StringBuilder();
                sb2.append(substring);
                sb2.append(" - ");
                sb2.append(context.getString(R.string.stealth));
                str = sb2.toString();
            } else if (optional.isPresent()) {
                StringBuilder sb3 = new StringBuilder();
                sb3.append(substring);
                sb3.append(" - ");
                sb3.append((String) optional.get());
                str = sb3.toString();
            } else {
                str = substring;
            }
            return str;
        }
        // The auto-port label is padded the same way. A label of four or more characters is kept
        // whole.
        String string = context.getString(R.string.auto_port);
        StringBuilder sb4 = new StringBuilder();
        sb4.append("\u2007\u2007\u2007\u2007\u2007");
        sb4.append(string);
        String obj2 = sb4.toString();
        return obj2.substring(obj2.length() - Math.max(4, string.length()));
    }

    /**
     * Uses the same 31-based accumulation as List.hashCode but starts from 0 instead of 1. It
     * stays consistent with equals because both depend only on the elements in order.
     */
    public final int hashCode() {
        int i = 0;
        int i2 = 0;
        while (i < this.configCipherList.size()) {
            int hashCode = (i2 * 31) + ((OpenVpnConfigCipher) this.configCipherList.get(i)).hashCode();
            i++;
            i2 = hashCode;
        }
        return i2;
    }

    /**
     * Leaves configCipherList null, so the caller must assign it, as getSpinnerConfigCipherList
     * does.
     */
    public SpinnerConfigCipher() {
    }
}
