/*
 * Dedicated-IP editor used from XML in add mode: the parent's attribute constructor sets index to
 * -1, and this constructor applies the add title, the dialog layout and non-persistence again.
 */
package net.qualelio.openvpn.client.api14;

import android.content.Context;
import android.util.AttributeSet;

import de.pelrelin.android.openvpn.shared.R;

public class DedicatedIpAddPreference extends DedicatedIpModifyPreference {

    public DedicatedIpAddPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogTitle(R.string.server_add);
        setDialogLayoutResource(R.layout.add_dedicated_ip_dialog);
        setPersistent(false);
    }
}
