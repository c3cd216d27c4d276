/*
 * A dialog preference that adds or edits one dedicated IP entry stored through DedicatedIpList in
 * shared preferences. The XML constructor sets index to -1, which means add. The other constructor
 * takes a non-negative index, which means replace, and builds the row's icon, title and summary
 * from the given entry. onBindDialogView looks up the fields, showDialog fills them, and
 * onDialogClosed reads them back, saves the list and notifies the optional callback. The OK button
 * is enabled only while the address field holds an IP literal.
 */
package net.qualelio.openvpn.client.api14;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.common.net.InetAddresses;

import de.pelrelin.android.openvpn.shared.R;

import net.qualelio.openvpn.client.config.DedicatedIp;
import net.qualelio.openvpn.client.config.DedicatedIpList;
import net.qualelio.openvpn.client.util.IsoCountryCode;

public class DedicatedIpModifyPreference extends DialogPreference {

    /**
     * Position of the entry in the stored DedicatedIpList; a negative value marks add mode.
     */
    private final int index;
    private Spinner countryCode;
    private TextView ipAddress;
    private TextView comment;
    private IsoCountryCodeAdapter countryCodeAdapter;

    final DedicatedIp dedicatedIp;

    private Callback callback;

    public DedicatedIpModifyPreference(Context context, DedicatedIp dedicatedIp, int index) {
        super(context, null);
        this.dedicatedIp = dedicatedIp;
        this.index = index;

        setDialogTitle(R.string.servers_menu_modify);
        setDialogLayoutResource(R.layout.add_dedicated_ip_dialog);
        setPersistent(false);
        setIcon(this.dedicatedIp.getCountryCode().flagId);
        setTitle(formatTitle());
        setSummary(this.dedicatedIp.getInetAddressAsString());
    }

    public DedicatedIpModifyPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.index = -1;
        this.dedicatedIp = new DedicatedIp();

        setDialogTitle(R.string.server_add);
        setDialogLayoutResource(R.layout.add_dedicated_ip_dialog);
        setPersistent(false);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * The title is the localized country name, followed by " - " and the trimmed comment when that
     * comment is not empty; for example, comment " work " gives "<country> - work".
     */
    private String formatTitle() {
        StringBuilder sb = new StringBuilder();
        sb.append(getContext().getString(dedicatedIp.getCountryCode().nameId));
        if ( ! dedicatedIp.getComment().trim().isEmpty()) {
            sb.append(" - ").append(dedicatedIp.getComment().trim());
        }
        return sb.toString();
    }

    boolean isAdd() {
        return index < 0;
    }

    @Override
    protected void onBindDialogView(final View view) {
        super.onBindDialogView(view);

        countryCode = (Spinner) view.findViewById(R.id.add_dedicated_ip__country_code);
        ipAddress = (TextView) view.findViewById(R.id.add_dedicated_ip__ip_address);
        comment = (TextView) view.findViewById(R.id.add_dedicated_ip__comment);

        // A new adapter is created on every bind, and showDialog uses it to find the country's
        // position.
        countryCodeAdapter = new IsoCountryCodeAdapter(getContext());

        countryCode.setAdapter(countryCodeAdapter);
        ipAddress.addTextChangedListener(new IpAddressValidatingWatcher());
    }

    private class IpAddressValidatingWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The button starts disabled and is re-enabled only when the text is a numeric IPv4 or
            // IPv6 literal by Guava's check; host names do not count.
            final Button positiveButton = ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
            positiveButton.setEnabled(false);
            if (InetAddresses.isInetAddress(s.toString())){
                positiveButton.setEnabled(true);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    @Override
    protected void showDialog(Bundle state) {
        // super.showDialog binds the dialog view first, so the fields used below are set; setting
        // the address text runs the watcher, so the OK button matches the prefilled value.
        super.showDialog(state);

        if (isAdd()) {
            // In add mode the dialog opens on the IsoCountryCode.NULL entry with empty fields.
            countryCode.setSelection(countryCodeAdapter.getPosition(IsoCountryCode.NULL));
            ipAddress.setText("");
            comment.setText("");
        } else {
            countryCode.setSelection(countryCodeAdapter.getPosition(dedicatedIp.getCountryCode()));
            ipAddress.setText(dedicatedIp.getInetAddressAsString());
            comment.setText(dedicatedIp.getComment());
        }
    }

    /**
     * Builds a new entry from the current fields in the order country, comment, address; it reads
     * the bound views, so it only works after the dialog has been shown.
     */
    public DedicatedIp getEditedDedicatedIp() {
        return new DedicatedIp(
                (IsoCountryCode) countryCode.getSelectedItem(), comment.getText().toString(), ipAddress.getText().toString());
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if(!positiveResult) {
            return;
        }
        // The list is reloaded from preferences when the dialog closes, so index refers to a
        // position in this freshly loaded list.
        SharedPreferences preferences = getSharedPreferences();
        DedicatedIpList dedicatedIpList = new DedicatedIpList(preferences);
        if (isAdd()) {
            dedicatedIpList.add(getEditedDedicatedIp());
        } else {
            dedicatedIpList.replace(index, getEditedDedicatedIp());
        }
        dedicatedIpList.save(preferences);
        if (callback != null)
            callback.onEditFinished();
    }

    interface Callback {
        void onEditFinished();
    }

}
