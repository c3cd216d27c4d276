package net.qualelio.openvpn.client.screens.legal;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Both views are null until LicenseAdapter.onCreateViewHolder assigns them after construction.
 */
public final class LicenseAdapter$LicenseViewHolder extends RecyclerView.ViewHolder {
    public TextView productTitle;
    public TextView licenseContent;

    public LicenseAdapter$LicenseViewHolder(@NonNull final View itemView) {
        super(itemView);
    }
}
