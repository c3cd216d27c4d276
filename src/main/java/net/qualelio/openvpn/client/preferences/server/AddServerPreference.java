/*
 * Marks the add-new-server entry; ServerPreference and its dialog fragment branch on this type.
 */
package net.qualelio.openvpn.client.preferences.server;

import android.content.Context;
import android.util.AttributeSet;

public class AddServerPreference extends ServerPreference {

    public AddServerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
