/*
 * A dialog preference that adds or edits a named custom DNS entry, a name with one or two
 * addresses kept in a DNSList in shared preferences. The XML constructor sets index to -1, which
 * means add. Otherwise the entry at index is replaced, and the row shows its name and addresses.
 * onBindDialogView finds the three fields and attaches one shared watcher that gates the OK
 * button, showDialog fills the fields, and onDialogClosed parses them, adds or replaces, saves and
 * calls the optional callback. Clicking the row does nothing while its title equals the name of
 * the nameserver currently chosen in QualeLioPreferences.
 */
package net.qualelio.openvpn.client.api14;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.common.net.InetAddresses;

import de.pelrelin.android.openvpn.shared.R;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import net.qualelio.openvpn.client.QualeLioPreferences;
import net.qualelio.openvpn.client.config.DNSList;
import net.qualelio.openvpn.client.config.Nameserver;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NameserverModifyPreference extends DialogPreference {
    private static final Logger LOGGER = LoggerFactory.getLogger(NameserverModifyPreference.class);
    /**
     * Position of the entry in the stored custom DNS list; a negative value marks add mode.
     */
    private final int index;
    private TextView dnsName;
    private TextView dns1;
    private TextView dns2;
    private Nameserver nameserver;
    private NameserverModifyPreference.Callback callback;

    public NameserverModifyPreference(Context context, Nameserver nameserver, int index) {
        super(context, null);
        this.index = index;
        this.nameserver = nameserver;

        setDialogTitle(context.getResources().getString(R.string.nameserver_edit));
        setDialogLayoutResource(R.layout.add_custom_dns_dialog);
        setTitle(this.nameserver.getName());
        setSummary(formatSummary());
        setPersistent(false);
    }

    public NameserverModifyPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.index = -1;
        this.nameserver = new Nameserver();

        setDialogTitle(context.getResources().getString(R.string.nameserver_edit));
        setDialogLayoutResource(R.layout.add_custom_dns_dialog);
        setPersistent(false);
    }

    private String formatSummary() {
        return "[" + TextUtils.join(",", nameserver.getDnsAsString()) + "]";
    }

    public void setCallback(NameserverModifyPreference.Callback callback) {
        this.callback = callback;
    }

    boolean isAdd() {
        return index < 0;
    }

    @Override
    protected void onBindDialogView(final View view) {
        super.onBindDialogView(view);

        dnsName = (TextView) view.findViewById(R.id.add_dns_name);
        dns1 = (TextView) view.findViewById(R.id.add_dns_1);
        dns2 = (TextView) view.findViewById(R.id.add_dns_2);

        // One watcher serves all three fields, because each check reads every field rather than
        // the changed text s.
        NameserverModifyPreference.IpAddressValidatingWatcher ipAddressValidatingWatcher =
                new NameserverModifyPreference.IpAddressValidatingWatcher();
        dnsName.addTextChangedListener(ipAddressValidatingWatcher);
        dns1.addTextChangedListener(ipAddressValidatingWatcher);
        dns2.addTextChangedListener(ipAddressValidatingWatcher);
    }

    private class IpAddressValidatingWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            final Button positiveButton = ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
            positiveButton.setEnabled(false);
            // the first address must be valid, the second valid or empty, and a name must be entered
            if (((InetAddresses.isInetAddress(dns1.getText().toString()) && InetAddresses.isInetAddress(dns2.getText()
                    .toString())) || (InetAddresses.isInetAddress(dns1.getText().toString()) && dns2.getText()
                    .toString()
                    .isEmpty())) && !dnsName.getText().toString().isEmpty()) {

                // Both name lists are reloaded from preferences on every keystroke that passes the
                // address and name checks.
                DNSList dnsList = new DNSList(getContext(), getSharedPreferences());

                positiveButton.setEnabled(true);
                String[] dnsNames = dnsList.getCustomDnsChars();
                String[] defaultDnsNames = dnsList.getDefaultDnsChars();
                // A name that matches a custom entry disables OK, unless the match is the entry
                // being edited. For example, with names {A, B} and index 1, typing B matches at
                // i=1 and keeps OK enabled, while typing A matches at i=0 and disables it.
                for (int i = 0; i < dnsNames.length; i++) {
                    if (dnsNames[i].equals(dnsName.getText().toString())) {
                        if (isAdd() || i != index) {
                            positiveButton.setEnabled(false);
                        } else {
                            positiveButton.setEnabled(true);
                        }

                    }
                }

                // Default nameserver names are always rejected; this loop runs last, so it
                // overrides any re-enable from the loop above.
                for (int i = 0; i < defaultDnsNames.length; i++) {
                    if (defaultDnsNames[i].equals(dnsName.getText().toString())) {
                            positiveButton.setEnabled(false);
                    }
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    @Override
    protected void showDialog(Bundle state) {
        // super.showDialog binds the views first, so the three fields exist here.
        super.showDialog(state);

        // Clearing first means add mode opens empty, and edit mode leaves the second field empty
        // when the entry has only one address.
        dnsName.setText("");
        dns1.setText("");
        dns2.setText("");

        if (!isAdd()) {
            dnsName.setText(nameserver.getName());
            List<String> dnsAsString = nameserver.getDnsAsString();
            if (dnsAsString.size() > 0) {
                dns1.setText(dnsAsString.get(0));
            }
            if (dnsAsString.size() > 1) {
                dns2.setText(dnsAsString.get(1));
            }
        }

    }

    /**
     * If the first address fails to parse, forString throws before anything is added and the list
     * stays empty. If only the second fails, the list holds just the first address.
     */
    public Nameserver getEditedCustomDNS() {
        ArrayList<InetAddress> dns = new ArrayList<>();

        final String dnsNameEntered = dnsName.getText().toString();

        final String dns1Entered = dns1.getText().toString();
        final String dns2Entered = dns2.getText().toString();

        try {
            InetAddress dnsAddress;
            dnsAddress = InetAddresses.forString(dns1Entered);
            dns.add(dnsAddress);

            if ((dns2Entered != null) && !dns2Entered.isEmpty()) {

                dnsAddress = InetAddresses.forString(dns2Entered);
                dns.add(dnsAddress);
            }
        } catch (IllegalArgumentException e) {
            // The failure is only logged, and a Nameserver is still built from whatever addresses
            // parsed.
            LOGGER.debug("Warning, entered a wrong IP for DNS " + dnsNameEntered + ": " + dns1Entered + " or " + dns2Entered);
        }

        return new Nameserver(dnsNameEntered, dns);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (!positiveResult) {
            return;
        }

        // The list is reloaded from preferences when the dialog closes, so index refers to a
        // position in this freshly loaded list.
        SharedPreferences preferences = getSharedPreferences();
        DNSList dnsList = new DNSList(getContext(), preferences);

        if (isAdd()) {
            dnsList.add(getEditedCustomDNS());
        } else {
            dnsList.replace(index, getEditedCustomDNS());
        }
        dnsList.save(preferences);

        if (callback != null)
            callback.onEditFinished();
    }

    /**
     * Does not open the editor for the nameserver that is currently selected as custom nameserver.
     */
    @Override
    protected void onClick() {
        // String.equals is true only when the title is a String with the same characters as the
        // selected nameserver's name.
        if (!(new QualeLioPreferences(getContext()).getCustomNameServer().getName().equals(getTitle()))) {
                super.onClick();
        }
    }

    interface Callback {
        void onEditFinished();
    }

}
