/*
 * Edits proxy settings in a dialog. The user picks no proxy, a stealth proxy server, or a custom
 * proxy given by protocol, address and port. When the dialog view is bound, each spinner gets its
 * adapter and is then set from stored preferences. Choosing a type switches which table is
 * visible, and for the custom type it attaches a watcher that keeps the OK button enabled only
 * while the address and port validate. On a positive close, the chosen type and the fields of that
 * type are written to the default shared preferences, and the summary is rebuilt.
 */
package net.qualelio.openvpn.client.api14;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.common.net.InetAddresses;

import de.pelrelin.android.openvpn.shared.R;

import net.qualelio.openvpn.client.StealthProxyAdapter;
import net.qualelio.openvpn.client.QualeLioPreferences;
import net.qualelio.openvpn.client.config.StealthProxy;
import net.qualelio.openvpn.client.util.IsoCountryCode;

public class ProxyPreference extends DialogPreference {

	private EditText tbAddress;
	private EditText tbPort;
	private Spinner protocolSpinner;
	private Spinner proxyTypeSpinner;
	private Spinner stealthProxySpinner;

	private View stealthProxyTable;
	private View customProxyTable;

	private ProxyTypeAdapter proxyTypeAdapter;
	private CustomProxyProtocolAdapter customProtocolAdapter;

	/**
	 * Localized labels loaded from string resources. Every branch compares the proxy type value
	 * against these, so a type matching none of them is treated as a direct connection in the
	 * layout and the summary.
	 */
	private String NONE;
	private String STEALTH;
	private String CUSTOM;

	private QualeLioPreferences qualeLioPreferences;
	private SharedPreferences sharedPreferences;

	/**
	 * One instance is kept so that removeTextChangedListener detaches exactly the watcher that was
	 * attached earlier.
	 */
	private TextWatcher textWatcher;

	public ProxyPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		setDialogLayoutResource(R.layout.proxy_preference_layout);
		// The preference stores no single value of its own; onDialogClosed writes several keys
		// itself.
		setPersistent(false);

		NONE = context.getString(R.string.proxy_type_none);
		STEALTH = context.getString(R.string.proxy_type_stealth);
		CUSTOM = context.getString(R.string.proxy_type_custom);

		qualeLioPreferences = new QualeLioPreferences(context);
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

		// The summary is shown before the dialog is ever opened, so it is read from the stored
		// settings here.
		setSummary(getCustomProxyPreferenceSummary());
		textWatcher = new CustomProxyValidatingWatcher();
	}

	@Override
	protected void onBindDialogView(View v) {
		super.onBindDialogView(v);
		customProxyTable = v.findViewById(R.id.custom_proxy_table);
		stealthProxyTable = v.findViewById(R.id.stealth_proxy_table);

		// Proxy Types Spinner

		proxyTypeSpinner = (Spinner) v.findViewById(R.id.proxy_type);
		proxyTypeAdapter = new ProxyTypeAdapter(getContext());
		proxyTypeSpinner.setAdapter(proxyTypeAdapter);
		proxyTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The position is mapped to the adapter's value array rather than to the displayed
				// label, so the comparison below works on values.
				String proxyType = proxyTypeAdapter.getItemValue(position);
				setLayout(proxyType);
				if(CUSTOM.equals(proxyType)){
					tbAddress.addTextChangedListener(textWatcher);
					tbPort.addTextChangedListener(textWatcher);
					// Checks the current address and port at once, because the fields may already
					// hold stored values that no text change will report.
					validateFields();
				} else {
					tbAddress.removeTextChangedListener(textWatcher);
					tbPort.removeTextChangedListener(textWatcher);
					AlertDialog alertDialog = (AlertDialog) getDialog();
					Button okButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
					// The other types have no fields to check, so OK is re-enabled in case custom
					// validation had disabled it.
					okButton.setEnabled(true);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// Custom Proxy
		tbAddress = (EditText) v.findViewById(R.id.custom_proxy_address);
		tbPort = (EditText) v.findViewById(R.id.custom_proxy_port);

		// Stealth Proxy Spinner
		stealthProxySpinner = (Spinner) v.findViewById(R.id.stealth_proxies);
		StealthProxyAdapter stealthProxyAdapter = new StealthProxyAdapter(getContext());
		stealthProxySpinner.setAdapter(stealthProxyAdapter);

		// Proxy Protocol Types Spinner
		protocolSpinner = (Spinner) v.findViewById(R.id.custom_proxy_protocol_type);
		customProtocolAdapter = new CustomProxyProtocolAdapter(getContext());
		protocolSpinner.setAdapter(customProtocolAdapter);

		// Set preferences
		setProxyType(qualeLioPreferences.customProxyType());
		tbAddress.setText(qualeLioPreferences.customProxyAddress());
		tbPort.setText(qualeLioPreferences.customProxyPort());
		setProtocol(qualeLioPreferences.customProxyProtocolType());
		setStealthProxy(qualeLioPreferences.stealthProxyServerId());
	}

	/**
	 * Shows at most one of the two tables: stealth shows the server table, custom shows the
	 * address table, and any other type hides both.
	 */
	private void setLayout(String type) {
		if (STEALTH.equals(type)) {
			customProxyTable.setVisibility(View.GONE);
			stealthProxyTable.setVisibility(View.VISIBLE);
		} else if (CUSTOM.equals(type)) {
			customProxyTable.setVisibility(View.VISIBLE);
			stealthProxyTable.setVisibility(View.GONE);
		} else {
			customProxyTable.setVisibility(View.GONE);
			stealthProxyTable.setVisibility(View.GONE);
		}

	}

	/**
	 * Sets the proxy type in the Spinner
	 */
	private void setProxyType(String proxyType) {

		proxyTypeAdapter.setSelection(proxyTypeSpinner, proxyType);
		setLayout(proxyType);

	}

	private void setProtocol(String protocol) {
		customProtocolAdapter.setSelection(protocolSpinner, protocol);
	}
	
	private void setStealthProxy(String stealthProxy){
		((StealthProxyAdapter)stealthProxySpinner.getAdapter()).setSelection(stealthProxySpinner, stealthProxy);
	}

	/**
	 * Returns the value for the selected position, not its displayed label.
	 */
	private String getProxyTypeSelected() {
		return proxyTypeAdapter.getProxyTypeSelected(proxyTypeSpinner);
	}

	private String getProtocolTypeSelected() {
		// The protocol is stored as the selected item's toString text.
		return protocolSpinner.getSelectedItem().toString();
	}

	private String getStealthProxyIdSelected(){
		return ((StealthProxy)stealthProxySpinner.getSelectedItem()).getId();
	}

	private String getAddress() {
		return tbAddress.getText().toString();
	}

	private String getPort() {
		return tbPort.getText().toString();
	}


	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (positiveResult) {
			// onSave

			SharedPreferences.Editor editor = sharedPreferences.edit();
			String type = getProxyTypeSelected();

			// The type is always written. Of the type-specific keys, only those of the chosen type
			// are written, so the other type's fields keep their earlier stored values.
			editor.putString("custom_proxy_type", type);

			if (STEALTH.equals(type)) {
				editor.putString("stealth_proxy_server_id", getStealthProxyIdSelected());
			} else if (CUSTOM.equals(type)) {
				editor.putString("custom_proxy_protocol_type", getProtocolTypeSelected());
				editor.putString("custom_proxy_address", getAddress());
				editor.putString("custom_proxy_port", getPort());
			}
			// apply queues the write in the background instead of blocking like commit.
			editor.apply();

			// The summary is rebuilt from qualeLioPreferences, not from the dialog fields.
			setSummary(getCustomProxyPreferenceSummary());
		}

	}
	
	private String getCustomProxyPreferenceSummary(){
		String proxyType = qualeLioPreferences.customProxyType();
		String proxyProtocolType = qualeLioPreferences.customProxyProtocolType();
		String address = qualeLioPreferences.customProxyAddress();
		String port = qualeLioPreferences.customProxyPort();
		String stealthServerId = qualeLioPreferences.stealthProxyServerId();
		// Country and city are derived from the stored stealth server id even when another type is
		// active, because these lookups run before the branch.
		IsoCountryCode ic = StealthProxy.getIsoCountryCode(StealthProxy.toCountryCode(stealthServerId));			
		String stealthCity = StealthProxy.toCity(stealthServerId);
		String stealthLocation = getContext().getString(ic.nameId);
		
		StringBuilder message = new StringBuilder();
		if (STEALTH.equals(proxyType)) {
			message.append("Stealth: " + stealthLocation + " - " + stealthCity);
		} else if (CUSTOM.equals(proxyType)) {
			message.append(proxyProtocolType + "://" + address + ":" + port);
		} else {
			message.append("Direct internet connection");
		}

		return message.toString();
	}
	

	/**
	 * Disables OK as soon as an edit starts and while it runs. afterTextChanged then re-enables it
	 * only if both fields validate, so a half-typed value is not accepted.
	 */
	private class CustomProxyValidatingWatcher implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			AlertDialog alertDialog = (AlertDialog) getDialog();
			Button okButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
			okButton.setEnabled(false);
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// If some value changes, disable save button

			AlertDialog alertDialog = (AlertDialog) getDialog();
			Button okButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
			okButton.setEnabled(false);

		}

		@Override
		public void afterTextChanged(Editable s) {
			validateFields();

		}
	}

	
	/**
	 * The address must be an IPv4 or IPv6 literal, since Guava's InetAddresses accepts no host
	 * names. The port must be one to five digits whose value lies in 1..65535.
	 */
	public void validateFields() {

		AlertDialog alertDialog = (AlertDialog) getDialog();
		Button okButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);

		String strPort = tbPort.getText().toString();

		if (!InetAddresses.isInetAddress(tbAddress.getText().toString())) {
			okButton.setEnabled(false);
		} else {
			// The digit check runs first, so Integer.valueOf never sees non-digits. For example,
			// 70000 passes it but fails the range test, 0 fails the range test, and 00080 is
			// accepted as port 80.
			if (!tbPort.getText().toString().matches("\\d{1,5}")) {
				okButton.setEnabled(false);
			} else {
				int port = Integer.valueOf(strPort);
				if (port > 65535 || port <= 0) {
					okButton.setEnabled(false);
				} else {
					okButton.setEnabled(true);
				}
			}
		}

	}
}
