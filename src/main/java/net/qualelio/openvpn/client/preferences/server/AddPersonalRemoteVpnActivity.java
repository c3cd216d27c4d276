/*
 * Lets the user add a WireGuard peer by scanning a QR code or picking a configuration file, and
 * then confirm it in a dialog before it is added to the list adapter. onCreate wires both buttons:
 * the scan is launched with request code 1 and the document picker with request code 2. Both
 * results arrive in onActivityResult, which parses the text or stream into a
 * WireGuardClientConfiguration and hands it to showConfirmationDialog. The adapter built in
 * onCreate from the default shared preferences is the state the dialog's OK button adds to, so
 * onCreate must have run before any dialog is confirmed.
 */
package net.qualelio.openvpn.client.preferences.server;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputLayout;
import com.google.zxing.integration.android.IntentIntegrator;

import de.pelrelin.android.openvpn.shared.util.Util;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;

import net.qualelio.openvpn.client.ProtocolAdapter;
import net.qualelio.openvpn.client.R;
import net.qualelio.openvpn.client.util.IsoCountryCode;
import net.qualelio.openvpn.client.wgutil.PersonalRemoteVpnServer;
import net.qualelio.openvpn.client.wgutil.WireGuardClientConfiguration;
import net.qualelio.openvpn.client.wgutil.WireGuardException;
import net.qualelio.openvpn.client.wgutil.WireGuardKeyPair;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddPersonalRemoteVpnActivity extends AppCompatActivity {

    public static final Logger LOGGER = LoggerFactory.getLogger(AddPersonalRemoteVpnActivity.class);

    /**
     * List adapter over the saved personal servers; it is assigned in onCreate and appended to by
     * the confirmation dialog's OK button.
     */
    public PersonalRemoteVpnServerAdapter adapter;

    /**
     * Builds a one-off dialog for a parsed configuration. The address field is filled from the
     * peer endpoint and disabled, so the user can choose only the country and the comment. OK
     * turns those choices plus the configuration into a PersonalRemoteVpnServer and adds it to the
     * adapter; Cancel dismisses without adding anything.
     */
    public void showConfirmationDialog(WireGuardClientConfiguration configuration) {
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.personal_remote_vpn_preference_dialog);

        Spinner serverCountrySpinner = dialog.findViewById(R.id.server_country_spinner);
        ArrayAdapter<IsoCountryCode> countryAdapter = new ProtocolAdapter(this, 2);
        serverCountrySpinner.setAdapter(countryAdapter);

        TextInputLayout serverAddress = dialog.findViewById(R.id.til_server_address);
        serverAddress.getEditText().setText(configuration.wgPeer.endpoint.get().toString());
        serverAddress.getEditText().setEnabled(false);
        TextInputLayout comment = dialog.findViewById(R.id.til_server_comment);

        Button ok = dialog.findViewById(R.id.ok);
        ok.setOnClickListener(v -> {
            // The selected spinner item is cast to IsoCountryCode because the adapter set on the
            // spinner above is typed for that class.
            PersonalRemoteVpnServer server = new PersonalRemoteVpnServer(
                    (IsoCountryCode) serverCountrySpinner.getSelectedItem(),
                    comment.getEditText().getText().toString(),
                    configuration
            );
            adapter.add(server);
            LOGGER.debug("Personal Remote Vpn saved");
            dialog.dismiss();
        });


        Button cancel = dialog.findViewById(R.id.cancel);
        cancel.setOnClickListener(v -> dialog.dismiss());

        dialog.show();
    }




    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LOGGER.debug("requestCode {}", requestCode);
        if (requestCode == 1) {
            // QR Scan
            if (resultCode == RESULT_OK) {
                LOGGER.debug("WireGuard QR scanned");
                // The scanner returns the QR text under the SCAN_RESULT extra. It is parsed with
                // the method that skips the key check, and a missing public key is derived from
                // the interface's private key before the dialog is shown.
                String intentResult = data.getStringExtra("SCAN_RESULT");
                try {
                    WireGuardClientConfiguration configuration = WireGuardClientConfiguration.parseWireGuardConfigurationWithoutKeyCheck(intentResult);
                    WireGuardKeyPair keyPair = configuration.wgInterface.keyPair;
                    if (keyPair.publicKey == null) {
                        keyPair.publicKey = keyPair.generatePublicKeyFromPrivateKey(this);
                    }
                    showConfirmationDialog(configuration);
                } catch (WireGuardException e) {
                    LOGGER.error("WireGuard configuration is not valid");
                    Toast.makeText(this, R.string.wireguard_config_malformed, Toast.LENGTH_LONG).show();
                }
            } else if (resultCode == RESULT_CANCELED) {
                LOGGER.debug("WireGuard QR scan cancelled");
            }
        } else if(requestCode == 2) {
            if (resultCode == RESULT_OK) {
                if(data != null) {
                    Uri uri = data.getData();
                    try {
                        // The stream is handed to Util.closeQuietly in the finally block whether
                        // parsing succeeds or throws.
                        InputStream uin = getContentResolver().openInputStream(uri);
                        try {
                            // File imports use the key-checking parser, unlike the QR path, and
                            // pass this activity as context.
                            WireGuardClientConfiguration wireGuardClientConfiguration = WireGuardClientConfiguration.parseWireGuardConfigurationWithKeyCheck(this, uin);
                            showConfirmationDialog(wireGuardClientConfiguration);
                        } catch (WireGuardException e) {
                            LOGGER.error("WireGuard configuration is not valid");
                            Toast.makeText(this, R.string.wireguard_config_malformed, Toast.LENGTH_LONG).show();
                        } finally {
                            Util.closeQuietly(uin);
                        }

                    } catch (FileNotFoundException e) {
                        // A URI that cannot be opened is reported with the same
                        // malformed-configuration toast as a parse error.
                        LOGGER.error("File not found {}", uri.getPath(), e);
                        Toast.makeText(this, R.string.wireguard_config_malformed, Toast.LENGTH_LONG).show();
                    }
                }  else {
                    // A successful result that carries no Intent also gets the
                    // malformed-configuration toast.
                    LOGGER.warn("No data found");
                    Toast.makeText(this, R.string.wireguard_config_malformed, Toast.LENGTH_LONG).show();
                }

            } else if (resultCode == RESULT_CANCELED) {
                LOGGER.debug("WireGuard config select cancelled");
            }
        }

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.personal_remote_vpn_fragment);

        Button add_qr = findViewById(R.id.personalremotevpn_add_qr);
        // Without a camera the QR button stays in the layout but is disabled.
        if(getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            add_qr.setOnClickListener((v) -> {
                IntentIntegrator scankey = new IntentIntegrator(this);
                // Only QR codes are accepted. They are scanned in the app's own capture activity
                // with rotation allowed, and request code 1 routes the result to the QR branch of
                // onActivityResult.
                Collection<String> fmts = new ArrayList<>();
                fmts.add("QR_CODE");
                scankey.setDesiredBarcodeFormats(fmts);
                scankey.setCaptureActivity(AddPersonalRemoteVpnCaptureActivity.class);
                scankey.setPrompt(getString(R.string.personalremotevpn_server_qr_code));
                scankey.setOrientationLocked(false);
                scankey.setRequestCode(1);
                scankey.initiateScan();
            });
        } else {
            add_qr.setEnabled(false);
        }

        Button add_file = findViewById(R.id.personalremotevpn_add_file);
        add_file.setOnClickListener((v) -> {
            // Opens the system document picker through a chooser for any openable file, whatever
            // its MIME type; request code 2 routes the chosen URI to the file branch of
            // onActivityResult.
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.setType("*/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(Intent.createChooser(intent, "Choose a file"), 2);
        });
        // The list is read from the default shared preferences and the adapter is created here, so
        // the adapter field is set before any confirmation dialog can use it.
        ArrayList<PersonalRemoteVpnServer> list = PersonalRemoteVpnServer.getPersonalRemoteVpnServerList(PreferenceManager.getDefaultSharedPreferences(this));
        adapter = new PersonalRemoteVpnServerAdapter(this, list);
        ListView listView= (ListView) findViewById(R.id.personal_remote_vpn_servers_list);
        listView.setAdapter(adapter);
    }

}
