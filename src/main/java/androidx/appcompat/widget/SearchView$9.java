/*
 * Item selection listener that switches on $r8$classId. Id 0 passes the position to the search
 * view, id 1 unhides the popup list's selection, and id 2 reconfigures a proxy dialog for the
 * chosen proxy type. Id 3 records a newly selected protocol, and every other id applies a newly
 * selected tunnel; both then refresh the connection parameters. Each branch casts this$0 to its
 * own owner type, so the id and the owner must match.
 */
package androidx.appcompat.widget;

import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.provider.FontRequest;

import net.qualelio.openvpn.client.api14.models.VpnProtocol;
import net.qualelio.openvpn.client.config.QualeLioServerSite;
import net.qualelio.openvpn.client.preferences.proxy.ProxyPreferenceDialogFragment;
import net.qualelio.openvpn.client.preferences.proxy.ProxyType;
import net.qualelio.openvpn.client.screens.main.VpnMainAdvancedFragment;
import net.qualelio.openvpn.client.screens.main.VpnMainAdvancedFragment$$ExternalSyntheticLambda0;

/**
 * Item selection listener shared by several owners; {@code $r8$classId} selects which owner's behaviour runs.
 */
public final class SearchView$9
implements AdapterView.OnItemSelectedListener {
    public final int $r8$classId;
    public final Object this$0;

    public SearchView$9(int classId, Object owner) {
        this.$r8$classId = classId;
        this.this$0 = owner;
    }

    private final void onNothingSelected$androidx$appcompat$widget$ListPopupWindow$3(AdapterView adapterView) {}

    private final void onNothingSelected$androidx$appcompat$widget$SearchView$9(AdapterView adapterView) {}

    private final void onNothingSelected$net$qualelio$openvpn$client$preferences$proxy$ProxyPreferenceDialogFragment$1(AdapterView adapterView) {}

    private final void onNothingSelected$net$qualelio$openvpn$client$screens$main$viewHolders$OpenVpnProtocolViewHolder$1(AdapterView adapterView) {}

    private final void onNothingSelected$net$qualelio$openvpn$client$screens$main$viewHolders$VpnTunnelViewHolder$1(AdapterView adapterView) {}

    public final void onItemSelected(AdapterView adapterView, View view, int position, long id) {
        int classId = this.$r8$classId;
        if (classId == 0) {
            ((SearchView)this.this$0).onItemSelected(position);
            return;
        }
        if (classId == 1) {
            // Position -1 carries no row, so the list state is left alone.
            if (position == -1) return;
            DropDownListView dropDownList = ((ListPopupWindow)this.this$0).mDropDownList;
            if (dropDownList == null) return;
            dropDownList.setListSelectionHidden(false);
            return;
        }
        if (classId == 2) {
            ProxyPreferenceDialogFragment fragment = (ProxyPreferenceDialogFragment)this.this$0;
            SearchView$10 searchView$10 = fragment.inputValidator;
            // The chosen ProxyType is the spinner adapter's item at the given position, and
            // setupLayout applies it before the watcher is wired or removed.
            ProxyType proxyType = (ProxyType)fragment.proxyTypeSpinner.getAdapter().getItem(position);
            fragment.setupLayout(proxyType);
            // Only CUSTOM needs typed address and port, so the shared inputValidator watcher is
            // attached to both fields. The check then runs at once so that the button reflects
            // values already entered.
            if (proxyType == ProxyType.CUSTOM) {
                fragment.proxyAddressEditText.addTextChangedListener(searchView$10);
                fragment.proxyPortEditText.addTextChangedListener(searchView$10);
                ProxyPreferenceDialogFragment._access$600(fragment);
                return;
            }
            // Other types detach the watcher, so edits stop toggling the button, and they enable
            // the positive button outright when the dialog exists.
            fragment.proxyAddressEditText.removeTextChangedListener(searchView$10);
            fragment.proxyPortEditText.removeTextChangedListener(searchView$10);
            AlertDialog dialog = (AlertDialog)fragment.mDialog;
            if (dialog == null) return;
            dialog.mAlert.mButtonPositive.setEnabled(true);
            return;
        }
        if (classId != 3) {
            // For ids other than 0 to 3 the owner is a FontRequest holding the fragment in mQuery.
            // The holder's selected tunnel is stored as selectedVpnTunnel and refreshes its
            // configuration for the current server before the connection parameters are
            // recomputed.
            VpnMainAdvancedFragment fragment = (VpnMainAdvancedFragment)((FontRequest)this.this$0).mQuery;
            VpnProtocol protocol = fragment.selectedVpnTunnel = ((FontRequest)fragment.vpnTunnelConfigurationViewHolder.mProviderAuthority).getSelectedVpnTunnel();
            FontRequest vpnTunnelConfigurationViewHolder = fragment.vpnTunnelConfigurationViewHolder;
            QualeLioServerSite currentVpnServer = fragment.currentVpnServer;
            protocol.refreshConfiguration(vpnTunnelConfigurationViewHolder, currentVpnServer);
            fragment.onConnectionParametersChanged();
            return;
        }
        // Id 3 reaches the fragment through the f$0 of the object stored in mQuery. It records the
        // selected protocol and refreshes the port and auth spinner for the current server before
        // the same connection update.
        VpnMainAdvancedFragment fragment = ((VpnMainAdvancedFragment$$ExternalSyntheticLambda0)((FontRequest)this.this$0).mQuery).f$0;
        fragment.selectedProtocol = fragment.vpnTunnelConfigurationViewHolder.getSelectedProtocol();
        fragment.vpnTunnelConfigurationViewHolder.refreshOpenVpnPortAuthSpinner(fragment.currentVpnServer);
        fragment.onConnectionParametersChanged();
    }

    public final void onNothingSelected(AdapterView adapterView) {
        int n = this.$r8$classId;
    }
}
