/*
 * Type marker that NameServerPreference and its dialog check to treat a preference as the add
 * button.
 */
package net.qualelio.openvpn.client.preferences.nameserver;

import android.content.Context;
import android.util.AttributeSet;

public class AddNameServerPreference extends NameServerPreference {

    public AddNameServerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
