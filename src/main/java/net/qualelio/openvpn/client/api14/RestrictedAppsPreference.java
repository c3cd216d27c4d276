/*
 * An add-mode variant that can be inflated from preference XML. It inherits the add dialog from
 * its parent and sets the same title, layout and non-persistence again.
 */
package net.qualelio.openvpn.client.api14;

import android.content.Context;
import android.util.AttributeSet;

import de.pelrelin.android.openvpn.shared.R;

public class RestrictedAppsPreference extends RestrictedAppsModifyPreference {

    public RestrictedAppsPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        setDialogTitle(context.getString(R.string.add_restricted));
        setDialogLayoutResource(R.layout.restrict_app_dialog);
        setPersistent(false);
    }

}
