/*
 * An edit dialog for a nameserver preference, used both to add a new custom entry and to change an
 * existing one. On bind it prefills the three fields for an existing entry and attaches one
 * watcher that revalidates the whole form on each change. onStart validates again, so the OK
 * button state matches the fields when the dialog appears. OK is enabled only for a non-empty
 * title not used by any built-in or custom entry, a parseable first address and an empty or
 * parseable second one. On confirm the fields are copied into the preference, a Nameserver is
 * built, appended or replaced in the stored custom list and saved, and the callback rebuilds the
 * screen.
 */
package net.qualelio.openvpn.client.preferences.nameserver;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.preference.DialogPreference;
import androidx.preference.PreferenceDialogFragmentCompat;

import com.google.android.material.textfield.TextInputEditText;
import com.google.common.collect.ImmutableList;
import com.google.common.net.InetAddresses;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.qualelio.openvpn.client.R;
import net.qualelio.openvpn.client.config.DNSList;
import net.qualelio.openvpn.client.config.Nameserver;
import net.qualelio.openvpn.client.preferences.QualeLioPreferences;

public class NameServerPreferenceDialogFragment extends PreferenceDialogFragmentCompat {

    /**
     * Bound in onBindDialogView and read by validateFields and onDialogClosed, so both rely on the
     * view having been bound.
     */
    private TextInputEditText nameServerTitle;
    private TextInputEditText nameServerAddress1;
    private TextInputEditText nameServerAddress2;

    @Override
    protected void onBindDialogView(@NonNull View view) {
        super.onBindDialogView(view);

        Context context = getContext();
        // Without a context the fields stay unbound and no watcher is attached.
        if (context == null) {
            return;
        }

        nameServerTitle = view.findViewById(R.id.edit_nameserver_title);
        nameServerAddress1 = view.findViewById(R.id.edit_nameserver_address_1);
        nameServerAddress2 = view.findViewById(R.id.edit_nameserver_address_2);

        DialogPreference dialogPreference = getPreference();
        // The add button leaves the fields empty; an existing entry starts from its current title
        // and addresses.
        if(!(dialogPreference instanceof AddNameServerPreference)) {
            NameServerPreference nameServerPreference = (NameServerPreference) dialogPreference;
            nameServerTitle.setText(nameServerPreference.nameServerTitle);
            nameServerAddress1.setText(nameServerPreference.dnsAddress1);
            nameServerAddress2.setText(nameServerPreference.dnsAddress2);
        }

        // One watcher is shared by all three fields, so any edit re-checks the whole form.
        TextWatcher textChangedListener = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                validateFields();
            }
        };
        nameServerTitle.addTextChangedListener(textChangedListener);
        nameServerAddress1.addTextChangedListener(textChangedListener);
        nameServerAddress2.addTextChangedListener(textChangedListener);
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        if(positiveResult) {
            DialogPreference dialogPreference = getPreference();
            if (dialogPreference instanceof NameServerPreference) {
                NameServerPreference nameServerPreference = (NameServerPreference) dialogPreference;
                nameServerPreference.nameServerTitle = nameServerTitle.getText().toString();
                nameServerPreference.dnsAddress1 = nameServerAddress1.getText().toString();
                nameServerPreference.dnsAddress2 = nameServerAddress2.getText().toString();

                Context context = nameServerPreference.getContext();
                // Reloads the stored lists here instead of using data cached on the preference.
                DNSList dnsList = new DNSList(context, nameServerPreference.sharedPreferences);
                ArrayList<InetAddress> dnsAddresses = new ArrayList<>();

                String name = nameServerPreference.nameServerTitle;
                String address1 = nameServerPreference.dnsAddress1;
                String address2 = nameServerPreference.dnsAddress2;
                // If address1 fails to parse, address2 is not tried; if only address2 fails,
                // address1 is kept. Either way the nameserver is still built and saved with
                // whatever parsed.
                try {
                    dnsAddresses.add(InetAddresses.forString(address1));
                    if(!address2.isEmpty()){
                        dnsAddresses.add(InetAddresses.forString(address2));
                    }
                }catch (IllegalArgumentException iae){
                    NameServerPreference.LOGGER.debug("Warning, entered a wrong IP for DNS " + name + ": " + address1 + " or " + address2);
                }
                Nameserver nameserver = new Nameserver(name, dnsAddresses);

                // A negative index marks the add button, so the entry goes to the end; with two
                // custom entries the new one lands at index 2.
                if (nameServerPreference.index < 0) {
                    ImmutableList.Builder<Nameserver> mutable = new ImmutableList.Builder<>();
                    mutable.addAll(dnsList.customDNSes);
                    mutable.add(nameserver);
                    ImmutableList<Nameserver> immutable = mutable.build();

                    // The built list is copied back into an ArrayList so customDNSes stays mutable
                    // for later edits.
                    dnsList.customDNSes = new ArrayList<>(immutable);
                }
                else {
                    // An index past the end only logs and leaves the list unchanged, but the save
                    // and the callback below still run.
                    if (nameServerPreference.index >= dnsList.customDNSes.size()) {
                        DNSList.LOGGER.debug("Nameserver index out of customDNSes list range");
                    }
                    else {
                        // Removing and then inserting at the same position keeps the entry's place
                        // in the order.
                        dnsList.customDNSes.remove(nameServerPreference.index);
                        dnsList.customDNSes.add(nameServerPreference.index, nameserver);
                        // The chosen nameserver is stored with its addresses, so an edit of the
                        // chosen entry is stored there too.
                        QualeLioPreferences preferences = new QualeLioPreferences(nameServerPreference.sharedPreferences);
                        // The preference key is the entry's name from before the edit, so a
                        // renamed active entry is still matched.
                        if (preferences.getCustomNameServer().name.equals(nameServerPreference.getKey())) {
                            preferences.setNameServer(nameserver);
                        }
                    }
                }
                DNSList.save(nameServerPreference.sharedPreferences, dnsList.customDNSes);

                // The null check covers a preference whose callback the fragment never set.
                if(nameServerPreference.callback != null) {
                    nameServerPreference.callback.onEditFinished();
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // With an empty add form the title check fails, so OK starts disabled.
        validateFields();
    }

    /**
     * Collects every built-in and custom title through DNSList.getDnsChars, reloaded from storage
     * on each call.
     */
    private ArrayList<CharSequence> getForbiddenDnsTitles() {
        ArrayList<CharSequence> forbiddenTitles = new ArrayList<>();
        DNSList dnsList = new DNSList(getContext(), getPreference().getSharedPreferences());
        List<? extends CharSequence> builtinlist = Arrays.asList(DNSList.getDnsChars(dnsList.defaultDNSes));
        List<? extends CharSequence> customlist = Arrays.asList(DNSList.getDnsChars(dnsList.customDNSes));
        forbiddenTitles.addAll(builtinlist);
        forbiddenTitles.addAll(customlist);
        return forbiddenTitles;
    }

    private void validateFields() {

        AlertDialog dialog = (AlertDialog) getDialog();
        // There is nothing to enable without a dialog; onStart runs the check again once the
        // dialog exists.
        if (dialog == null) {
            return;
        }

        String nameValue = nameServerTitle.getText().toString();
        String address1Value = nameServerAddress1.getText().toString();
        String address2Value = nameServerAddress2.getText().toString();

        String key = getPreference().getKey();
        // The add button's key marks a new entry; any other key is an existing entry's name.
        boolean isNewKey = key.equals("nameserver_add");

        boolean nameServerNotEmpty;
        boolean nameServerIsUnique;
        boolean address1IsValidIP;
        boolean address2isEmpty;
        boolean address2isVadlidIP;

        boolean isActive;

        ArrayList<CharSequence> forbiddenTitles = getForbiddenDnsTitles();

        // An edited entry may keep its own title
        if (!isNewKey) {
            // remove(Object) drops only one occurrence of the key from the collected titles.
            forbiddenTitles.remove(key);
        }

        nameServerNotEmpty = !(nameValue.isEmpty());
        // contains compares with equals, so titles that differ only in case count as distinct.
        nameServerIsUnique = !(forbiddenTitles.contains(nameValue));

        address1IsValidIP = 	    InetAddresses.isInetAddress(address1Value);
        address2isEmpty           = address2Value.isEmpty();
        address2isVadlidIP        = InetAddresses.isInetAddress(address2Value);

        // The second address is optional
        isActive = (nameServerNotEmpty && nameServerIsUnique && address1IsValidIP && (address2isEmpty || address2isVadlidIP));

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(isActive);
    }
}
