/*
 * Nameserver editor used from XML in add mode: the parent's attribute constructor sets index to
 * -1, and this constructor replaces the dialog title with the add string and applies the layout
 * and non-persistence again.
 */
package net.qualelio.openvpn.client.api14;

import android.content.Context;
import android.util.AttributeSet;

import de.pelrelin.android.openvpn.shared.R;

public class NameserverAddPreference extends NameserverModifyPreference {

    public NameserverAddPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogTitle(getContext().getResources().getString(R.string.nameserver_add));
        setDialogLayoutResource(R.layout.add_custom_dns_dialog);
        setPersistent(false);
    }
}
