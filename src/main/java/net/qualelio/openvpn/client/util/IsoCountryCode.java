/*
 * Maps countries to their two- and three-letter ISO codes, a flag drawable, a name string resource
 * and a region number, and looks entries up by either code regardless of case. hasCountryCode
 * reports whether a code is known, while forIsoCode returns the matching entry and falls back to
 * NULL. The nested comparator provides two orderings chosen by kind: kind 0 sorts entries by
 * localized name with context holding a Context, and any other kind sorts server sites by a
 * distance figure with context holding a Location.
 */
package net.qualelio.openvpn.client.util;

import android.content.Context;
import android.location.Location;

import com.google.common.net.InetAddresses;

import java.util.Comparator;
import java.util.Locale;

import lombok.RequiredArgsConstructor;

import net.qualelio.openvpn.client.R;
import net.qualelio.openvpn.client.config.QualeLioServerSite;

public enum IsoCountryCode {

    /**
     * NULL's codes are empty, so forIsoCode("") returns it at the very first check, while
     * hasCountryCode rejects empty input before reaching the loop.
     */
    NULL("", "", R.drawable.flag_empty, R.string.country_null, 1),
    RANDOM("_C", "__C", R.drawable.flag__c, R.string.country_random_server, 1),
    BRA("BR", "BRA", R.drawable.flag_br, R.string.country_bra, 1),
    CAN("CA", "CAN", R.drawable.flag_ca, R.string.country_can, 1),
    CZE("CZ", "CZE", R.drawable.flag_cz, R.string.country_cze, 3),
    EGY("EG", "EGY", R.drawable.flag_eg, R.string.country_egy, 1),
    FIN("FI", "FIN", R.drawable.flag_fi, R.string.country_fin, 3),
    FRA("FR", "FRA", R.drawable.flag_fr, R.string.country_fra, 3),
    DEU("DE", "DEU", R.drawable.flag_de, R.string.country_deu, 3),
    HKG("HK", "HKG", R.drawable.flag_hk, R.string.country_hkg, 4),
    ISL("IS", "ISL", R.drawable.flag_is, R.string.country_isl, 3),
    IRL("IE", "IRL", R.drawable.flag_ie, R.string.country_irl, 3),
    ITA("IT", "ITA", R.drawable.flag_it, R.string.country_ita, 3),
    JPN("JP", "JPN", R.drawable.flag_jp, R.string.country_jpn, 4),
    MEX("MX", "MEX", R.drawable.flag_mx, R.string.country_mex, 1),
    MYS("MY", "MYS", R.drawable.flag_my, R.string.country_mys, 4),
    NLD("NL", "NLD", R.drawable.flag_nl, R.string.country_nld, 3),
    NZL("NZ", "NZL", R.drawable.flag_nz, R.string.country_nzl, 1),
    NOR("NO", "NOR", R.drawable.flag_no, R.string.country_nor, 3),
    PAN("PA", "PAN", R.drawable.flag_pa, R.string.country_pan, 1),
    POL("PL", "POL", R.drawable.flag_pl, R.string.country_pol, 3),
    ROM("RO", "ROM", R.drawable.flag_ro, R.string.country_rom, 3),
    RUS("RU", "RUS", R.drawable.flag_ru, R.string.country_rus, 4),
    SGP("SG", "SGP", R.drawable.flag_sg, R.string.country_sgp, 4),
    ESP("ES", "ESP", R.drawable.flag_es, R.string.country_esp, 3),
    SWE("SE", "SWE", R.drawable.flag_se, R.string.country_swe, 3),
    CHE("CH", "CHE", R.drawable.flag_ch, R.string.country_che, 3),
    TUN("TN", "TUN", R.drawable.flag_tn, R.string.country_tun, 1),
    TUR("TR", "TUR", R.drawable.flag_tr, R.string.country_tur, 4),
    GBR("GB", "GBR", R.drawable.flag_gb, R.string.country_gbr, 3),
    USA("US", "USA", R.drawable.flag_us, R.string.country_usa, 2),
    /**
     * Lookups match on codes only, so "BE" or "BEL" returns this constant.
     */
    DEL("BE", "BEL", R.drawable.flag_be, R.string.country_bel, 3),
    DNK("DK", "DNK", R.drawable.flag_dk, R.string.country_dnk, 3),
    LUX("LU", "LUX", R.drawable.flag_lu, R.string.country_lux, 3),
    PRT("PT", "PRT", R.drawable.flag_pt, R.string.country_prt, 3),
    AUS("AU", "AUS", R.drawable.flag_au, R.string.country_aus, 1),
    IND("IN", "IND", R.drawable.flag_in, R.string.country_ind, 4),
    IDN("ID", "IDN", R.drawable.flag_id, R.string.country_idn, 4),
    GRC("GR", "GRC", R.drawable.flag_gr, R.string.country_grc, 3),
    CHN("CN", "CHN", R.drawable.flag_cn, R.string.country_chn, 4),
    CRI("CR", "CRI", R.drawable.flag_cr, R.string.country_cri, 1),
    PRK("KP", "PRK", R.drawable.flag_kp, R.string.country_prk, 4),
    KOR("KR", "KOR", R.drawable.flag_kr, R.string.country_kor, 4),
    ZAF("ZA", "ZAF", R.drawable.flag_za, R.string.country_zaf, 1),
    SAU("SA", "SAU", R.drawable.flag_sa, R.string.country_sau, 4),
    VNM("VN", "VNM", R.drawable.flag_vn, R.string.country_vnm, 4),
    LVA("LV", "LVA", R.drawable.flag_lv, R.string.country_lva, 3),
    MDA("MD", "MDA", R.drawable.flag_md, R.string.country_mda, 3),
    UKR("UA", "UKR", R.drawable.flag_ua, R.string.country_ukr, 3),
    HUN("HU", "HUN", R.drawable.flag_hu, R.string.country_hun, 3),
    THA("TH", "THA", R.drawable.flag_th, R.string.country_th, 4),
    ISR("IL", "ISR", R.drawable.flag_il, R.string.country_il, 4),
    IMS("IM", "IMN", R.drawable.flag_im, R.string.country_im, 3),
    CHL("CL", "CHL", R.drawable.flag_cl, R.string.country_cl, 1),
    AUT("AT", "AUT", R.drawable.flag_at, R.string.country_at, 3),
    BGR("BG", "BGR", R.drawable.flag_bg, R.string.country_bg, 3),
    ARE("AE", "ARE", R.drawable.flag_ae, R.string.country_ae, 4),
    SVK("SK", "SVK", R.drawable.flag_sk, R.string.country_sk, 3),
    TWN("TW", "TWN", R.drawable.flag_tw, R.string.country_tw, 4),
    PHL("PH", "PHL", R.drawable.flag_ph, R.string.country_ph, 4),
    SVN("SI", "SVN", R.drawable.flag_si, R.string.country_si, 3),
    CYP("CY", "CYP", R.drawable.flag_cy, R.string.country_cy, 3),
    BLR("BY", "BLR", R.drawable.flag_by, R.string.country_by, 3),
    SRB("RS", "SRB", R.drawable.flag_rs, R.string.country_rs, 3),
    BH("BH", "BHR", R.drawable.flag_bh, R.string.country_bh, 4),
    AR("AR", "ARG", R.drawable.flag_ar, R.string.country_ar, 1),
    BD("BD", "BGD", R.drawable.flag_bd, R.string.country_bd, 4),
    ;

    /**
     * Codes are stored upper-case to match the upper-cased input that both lookups compare
     * against.
     */
    public final String isoAlpha2Code;
    public final String isoAlpha3Code;
    public final int flagId;
    public final int nameId;
    /**
     * Comes from the last constructor argument; in this table its values range from 1 to 4.
     */
    public final int region;

    IsoCountryCode(String isoAlpha2Code, String isoAlpha3Code, int flagId, int countryNameId, int regionId) {
        this.isoAlpha2Code = isoAlpha2Code;
        this.isoAlpha3Code = isoAlpha3Code;
        this.flagId = flagId;
        this.nameId = countryNameId;
        this.region = regionId;
    }

    /**
     * Upper-casing with Locale.ROOT makes the match independent of the device language, so "de"
     * and "deu" both find DEU and return true.
     */
    public static boolean hasCountryCode(String code) {
        if (code == null || code.isEmpty()) {
            return false;
        }

        for (IsoCountryCode c : IsoCountryCode.values()) {
            if (c.isoAlpha2Code.equals(code.toUpperCase(Locale.ROOT)) ||
                c.isoAlpha3Code.equals(code.toUpperCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The first entry whose two- or three-letter code equals the upper-cased input wins. An
     * unknown code gives NULL rather than null, and code must not be null because it is
     * upper-cased without a check.
     */
    public static IsoCountryCode forIsoCode(String code) {
        for (IsoCountryCode c : IsoCountryCode.values()) {
            if (c.isoAlpha2Code.equals(code.toUpperCase(Locale.ROOT)) ||
                c.isoAlpha3Code.equals(code.toUpperCase(Locale.ROOT))) {
                return c;
            }
        }

        return NULL;
    }

    /**
     * Lombok generates a constructor taking kind and then context, the two final fields in
     * declaration order.
     */
    @RequiredArgsConstructor
    public static final class CompareByNameString implements Comparator {

        public final int kind;
        public final Object context;

        @Override  // interface java.util.Comparator
        public final int compare(Object left, Object right) {
            // Only kind 0 casts to IsoCountryCode; every other kind casts both arguments to
            // QualeLioServerSite, so the list's element type must match the kind.
            switch (kind) {
                case 0:
                    IsoCountryCode leftController = (IsoCountryCode) left;
                    IsoCountryCode rightController = (IsoCountryCode) right;
                    Context context = (Context) this.context;
                    // String.compareTo orders by character code, not by locale collation, so a
                    // name starting with an accented capital such as É sorts after names starting
                    // with plain letters.
                    return context.getString(leftController.nameId).compareTo(context.getString(rightController.nameId));
                default:
                    // getDistance's int results are widened to double for the comparison, giving
                    // ascending order.
                    return Double.compare(getDistance((QualeLioServerSite) left), getDistance((QualeLioServerSite) right));
            }
        }

        public int getDistance(QualeLioServerSite site) {
            if (site.hasDedicatedIp()) {
                int distance = 0;
                if (InetAddresses.isInetAddress(site.dedicatedIp())) {
                    for (byte b : InetAddresses.forString(site.dedicatedIp()).getAddress()) {
                        // Masking with 0xFF reads each byte as 0 to 255, so the octet 192, stored
                        // as byte -64, adds 192.
                        distance += b & 0xFF;
                    }
                } else {
                    for (char c : site.dedicatedIp().toCharArray()) {
                        distance += c;
                    }
                }
                return Integer.MAX_VALUE - distance;
            } else {
                // Sites without a dedicated IP use their location's distance to the comparator's
                // context, which must be a Location for this kind, with the fraction truncated by
                // the int cast.
                return (int) site.getServerSiteLocation().distanceTo((Location) context);
            }
        }

    }
}
