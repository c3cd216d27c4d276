/*
 * Marker subclass: MockLocationPreference and its dialog check for this type to treat the entry as
 * the "add a new location" button.
 */
package net.qualelio.openvpn.client.preferences.mocklocation;

import android.content.Context;
import android.util.AttributeSet;

public class AddMockLocationPreference extends MockLocationPreference {

	public AddMockLocationPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
