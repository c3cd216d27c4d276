/*
 * A dialog-backed preference row for one custom nameserver or, when the object is an
 * AddNameServerPreference, the add button. The fragment fills the public fields (index,
 * nameServer, title, addresses, callback) and makes sure init has run before the row is bound, and
 * the dialog fragment reads and writes those same fields. A bound entry row shows the name and its
 * addresses, opens the edit dialog on tap and offers deletion. Both actions are refused while the
 * entry's title equals the stored chosen nameserver's name. Deletion removes the entry by index
 * from the stored custom list and asks the callback to rebuild the screen.
 */
package net.qualelio.openvpn.client.preferences.nameserver;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.DialogPreference;
import androidx.preference.PreferenceViewHolder;

import net.qualelio.openvpn.client.R;
import net.qualelio.openvpn.client.config.DNSList;
import net.qualelio.openvpn.client.config.Nameserver;
import net.qualelio.openvpn.client.preferences.QualeLioPreferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NameServerPreference extends DialogPreference {

    public static final Logger LOGGER = LoggerFactory.getLogger(NameServerPreference.class);

    /**
     * Position in the stored custom list; stays -1 for the add button, which the dialog reads as
     * "append to the end".
     */
    public int index = -1;
    public String nameServerTitle = "";
    public String dnsAddress1 = "";
    public String dnsAddress2 = "";
    /**
     * Set only for rows the fragment creates; onBindViewHolder reads it for every non-add row.
     */
    public Nameserver nameServer;

    public SharedPreferences sharedPreferences;
    /**
     * Notified after a delete or a confirmed edit so the fragment can rebuild its screen.
     */
    public NameServerPreferenceFragment callback;

    @Override
    public int getDialogLayoutResource() {
        return R.layout.nameserver_preference_dialog;
    }

    public NameServerPreference(Context context, AttributeSet attrs) {
        // The dialog preference style attribute is passed both as the default attribute and as the
        // default style resource.
        super(context, attrs, R.attr.dialogPreferenceStyle, R.attr.dialogPreferenceStyle);
        init(context);
    }

    // Used for preferences created in code; the caller runs init() itself.
    public NameServerPreference(Context context, AttributeSet attrs, int unused) {
        super(context, attrs);
    }

    public final void init(Context context) {
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        setIconSpaceReserved(false);

        // Only entry rows get the layout with a delete icon; the add button keeps its default
        // layout.
        if(!(this instanceof AddNameServerPreference)) {

            setLayoutResource(R.layout.deletable_preference);
        }
        setDialogTitle(context.getString(R.string.add_static_dns_dialog_title));
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        // The add button binds normally and gets neither the custom text nor the active-entry
        // guards below.
        if(this instanceof AddNameServerPreference) {
            super.onBindViewHolder(holder);
            return;
        }
        final View view = holder.itemView;
        TextView title = view.findViewById(android.R.id.title);
        TextView summary = view.findViewById(android.R.id.summary);
        View deleteIcon = view.findViewById(R.id.delete_icon);

        title.setText(nameServer.name);
        summary.setText("[" + TextUtils.join(",", nameServer.getDnsAsString()) + "]");

        deleteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                QualeLioPreferences qualeLioPreferences = new QualeLioPreferences(getContext());
                // nameServerTitle holds the entry's name as set by the fragment, so the entry
                // currently in use cannot be deleted.
                if (qualeLioPreferences.getCustomNameServer().name.equals(nameServerTitle)) {
                    Toast.makeText(getContext(),R.string.cannot_edit_active_dns, Toast.LENGTH_LONG).show();
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(R.string.delete_dns)
                        .setMessage(R.string.confirm_delete_dns)
                        .setPositiveButton(android.R.string.ok,
                                (dialog, id) -> {
                                    // The entry leaves the stored custom list before the screen
                                    // is rebuilt.
                                    DNSList dnsList = new DNSList(getContext(), sharedPreferences);
                                    // Removes by position, so index must still match this entry's
                                    // place in the freshly loaded list.
                                    dnsList.customDNSes.remove(index);
                                    DNSList.save(sharedPreferences, dnsList.customDNSes);
                                    callback.onDeleted();
                                })
                        .setNegativeButton(android.R.string.cancel,
                                (dialog, id) -> {
                                });
                builder.create().show();
            }
        });
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                QualeLioPreferences qualeLioPreferences = new QualeLioPreferences(getContext());
                if (qualeLioPreferences.getCustomNameServer().name.equals(nameServerTitle)) {
                    Toast.makeText(getContext(),R.string.cannot_edit_active_dns, Toast.LENGTH_LONG).show();
                    return;
                }
                // Opens the edit dialog through the standard preference click path, which reaches
                // the fragment's onDisplayPreferenceDialog.
                NameServerPreference.this.onClick();
            }
        });
    }

}
