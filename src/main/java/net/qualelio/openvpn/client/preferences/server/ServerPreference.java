/*
 * Represents one dedicated-IP server row in the settings list and carries the values its edit
 * dialog reads and writes. The dialog fragment fills the country, address, comment and port
 * fields, and getEditedDedicatedIp turns them into a DedicatedIp. A positionIndex of -1 means the
 * dialog appends a new entry instead of replacing one. Rows that are not AddServerPreference show
 * the server's title, summary and flag with a delete icon. Deleting or editing rewrites the stored
 * DedicatedIpList and then notifies the callback fragment.
 */
package net.qualelio.openvpn.client.preferences.server;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.DialogPreference;
import androidx.preference.PreferenceViewHolder;

import net.qualelio.openvpn.client.R;
import net.qualelio.openvpn.client.config.DedicatedIp;
import net.qualelio.openvpn.client.config.DedicatedIpList;
import net.qualelio.openvpn.client.util.IsoCountryCode;

public class ServerPreference extends DialogPreference {

    public SharedPreferences sharedPreferences;
    /**
     * Notified through onEditFinished after a delete or a save; it may be null, and both paths
     * check for that.
     */
    public ServersPreferenceFragment callback;


    /**
     * The entry shown by onBindViewHolder. It must be set before any non-add row is bound, because
     * its title, summary, flag and managed flag are read there.
     */
    public DedicatedIp server;
    /**
     * Index of the entry in the stored list, or -1 for a new one; the dialog replaces the entry at
     * this index when it is not negative.
     */
    public int positionIndex;


    public IsoCountryCode serverCountryCode;
    public String serverIp;
    public String comment;
    public String wireGuardPort;

    /**
     * The defaults describe a new, unsaved entry: index -1, the NULL country code and empty text
     * fields.
     */
    public ServerPreference(Context context, AttributeSet attrs) {
        super(context, attrs, R.attr.dialogPreferenceStyle, R.attr.dialogPreferenceStyle);
        positionIndex = -1;
        serverCountryCode = IsoCountryCode.NULL;
        serverIp = "";
        comment = "";
        wireGuardPort = "";
        init(context);
    }

    public ServerPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs);
    }

    /**
     * Only non-add rows get the deletable layout; the add entry keeps the default icon-and-label
     * layout.
     */
    public void init(Context context) {
        this.sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (!(this instanceof AddServerPreference)) {
            setLayoutResource(R.layout.deletable_preference);
        }
    }

    @Override
    public int getDialogLayoutResource() {
        return R.layout.server_preference_dialog;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        if (this instanceof AddServerPreference) {
            // Just show the original View (icon + label)
            super.onBindViewHolder(holder);
            return;
        }

        // Otherwise, we know this is a specifically DedicatedIp-based preference:
        View itemView = holder.itemView;
        TextView titleView = itemView.findViewById(android.R.id.title);
        ImageView iconView = itemView.findViewById(android.R.id.icon);
        TextView summaryView = itemView.findViewById(android.R.id.summary);
        View deleteIcon = itemView.findViewById(R.id.delete_icon);

        // Replace default label with server title
        titleView.setText(server.getTitle(getContext()));
        // Show the dedicatedIp in the summary
        summaryView.setText(server.getSummary());
        iconView.setVisibility(View.VISIBLE);
        iconView.setImageResource(server.countryCode.flagId);

        // Managed dedicated servers can be neither edited nor deleted
        if (server.isServerManagedDedicatedServer()) {
            // Hide delete icon
            deleteIcon.setVisibility(View.GONE);
            // Remove click listener (non-editable)
            itemView.setOnClickListener(null);
        } else {
            // Show delete icon
            deleteIcon.setVisibility(View.VISIBLE);
            // Add the "click-to-delete" behavior
            deleteIcon.setOnClickListener(v -> {
                new AlertDialog.Builder(getContext())
                        .setTitle(R.string.delete_dedicated_ip)
                        .setMessage(R.string.confirm_delete_dedicated_ip)
                        .setPositiveButton(android.R.string.ok, (arg, arg2) -> {
                            // Reloads the stored list, removes only the first entry equal to this
                            // server and saves the result; if no entry matches, the list is saved
                            // unchanged.
                            DedicatedIpList dedicatedIpList = new DedicatedIpList(sharedPreferences);
                            for (int i = 0; i < dedicatedIpList.dedicatedIps.size(); i++) {
                                if (dedicatedIpList.dedicatedIps.get(i).equals(this.server)) {
                                    dedicatedIpList.dedicatedIps.remove(i);
                                    break;
                                }
                            }
                            DedicatedIpList.save(sharedPreferences, dedicatedIpList.dedicatedIps);
                            if (callback != null) {
                                callback.onEditFinished();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, (arg0, arg1) -> {})
                        .create()
                        .show();
            });

            // Add default behavior for click = open dialog
            itemView.setOnClickListener(v -> onClick());
        }
    }

    /**
     * An empty port gives a DedicatedIp without a port. Text that Integer.parseInt rejects, such
     * as "abc" or "99999999999" (which overflows int), also falls back to no port, while "51820"
     * yields port 51820.
     */
    public DedicatedIp getEditedDedicatedIp() {
        if (wireGuardPort.isEmpty()) {
            return new DedicatedIp(serverCountryCode, comment, serverIp);
        }
        try {
            return new DedicatedIp(serverCountryCode, comment, serverIp, Integer.parseInt(wireGuardPort));
        } catch (NumberFormatException e) {
            return new DedicatedIp(serverCountryCode, comment, serverIp);
        }
    }
}
