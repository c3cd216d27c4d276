/*
 * Shows the state of the VPN connection: network state, local, remote and public IPs, byte
 * counters, TLS version, and the details of the selected server site, cipher and protocol. On
 * resume it registers for public-IP broadcasts and loads the server site from preferences into
 * serverSite. It then fills the views from the service status, and callbacks from the listener
 * base class keep them current while the fragment is resumed. The remote-IP row can pin the
 * current remote IP per server site in the default shared preferences. A lookup of the public IP
 * goes through WorkerService whenever a non-empty local IP is set while resumed, and when the
 * refresh menu item or refresh button is used.
 */
package net.qualelio.openvpn.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.net.InetAddresses;

import de.pelrelin.android.openvpn.service.api.OpenVpnDaemonState;
import de.pelrelin.android.openvpn.service.api.OpenVpnNetworkState;
import de.pelrelin.android.openvpn.service.api.OpenVpnState;
import de.pelrelin.android.openvpn.shared.R;
import de.pelrelin.android.openvpn.shared.util.apilevel.ApiLevel;

import java.util.concurrent.atomic.AtomicBoolean;

import net.qualelio.openvpn.client.config.OpenVpnConfigCipher;
import net.qualelio.openvpn.client.config.ServerNotFound;
import net.qualelio.openvpn.client.config.QualeLioConfig;
import net.qualelio.openvpn.client.config.QualeLioConfigImpl;
import net.qualelio.openvpn.client.config.QualeLioServerSite;
import net.qualelio.openvpn.client.customviews.BatterySavingActiveWarningView;
import net.qualelio.openvpn.client.util.IsoCountryCode;
import net.qualelio.openvpn.client.util.TextViewUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatusFragment extends ListenerFragment
{
    private static final Logger LOGGER = LoggerFactory.getLogger(StatusFragment.class);
    /**
     * Placeholder shown wherever no value is known; showPFSandTLSInfo also compares the incoming
     * TLS text against it.
     */
    private final String NA = "n/a";
    /**
     * Set by showStaticInfo on each resume and null when the lookup failed; it picks the remote-IP
     * label and scopes the pinned-IP preference keys, all of which fall back to defaults when it
     * is null.
     */
    private QualeLioServerSite serverSite = null;

    /**
     * Registered only between onResume and onPause for BROADCAST_PUBLIC_IP intents; the isResumed
     * check also drops any delivery that arrives outside that window.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(!isResumed()) {
                return;
            }

            String publicIp = intent.getStringExtra("EXTRA_PUBLIC_IP");

            // When the public IP equals the displayed remote IP, the public IP field keeps its
            // text and TextViewUtil configures the view instead; any other value replaces the
            // field text.
            if(getTextView(R.id.status_remoteIp).getText().equals(publicIp)) {
                TextViewUtil.configureVerifiedLinkOrString(getView(), getContext());
            } else {
                getTextView(R.id.status_publicIp).setText(publicIp);
            }
        }
    };

    private final AtomicBoolean whatIsMyIpIsActive = new AtomicBoolean(false);

    public StatusFragment()
    {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The options menu with the refresh action is only requested on devices that do not behave
        // like a television.
        if (!ApiLevel.get().behavesLikeTelevision(getContext()))
            setHasOptionsMenu(true);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.status, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // configure pin-checkbox to pin or unpin the current remote ip
        getCheckBox(R.id.status_remoteIpPin).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // getRemoteIp returns "" when the service is not started, so clicks are ignored
                // unless the service reports a parseable IP literal.
                String remoteIp = getRemoteIp();
                if(remoteIp == null) return;
                if(!InetAddresses.isInetAddress(remoteIp)) return;

                CheckBox checkBox = (CheckBox) v;
                // Checking stores the current remote IP and enables pinning; unchecking only
                // clears the enabled flag, so the stored IP stays in preferences. updateRemoteIp
                // then redraws the row from those preferences.
                if(checkBox.isChecked()) {
                    setPinnedIp(remoteIp);
                } else {
                    setPinnedIpEnabled(false);
                }
                updateRemoteIp(remoteIp);
            }
        });

        final int LOADER_PUBLIC_IP = 0;
        //noinspection unchecked
        getLoaderManager().initLoader(LOADER_PUBLIC_IP, null, new LoaderManager.LoaderCallbacks()
        {
            @Override
            public Loader onCreateLoader(int id, Bundle args)
            {
                return new Loader<>(getContext());
            }

            @Override
            public void onLoadFinished(Loader loader, Object data)
            {
            }

            @Override
            public void onLoaderReset(Loader loader)
            {
            }
        });

        configureRefreshButtonIfExists();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Paired with the unregister in onPause so the receiver is never registered twice.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, new IntentFilter("BROADCAST_PUBLIC_IP"));

        // Must run before setIps because it assigns serverSite, which updateRemoteIp reads to
        // choose between the remote, dedicated and pinned labels.
        showStaticInfo();
        OpenVpnState openVpnState = getOpenVpnService().getStatus();
        if(openVpnState.isStarted()) {
            setState(openVpnState.getNetworkState());
            showPFSandTLSInfo(openVpnState.getTlsInformation());
            setIps(openVpnState.getLocalIp(), openVpnState.getRemoteIp());
            setByteCount(openVpnState.getBytesReceived(), openVpnState.getBytesSent());
        } else {
            setState(OpenVpnNetworkState.UNKNOWN);
            hideStaticInfo();
            setIps("", "");
            setByteCount(0, 0);
        }
        checkBatterySaverMode();
        ((QualeLioActivity)getActivity()).refreshCurrentFragment();
    }

    /**
     * Protected and non-final, so a subclass can override it to supply another config;
     * showStaticInfo resolves the server site through it.
     */
    protected QualeLioConfig getQualeLioConfig(Context context) {
        return new QualeLioConfigImpl(context);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
    }

    @Override
    protected void onDaemonStateChanged(OpenVpnDaemonState openVpnDaemonState)
    {
        super.onDaemonStateChanged(openVpnDaemonState);
    }

    @Override
    protected void onNetworkStateChanged(OpenVpnNetworkState oldState, OpenVpnNetworkState newState, long linkMTU, String remoteProcess, String localIp, String remoteIp, String tlsInformation)
    {
        super.onNetworkStateChanged(oldState, newState, linkMTU, remoteProcess, localIp, remoteIp, tlsInformation);
        // While paused, views are left alone; the next onResume reads the full status from the
        // service again.
        if(!isResumed()) return;

        showPFSandTLSInfo(tlsInformation);
        setState(newState);
        setIps(localIp, remoteIp);
    }

    /**
     * Only CONNECTED gets green text and the connect icon; every other state, including UNKNOWN,
     * is shown red with the disconnect icon.
     */
    private void setState(OpenVpnNetworkState status)
    {
        TextView textView = getTextView(R.id.status_status);
        textView.setText(getContext().getString(status.getHumanReadableNetworkState()));
        if(status==OpenVpnNetworkState.CONNECTED)
        {
            textView.setTextColor(ColorStateList.valueOf(Color.GREEN));
            textView.setCompoundDrawablesWithIntrinsicBounds(null, null, getContext().getResources().getDrawable(R.drawable.connect_circle), null);
        }
        else
        {
            textView.setTextColor(Color.RED);
            textView.setCompoundDrawablesWithIntrinsicBounds(null, null, getContext().getResources().getDrawable(R.drawable.disconnect_circle), null);
        }
        checkBatterySaverMode(status);
    }

    /**
     * The battery-saver warning is re-evaluated only on CONNECTING and RECONNECTING; other
     * transitions leave it as last set.
     */
    private void checkBatterySaverMode(OpenVpnNetworkState status) {
        switch (status) {
            case CONNECTING:
            case RECONNECTING:
                checkBatterySaverMode();
                break;
            default:
                /* NOP */
        }
    }

    private void checkBatterySaverMode() {
        // The warning view exists only in some layouts, so a missing view means nothing to update.
        View view = getView().findViewById(R.id.batterysaverwarning_id);
        if(view == null)
            return;
        BatterySavingActiveWarningView batterySavingActiveWarningView =
                (BatterySavingActiveWarningView) view;

        if(!ApiLevel.get().checkForPowerSavingMode(getActivity())) {
            batterySavingActiveWarningView.hideWarning();
        } else {
            batterySavingActiveWarningView.showWarning();
        }
    }

    private void setIps(String localIp, String publicIp)
    {
        getTextView(R.id.status_localIp).setText(localIp);
        updateRemoteIp(publicIp);

        // The old public IP is cleared on every call, so a stale address is never shown next to
        // new local and remote IPs.
        getTextView(R.id.status_publicIp).setText(NA);

        // only query the public ip while the fragment is resumed
        if(!isResumed()) return;

        // An empty local IP means no tunnel address yet, so the public IP stays "n/a" and no
        // lookup starts.
        if(TextUtils.isEmpty(localIp)) {
            return;
        }

        getTextView(R.id.status_publicIp).setText(R.string.detecting);
        WorkerService.queryPublicIp(getActivity());
    }

    private void updateRemoteIp(String remoteIp)
    {
        if (serverSite == null)
        {
            updateRemoteIp(View.VISIBLE, false, "Remote IP:", NA, remoteIp);
        }
        else if (serverSite.hasDedicatedIp())
        {
            updateRemoteIp(View.INVISIBLE, false, "Dedicated IP:", InetAddresses.toAddrString(serverSite.dedicatedIp()), remoteIp);
        }
        else
        {
            if (isPinnedIpEnabled())
            {
                updateRemoteIp(View.VISIBLE, true, "Pinned IP:", getPinnedIp(), remoteIp);
            }
            else
            {
                updateRemoteIp(View.VISIBLE, false, "Remote IP:", NA, remoteIp);
            }
        }
    }

    private void updateRemoteIp(int visible, boolean pinnedIp, String remoteIpLabel, String remoteIpIp, String remoteIp)
    {
        CheckBox remoteIpPin = getCheckBox(R.id.status_remoteIpPin);
        TextView remoteIpLabelView = getTextView(R.id.status_remoteIpLabel);
        TextView remoteIpIpView = getTextView(R.id.status_remoteIp);

        // Guava's isInetAddress only parses IP literals and does no DNS lookup, so a host name or
        // an empty string leaves the checkbox disabled.
        boolean validIp = remoteIp != null && InetAddresses.isInetAddress(remoteIp);
        remoteIpPin.setEnabled(validIp);
        remoteIpPin.setVisibility(visible);
        // The checked state is rewritten from the pinnedIp argument on every refresh, so it always
        // mirrors the stored preference rather than the last click.
        remoteIpPin.setChecked(pinnedIp);
        remoteIpLabelView.setText( remoteIpLabel );
        // The live remote IP wins; the fallback text is used only when remoteIp is null or empty.
        remoteIpIpView.setText((remoteIp != null && remoteIp.length() != 0 ? remoteIp : remoteIpIp));
    }

    private String getRemoteIp()
    {
        OpenVpnState openVpnState = getOpenVpnService().getStatus();
        return (openVpnState.isStarted() ? openVpnState.getRemoteIp() : "");
    }

    private void setPinnedIpEnabled(boolean enabled)
    {
        if(serverSite == null) return;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // commit() writes synchronously so that the read in updateRemoteIp, which the click
        // handler calls next, sees the new value.
        preferences.edit().putBoolean(publicServerKey(serverSite.getId(), "pinned-ip.enabled"), enabled).commit();
    }

    private boolean isPinnedIpEnabled()
    {
        if(serverSite ==null) return false;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        return preferences.getBoolean(publicServerKey(serverSite.getId(), "pinned-ip.enabled"), false);
    }

    private String getPinnedIp()
    {
        if(serverSite == null) return "";
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        return preferences.getString(publicServerKey(serverSite.getId(), "pinned-ip"), "");
    }

    private void setPinnedIp(String remoteIp)
    {
        if(serverSite == null) return;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        preferences.edit().putString(publicServerKey(serverSite.getId(), "pinned-ip"), remoteIp).commit();
        // The IP and the enabled flag are stored as two separate commits, with the IP written
        // first.
        setPinnedIpEnabled(true);
    }

    private String publicServerKey(String serverSiteId, String key)
    {
        // Example: site id "abc" with key "pinned-ip" gives "public.abc.pinned-ip", so each server
        // site keeps its own pin.
        return "public." + serverSiteId + "." + key;
    }

    @Override
    protected void onByteCountChanged(long byteInCount, long byteOutCount)
    {
        super.onByteCountChanged(byteInCount, byteOutCount);
        setByteCount(byteInCount, byteOutCount);

    }

    protected void showPFSandTLSInfo(String tlsInfo)
    {
        LOGGER.debug("TLS info: " + tlsInfo);
        // The tlsInfo argument is only logged; PFS is judged by the presence of "DHE-" or "EDHE-"
        // in it.
        if(tlsInfo.equals(NA)) {
            LOGGER.debug("PFS     : " + NA);
        } else {
            LOGGER.debug("PFS     : " + ((tlsInfo.contains("DHE-") || tlsInfo.contains("EDHE-")) ? "Yes" : "No"));
        }
        OpenVpnState openVpnState = getOpenVpnService().getStatus();
        TextView tlsVersionView = (TextView) getTextView(R.id.tls_version);
        // The displayed version is taken from the service status, not from the argument. "1.2" is
        // tested before "1.3", and any text containing neither shows "n/a".
        if(openVpnState.getTlsInformation().contains("1.2")) {
          tlsVersionView.setText("1.2");
        } else if(openVpnState.getTlsInformation().contains("1.3")) {
          tlsVersionView.setText("1.3");
        } else {
          tlsVersionView.setText(NA);
        }
    }

    private void setByteCount(long byteInCount, long byteOutCount)
    {
        // Counters are formatted in binary units, for example 1536 bytes as " 1.5 KiB".
        getTextView(R.id.status_sent).setText(humanReadableByteCount(byteOutCount, false));
        getTextView(R.id.status_received).setText(humanReadableByteCount(byteInCount, false));
    }

    /**
     * Values below the unit, including negatives, are returned as plain bytes ("512 B"). Otherwise
     * exp is the integer base-unit logarithm: 1536 gives log(1536)/log(1024) ≈ 1.06, so exp 1,
     * prefix "Ki" and 1536/1024 = 1.5. The prefix string covers exponents 1 to 6, which is enough
     * for any long because Long.MAX_VALUE is below 1024^7.
     */
    private static String humanReadableByteCount(long bytes, boolean si)
    {
        int unit = si ? 1000 : 1024;
        if(bytes < unit) return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
        return String.format("%4.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.status_fragment, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if(item.getItemId()==R.id.action_refresh)
        {
            // The same action as the optional refresh button; the lookup uses the application
            // context, so it does not hold on to the activity.
            getTextView(R.id.status_publicIp).setText("Detecting...");
            WorkerService.queryPublicIp(getActivity().getApplicationContext());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showStaticInfo()
    {
        if(LOGGER.isDebugEnabled()) LOGGER.debug("Showing static server info");
        Context context = getActivity().getApplicationContext();
        QualeLioPreferences preferences = new QualeLioPreferences(context);

        // Reads the selected server id, protocol and cipher from preferences; the cipher name is
        // shown as is, while the id is matched against the site's ciphers.
        String serverSiteId = preferences.defaultServer();
        QualeLioServerSite.Protocol protocol = preferences.defaultProtocol();
        String selectedCipherId = preferences.defaultCipher();
        String selectedCipherName = preferences.getDefaultCipherName();

        try
        {
            // If ServerNotFound is thrown, the assignment does not happen and serverSite is
            // cleared in the catch block.
            serverSite = getQualeLioConfig(context).getServerSiteForId(serverSiteId);
            configureStaticInfo(serverSite, protocol, selectedCipherId, selectedCipherName);
        }
        catch (ServerNotFound e)
        {
            LOGGER.error("Error selecting serverSiteId", e);
            serverSite = null;
            // Clearing serverSite also disables the pinned-IP logic, so the remote-IP row falls
            // back to the plain "Remote IP:" label.
            Toast.makeText(context, "Server is no longer available. Please select another one.", Toast.LENGTH_SHORT).show();
            hideStaticInfo();
        }
    }

    /**
     * Resets the site-dependent fields to "n/a" and hides the stealth marker; the auth row and the
     * cipher warning keep whatever they showed before.
     */
    private void hideStaticInfo()
    {
        if(LOGGER.isDebugEnabled()) LOGGER.debug("Hiding static server info");
        ImageView status_flag = getImageView(R.id.status_flag);
        TextView status_country = getTextView(R.id.status_country);
        TextView status_city = getTextView(R.id.status_city);
        View status_is_stealth = getView().findViewById(R.id.status_is_stealth);
        TextView status_cipher = getTextView(R.id.status_cipher);
        TextView status_protocol = getTextView(R.id.status_protocol);

        status_flag.setImageResource(R.drawable.flag_empty);
        status_country.setText(NA);
        status_city.setText(NA);
        status_is_stealth.setVisibility(View.GONE);
        status_cipher.setText(NA);
        status_protocol.setText(NA);
    }

    private void configureStaticInfo(QualeLioServerSite serverSite, QualeLioServerSite.Protocol protocol, String selectedCipherId, String selectedCipherName)
    {
        ImageView status_flag = getImageView(R.id.status_flag);
        TextView status_country = getTextView(R.id.status_country);
        TextView status_city = getTextView(R.id.status_city);
        View status_is_stealth = getView().findViewById(R.id.status_is_stealth);
        TextView status_cipher = getTextView(R.id.status_cipher);
        View status_auth_row = getView().findViewById(R.id.status_auth_row);
        TextView status_auth = getTextView(R.id.status_auth);
        TextView status_protocol = getTextView(R.id.status_protocol);

        // Known ISO codes get a flag and a localized country name; any other code is shown as raw
        // text next to the empty flag.
        if (IsoCountryCode.hasCountryCode(serverSite.getCountryCode()))
        {
            IsoCountryCode isoCountryCode = IsoCountryCode.forIsoCode(serverSite.getCountryCode());
            status_flag.setImageResource(isoCountryCode.flagId);
            status_country.setText(isoCountryCode.nameId);
        }
        else
        {
            status_flag.setImageResource(R.drawable.flag_empty);
            status_country.setText(serverSite.getCountryCode());
        }

        // A blank or whitespace-only city hides the city view completely rather than leaving an
        // empty line.
        if (serverSite.getCityName().trim().length() == 0)
        {
            status_city.setVisibility(View.GONE);
            status_city.setText("");
        }
        else
        {
            status_city.setVisibility(View.VISIBLE);
            status_city.setText(serverSite.getCityName());
        }

        if (serverSite.isStealth())
        {
            status_is_stealth.setVisibility(View.VISIBLE);
        }
        else
        {
            status_is_stealth.setVisibility(View.GONE);
        }

        // Searches the ciphers the site supports for the chosen protocol. If none has the selected
        // id, the cipher, auth and warning views keep their previous content.
        for (OpenVpnConfigCipher cipher : serverSite.supportedCiphers(protocol))
        {
            if(cipher.getCipherId().equals(selectedCipherId))
            {
                // The warning becomes visible when the selected cipher name denotes no cipher;
                // INVISIBLE keeps its space so the row does not shift.
                if (OpenVpnConfigCipher.selectedCipherNameIsNone(selectedCipherName))
                {
                    getView().findViewById(R.id.cipher_warning_status).setVisibility(View.VISIBLE);
                }
                else
                {
                    getView().findViewById(R.id.cipher_warning_status).setVisibility(View.INVISIBLE);
                }

                status_cipher.setText(selectedCipherName);
                if (cipher.hasAuth())
                {
                    status_auth_row.setVisibility(View.VISIBLE);
                    status_auth.setText(cipher.getAuth());
                }
                else
                {
                    status_auth_row.setVisibility(View.GONE);
                }
                // A stealth cipher can turn the stealth marker on even for a site that is not
                // stealth, but never hides it.
                if (cipher.isStealth())
                {
                    status_is_stealth.setVisibility(View.VISIBLE);
                }
                break;
            }
        }

        // Shows the enum constant name of the protocol.
        status_protocol.setText(protocol.name());
    }

    private void configureRefreshButtonIfExists()
    {
        // Only some layouts contain this button; without it, refresh is reachable through the
        // options menu.
        ImageButton refreshButton = (ImageButton) getView().findViewById(R.id.refresh_button);
        if(refreshButton == null) {
            return;
        }
        refreshButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                getTextView(R.id.status_publicIp).setText("Detecting...");
                WorkerService.queryPublicIp(getActivity().getApplicationContext());
            }
        });
    }
}
