/*
 * Connects the port/auth and cipher spinners of the advanced VPN screen. The constructor finds
 * both spinners and gives each a SelectionListener, kind 1 for port/auth and 0 for cipher.
 * Choosing a port/auth entry refills the cipher adapter from that SpinnerConfigCipher and
 * reselects the cipher name given at construction. Choosing a cipher reselects that same name.
 * Both handlers then copy the current port/auth and cipher into the parent
 * VpnMainAdvancedFragment, but only while it has a context and a view, and call
 * onConnectionParametersChanged.
 */
package net.qualelio.openvpn.client.screens.main.viewHolders;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import net.qualelio.openvpn.client.CipherAdapter;
import net.qualelio.openvpn.client.R;
import net.qualelio.openvpn.client.config.OpenVpnConfigCipher;
import net.qualelio.openvpn.client.config.SpinnerConfigCipher;
import net.qualelio.openvpn.client.preferences.QualeLioPreferences;
import net.qualelio.openvpn.client.screens.main.VpnMainAdvancedFragment;
import net.qualelio.openvpn.client.screens.main.VpnMainAdvancedFragmentCallback;

public final class OpenVpnCipherPortAuthViewHolder {
    public final QualeLioPreferences preferences;
    /**
     * Fixed at construction and used after each port/auth change to restore the cipher in the
     * refilled list.
     */
    public final String selectedCipherName;
    public final Context viewContext;
    public final VpnMainAdvancedFragmentCallback onSelectedCipherChange;
    public final Spinner openvpnPortAuthSpinner;
    public final Spinner openvpnCipherSpinner;
    public OpenVpnConfigCipher currentSelectedCipher;
    public final String selectedPortAuth;

    public OpenVpnCipherPortAuthViewHolder(final View view, final VpnMainAdvancedFragmentCallback onSelectedCipherChange, final String selectedPortAuth, final String selectedCipherName) {
        this.openvpnPortAuthSpinner = view.findViewById(R.id.vpn_main_openvpn_port_auth_spinner);
        this.openvpnCipherSpinner = view.findViewById(R.id.vpn_main_openvpn_cipher_spinner);
        this.viewContext = view.getContext();
        this.preferences = new QualeLioPreferences(view.getContext());
        this.onSelectedCipherChange = onSelectedCipherChange;
        this.selectedPortAuth = selectedPortAuth;
        this.selectedCipherName = selectedCipherName;

        // The second argument picks the branch in SelectionListener: 0 means cipher, any other
        // value means port/auth.
        this.openvpnPortAuthSpinner.setOnItemSelectedListener(new SelectionListener(this, 1));
        this.openvpnCipherSpinner.setOnItemSelectedListener(new SelectionListener(this, 0));
    }

    /**
     * Picks the first adapter entry equal to the name, or position 0 if none matches. Example:
     * entries ["AES-256-GCM", "AES-128-GCM"], a null name and no stored "default-cipher-name" give
     * "AES-128-GCM", so position 1; the name "X" gives position 0.
     */
    public final void refreshCipherNameSelection(String selectedCipherName) {
        if (selectedCipherName == null) {
            selectedCipherName = this.preferences.prefs.getString("default-cipher-name", "AES-128-GCM");
        }
        final CipherAdapter itemAdapter = (CipherAdapter) this.openvpnCipherSpinner.getAdapter();
        // An empty adapter leaves the selection as it is.
        if (itemAdapter.isEmpty()) return;
        String firstCipherName = null;
        for (int defaultPos = 0; defaultPos < itemAdapter.getCount(); ++defaultPos) {
            final String object = (String) itemAdapter.getItem(defaultPos);
            if (firstCipherName == null) {
                firstCipherName = object;
            }
            if (object != null && object.equals(selectedCipherName)) {
                // The second argument turns off the selection animation.
                this.openvpnCipherSpinner.setSelection(defaultPos, false);
                return;
            }
        }
        this.openvpnCipherSpinner.setSelection(0, false);
    }

    /**
     * One listener class serves both spinners. kind 0 handles the cipher spinner; any other value
     * handles port/auth.
     */
    public static final class SelectionListener implements AdapterView.OnItemSelectedListener {
        private final int kind;
        private final OpenVpnCipherPortAuthViewHolder holder;

        public SelectionListener(OpenVpnCipherPortAuthViewHolder holder, int id) {
            kind = id;
            this.holder = holder;
        }

        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            switch (kind) {
                case 0: {
                    onItemSelectedCipher(adapterView, view, i, l);
                    break;
                }
                default: {
                    onItemSelectedPortAuth(adapterView, view, i, l);
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
            switch (kind) {
                case 0: {
                    onNothingSelectedCipher(adapterView);
                    break;
                }
                default: {
                    onNothingSelectedPortAuth(adapterView);
                }
            }
        }

        private void onItemSelectedCipher(final AdapterView<?> adapterView, final View view, final int position, final long id) {
            final AdapterView<?> openvpnCipherSpinner = holder.openvpnCipherSpinner;
            final Object selectedItem = openvpnCipherSpinner.getSelectedItem();
            // Stays empty when nothing is selected; an empty name is not null, so it skips the
            // stored default, matches nothing and selects position 0.
            String currentlySelectedCipherName = "";

            if (selectedItem != null) {
                currentlySelectedCipherName = (String) openvpnCipherSpinner.getSelectedItem();
            }

            // The name passed here is the current selection, so the spinner stays on the same
            // position.
            holder.refreshCipherNameSelection(currentlySelectedCipherName);
            // The parent fragment is reached through the callback's fragment field.
            final VpnMainAdvancedFragment parent = holder.onSelectedCipherChange.fragment;
            final Context viewContext = parent.getContext();
            final View actualView = parent.getView();
            // Copying happens only while the fragment has a context and a view;
            // onConnectionParametersChanged is called in both cases.
            if (viewContext != null && actualView != null) {
                parent.selectedPortAuth = parent.vpnTunnelConfigurationViewHolder.getSelectedPortAuth();
                parent.selectedCipherName = parent.vpnTunnelConfigurationViewHolder.getSelectedCipherName();
            }

            parent.onConnectionParametersChanged();
        }

        private void onItemSelectedPortAuth(final AdapterView<?> adapterView, final View view, final int position, final long id) {
            // The port/auth spinner holds SpinnerConfigCipher items; with no selection the cipher
            // list is left as it is.
            final SpinnerConfigCipher config = (SpinnerConfigCipher) holder.openvpnPortAuthSpinner.getSelectedItem();
            if (config != null) {
                final CipherAdapter cipherAdapter = (CipherAdapter) holder.openvpnCipherSpinner.getAdapter();
                // Refilling has to come before the refresh below, because the refresh searches the
                // adapter's current entries.
                cipherAdapter.setCipherNameListInSpinner(config);
            }
            // Uses the name from construction, not the last chosen cipher, so a port/auth change
            // goes back to that name when the new list has it, and to the first entry otherwise; a
            // null name falls back to the stored default.
            holder.refreshCipherNameSelection(holder.selectedCipherName);
            final VpnMainAdvancedFragment parent = holder.onSelectedCipherChange.fragment;
            final Context viewContext = parent.getContext();
            final View actualView = parent.getView();
            if (viewContext != null && actualView != null) {
                parent.selectedPortAuth = parent.vpnTunnelConfigurationViewHolder.getSelectedPortAuth();
                parent.selectedCipherName = parent.vpnTunnelConfigurationViewHolder.getSelectedCipherName();
            }
            parent.onConnectionParametersChanged();
        }

        /**
         * Nothing happens when a spinner loses its selection.
         */
        private void onNothingSelectedCipher(final AdapterView<?> adapterView) {
        }

        private void onNothingSelectedPortAuth(final AdapterView<?> adapterView) {
        }
    }
}
