/*
 * Obtains the user's VPN consent, then starts the VPN service. On first creation with the
 * PREPARE_VPN_SERVICE action, it calls VpnService.prepare. If consent is still needed, it launches
 * the system dialog, using an enum ordinal as the request code. If consent was already given, it
 * calls onActivityResult itself with RESULT_OK. That makes onActivityResult the single place that
 * starts the service with the ENABLE action and finishes the activity.
 */
package de.pelrelin.android.openvpn.service.impl;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import de.pelrelin.android.openvpn.shared.util.apilevel.ApiLevel14;

import net.qualelio.openvpn.client.api14.QualeLioVpnService;

public class PreparingVPNServiceActivity extends Activity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // A non-null saved state means the activity was recreated, so the prompt is not shown a
        // second time.
        if(savedInstanceState == null) {
            Intent intent = getIntent();
            if (intent != null && intent.getAction() != null &&
                    intent.getAction().equals(PREPARE_VPN_SERVICE)) {
                // Have the system prompt the user to prepare VPN
                Intent prepareVPN = VpnService.prepare(getApplicationContext());
                if (prepareVPN != null) {
                    try {
                        // The result comes back to onActivityResult with this ordinal, 0, as its
                        // request code.
                        startActivityForResult(prepareVPN, ActivityResult.PREPARE_VPN_SERVICE.ordinal());
                    } catch (ActivityNotFoundException e) {
                        ApiLevel14.LOGGER.error("Don't know why but on preparing the VPNService the VpnService.prepare returns an intent that cannot be satisfied.", e);
                    }
                } else {
                    // Consent was already given, so this path goes through the same start logic
                    // without showing a dialog.
                    onActivityResult(ActivityResult.PREPARE_VPN_SERVICE.ordinal(), RESULT_OK, null);
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The bounds check keeps values() from being indexed with an unknown request code. A
        // dismissed dialog yields RESULT_CANCELED, which skips the start.
        if (0 <= requestCode && requestCode < ActivityResult.values().length && RESULT_OK == resultCode) {
            if (ActivityResult.values()[requestCode].preparedVpn()) {
                // Optimistic start
                Intent intent = new Intent(this, QualeLioVpnService.class);
                intent.setAction("QualeLio.Vpn.ENABLE");
                ApiLevel14.API_LEVEL.startServiceInForegroundIfNecessary(this, intent);
            }
        }
        // Reached for every result, including cancellation, so the activity closes after one
        // round.
        finish();
    }

    /**
     * Intent action that onCreate requires before prompting.
     */
    public static final String PREPARE_VPN_SERVICE = "PREPARE_VPN_SERVICE";


    /** Request codes used by PreparingVPNServiceActivity; the ordinal is the request code. */
    public enum ActivityResult {

        /**
         * Ordinal 0; this is the only constant that reports a prepared VPN.
         */
        PREPARE_VPN_SERVICE {
            @Override public boolean preparedVpn() { return true; }
        };

        /** Checks if the VPN service was prepared */
        public boolean preparedVpn() { return false; }

    }
}
