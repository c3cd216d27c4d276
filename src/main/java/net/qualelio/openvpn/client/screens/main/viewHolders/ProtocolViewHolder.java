/*
 * Shows the tunnel protocol either as a spinner or as plain text. For OpenVPN with proxy type
 * NONE, the spinner lists the site's protocols in sorted order and preselects the constructor's
 * protocol or the stored default when the site supports it, and otherwise the first listed one.
 * With any other proxy type, a single CustomProxy, StealthProxy or null entry is used, shown only
 * as text, and the change callback is fired directly. WireGuard shows UDP as text. Each spinner
 * selection copies the item's text into protocolValue and fires OnProtocolValueChanged.
 */
package net.qualelio.openvpn.client.screens.main.viewHolders;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import de.pelrelin.android.openvpn.shared.R;

import java.util.Collections;
import java.util.List;

import net.qualelio.openvpn.client.ProtocolAdapter;
import net.qualelio.openvpn.client.api14.models.VpnProtocol;
import net.qualelio.openvpn.client.config.QualeLioServerSite;
import net.qualelio.openvpn.client.config.QualeLioServerSite.Protocol;
import net.qualelio.openvpn.client.preferences.QualeLioPreferences;
import net.qualelio.openvpn.client.preferences.proxy.ProxyType;

public class ProtocolViewHolder implements VpnProtocol.VpnTunnelConfigurationShower {

    public final Spinner protocolSpinner;
    public final TextView protocolValue;
    public final Context viewContext;
    public final QualeLioPreferences preferences;
    public final Protocol selectedProtocol;
    public final OnProtocolValueChanged onProtocolValueChanged;

    public ProtocolViewHolder(final View v, final OnProtocolValueChanged onProtocolValueChanged, final Protocol selectedProtocol) {
        protocolSpinner = v.findViewById(R.id.vpn_main_protocol_spinner);
        protocolValue = v.findViewById(R.id.vpn_main_protocol_value);
        // Preferences are read through the application context, while the adapters built later use
        // the view's context.
        this.preferences = new QualeLioPreferences(v.getContext().getApplicationContext());
        viewContext = v.getContext();
        this.onProtocolValueChanged = onProtocolValueChanged;
        this.selectedProtocol = selectedProtocol;
        protocolSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
                // Mirrors the selection into the text view, so both views agree when their
                // visibility is swapped.
                protocolValue.setText(protocolSpinner.getSelectedItem().toString());
                onProtocolValueChanged.onProtocolValueChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

        });
    }

    /**
     * get selected {@link Protocol}
     * @return protocol
     */
    public Protocol getSelectedProtocol() {
        final Protocol protocol = (Protocol) protocolSpinner.getSelectedItem();
        // An unset spinner reports UDP instead of null.
        return protocol != null ? protocol : Protocol.UDP;
    }

    @Override
    public void refreshOpenVPNConfiguration(final QualeLioServerSite<?> serverSite) {
        protocolSpinner.setVisibility(View.VISIBLE);
        protocolValue.setVisibility(View.GONE);

        setProtocolSpinner(serverSite);
    }

    @Override
    public void refreshWireGuardConfiguration(QualeLioServerSite<?> serverSite) {
        // The spinner is hidden but not refilled, so getSelectedProtocol still returns its last
        // item, or UDP if it has none.
        protocolValue.setText(Protocol.UDP.name());
        protocolSpinner.setVisibility(View.GONE);
        protocolValue.setVisibility(View.VISIBLE);
    }

    /**
     * On OpenVPN, mandatory method to configure the protocol. On stealth mode the udp/tcp is not supported.
     *
     * @param serverSite the server whose supported protocols are offered
     */
    public void setProtocolSpinner(QualeLioServerSite<?> serverSite) {
        // Only ProxyType.NONE offers a real choice between the site's protocols.
        if (preferences.customProxyType().equals(ProxyType.NONE)) {
            final List<Protocol> directProtocols = serverSite.supportedProtocols();
            // The list returned by supportedProtocols is sorted in place, and both the adapter and
            // indexOf use that same sorted list, so positions line up.
            Collections.sort(directProtocols);
            final ProtocolAdapter portAuthAdapter = new ProtocolAdapter(viewContext, directProtocols);
            protocolSpinner.setAdapter(portAuthAdapter);
            final Protocol defaultProtocol = selectedProtocol != null ? selectedProtocol : preferences.defaultProtocol();
            // The spinner position comes from the sorted list. For example, if the site offers UDP
            // and TCP and sorting puts TCP first, a default of UDP selects position 1.
            if (serverSite.supports(defaultProtocol)) {
                protocolSpinner.setSelection(directProtocols.indexOf(defaultProtocol));
                protocolValue.setText(defaultProtocol.name());
            } else {
                // An unsupported default falls back to the first sorted protocol. The UDP fallback
                // covers an empty list for the shown text.
                final Protocol dp = directProtocols.isEmpty() ? Protocol.UDP : directProtocols.get(0);
                protocolSpinner.setSelection(directProtocols.indexOf(dp));
                protocolValue.setText(dp.name());
            }
        } else {
            final Protocol directProtocol;
            // CUSTOM takes precedence over stealth mode. With neither, the single entry is null
            // and protocolValue keeps its previous text.
            if (preferences.customProxyType() == ProxyType.CUSTOM) {
                directProtocol = Protocol.CustomProxy;
            } else if (preferences.stealthActive()) {
                directProtocol = Protocol.StealthProxy;
            } else {
                directProtocol = null;
            }
            final ProtocolAdapter protocolAdapter = new ProtocolAdapter(viewContext, Collections.singletonList(directProtocol));
            protocolSpinner.setAdapter(protocolAdapter);
            protocolSpinner.setSelection(0);
            // The spinner still holds the single entry, so getSelectedProtocol returns it, but
            // only the text view is visible.
            protocolSpinner.setVisibility(View.GONE);
            protocolValue.setVisibility(View.VISIBLE);
            if (directProtocol != null) {
                protocolValue.setText(directProtocol.name());
            }
            // The callback is called here directly, in addition to any call made by the spinner
            // listener.
            onProtocolValueChanged.onProtocolValueChanged();
        }
    }

    public interface OnProtocolValueChanged {
        void onProtocolValueChanged();
    }

}
