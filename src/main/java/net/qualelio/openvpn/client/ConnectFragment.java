/*
 * Runs the connect screen: it shows the chosen server site and three linked spinners (protocol,
 * then port/auth, then cipher name), saves every choice to shared preferences, and starts the VPN
 * connection. onActivityCreated resolves the server site, fills the server row and the protocol
 * spinner, and wires the listeners. A protocol choice rebuilds the port/auth and cipher adapters.
 * A port/auth choice refills the cipher names, and a cipher choice sets the connect button label
 * and the no-encryption warning. Between onResume and onPause a local broadcast receiver re-checks
 * the enabled state whenever the configuration is reported as updated.
 */
package net.qualelio.openvpn.client;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.net.InetAddresses;

import de.pelrelin.android.openvpn.shared.R;
import de.pelrelin.android.openvpn.shared.util.apilevel.ApiLevel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.qualelio.openvpn.client.config.CipherNotFound;
import net.qualelio.openvpn.client.config.NullQualeLioServerSite;
import net.qualelio.openvpn.client.config.OpenVpnConfigCipher;
import net.qualelio.openvpn.client.config.ServerNotFound;
import net.qualelio.openvpn.client.config.SpinnerConfigCipher;
import net.qualelio.openvpn.client.config.QualeLioConfigImpl;
import net.qualelio.openvpn.client.config.QualeLioServerSite;
import net.qualelio.openvpn.client.config.QualeLioServerSite.Protocol;
import net.qualelio.openvpn.client.customviews.BatterySavingActiveWarningView;
import net.qualelio.openvpn.client.util.IsoCountryCode;
import net.qualelio.openvpn.client.util.TextViewUtil;
import net.qualelio.openvpn.client.util.QualeLioServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectFragment extends ListenerFragment {
	private final static Logger LOGGER = LoggerFactory
			.getLogger(ConnectFragment.class);

	interface ConnectHandler {
		void onBeforeConnect();
	}

	/**
	 * Registered in onResume for the "BROADCAST_CONFIG_WAS_UPDATED" local broadcast and removed in
	 * onPause. The refresh is posted to the UI thread because refresh() touches views.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The fragment may no longer be attached to an activity.
			FragmentActivity activity = getActivity();
			if (activity == null) {
				return;
			}

			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ConnectFragment.this.refresh();
				}
			});
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		LOGGER.debug(this + ".onCreateView()");

		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.start, container, false);

		/* Setup sign up and get active vpn wording */
		TextViewUtil.configureSignUpForAccountIfExists(view);

		return view;
	}

	/**
	 * Layouts without the battery saver warning view skip this step. Otherwise the warning's
	 * visibility follows the platform's power saving state at the time of the call.
	 */
	private void checkPowerSavingMode(View view) {
		View batterySaverView = view
				.findViewById(R.id.batterysaverwarning_id);
		if (batterySaverView == null) {
			return;
		}
		final BatterySavingActiveWarningView batterySaving = (BatterySavingActiveWarningView) batterySaverView;

		boolean isPowerSavingEnabled = ApiLevel.get().checkForPowerSavingMode(
				this.getActivity());
		if (!isPowerSavingEnabled)
			batterySaving.hideWarning();
		else
			batterySaving.showWarning();

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The options menu, with the refresh and settings items handled in onOptionsItemSelected,
		// appears only on devices that don't behave like a television.
		if (!ApiLevel.get().behavesLikeTelevision(this.getContext()))
			setHasOptionsMenu(true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Every listener below captures this site, so it keeps referring to the server resolved
		// when the activity was created.
		final QualeLioServerSite selectedServer = getSelectedServerSite();

		makeCustomServerSiteItem(this.getView(), selectedServer);

		setProtocolSpinner(selectedServer);

		// Saves the resolved id as "default-server", so a fallback choice (the first site or the
		// null site) becomes the saved default.
		PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
				.putString("default-server", selectedServer.getId()).commit();

		// Stores the box state as the per-server pinned IP flag, then redraws so the
		// strike-through matches the flag.
		getCheckBox(R.id.chk).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (((CheckBox) v).isChecked())
					setPinnedIpEnabled(selectedServer.getId(), true);
				else
					setPinnedIpEnabled(selectedServer.getId(), false);
				updatePinnedIpStatus(selectedServer);
			}
		});

		getTextView(R.id.remove_pinned_ip).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						removePinnedIp(selectedServer.getId());
						updatePinnedIpStatus(selectedServer);
					}
				});

		updatePinnedIpStatus(selectedServer);

		// The cipher spinner gets the selected position of the first spinner.
		// Both are linked.
		getProtocolSpinner().setOnItemSelectedListener(
				new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int pos, long id) {

						// The protocol is saved via toString() of the selected item but read back
						// in setProtocolSpinner through Protocol.valueOf, so the two spellings
						// must match.
						PreferenceManager
								.getDefaultSharedPreferences(getActivity())
								.edit()
								.putString(
										"default-protocol",
										getProtocolSpinner().getSelectedItem()
												.toString()).commit();
						// The port/auth entries depend on the protocol, so that spinner and the
						// cipher spinner are rebuilt for each protocol choice.
						ConnectFragment.this.refreshPortAuthSpinner();
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
						PreferenceManager
								.getDefaultSharedPreferences(getActivity())
								.edit().remove("default-protocol").commit();
					}
				});
		getPortAuthSpinner().setOnItemSelectedListener(
				new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int pos, long id) {
						// c is null when the port/auth spinner has no selected item; the
						// preference is written only for a non-null entry.
						SpinnerConfigCipher c = getSelectedConfigCipher();
						if (c != null) {
							QualeLioPreferences qualeLioPref = new QualeLioPreferences(
									getActivity());
							qualeLioPref.setDefaultSpinnerCipher(c
									.getCipherId());

						}
						((CipherAdapter) getCipherSpinner().getAdapter())
								.setCipherNameListInSpinner(c);
						refreshCipherNameSelection();
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});

		getCipherSpinner().setOnItemSelectedListener(
				new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int pos, long id) {
						// Saves the chosen name first, because refreshCipherNameSelection reads
						// the selection back from preferences and restores it.
						QualeLioPreferences pref = new QualeLioPreferences(
								ConnectFragment.this.getContext());
						String selectedCipherName = getSelectedCipherName();
						pref.setDefaultCipherName(selectedCipherName);
						refreshCipherNameSelection();
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});

		configureRefreshButtonIfExists();
		configureSettingsButtonIfExists();
		configureLegalInformationButtonIfExists();
		getConnectButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String selectedCipherName = getSelectedCipherName();
				// The warning dialog appears only when the chosen cipher counts as "none" and the
				// showCipherWarning preference is still set; otherwise connect() runs at once.
				if (OpenVpnConfigCipher
						.selectedCipherNameIsNone(selectedCipherName)
						&& new QualeLioPreferences(ConnectFragment.this
								.getContext()).showCipherWarning()) {
					showCipherWarningAlert();
				} else {
					connect();
				}
			}
		});
		// The connect button stays disabled while the configuration holds no server sites.
		getConnectButton().setEnabled(hasAnyServers());

		WorkerService.updateConfig(getActivity().getApplicationContext());
	}

	/**
	 * Has two modes. When a custom proxy type other than none is set, the spinner holds one entry:
	 * CustomProxy if the custom proxy is active, else StealthProxy if stealth is active. Otherwise
	 * it lists the server's supported protocols.
	 */
	private void setProtocolSpinner(QualeLioServerSite selectedServer) {
		QualeLioPreferences pref = new QualeLioPreferences(getContext());
		if (!pref.customProxyType().equals(
				getContext().getString(R.string.proxy_type_none))) {
			Protocol setProtocol = null;
			if (pref.customProxyActive())
				setProtocol = Protocol.CustomProxy;
			else if (pref.stealthActive())
				setProtocol = Protocol.StealthProxy;
			List<Protocol> list = new ArrayList<Protocol>();
			list.add(setProtocol);
			ProtocolAdapter protocolAdapter = new ProtocolAdapter(
					getActivity().getApplicationContext(), list);
			getProtocolSpinner().setAdapter(protocolAdapter);
			getProtocolSpinner().setSelection(0);
			
			// Disable adapter / proxies over openvpn isn't the same functionality.
			protocolAdapter.setEnableColor(false);
			// Greyed and locked, so no protocol choice is possible while a proxy is configured.
			getProtocolSpinner().setEnabled(false);
			
		} else {
			List<Protocol> list = selectedServer.supportedProtocols();
			// After sorting, element 0 is the earliest supported protocol in Protocol's
			// declaration order, and it becomes the default.
			Collections.sort(list);
			Protocol defaultProtocol;
			if (!list.isEmpty()) {
				defaultProtocol = list.get(0);
			} else {
				defaultProtocol = Protocol.UDP;
			}
			// Protocol.valueOf throws IllegalArgumentException if the stored "default-protocol"
			// string isn't an exact enum constant name.
			Protocol preferenceProtocol = Protocol.valueOf(PreferenceManager
					.getDefaultSharedPreferences(getActivity()).getString(
							"default-protocol", defaultProtocol.name()));

			ProtocolAdapter protocolAdapter = new ProtocolAdapter(
					getActivity().getApplicationContext(), list);
			getProtocolSpinner().setAdapter(protocolAdapter);
			// The saved protocol wins only if this server supports it; otherwise the sorted
			// default is selected.
			if (selectedServer.supports(preferenceProtocol)) {
				getProtocolSpinner().setSelection(list.indexOf(preferenceProtocol));
			} else {
				getProtocolSpinner().setSelection(list.indexOf(defaultProtocol));
			}
			protocolAdapter.setEnableColor(true);
			getProtocolSpinner().setEnabled(true);			
		}
	}

	/**
	 * The target entry is the saved default spinner cipher id, or the server's default entry for
	 * the current protocol when none is saved. Both spinners get fresh adapters before that id is
	 * looked up.
	 */
	private void refreshPortAuthSpinner() {
		QualeLioServerSite qualeLioServerSite = getSelectedServerSite();
		List<SpinnerConfigCipher> cipherSpinnerList = SpinnerConfigCipher
				.getSpinnerConfigCipherList(qualeLioServerSite,
						getSelectedProtocol());
		SpinnerConfigCipher defaultSpinnerConfigCipher = SpinnerConfigCipher
				.getDefaultSpinnerConfigCipher(qualeLioServerSite,
						getSelectedProtocol());
		QualeLioPreferences pref = new QualeLioPreferences(getActivity());
		String spinnerCipher = pref.defaultSpinnerCipher();
		if (spinnerCipher == null) {
			spinnerCipher = defaultSpinnerConfigCipher.getCipherId();
		}
		PortAuthAdapter adapter = new PortAuthAdapter(getActivity()
				.getApplicationContext(), cipherSpinnerList);
		getPortAuthSpinner().setAdapter(adapter);
		CipherAdapter cipherAdapter = new CipherAdapter(getActivity()
				.getApplicationContext());
		getCipherSpinner().setAdapter(cipherAdapter);

		// If the id isn't offered for this protocol, CipherNotFound skips the selection, the
		// cipher list fill and the preference write.
		try {
			SpinnerConfigCipher spinnerCipherFound = qualeLioServerSite
					.getSpinnerCipher(getSelectedProtocol(), spinnerCipher);
			adapter.setSelection(getPortAuthSpinner(), spinnerCipherFound);
			cipherAdapter.setCipherNameListInSpinner(spinnerCipherFound);
			// Writing the id back turns a fallback default into the saved default for the next
			// refresh.
			pref.setDefaultSpinnerCipher(spinnerCipher);
			refreshCipherNameSelection();
		} catch (CipherNotFound e) {
			// Never mind this error and keep the currently selected one.
		}
	}

	/**
	 * Builds a new configuration object on each call and reads its server site list.
	 */
	private boolean hasAnyServers() {
		return !new QualeLioConfigImpl(getContext()).getServerSites().isEmpty();
	}

	/**
	 * Non-cancelable dialog. OK stores "showcipherwarning" as the inverse of the box, so a ticked
	 * box stores false and later connects skip the dialog; it then connects. Cancel only closes
	 * the dialog.
	 */
	private void showCipherWarningAlert() {
		View checkBoxView = View.inflate(getContext(),
				R.layout.donotshowagaincheckbox, null);
		final CheckBox checkBox = (CheckBox) checkBoxView.findViewById(R.id.checkbox);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.warning).setMessage(R.string.cipher_none)
				.setCancelable(false).setView(checkBoxView)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						PreferenceManager
								.getDefaultSharedPreferences(getContext())
								.edit()
								.putBoolean("showcipherwarning",
										!checkBox.isChecked()).commit();
						connect();
					}
				}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int arg1) {
						dialog.cancel();
					}
				});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();

	}

	/**
	 * Shows at most one of two rows. A dedicated IP takes precedence and shows its address.
	 * Otherwise a saved pinned IP shows with its checkbox, and struck through when disabled. With
	 * neither, both rows are hidden.
	 */
	private void updatePinnedIpStatus(QualeLioServerSite selectedServer) {
		if (selectedServer.hasDedicatedIp()) {
			this.getView().findViewById(R.id.start_dedicated_ip)
					.setVisibility(View.VISIBLE);
			this.getView().findViewById(R.id.status_pinned_ip)
					.setVisibility(View.GONE);

			getTextView(R.id.start_dedicated_ip_value).setText(
					InetAddresses.toAddrString(selectedServer.dedicatedIp()));
		} else if (hasPinnedIp(selectedServer.getId())) {
			this.getView().findViewById(R.id.start_dedicated_ip)
					.setVisibility(View.GONE);
			this.getView().findViewById(R.id.status_pinned_ip)
					.setVisibility(View.VISIBLE);

			TextView valuePinnedIp = getTextView(R.id.value_pinned_ip);
			valuePinnedIp.setText(getPinnedIp(selectedServer.getId()));
			if (isPinnedIpEnabled(selectedServer.getId())) {
				getCheckBox(R.id.chk).setChecked(true);
				// AND with the inverted flag clears only the strike-through bit; the OR below sets
				// it. Other paint flags are kept.
				valuePinnedIp
						.setPaintFlags(valuePinnedIp.getPaintFlags()
								& ~Paint.STRIKE_THRU_TEXT_FLAG);
			} else {
				getCheckBox(R.id.chk).setChecked(false);
				valuePinnedIp.setPaintFlags(valuePinnedIp.getPaintFlags()
						| Paint.STRIKE_THRU_TEXT_FLAG);
			}
		} else {
			this.getView().findViewById(R.id.status_pinned_ip)
					.setVisibility(View.GONE);
			this.getView().findViewById(R.id.start_dedicated_ip)
					.setVisibility(View.GONE);
		}
	}

	/**
	 * Fallback chain: the site with the saved default id, then the first configured site, then the
	 * shared null-object site when the list is empty.
	 */
	private QualeLioServerSite getSelectedServerSite() {
		try {
			QualeLioPreferences pref = new QualeLioPreferences(getContext());
			return new QualeLioConfigImpl(getContext())
					.getServerSiteForId(pref.defaultServer());
		} catch (ServerNotFound e1) {
			if (LOGGER.isDebugEnabled())
				LOGGER.debug("Default Server was not found. Taking the first in the list");
		}

		List<QualeLioServerSite> sites = new QualeLioConfigImpl(getContext())
				.getServerSites();
		if (!sites.isEmpty()) {
			return sites.get(0);
		} else {
			if (LOGGER.isDebugEnabled())
				LOGGER.debug("No servers found!");
			return NullQualeLioServerSite.getInstance();
		}
	}

	private Protocol getSelectedProtocol() {
		return (Protocol) getProtocolSpinner().getSelectedItem();
	}

	private SpinnerConfigCipher getSelectedConfigCipher() {
		return (SpinnerConfigCipher) getPortAuthSpinner().getSelectedItem();
	}

	/**
	 * Selects the saved cipher name in the cipher spinner. If it isn't listed, the first item is
	 * saved and selected; for example, a saved "X" against items ["A", "B"] saves "A" and selects
	 * index 0. An empty adapter returns early, leaving the button label and warning as they were.
	 */
	private void refreshCipherNameSelection() {
		QualeLioPreferences pref = new QualeLioPreferences(this.getContext());
		String selectionCipher = pref.getDefaultCipherName();

		CipherAdapter adapter = ((CipherAdapter) getCipherSpinner()
				.getAdapter());
		if (adapter.isEmpty()) {
			return;
		}

		boolean foundSelection = false;
		for (int a = 0; a < adapter.getCount(); a++) {
			if (adapter.getItem(a).equals(selectionCipher)) {
				// false asks the spinner not to animate the jump to the found position.
				getCipherSpinner().setSelection(a, false);
				foundSelection = true;
				break;
			}
		}
		if (!foundSelection) {
			selectionCipher = adapter.getItem(0);
			pref.setDefaultCipherName(selectionCipher);
			// Reset first selection
			getCipherSpinner().setSelection(0, false);
		}

		if (OpenVpnConfigCipher.selectedCipherNameIsNone(selectionCipher)) {
			getConnectButton().setText(R.string.connect_no_encryption);
			// INVISIBLE rather than GONE in the else branch keeps the warning's space reserved, so
			// the layout doesn't shift when the cipher changes.
			this.getView().findViewById(R.id.cipher_warning)
					.setVisibility(View.VISIBLE);
		} else {
			getConnectButton().setText(R.string.connect);
			this.getView().findViewById(R.id.cipher_warning)
					.setVisibility(View.INVISIBLE);
		}
	}

	private String getSelectedCipherName() {
		return (String) getCipherSpinner().getSelectedItem();
	}

	@Override
	public void onResume() {
		super.onResume();
		refresh();
		// The protocol spinner is rebuilt on each resume, so proxy preferences changed while the
		// fragment was paused take effect.
		setProtocolSpinner(getSelectedServerSite());

		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				broadcastReceiver,
				new IntentFilter("BROADCAST_CONFIG_WAS_UPDATED"));

		((QualeLioActivity) getActivity()).refreshCurrentFragment();
	}

	private void refresh() {
		getServersSelectLayout().setEnabled(hasAnyServers());
		getConnectButton().setEnabled(hasAnyServers());
		// refresh() can also run from the broadcast receiver; the power saving check is skipped
		// while there is no view.
		if (this.getView() != null)
			checkPowerSavingMode(this.getView());
	}

	@Override
	public void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
				broadcastReceiver);
	}

	@Override
	public void onDestroyView() {
		// Clears the listeners, which capture this fragment, before the base class tears the view
		// down.
		getServersSelectLayout().setOnClickListener(null);
		getProtocolSpinner().setOnItemSelectedListener(null);
		getPortAuthSpinner().setOnItemSelectedListener(null);
		getCipherSpinner().setOnItemSelectedListener(null);
		super.onDestroyView();
	}

	protected void showSettings() {
		Intent intent = new Intent();
		// The target activity is named by a string, so it is resolved only at run time;
		// startActivity throws ActivityNotFoundException if no such activity exists.
		intent.setClassName(this.getActivity(),
				"net.qualelio.openvpn.client.api14.QualeLioPreferenceActivity");
		startActivity(intent);
	}

	protected void showServerListAddingToStack() {
		((QualeLioActivity) getActivity()).showServerListFragmentAddingToStack();
	}

	/**
	 * Order matters. The spinner config is built from preferences and shuffled with
	 * randomizeConfigs. The saved cipher name is then mapped to a cipher id and saved as the
	 * default cipher. Only after that is the VPN service prepared and the connection started. A
	 * vanished combination shows a toast and aborts before preparation.
	 */
	protected void connect() {
		QualeLioPreferences pref = new QualeLioPreferences(this.getActivity());
		SpinnerConfigCipher configByCipherSpinner = SpinnerConfigCipher
				.getSpinnerConfigCipherFromPreferences(pref,
						getSelectedServerSite(), getSelectedProtocol());
		configByCipherSpinner.randomizeConfigs();
		try {
			pref.setDefaultCipher(configByCipherSpinner.getConfigByCipherName(
					pref.getDefaultCipherName()).getCipherId());
		} catch (CipherNotFound e) {
			Toast.makeText(this.getContext(),
					"Port/Auth - Cipher combination is no longer available. Please select another one.",
					Toast.LENGTH_SHORT).show();
			return;
		}
		// When preparation returns false, the connection isn't started from here.
		if (!prepareVpnService()) {
			return;
		}
		QualeLioServer.connect(getActivity(), getOpenVpnService());
	}

	private boolean prepareVpnService() {
		try {
			// The request code is the ordinal of PREPARE_VPN_SERVICE, so the activity's result
			// handling can tell this request apart.
			return ApiLevel.get().prepareVpnService(
					this.getActivity(),
					QualeLioActivity.ActivityResult.PREPARE_VPN_SERVICE
							.ordinal());
		} catch (ActivityNotFoundException e) {
			((QualeLioActivity) this.getActivity()).reportFatalError(e);
			return false;
		}
	}

	/**
	 * These view getters assume a live view; calling them outside onCreateView to onDestroyView
	 * would hit a null getView().
	 */
	private LinearLayout getServersSelectLayout() {
		return (LinearLayout) getView().findViewById(R.id.start_server);
	}

	private Spinner getProtocolSpinner() {
		return (Spinner) getView().findViewById(R.id.start_protocol);
	}

	private Spinner getPortAuthSpinner() {
		return (Spinner) getView().findViewById(R.id.start_port_auth);
	}

	private Spinner getCipherSpinner() {
		return (Spinner) getView().findViewById(R.id.start_cipher_spinner);
	}

	/**
	 * Each configure...IfExists method tolerates layouts that omit its button and then does
	 * nothing.
	 */
	private void configureRefreshButtonIfExists() {
		ImageButton refresh = (ImageButton) getView().findViewById(
				R.id.refresh_button);
		if (refresh == null) {
			return;
		}

		refresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WorkerService.updateConfig(getActivity()
						.getApplicationContext());
			}
		});
	}

	private void configureLegalInformationButtonIfExists() {
		Button legalInformationButton = (Button) getView().findViewById(
				R.id.legalInformationButton);
		if (legalInformationButton == null) {
			return;
		}
		legalInformationButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LegalFragment dialogFragment = new LegalFragment();
				dialogFragment.show(getActivity().getSupportFragmentManager(),
						LegalFragment.class.getName());
			}
		});
	}

	private void configureSettingsButtonIfExists() {
		Button settings = (Button) getView().findViewById(R.id.start_settings);
		if (settings == null) {
			return;
		}

		settings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSettings();
			}
		});
	}

	private Button getConnectButton() {
		return getButton(R.id.start_connect);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.connect_fragment, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The menu refresh does the same as the refresh button: it asks WorkerService to update
		// the configuration.
		if (id == R.id.action_refresh) {
			WorkerService.updateConfig(getActivity().getApplicationContext());
			return true;
		}
		if (id == R.id.action_settings) {
			showSettings();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * getPinnedIp returns "" when nothing is stored, so missing and empty both count as no pinned
	 * IP.
	 */
	private boolean hasPinnedIp(String id) {
		String pinnedIP = getPinnedIp(id);
		return pinnedIP != null && pinnedIP.length() > 0;
	}

	private void setPinnedIpEnabled(String id, boolean value) {
		PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
				.putBoolean(publicServerKey(id, "pinned-ip.enabled"), value)
				.commit();
	}

	private boolean isPinnedIpEnabled(String id) {

		return PreferenceManager.getDefaultSharedPreferences(getActivity())
				.getBoolean(publicServerKey(id, "pinned-ip.enabled"), false);
	}

	private String getPinnedIp(String id) {
		return PreferenceManager.getDefaultSharedPreferences(getActivity())
				.getString(publicServerKey(id, "pinned-ip"), "");
	}

	/**
	 * Both keys go together, so a pin saved again later starts disabled, because isPinnedIpEnabled
	 * defaults to false.
	 */
	private void removePinnedIp(String id) {
		PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
				.remove(publicServerKey(id, "pinned-ip"))
				.remove(publicServerKey(id, "pinned-ip.enabled")).commit();
	}

	/**
	 * Per-server preference key; for example id "abc" with key "pinned-ip" gives
	 * "public.abc.pinned-ip".
	 */
	private String publicServerKey(String id, String key) {
		return "public." + id + "." + key;
	}

	/**
	 * v is the fragment's root view. Tapping the row opens the server list on the back stack.
	 * Focus moves down to the protocol spinner.
	 */
	private void makeCustomServerSiteItem(View v, QualeLioServerSite site) {

		LinearLayout layout = getServersSelectLayout();
		layout.setNextFocusDownId(R.id.start_protocol);
		layout.setClickable(true);
		layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showServerListAddingToStack();
			}
		});

		ImageView flag = findImageView(v, R.id.server_item_flag);
		TextView country = findTextView(v, R.id.server_item_country);
		// A marquee only scrolls while the view is selected, hence setSelected(true) together with
		// horizontal scrolling.
		country.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		country.setHorizontallyScrolling(true);
		country.setSelected(true);

		TextView city = findTextView(v, R.id.server_item_city);
		ImageView isStealth = findImageView(v, R.id.server_item_is_stealth);
		ImageView isDediatedIp = findImageView(v,
				R.id.server_item_is_dedicated_ip);

		// Known ISO codes show their flag and localized name; any other code shows the empty flag
		// and the raw code text.
		if (IsoCountryCode.hasCountryCode(site.getCountryCode())) {
			IsoCountryCode isoCountryCode = IsoCountryCode.forIsoCode(site
					.getCountryCode());
			flag.setImageResource(isoCountryCode.flagId);
			country.setText(isoCountryCode.nameId);
		} else {
			flag.setImageResource(R.drawable.flag_empty);
			country.setText(site.getCountryCode());
		}

		String cityText = site.getCityName().trim();
		// A blank city, for example "  " after trim, is replaced by the dedicated IP address when
		// there is one. If both are empty, the city line is hidden.
		if (cityText.length() == 0) {
			if (site.hasDedicatedIp())
				cityText = InetAddresses.toAddrString(site.dedicatedIp());
			else
				cityText = "";
		}

		if (cityText.length() == 0) {
			city.setVisibility(View.GONE);
			city.setText("");
		} else {
			city.setVisibility(View.VISIBLE);
			city.setText(cityText);
		}

		if (site.isStealth()) {
			isStealth.setVisibility(View.VISIBLE);
		} else {
			isStealth.setVisibility(View.GONE);
		}

		if (site.hasDedicatedIp()) {
			isDediatedIp.setVisibility(View.VISIBLE);
		} else {
			isDediatedIp.setVisibility(View.GONE);
		}
	}

	/**
	 * Both helpers cast without checking, so a view of another type with that id throws
	 * ClassCastException.
	 */
	private static ImageView findImageView(View parent, int id) {
		return ((ImageView) parent.findViewById(id));
	}

	private static TextView findTextView(View parent, int id) {
		return ((TextView) parent.findViewById(id));
	}

}
