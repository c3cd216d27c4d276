/*
 * Base for the app's activities: it applies the user's chosen language, locks phones to portrait,
 * and can drop touches while another window covers this one. onCreate resolves the locale
 * preference, where "auto" means the system locale. It pushes that locale into the resource
 * configuration and keeps its string form in currentLocale. onStart compares that string with the
 * preference again and recreates the activity when they differ. The touch filter flag is read in
 * onCreate and then updated by the preference listener, which is registered only between onStart
 * and onStop.
 */
package net.qualelio.openvpn.client.base;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import de.pelrelin.android.openvpn.shared.util.apilevel.ApiLevel14;

import java.util.Locale;

import net.qualelio.openvpn.client.R;
import net.qualelio.openvpn.client.preferences.QualeLioPreferences;

public abstract class BaseActivity
extends AppCompatActivity
implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * String form of the locale applied in onCreate, such as "de" or "en_US"; onStart compares
     * against it to decide whether to recreate.
     */
    public String currentLocale;

    /**
     * When true, dispatchTouchEvent discards touches delivered while this window is hidden, partly
     * or fully, by another window.
     */
    public boolean preventClicksWhenObscured;

    @Override
    public final boolean dispatchTouchEvent(
            final MotionEvent ev) {
        // Returning false reports the event as unhandled and skips super, so no view in this
        // activity receives it.
        if (preventClicksWhenObscured &&
                (ev.getFlags() & MotionEvent.FLAG_WINDOW_IS_OBSCURED) != 0) {
            // Drop the event.
            return false;
        }

        // Treat the event normally.
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onCreate(
            final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final boolean isTelevision = ApiLevel14.API_LEVEL.isTelevision(this);
        // Only a finger touchscreen counts; any other touchscreen value leaves the orientation
        // free.
        boolean isTouchscreen = getResources().getConfiguration().touchscreen == Configuration.TOUCHSCREEN_FINGER;
        final boolean isDeclaredTablet = getResources().getBoolean(R.bool.isTablet);

        if (!isTelevision && isTouchscreen && !isDeclaredTablet) {
            // If we're NOT Android TV, if  Touch is available AND the device
            // is no tablet, then lock to portrait.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }


        QualeLioPreferences prefs = new QualeLioPreferences(this);

        Locale locale;
        // A value of "auto" follows the system locale; any other value is lowercased and used as a
        // language code, so "DE" becomes locale "de".
        if (prefs.getLocale().equals("auto")) {
            locale = Resources.getSystem().getConfiguration().locale;
        } else {
            locale = new Locale(prefs.getLocale().toLowerCase(Locale.getDefault()));
        }

        currentLocale = String.valueOf(locale);

        final DisplayMetrics dm = getResources().getDisplayMetrics();
        final Configuration conf = getResources().getConfiguration();
        // The locale must be set on the configuration before both update calls, which push it to
        // this activity's resources so strings load in that language.
        ApiLevel14.API_LEVEL.setLocale(conf, locale);
        ApiLevel14.API_LEVEL.updateConfiguration(conf, this);
        getResources().updateConfiguration(conf, dm);

        // Update fields
        QualeLioPreferences prefs2 = new QualeLioPreferences(getApplicationContext());
        // Defaults to false when the preference has never been set.
        preventClicksWhenObscured = prefs2.prefs.getBoolean("qualelio.prevent.touches.when.obscured", false);
    }

    @Override
    public final void onSharedPreferenceChanged(
            final SharedPreferences sharedPreferences,
            final String key) {
        // Update fields
        if (key.equals("qualelio.prevent.touches.when.obscured")) {
            // Only this key is tracked; all other preference changes are ignored.
            preventClicksWhenObscured = sharedPreferences.getBoolean(key, false);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Register ourselves as listener for preference changes
        SharedPreferences tiliProfileSecrets = PreferenceManager.getDefaultSharedPreferences(this);
        // Paired with unregistration in onStop, so preference changes reach this activity only
        // while it is started.
        tiliProfileSecrets.registerOnSharedPreferenceChangeListener(this);

        // Check if our current locale is the one specified in the preferences
        final String newUrl = new QualeLioPreferences(this).getLocale();

        final String newLocaleToCompare;
        if (newUrl.equals("auto")) {
            newLocaleToCompare = String.valueOf(Resources.getSystem().getConfiguration().locale);
        } else {
            newLocaleToCompare = newUrl;
        }

        // Compared as strings: a stored "de" matches a currentLocale of "de", while a new choice
        // made elsewhere or a changed system locale under "auto" mismatches, and recreate() reruns
        // onCreate with the new locale.
        if (!currentLocale.equals(newLocaleToCompare)) {
            recreate();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregister ourselves as listener for preference changes
        SharedPreferences tiliProfileSecrets = PreferenceManager.getDefaultSharedPreferences(this);
        tiliProfileSecrets.unregisterOnSharedPreferenceChangeListener(this);
    }

}
