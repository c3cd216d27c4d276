/*
 * A settings screen where the user picks, adds, edits and deletes mock locations.
 * onCreatePreferences inflates the XML and keeps the switch, the location list and the add button.
 * updatePreferenceScreen then clears the screen and rebuilds it: those three plus one
 * MockLocationPreference per stored location, and fresh choices for the list. The active key is
 * kept in shared preferences under "qualelio.mock.location.coordinates", with "server_coordinates"
 * for the built-in default. Entries call onEditFinished or onDeleted to trigger a rebuild.
 * onDisplayPreferenceDialog opens MockLocationPreferenceDialogFragment for them.
 */
package net.qualelio.openvpn.client.preferences.mocklocation;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.Keep;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreference;

import net.qualelio.openvpn.client.R;
import net.qualelio.openvpn.client.config.MockLocationCoordinates;
import net.qualelio.openvpn.client.config.MockLocationCoordinatesList;
import net.qualelio.openvpn.client.preferences.BasePreferenceFragment;
import net.qualelio.openvpn.client.preferences.QualeLioPreferences;

@Keep
public class MockLocationPreferenceFragment extends BasePreferenceFragment {
    private MockLocationPreference newLocationButtonPreference;
    private ListPreference locationListPreference;
    private SwitchPreference mockLocationPreference;
	/**
	 * Set in onAttach, which runs before onCreatePreferences, so both are ready when the screen is
	 * first built.
	 */
	private Context context;
	private QualeLioPreferences qualeLioPreferences;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        this.qualeLioPreferences = new QualeLioPreferences(this.context);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.mock_location_preference_fragment, rootKey);

	    // The references must be captured before updatePreferenceScreen calls removeAll;
	    // afterwards findPreference can no longer find them, and the kept instances are re-added.
	    initMockLocationPreference();
        initLocationListPreference();

	    // Init the new location button
	    initNewLocationButtonPreference();

	    updatePreferenceScreen();
    }

    private void initLocationListPreference() {
        this.locationListPreference = (ListPreference) findPreference("locations_listpreference");
        this.locationListPreference.setOnPreferenceChangeListener(
                (preference, newValue) -> onLocationChanged(preference, newValue));
    }

    private void initNewLocationButtonPreference() {
        this.newLocationButtonPreference = findPreference("mock_location_add");
	    // Its positionIndex stays -1, so saving from it appends a new location and then refreshes
	    // this screen.
	    this.newLocationButtonPreference.callback = this;
    }

    private void initMockLocationPreference() {
        this.mockLocationPreference = (SwitchPreference) this.findPreference("qualelio.mock.location");
    }

    private void updatePreferenceScreen() {
		PreferenceScreen preferenceScreen = getPreferenceScreen();
		// Rebuild order: switch, add button, one row per stored location, then the location list
		// last.
		preferenceScreen.removeAll();

		addLocationPreference(preferenceScreen);
		addNewLocationButton(preferenceScreen);
		addLocations(preferenceScreen);
    }

	private void addLocations(PreferenceScreen screen) {
	
		MockLocationCoordinatesList coordinatesList =
				new MockLocationCoordinatesList(getContext(), getPreferenceManager().getSharedPreferences());


		// ListPreference
		// must have the same size
		CharSequence[] locationList = new CharSequence[coordinatesList.locations.size() + 1];
		CharSequence[] locationKeys = new CharSequence[coordinatesList.locations.size() + 1];

		boolean hasSetting = false;
		int i = 0;

		// Add default entry
		locationList[i] = getContext().getString(R.string.default_mock_location_value);
		locationKeys[i] = "server_coordinates";
		i++;


		String currentSetting = qualeLioPreferences.prefs.getString("qualelio.mock.location.coordinates", "server_coordinates");

		
		for (MockLocationCoordinates val : coordinatesList) {
			
			// Add Entries
			MockLocationPreference entry = new MockLocationPreference(context, null, 0);
			// The three-argument constructor skips init, so it is called here.
			entry.init(context);

			entry.setDialogTitle(context.getResources().getString(R.string.edit_mock_location_dialog_title));
			// i includes the default slot, so i-1 numbers stored entries from 0;
			// saveLocationSettings uses it as an index into the reloaded locations list.
			entry.positionIndex = i-1;
			entry.location = val;
			entry.countryCode = val.countryCode;
			entry.comment = val.comment;
			entry.latitude = val.latitude;
			entry.longitude = val.longitude;
			entry.callback = this;
			// The key lets onDisplayPreferenceDialog pass it to the dialog, which looks the
			// preference up by it.
			entry.setKey(val.getKey());
			
			screen.addPreference(entry);

			// Add to ListPreference
			locationList[i] = val.comment + "";
			locationKeys[i] = val.getKey();
			if (val.getKey().equals(currentSetting)) {
				hasSetting = true;
			}
			i++;
		}

		locationListPreference.setEntries(locationList);
		locationListPreference.setEntryValues(locationKeys);
		
		// Restore default mock location if value not exists
		if (!hasSetting) {
			qualeLioPreferences.prefs.edit().putString("qualelio.mock.location.coordinates", "server_coordinates").apply();
		}
		locationListPreference.setValue(qualeLioPreferences.prefs.getString("qualelio.mock.location.coordinates", "server_coordinates"));
		
		screen.addPreference(locationListPreference);
	}

	private void addNewLocationButton(PreferenceScreen screen) {
		screen.addPreference(newLocationButtonPreference);
	}

	private void addLocationPreference(PreferenceScreen screen) {
		screen.addPreference(mockLocationPreference);
	}

    /**
     * Writes the chosen key straight to the shared setting and updates the shown value. Returning
     * true accepts the change.
     */
    public boolean onLocationChanged(Preference preference, Object newValue) {
	    qualeLioPreferences.prefs.edit().putString("qualelio.mock.location.coordinates", newValue.toString()).apply();
	    locationListPreference.setValue(newValue.toString());

        return true; // save the changes
    }

	@Override
	public void onDisplayPreferenceDialog(Preference preference) {

		// This covers both the add button and the edit rows.
		if (preference instanceof MockLocationPreference) {
			final String key = preference.getKey();
			MockLocationPreferenceDialogFragment dialogFragment = new MockLocationPreferenceDialogFragment();
			Bundle bundle = new Bundle(1);
			// PreferenceDialogFragmentCompat reads the "key" argument and resolves the preference
			// through the target fragment set below; without both, getPreference fails.
			bundle.putString("key", key);
			dialogFragment.setArguments(bundle);

			dialogFragment.setTargetFragment(this, 0);
			dialogFragment.show(getFragmentManager(), null);
		} else {
			super.onDisplayPreferenceDialog(preference);
		}
	}


	/**
	 * Rebuilds everything from storage so the rows, positions and list choices match the saved
	 * list.
	 */
	public void onEditFinished() {
		updatePreferenceScreen();
	}

	/**
	 * The rebuild also resets the selection if the deleted entry was active.
	 */
	public void onDeleted() {
		updatePreferenceScreen();
	}
}
