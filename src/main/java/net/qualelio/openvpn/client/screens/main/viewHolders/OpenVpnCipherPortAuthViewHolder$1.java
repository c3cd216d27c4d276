package net.qualelio.openvpn.client.screens.main.viewHolders;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import net.qualelio.openvpn.client.CipherAdapter;
import net.qualelio.openvpn.client.config.SpinnerConfigCipher;
import net.qualelio.openvpn.client.screens.main.VpnMainAdvancedFragment;


/**
 * One listener class serves both spinners. classId 0 handles the cipher spinner; any other value
 * handles port/auth.
 */
public final class OpenVpnCipherPortAuthViewHolder$1 implements AdapterView.OnItemSelectedListener {
    private final int classId;
    private final OpenVpnCipherPortAuthViewHolder holder;

    public OpenVpnCipherPortAuthViewHolder$1(OpenVpnCipherPortAuthViewHolder holder, int id) {
        classId = id;
        this.holder = holder;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        switch (classId) {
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
        switch (classId) {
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
        // An empty string, not null, when nothing is selected. It skips the stored-default
        // fallback and, unless an entry is empty, matches nothing, so the first entry gets
        // selected.
        String currentlySelectedCipherName = "";

        if (selectedItem != null) {
            currentlySelectedCipherName = (String) openvpnCipherSpinner.getSelectedItem();
        }

        holder.refreshCipherNameSelection(currentlySelectedCipherName);
        final VpnMainAdvancedFragment parent = holder.onSelectedCipherChange.fragment;
        final Context viewContext = parent.getContext();
        final View actualView = parent.getView();
        // The fragment's fields are refreshed only while it has a context and a view.
        // onConnectionParametersChanged runs either way.
        if (viewContext != null && actualView != null) {
            parent.selectedPortAuth = parent.vpnTunnelConfigurationViewHolder.getSelectedPortAuth();
            parent.selectedCipherName = parent.vpnTunnelConfigurationViewHolder.getSelectedCipherName();
        }

        parent.onConnectionParametersChanged();
    }

    private void onItemSelectedPortAuth(final AdapterView<?> adapterView, final View view, final int position, final long id) {
        final SpinnerConfigCipher config = (SpinnerConfigCipher) holder.openvpnPortAuthSpinner.getSelectedItem();
        if (config != null) {
            final CipherAdapter cipherAdapter = (CipherAdapter) holder.openvpnCipherSpinner.getAdapter();
            // The cipher list is swapped first. The selection below is then matched against the
            // new list, not the old one.
            cipherAdapter.setCipherNameListInSpinner(config);
        }
        // Uses the name given at construction, not the current spinner value. If that name is
        // null, the stored default applies.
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
     * Clearing the selection triggers no action in either spinner.
     */
    private void onNothingSelectedCipher(final AdapterView<?> adapterView) {
    }

    private void onNothingSelectedPortAuth(final AdapterView<?> adapterView) {
    }
}
