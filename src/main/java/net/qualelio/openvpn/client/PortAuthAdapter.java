/*
 * Shows port/auth choices in a spinner, drawing both the closed row and the drop-down rows through
 * configureView. setRandomlySelectedPortAuth stores a label for a chosen configuration in
 * selectedPortAuth and then redraws. configureView adds that label to the "Auto" row only while
 * the VPN service is started, and shows a stealth icon on rows whose single cipher has a scramble
 * method.
 */
package net.qualelio.openvpn.client;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.common.base.Optional;

import java.util.ArrayList;
import java.util.List;

import net.qualelio.openvpn.client.api14.QualeLioVpnService;
import net.qualelio.openvpn.client.config.OpenVpnConfigCipher;
import net.qualelio.openvpn.client.config.SpinnerConfigCipher;

public final class PortAuthAdapter extends ArrayAdapter<SpinnerConfigCipher> {
    
    /**
     * Label built by setRandomlySelectedPortAuth; when it is null or blank, the Auto row shows
     * only its port text.
     */
    public String selectedPortAuth;
    
    
    public PortAuthAdapter(final Context context, final int resource, final int textViewResourceId) {
        super(context, resource, textViewResourceId);
    }

    /**
     * The main screen's port/auth spinner over the given choices.
     */
    public PortAuthAdapter(final Context context, final List<SpinnerConfigCipher> portAuthList) {
        super(context, R.layout.portauthspinneritem, R.id.start_port_auth, portAuthList);
        setDropDownViewResource(R.layout.portauthspinneritemlarge);
    }
    
    @Override
    public final View getDropDownView(final int position, final View convertView, final ViewGroup parent) {
        return configureView(super.getDropDownView(position, convertView, parent), position);
    }
    
    @Override
    @NonNull public final View getView(final int position, final View convertView, final ViewGroup parent) {
        return configureView(super.getView(position, convertView, parent), position);
    }
    
    /**
     * Rewrites the text inside the view the base adapter produced, so closed and drop-down rows
     * read alike; a null item leaves the view untouched.
     */
    @NonNull public final View configureView(final View view, final int position) {
        final SpinnerConfigCipher item = getItem(position);
        if (item == null) {
            return view;
        }
        
        final TextView preferredServer = view.findViewById(R.id.start_port_auth);
        if (item.getCipherId().equals("Auto")) {
            if (QualeLioVpnService.isServiceStarted()) {
                // Example: with the service started and selectedPortAuth "443 - SHA256", the Auto
                // row reads its display port followed by " (443 - SHA256)"; a whitespace-only
                // label counts as blank.
                if (selectedPortAuth == null || selectedPortAuth.trim().length() == 0) {
                    preferredServer.setText(item.getDisplayPort(getContext()));
                } else {
                    preferredServer.setText(item.getDisplayPort(getContext()) + " (" + selectedPortAuth + ")");
                }
            } else {
                preferredServer.setText(item.getDisplayPort(getContext()));
            }
        } else {
            preferredServer.setText(item.getDisplayPort(getContext()));
        }
        
        final ImageView stealthView = view.findViewById(R.id.cipher_item_is_stealth);
        // stealth is shown only for a single cipher option that uses scrambling
        final ArrayList<?> configCipherList = item.configCipherList;
        if (configCipherList.size() == 1 && ((OpenVpnConfigCipher) configCipherList.get(0)).scrambleMethod.isPresent()) {
            stealthView.setVisibility(View.VISIBLE);
        } else {
            stealthView.setVisibility(View.GONE);
        }
        
        return view;
    }
    
    /**
     * A scramble method takes precedence over auth. Port 443 with auth "SHA256" gives "443 -
     * SHA256", port 443 with only a port gives "443", and a null config keeps the previous label.
     */
    public final void setRandomlySelectedPortAuth(final OpenVpnConfigCipher config) {
        if (config == null) {
            return;
        }
        
        final Context context = getContext();
        final Optional<String> auth = config.auth;
        
        String portAuth = config.port.toString();
        
        if (config.scrambleMethod.isPresent()) {
            portAuth += " - " + context.getString(R.string.stealth);
        } else if (auth.isPresent()) {
            portAuth += " - " + auth.get();
        }
    
        selectedPortAuth = portAuth;
        // Redraws the rows so the Auto row picks up the new label.
        notifyDataSetChanged();
    }
}
