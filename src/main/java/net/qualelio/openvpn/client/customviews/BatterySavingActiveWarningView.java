/*
 * Inflates a fixed warning layout into this row, reads one boolean styled attribute into an
 * immutable field, and offers a method that opens the system battery saver settings.
 */
package net.qualelio.openvpn.client.customviews;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import net.qualelio.openvpn.client.R;

public class BatterySavingActiveWarningView extends LinearLayout {


    public final boolean hideCompletely;

    public BatterySavingActiveWarningView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.batterysavingactivewarning, this, true);
        // read attributes
        TypedArray t = context.getTheme().obtainStyledAttributes(attrs, de.pelrelin.android.openvpn.shared.R.styleable.BatterySavingActiveWarningView, 0, 0);
        try {
            // Index 0 is the first attribute of the styleable array, and the value is false when
            // the layout does not set it.
            hideCompletely = t.getBoolean(0, false);
        } finally {
            // Recycling inside finally returns the TypedArray even if reading throws, and the
            // final field is still assigned only once.
            t.recycle();
        }
    }

    /**
     * Opens the system's battery saver settings.
     */
    public final void openBatterSaverSettings() {
        // FLAG_ACTIVITY_NEW_TASK lets the start succeed even when the view's context is not an
        // Activity.
        getContext().startActivity(new Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
