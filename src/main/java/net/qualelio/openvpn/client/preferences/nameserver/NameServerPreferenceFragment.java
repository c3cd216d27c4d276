/*
 * Builds the nameserver settings screen from storage and rebuilds it from scratch after every add,
 * edit or delete. Each rebuild reloads the built-in and custom lists, refills the chooser, checks
 * that the stored chosen name still exists, re-adds the add button and creates one editable row
 * per custom entry with its list index. The chooser and the add button are looked up in the XML
 * screen once in onCreatePreferences, and removeAll only detaches them, so they are re-added on
 * each rebuild. The context and preference helper stored in onAttach are used throughout, and the
 * rows' dialogs go to the custom dialog fragment.
 */
package net.qualelio.openvpn.client.preferences.nameserver;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import com.google.common.net.InetAddresses;

import java.net.InetAddress;
import java.util.ArrayList;

import net.qualelio.openvpn.client.R;
import net.qualelio.openvpn.client.config.DNSList;
import net.qualelio.openvpn.client.config.Nameserver;
import net.qualelio.openvpn.client.preferences.BasePreferenceFragment;
import net.qualelio.openvpn.client.preferences.QualeLioPreferences;

/**
 * This class represents the nameserver preferences screen.
 * There are 3 variable parts:
 * 1. ListPreference dnsListPreference - contains both built-in and custom DNSes. This is the component where user selects the active DNS.
 * 2. Custom DNSes - shows user-added custom DNSes enlisted below the static part
 * 3. The add button - starts a NameServerPreferenceDialogFragment
 *
 */
@Keep
public class NameServerPreferenceFragment extends BasePreferenceFragment {

    /**
     * Kept across rebuilds: removeAll detaches it from the screen and addDnsListPreference puts it
     * back.
     */
    private ListPreference dnsListPreference;
    private NameServerPreference newDnsButtonPreference;
    private QualeLioPreferences qualeLioPreferences;

    /**
     * Set in onAttach; every list reload reads the default shared preferences through it.
     */
    private Context context;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Both init methods below cast the looked-up keys without checks, so the XML must define
        // them with these types.
        setPreferencesFromResource(R.xml.nameserver_preference_fragment, rootKey);
        initDnsListPreference();
        initNewDnsButtonPreference();
        updatePreferenceScreen();
    }

    private void updatePreferenceScreen() {
        PreferenceScreen screen = getPreferenceScreen();
        // The order of the three adds sets the row order: chooser, add button, then the custom
        // entries in stored order.
        screen.removeAll();

        addDnsListPreference(screen);
        addNewDnsButton(screen);
        addCustomDnsPreferences(screen);
    }

    private void addDnsListPreference(PreferenceScreen screen) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        DNSList dnsList = new DNSList(context, prefs);
        ArrayList<Nameserver> entryValueList = new ArrayList<>();
        // Built-in entries come first and custom ones after; entries and values hold the same
        // titles, so each shown label is also the stored value.
        entryValueList.addAll(dnsList.defaultDNSes);
        entryValueList.addAll(dnsList.customDNSes);
        dnsListPreference.setEntryValues(DNSList.getDnsChars(entryValueList));
        ArrayList<Nameserver> entryList = new ArrayList<>();
        entryList.addAll(dnsList.defaultDNSes);
        entryList.addAll(dnsList.customDNSes);
        dnsListPreference.setEntries(DNSList.getDnsChars(entryList));

        boolean isCustomName = false;
        String customName = qualeLioPreferences.getCustomNameServer().name;

        // Linear search of the titles; for example, "Home" is found only if some built-in or
        // custom entry has exactly that title.
        for (CharSequence item: dnsListPreference.getEntryValues()) {

            if (customName.equals(item.toString())) {
                isCustomName = true;
                break;
            }
        }
        // The stored nameserver is no longer listed, so fall back to the VPN's DNS
        if(true != isCustomName){
            // This list is empty, so the loop adds nothing and the address key is stored as an
            // empty string.
            ArrayList<InetAddress> dnsAddresses = new ArrayList<>();
            SharedPreferences.Editor editor = qualeLioPreferences.prefs.edit();
            editor.putString("nameservers.custom-dns.name", "VPN DNS");
            ArrayList<String> dnsStrings = new ArrayList<>();
            for (int i = 0; i < dnsAddresses.size(); i++) {
                InetAddress address = dnsAddresses.get(i);
                dnsStrings.add(address == null ? "" : InetAddresses.toAddrString(address));
            }
            editor.putString("nameservers.custom-dns.dns", TextUtils.join(",", dnsStrings));
            // commit finishes the write before the chooser's value is set below.
            editor.commit();
        }

        dnsListPreference.setValue(qualeLioPreferences.getCustomNameServer().name);
        screen.addPreference(dnsListPreference);
    }

    private void initDnsListPreference() {
        dnsListPreference = (ListPreference) findPreference("nameserver_listpreference");
        dnsListPreference.setOnPreferenceChangeListener(this::onNameServerSelected);
    }

    private void addNewDnsButton(PreferenceScreen screen) {
        screen.addPreference(newDnsButtonPreference);
    }

    private void initNewDnsButtonPreference() {
        newDnsButtonPreference = (NameServerPreference) findPreference("nameserver_add");
        // Lets the dialog report back after an add.
        newDnsButtonPreference.callback = this;
    }

    private void addCustomDnsPreferences(PreferenceScreen screen) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        DNSList dnsList = new DNSList(context, prefs);
        ArrayList<Nameserver> customDNSes = dnsList.customDNSes;

        for (int i = 0; i < customDNSes.size(); i++) {
            Nameserver nameserver = customDNSes.get(i);

            // The three-argument constructor skips init, so init is called explicitly on the next
            // line.
            NameServerPreference nsPreference = new NameServerPreference(context, null, 0);
            nsPreference.init(context);
            nsPreference.setDialogTitle(context.getResources().getString(R.string.edit_static_dns_dialog_title));
            // Position in the list just loaded; delete and edit apply it to a fresh load of the
            // same list.
            nsPreference.index = i;
            nsPreference.nameServer = nameserver;
            nsPreference.nameServerTitle = nameserver.name;

            ArrayList<String> dnsAsStringList = nameserver.getDnsAsString();
            // An entry with one address leaves dnsAddress2 empty, so the dialog shows the optional
            // field empty.
            if (dnsAsStringList.size() > 0) {
                nsPreference.dnsAddress1 = dnsAsStringList.get(0);
            }
            if (dnsAsStringList.size() > 1) {
                nsPreference.dnsAddress2 = dnsAsStringList.get(1);
            }

            nsPreference.callback = this;
            // The key is the title; the dialog uses it to exempt the entry's own title from the
            // duplicate check and to recognise the active entry.
            nsPreference.setKey(nameserver.name);

            screen.addPreference(nsPreference);
        }
    }

    public boolean onNameServerSelected(Preference preference, Object o) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        DNSList dnsList = new DNSList(context, prefs);
        String selectedDns = o.toString();

        // Starts from an empty Nameserver, which is what gets stored if no title matches.
        Nameserver nameserver = new Nameserver();
        ArrayList<Nameserver> allDNSList = new ArrayList<>();

        allDNSList.addAll(dnsList.defaultDNSes);
        allDNSList.addAll(dnsList.customDNSes);

        // There is no break, so with duplicate titles the last match wins, and custom entries come
        // after built-ins.
        for (Nameserver item : allDNSList) {
            if (item.name.equals(selectedDns)) {
                nameserver = item;
            }
        }
        qualeLioPreferences.setNameServer(nameserver);
        // Returning true also lets the ListPreference keep the new value.
        dnsListPreference.setValue(o.toString());
        return true;
    }

    /**
     * Both callbacks rebuild the whole screen from storage.
     */
    public void onEditFinished() {
        updatePreferenceScreen();
    }

    public void onDeleted() {
        updatePreferenceScreen();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        this.qualeLioPreferences = new QualeLioPreferences(context);
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        // Every NameServerPreference, including the add button, opens the custom dialog, which
        // finds its preference again through the "key" argument.
        if (preference instanceof NameServerPreference) {
            String key = preference.getKey();
            NameServerPreferenceDialogFragment dialogFragment = new NameServerPreferenceDialogFragment();
            Bundle args = new Bundle(1);
            args.putString("key", key);
            dialogFragment.setArguments(args);
            //noinspection deprecation
            dialogFragment.setTargetFragment(this, 0);
            dialogFragment.show(getFragmentManager(), null);
        } else {
            super.onDisplayPreferenceDialog(preference);
        }
    }
}
