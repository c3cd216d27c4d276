/*
 * Keeps a current mock position in lat and lng and, while the feature is on, feeds it to both test
 * location providers. The constructor and preference changes turn the feature on or off.
 * startMockLocation subscribes to VPN state events and schedules a kind 0 TaskDispatcher on a
 * Timer, which reads lat and lng on each tick. onVpnStateEvent only rewrites lat and lng, so the
 * pushed position changes without touching the timer. Stopping reverses the start: it
 * unsubscribes, removes both test providers and cancels the timer.
 */
package net.qualelio.openvpn.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;

import androidx.preference.PreferenceManager;

import de.pelrelin.android.openvpn.service.models.VpnStateEvent;

import java.util.ArrayList;
import java.util.Timer;

import net.qualelio.openvpn.client.config.GetDefaultQualelioSite;
import net.qualelio.openvpn.client.config.MockLocationCoordinates;
import net.qualelio.openvpn.client.config.MockLocationCoordinatesList;
import net.qualelio.openvpn.client.config.QualeLioConfigImpl;
import net.qualelio.openvpn.client.preferences.QualeLioPreferences;
import net.qualelio.openvpn.client.util.IsoCountryCode;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * While the qualelio.mock.location preference is on, this pushes lat and lng to the network and
 * GPS test providers once per second. The coordinates follow the VPN state.
 */
public final class MockLocation implements SharedPreferences.OnSharedPreferenceChangeListener
    {
    public static final Logger LOGGER = LoggerFactory.getLogger(MockLocation.class);
    public static MockLocation instance = null;
    public final QualeLioApplication ctx;
    public final QualeLioPreferences preferences;
    /**
     * Each provider gets this object as a back reference. The stop path reaches the context
     * through it.
     */
    public final MockLocationProvider mockNetwork;
    public final MockLocationProvider mockGps;
    /**
     * Non-null only while mocking runs. Starting replaces it, and stopping cancels and clears it.
     */
    public Timer timer = null;
    public final GetDefaultQualelioSite getDefaultServer;
    /**
     * Volatile because onVpnStateEvent writes these on an EventBus background thread while the
     * Timer thread reads them.
     */
    public volatile double lat = 0.0;
    public volatile double lng = 0.0;

    public MockLocation(QualeLioApplication ctx)
    {
        // Android keeps preference listeners only weakly, so this object has to stay referenced
        // elsewhere to keep receiving changes.
        PreferenceManager.getDefaultSharedPreferences(ctx)
                .registerOnSharedPreferenceChangeListener(this);


        mockNetwork = new MockLocationProvider(this, LocationManager.NETWORK_PROVIDER);
        mockGps = new MockLocationProvider(this, LocationManager.GPS_PROVIDER);
        this.ctx = ctx;
        this.preferences = new QualeLioPreferences(ctx);
        this.getDefaultServer = new GetDefaultQualelioSite(preferences, new QualeLioConfigImpl(ctx));
        // Starts from the user's own stored location until a VPN event replaces it.
        Location myLocation = this.preferences.getMyLocation();
        this.lat = myLocation.getLatitude();
        this.lng = myLocation.getLongitude();
        // Resumes mocking at once when the preference is already on, without waiting for a change.
        if(this.preferences.prefs.getBoolean("qualelio.mock.location", false))
        {
            this.startMockLocation();
        }
    }


    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        // Only the on/off switch is handled here. The coordinate choice is read on the next VPN
        // event.
        if( key.equals("qualelio.mock.location"))
        {
            if( this.preferences.prefs.getBoolean("qualelio.mock.location", false))
            {
                this.startMockLocation();
            }
            else
            {
                LOGGER.info("Stop Mock location");
                // Unsubscribing stops VPN events from moving the position while mocking is off.
                EventBus.getDefault().unregister(this);
                try
                {
                    LocationManager locationManager = (LocationManager) this.mockNetwork.mockLocation.ctx
                            .getSystemService(Context.LOCATION_SERVICE);
                    try
                    {
                        // An IllegalArgumentException means the provider was not registered. It is
                        // ignored so that stopping still goes on.
                        locationManager.removeTestProvider(this.mockNetwork.provider);
                    }
                    catch (IllegalArgumentException e)
                    {
                        // provider was not registered
                    }
                }
                catch (SecurityException e)
                {
                    // A SecurityException is only logged, and the GPS provider and the timer are
                    // still handled below.
                    LOGGER.error("Can not remove mocked location, was the option enabled in developer settings?", e);
                }
                try
                {
                    LocationManager locationManager = (LocationManager) this.mockGps.mockLocation.ctx
                            .getSystemService(Context.LOCATION_SERVICE);
                    try
                    {
                        locationManager.removeTestProvider(this.mockGps.provider);
                    }
                    catch (IllegalArgumentException e)
                    {
                        // provider was not registered
                    }
                }
                catch (SecurityException e)
                {
                    LOGGER.error("Can not remove mocked location, was the option enabled in developer settings?", e);
                }
                // Cancelled last. A tick that runs between the removals and this cancel fails
                // inside TaskDispatcher, which catches and logs the exception.
                if(this.timer != null)
                {
                    this.timer.cancel();
                    this.timer = null;
                }
            }
        }
    }

    /**
     * Runs on an EventBus background thread, which keeps the config read and the list building off
     * the UI thread. States that are neither connected nor disconnected leave lat and lng as they
     * are.
     */
    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onVpnStateEvent(VpnStateEvent vpnStateEvent)
    {
        if ( vpnStateEvent.isConnected )
        {
            SharedPreferences pref = this.preferences.prefs;

            String currentMockLocation = pref.getString("qualelio.mock.location.coordinates", "server_coordinates");

            // The default value selects the site location of the current default server. Any other
            // value is a key into the mock-location list.
            if("server_coordinates".equals(currentMockLocation))
            {
                // The configuration may have been installed or updated since the app started.
                getDefaultServer.qualeLioConfig.readCurrentConfigProperties();
                Location serverSiteLocation = getDefaultServer.execute().getServerSiteLocation();
                this.lat = serverSiteLocation.getLatitude();
                this.lng = serverSiteLocation.getLongitude();
            }
            else
            {
                // Build location list (just in time), return a default location if none matches
                MockLocationCoordinatesList mockLocationList = new MockLocationCoordinatesList(this.ctx, pref);
                String selectedLocation = pref.getString("qualelio.mock.location.coordinates", "server_coordinates");
                ArrayList<MockLocationCoordinates> locations = mockLocationList.locations;
                // Loop for equality
                int n = locations.size();
                MockLocationCoordinates mockLocationCoordinates = null;
                // Linear search in which the first matching key wins. An unknown key falls through
                // to 0.0, 0.0 below.
                for (int i = 0 ; i < n ; i ++ )
                {
                    if ( locations.get(i).getKey().equals(selectedLocation) ) {
                        mockLocationCoordinates = locations.get(i);
                        break;
                    }
                }
                if ( mockLocationCoordinates == null )
                {
                    // Not found a matching position
                    MockLocationCoordinatesList.LOGGER.warn("Warning: try to get a not existing location. Return default location (0.0, 0.0)");
                    mockLocationCoordinates = new MockLocationCoordinates(IsoCountryCode.NULL, "", 0.0, 0.0, false);
                }
                this.lat = mockLocationCoordinates.latitude;
                this.lng = mockLocationCoordinates.longitude;
            }
        }
        else if ( vpnStateEvent.isDisconnected )
        {
            // Disconnecting returns to the user's own stored location, as in the constructor.
            Location myLocation = this.preferences.getMyLocation();
            this.lat = myLocation.getLatitude();
            this.lng = myLocation.getLongitude();
        }
    }


    /**
     * Subscribes first, then registers both providers, then creates the timer, so the first tick
     * at delay 0 finds the providers in place.
     */
    public final void startMockLocation()
    {
        LOGGER.info("Start Mock location");
        EventBus.getDefault().register(this);
        this.mockNetwork.registerLocationProvider();
        this.mockGps.registerLocationProvider();
        // Any running timer is cancelled first so that only one timer pushes positions.
        if(this.timer != null)
        {
            if(this.timer != null) {
                this.timer.cancel();
                this.timer = null;
            }
        }
        this.timer = new Timer();
        // Kind 0 makes TaskDispatcher push this object's lat and lng. It runs at once and then
        // every 1000 ms at a fixed rate.
        this.timer.scheduleAtFixedRate(new TaskDispatcher(0, this), 0, 1000);
    }
}
