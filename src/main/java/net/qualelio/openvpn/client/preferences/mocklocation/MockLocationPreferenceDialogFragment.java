/*
 * A dialog that edits the working fields of the MockLocationPreference whose key it was given.
 * onBindDialogView builds the country spinner and prefills existing entries. It also attaches
 * watchers, so validateFields enables OK only when both coordinates parse as doubles. onStart runs
 * the first check once the dialog exists. On OK, onDialogClosed copies the inputs into the
 * preference and calls saveLocationSettings, and it logs runtime failures instead of letting them
 * propagate.
 */
package net.qualelio.openvpn.client.preferences.mocklocation;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.DialogPreference;
import androidx.preference.PreferenceDialogFragmentCompat;

import com.google.android.material.textfield.TextInputLayout;

import net.qualelio.openvpn.client.ProtocolAdapter;
import net.qualelio.openvpn.client.R;
import net.qualelio.openvpn.client.util.IsoCountryCode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dialog for adding or editing a mock location: country, comment, latitude and longitude.
 */
public class MockLocationPreferenceDialogFragment extends PreferenceDialogFragmentCompat {
    private static final Logger LOGGER = LoggerFactory.getLogger(MockLocationPreferenceDialogFragment.class);

	private Spinner locationCountrySpinner;
	private TextInputLayout comment;
	private TextInputLayout latitude;
	private TextInputLayout longitude;

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);

		if (getContext() == null) {
			return;
		}

		locationCountrySpinner = view.findViewById(R.id.location_spinner);
		comment = view.findViewById(R.id.location_comment);
		latitude = view.findViewById(R.id.latitude);
		longitude = view.findViewById(R.id.longitude);

		// onDialogClosed casts the spinner's selected item to IsoCountryCode, so this adapter's
		// items must be IsoCountryCode values.
		final ArrayAdapter locationCountrySpinnerAdapter =
				new ProtocolAdapter(getContext(), 2);

		locationCountrySpinner.setAdapter(locationCountrySpinnerAdapter);

		DialogPreference preference = getPreference();
		// The add button opens with empty fields; existing entries are prefilled from the
		// preference's working values.
		if (!(preference instanceof AddMockLocationPreference)) {
            MockLocationPreference mockPreference = (MockLocationPreference) preference;

            // getPosition matches with equals on the adapter items and returns -1 when the code is
            // absent.
            int countryCodePosition = locationCountrySpinnerAdapter.getPosition(mockPreference.countryCode);
            locationCountrySpinner.setSelection(countryCodePosition);

            comment.getEditText().setText(mockPreference.comment);
            // Double.toString writes values such as "48.85", which parseDouble reads back
            // unchanged.
            latitude.getEditText().setText(Double.toString(mockPreference.latitude));
            longitude.getEditText().setText(Double.toString(mockPreference.longitude));
        }

        // Only the coordinates are watched; the comment is free text and may be empty.
        TextWatcher textWatcher = new TextWatcher() {
            public void afterTextChanged(Editable s) {
                validateFields();
            }

            public void beforeTextChanged(CharSequence s, int start,  int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,  int before, int count) {
            }
        };

        latitude.getEditText().addTextChangedListener(textWatcher);
        longitude.getEditText().addTextChangedListener(textWatcher);
	}

	@Override
	public void onDialogClosed(boolean positiveResult) {
        // Cancel leaves the preference's fields and the stored list untouched.
        if (!positiveResult) {
            return;
        }

		try {
			DialogPreference preference = getPreference();
			if (preference instanceof MockLocationPreference) {
				MockLocationPreference mockPreference = (MockLocationPreference) preference;

				mockPreference.countryCode = (IsoCountryCode) locationCountrySpinner.getSelectedItem();

				mockPreference.comment = comment.getEditText().getText().toString();

				// parseDouble rejects "" or "abc" with NumberFormatException, which is caught
				// below.
				mockPreference.latitude = Double.parseDouble(latitude.getEditText().getText().toString());
				mockPreference.longitude = Double.parseDouble(longitude.getEditText().getText().toString());

				mockPreference.saveLocationSettings();
			}

		} catch (final RuntimeException e) {
			// A failure part-way can leave some working fields already overwritten, but nothing is
			// saved.
			LOGGER.error("Location could not be added", e);
		}
	}

    @Override
    public void onStart() {
        super.onStart();
        // AlertDialog.getButton only returns a button after the dialog is shown, so the first
        // check runs here. A new location with empty fields therefore starts with OK disabled.
        validateFields();
    }

	private void validateFields() {
		final AlertDialog mDialog = (AlertDialog) getDialog();
		// Returns quietly when no dialog exists.
		if (mDialog == null) {
			return;
		}


		String latitudeString = latitude.getEditText().getText().toString();
		String longitudeString = longitude.getEditText().getText().toString();

		boolean valid = false;

		// Valid only if both parse: "48.8" with "" leaves OK disabled.
		try {
			Double lat = Double.parseDouble(latitude.getEditText().getText().toString());
			Double longi = Double.parseDouble(longitude.getEditText().getText().toString());
			valid = true;
		} catch (RuntimeException e) {

        }

		mDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(valid);
	}
}
