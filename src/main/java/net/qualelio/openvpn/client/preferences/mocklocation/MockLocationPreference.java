/*
 * A preference that either shows one stored mock location as a row with a flag, comment and
 * coordinates, or serves as the "add" entry. The fragment fills the working fields and `location`.
 * On OK, the dialog fragment overwrites those fields and calls saveLocationSettings. That method
 * reloads the list from shared preferences, appends or replaces the entry, saves it and notifies
 * `callback`. Deleting goes through a confirmation dialog into throw_away_mock_location. Both
 * editing and deleting are refused while the entry's key is the active
 * "qualelio.mock.location.coordinates" value.
 */
package net.qualelio.openvpn.client.preferences.mocklocation;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.DialogPreference;
import androidx.preference.PreferenceViewHolder;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;

import net.qualelio.openvpn.client.R;
import net.qualelio.openvpn.client.config.MockLocationCoordinates;
import net.qualelio.openvpn.client.config.MockLocationCoordinatesList;
import net.qualelio.openvpn.client.preferences.QualeLioPreferences;
import net.qualelio.openvpn.client.util.IsoCountryCode;

public class MockLocationPreference extends DialogPreference {

    /**
     * Set in init, so it stays null when only the three-argument constructor ran and init was
     * never called.
     */
    public SharedPreferences sharedPreferences;
    /**
     * The stored entry this row displays; onBindViewHolder dereferences it for every non-add
     * entry, so it must be set before binding.
     */
    public MockLocationCoordinates location;

	/**
	 * The position in the list
	 * -1: new location
	 * >= 0: updated entry
	 */
	public int positionIndex = -1;

	/**
	 * Working values for the dialog: prefilled from the stored entry, replaced on OK, then read by
	 * saveLocationSettings.
	 */
	public IsoCountryCode countryCode = IsoCountryCode.NULL;
	public String comment = "";
	public double latitude = 0;
	public double longitude = 0;

	/**
	 * Told to rebuild the screen after a save or delete; null is allowed and skipped.
	 */
	public MockLocationPreferenceFragment callback;

	/**
	 * Does not call {@link #init(Context)}; the caller has to do that.
	 */
	public MockLocationPreference(Context context, AttributeSet attrs, int defStyleAttr) {
		// defStyleAttr is not passed on, and init is skipped.
		super(context, attrs);
	}

	public MockLocationPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}


    /**
     * Loads the default shared preferences and swaps in the row layout with a delete icon for
     * every instance except the add button.
     */
    public void init(Context context) {
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

		if (!(this instanceof AddMockLocationPreference)) {
			setLayoutResource(R.layout.deletable_preference);
		}
	}

	@Override
	public int getDialogLayoutResource() {
		return R.layout.mock_location_preference_dialog;
	}

	@Override
	public void onBindViewHolder(PreferenceViewHolder holder) {

		View view;

		// The add button keeps the standard binding and has no `location`, so the custom row code
		// below must not run for it.
		if (this instanceof AddMockLocationPreference) {
			super.onBindViewHolder(holder);
			return;
		}

		view = holder.itemView;

		TextView titleView = view.findViewById(android.R.id.title);
		ImageView iconView = view.findViewById(android.R.id.icon);
		TextView summaryView = view.findViewById(android.R.id.summary);
		View deleteView = view.findViewById(R.id.delete_icon);

		// Concatenating with "" turns the comment into a String, so a null comment shows as the
		// text null.
		titleView.setText(location.comment + "");
		// For example, latitude 48.85 and longitude 2.35 give " ( 48.85, 2.35 )".
		summaryView.setText(" ( " + location.latitude + ", " + location.longitude + " )");

		iconView.setVisibility(View.VISIBLE);
		// Unknown or missing country codes fall back to the flag__a drawable.
		if (IsoCountryCode.hasCountryCode(location.countryCode.isoAlpha3Code)) {
			iconView.setImageResource(IsoCountryCode.forIsoCode(location.countryCode.isoAlpha3Code).flagId);
		} else {
			iconView.setImageResource(R.drawable.flag__a);
		}

		// Default entries get neither a delete icon nor the custom row listener, so they cannot be
		// deleted or edited from here.
		if (location.isDefault) {
			// delete icon only for non-default entries
			deleteView.setVisibility(View.GONE);
            view.setOnClickListener(null);
		} else {
			deleteView.setVisibility(View.VISIBLE);
			deleteView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// Don't allow to delete the currently used one
					QualeLioPreferences p = new QualeLioPreferences(getContext());
					// "server_coordinates" is the built-in default key and never equals a stored
					// entry's key, so in that case nothing is blocked.
					String currentSetting = p.prefs.getString("qualelio.mock.location.coordinates", "server_coordinates");

					if (currentSetting.equals(location.getKey())) {
						Toast.makeText(getContext(), R.string.cannot_edit_active_mock_location, Toast.LENGTH_LONG).show();
						return;
					}

					AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
					builder.setTitle(R.string.delete_mock_location)
							.setMessage(R.string.confirm_delete_mock_location)
							.setPositiveButton(android.R.string.ok, (dialog, id) -> throw_away_mock_location(location))
							.setNegativeButton(android.R.string.cancel, (dialog, id) -> {
							});
					builder.create().show();
				}
			});

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Don't allow to edit the currently used one
                    QualeLioPreferences p = new QualeLioPreferences(getContext());
                    String currentSetting = p.prefs.getString("qualelio.mock.location.coordinates", "server_coordinates");

                    if (currentSetting.equals(location.getKey())) {
                        Toast.makeText(getContext(), R.string.cannot_edit_active_mock_location, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // DialogPreference.onClick asks the preference manager to display the dialog,
                    // which ends in the fragment's onDisplayPreferenceDialog.
                    MockLocationPreference.this.onClick();
                }
            });
        }
    }

	/**
	 * Reloads the list from storage on each call, so positionIndex is an index into that fresh
	 * copy. The edited entry is always built with false as its last argument.
	 */
	public void saveLocationSettings() {

		MockLocationCoordinates coordinates;

		MockLocationCoordinatesList coordinatesList = new MockLocationCoordinatesList(getContext(), sharedPreferences);
		// Negative positionIndex appends. Otherwise the entry is replaced in place to keep the
		// order: [A, B, C] with index 1 becomes [A, new, C]. An out-of-range index throws here,
		// and the dialog's catch logs it.
		if (positionIndex < 0) {
			coordinates = new MockLocationCoordinates(
					countryCode, comment, latitude, longitude, false);

			// The Guava builder copies the existing entries and appends the new one. The result is
			// wrapped in an ArrayList so later edits can still remove and insert.
			ImmutableList.Builder<MockLocationCoordinates> builder = new ImmutableList.Builder<>();
			builder.addAll(coordinatesList.locations);
			builder.add(coordinates);
			coordinatesList.locations = new ArrayList<>(builder.build());
		} else {
			coordinates = new MockLocationCoordinates(
					countryCode, comment, latitude, longitude, false);
			coordinatesList.locations.remove(positionIndex);
			coordinatesList.locations.add(positionIndex, coordinates);
		}
		// Saving before the callback lets the rebuilt screen read the updated list.
		coordinatesList.save(sharedPreferences);

		if (callback != null) {
			callback.onEditFinished();
		}
	}

	/**
	 * Removes the first element equal to `c` in a freshly loaded list. If none matches, the list
	 * is saved unchanged and the callback still runs.
	 */
	public void throw_away_mock_location(MockLocationCoordinates c) {
		MockLocationCoordinatesList coordinatesList = new MockLocationCoordinatesList(getContext(), sharedPreferences);
		coordinatesList.locations.remove(c);
		coordinatesList.save(sharedPreferences);
		if (callback != null) {
			callback.onDeleted();
		}
	}
}
