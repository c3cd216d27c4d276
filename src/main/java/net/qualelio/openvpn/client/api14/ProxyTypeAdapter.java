package net.qualelio.openvpn.client.api14;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import de.pelrelin.android.openvpn.shared.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.qualelio.openvpn.client.api14.handlers.ShadowSocksHandler;

/**
 * Shows labels from proxy_types. proxyTypeValues holds the matching stored value at the same
 * index, so the two arrays must stay in the same order.
 */
public class ProxyTypeAdapter extends ArrayAdapter<String> {

	private String[] proxyTypeValues;
	
	public ProxyTypeAdapter(Context context) {
		super(context, android.R.layout.simple_spinner_item);
		setDropDownViewResource(R.layout.large_spinner_item);
		proxyTypeValues = context.getResources().getStringArray(R.array.proxy_types_values);
		reload();
		// The Stealth option is offered only while the ShadowSocks file exists.
		if (!supportsShadowSocks()) {
			removeStealthProxyFromList();
		}
	}
	
	void reload(){
		clear();
		String[] types = getContext().getResources().getStringArray(R.array.proxy_types);
		for(String type: types){
			add(type);
		}
		notifyDataSetChanged();
	}
	
	/**
	 * Sets the proxy type in the spinner; leaves the selection unchanged if the type is unknown
	 */
	public void setSelection(Spinner spinner, String proxyType) {
		
		int index = -1;
		for (int i = 0; i < proxyTypeValues.length; i++) {
			if (proxyTypeValues[i].equals(proxyType)) {
				index = i;
				break;
			}
		}
		
		// An unknown or null type matches nothing, and the spinner keeps its selection.
		if (index == -1) {
			return;
		}
		
		spinner.setSelection(index);
	}
	
	public String getProxyTypeSelected(Spinner spinner) {
		int position = spinner.getSelectedItemPosition();

		return proxyTypeValues[position];

	}
	
	public String getItemValue(int position){
		return proxyTypeValues[position];
	}

	/**
	 * Remove Stealth proxy from list, as the device does not support it.
	 */

	public void removeStealthProxyFromList() {
		// ArrayAdapter.remove matches by equals, so this label must equal the proxy_types entry
		// exactly, or nothing is removed. Its value goes too, so positions keep their values.
		int position = getPosition("Stealth Proxy");
		if (position >= 0) {
			List<String> values = new ArrayList<String>(Arrays.asList(proxyTypeValues));
			values.remove(position);
			proxyTypeValues = values.toArray(new String[0]);
		}
		remove("Stealth Proxy");
	}

	/**
	 * Checks whether the ShadowSocks file is present
	 */

	private boolean supportsShadowSocks() {
		if (ShadowSocksHandler.getShadowSocksFileName(getContext()).exists()) {
			return true;
		}
		return false;
	}

}
