/*
 * Adds startup work to the app's base activity. It registers the connection-status notification
 * channel with a localized name and description, then logs whether the device is a TV and whether
 * it has a finger touchscreen. It also handles the menu entry that shows the legal information
 * fragment and passes every other item to the parent.
 */
package net.qualelio.openvpn.client.api14;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;

import de.pelrelin.android.openvpn.shared.util.apilevel.ApiLevel14;

import net.qualelio.openvpn.client.R;
import net.qualelio.openvpn.client.screens.legal.LegalFragment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class QualeLioActivity extends net.qualelio.openvpn.client.QualeLioActivity {

    public final static Logger LOGGER = LoggerFactory.getLogger(QualeLioActivity.class);

	@Override
	public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ApiLevel14.API_LEVEL.setNotificationChannel(this,
                getString(R.string.notification_channel_connection_status_name),
                getString(R.string.notification_channel_connection_status_description));

        boolean isTv = ApiLevel14.isTelevision(this);
        if(isTv){
            LOGGER.debug("Running on a TV Device");
        } else {
            LOGGER.debug("Running on a non-TV Device");
        }

        // Only a finger touchscreen counts; stylus and no-touch configurations are logged as
        // non-touchscreen.
        boolean isTouchScreen = getResources().getConfiguration().touchscreen == Configuration.TOUCHSCREEN_FINGER;
        if(isTouchScreen){
            LOGGER.debug("Running on a TouchScreen Device");
        } else {
            LOGGER.debug("Running on a non-TouchScreen Device");
        }
	}

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_show_legal_information) {
            showFragment(new LegalFragment(), true);
            // Returning true marks the item as consumed so the parent does not handle it as well.
            return true;

        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}
