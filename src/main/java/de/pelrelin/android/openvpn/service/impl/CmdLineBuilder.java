/*
 * Gathers the inputs for launching the OpenVPN binary: the install path from the API-level helper,
 * the address pool, and settable config, socket, MTU and script-security values. Construction only
 * resolves the binary and sets defaults. If the binary is absent, the user sees a toast and the
 * contents of the native library folder are logged to help diagnose the install.
 */
package de.pelrelin.android.openvpn.service.impl;

import android.content.Context;
import android.widget.Toast;

import de.pelrelin.android.openvpn.shared.util.apilevel.ApiLevel14;

import java.io.File;

import net.qualelio.openvpn.client.config.hostnameresolvers.IpPoolList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CmdLineBuilder {
    public static final Logger LOGGER = LoggerFactory.getLogger(CmdLineBuilder.class);

    public final File openvpn;
    public final IpPoolList ipPool;
    public File config;
    public File mgmtSocket;
    public int mtu;
    public int scriptSecurity;
    public boolean isManagementClient;

    public CmdLineBuilder(Context context, IpPoolList ipPool) {
        this.isManagementClient = false;
        this.openvpn = ApiLevel14.API_LEVEL.getOpenVpnInstallPath(context);
        // The constructor still completes when the binary is missing, so the path may point at
        // nothing.
        if (!openvpn.exists()) {
            LOGGER.debug("OpenVPN not found at {}", openvpn);
            Toast.makeText(context, "OpenVpn not found.", Toast.LENGTH_LONG).show();
            File[] files = new File(context.getApplicationInfo().nativeLibraryDir).listFiles();
            // File.listFiles returns null when the path is not a readable directory; an empty
            // array keeps the loop below safe.
            if (files == null) files = new File[0];
            LOGGER.debug("Listing lib folder:");
            for (File f : files) {
                LOGGER.debug("- {}, {}", f, f.lastModified());
            }
        }
        this.ipPool = ipPool;
        // The MTU defaults to 1500 until a caller sets it.
        this.mtu = 1500;
    }
}
