package net.qualelio.openvpn.client.preferences.server;

import com.journeyapps.barcodescanner.CaptureActivity;

// CaptureActivity Alias
public class AddPersonalRemoteVpnCaptureActivity extends CaptureActivity {
}
