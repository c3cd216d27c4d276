/*
 * Loads the server sites off the main thread for the androidx loader framework. It builds one
 * config object from the given context and, on each load, refreshes it and returns its sites.
 */
package net.qualelio.openvpn.client.screens.serverslist;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import java.util.List;

import net.qualelio.openvpn.client.config.QualeLioConfigImpl;
import net.qualelio.openvpn.client.config.QualeLioServerSite;

public final class QualelioServerSitesLoader extends AsyncTaskLoader<List<QualeLioServerSite>> {
    public QualelioServerSitesLoader(Context context) {
        super(context);
        qualeLioConfig = new QualeLioConfigImpl(context);
    }

    private final QualeLioConfigImpl qualeLioConfig;

    @Override
    public List<QualeLioServerSite> loadInBackground() {
        // Properties are re-read on every background load, before the same config object is asked
        // for its sites.
        qualeLioConfig.readCurrentConfigProperties();
        return qualeLioConfig.getServerSites();
    }
}
