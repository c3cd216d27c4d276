/*
 * Backs a list view of personal remote VPN servers, keeping the adapter's own item list and the
 * caller's serverSites list in step and passing serverSites with the default shared preferences to
 * PersonalRemoteVpnServer.save after each add or remove. Each row shows a country flag, the
 * country name joined to the server comment, and the peer endpoint when one is present. A row's
 * delete icon asks for confirmation in a dialog and then runs the same three removal steps as
 * remove().
 */
package net.qualelio.openvpn.client.preferences.server;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import de.pelrelin.android.openvpn.shared.R;

import java.util.List;

import net.qualelio.openvpn.client.util.IsoCountryCode;
import net.qualelio.openvpn.client.wgutil.PersonalRemoteVpnServer;

public class PersonalRemoteVpnServerAdapter extends ArrayAdapter<PersonalRemoteVpnServer> {

    /**
     * This is the caller's own list. ArrayAdapter fills a separate internal list through addAll,
     * so every change must be applied to both lists.
     */
    public final List<PersonalRemoteVpnServer> serverSites;
    public final SharedPreferences prefs;

    public PersonalRemoteVpnServerAdapter(final Context context, final List<PersonalRemoteVpnServer> serverSites) {
        super(context, 0);
        // With notify-on-change on, each super.add or super.remove also calls
        // notifyDataSetChanged, so the list view redraws.
        super.setNotifyOnChange(true);
        super.addAll(serverSites);
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.serverSites = serverSites;
    }

    /**
     * Adds the server to the shown items and to serverSites, then saves serverSites, so the stored
     * list matches what is displayed.
     */
    @Override
    public void add(final PersonalRemoteVpnServer personalRemoteVpnServer) {
        super.add(personalRemoteVpnServer);
        serverSites.add(personalRemoteVpnServer);
        PersonalRemoteVpnServer.save(prefs, serverSites);
    }

    @Override
    public void remove(final PersonalRemoteVpnServer personalVPNServerSite) {
        super.remove(personalVPNServerSite);
        serverSites.remove(personalVPNServerSite);
        PersonalRemoteVpnServer.save(prefs, serverSites);
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        final View v;
        // A recycled row passed in is reused; a new row is inflated from deletable_preference only
        // when none is given.
        if (convertView == null) {
            final LayoutInflater vi = LayoutInflater.from(parent.getContext());

            v = vi.inflate(R.layout.deletable_preference, parent, false);
        } else {
            v = convertView;
        }

        final PersonalRemoteVpnServer server = getItem(position);
        // A null item leaves the row as inflated or recycled, still holding whatever content it
        // last showed.
        if (server == null) return v;

        final ImageView servercountryFlagDrawable = (ImageView) v.findViewById(android.R.id.icon);
        servercountryFlagDrawable.setVisibility(View.VISIBLE);

        // An alpha-3 code that IsoCountryCode does not know falls back to the generic flag
        // drawable, so forIsoCode is only called for known codes.
        if (IsoCountryCode.hasCountryCode(server.countryCode.isoAlpha3Code)) {
            servercountryFlagDrawable.setImageResource(IsoCountryCode.forIsoCode(server.countryCode.isoAlpha3Code).flagId);
        } else {
            servercountryFlagDrawable.setImageResource(R.drawable.flag__a);
        }

        final TextView deleteServerPreference = (TextView) v.findViewById(android.R.id.title);
        final String serverSiteName = getContext().getString(server.countryCode.nameId) + " - " + server.comment;
        deleteServerPreference.setVisibility(View.VISIBLE);
        deleteServerPreference.setText(serverSiteName);

        final TextView summary = (TextView) v.findViewById(android.R.id.summary);
        // When there is no endpoint, hiding the summary also hides text left over from a recycled
        // row. INVISIBLE still keeps the summary's space in the layout.
        if (server.config.wgPeer.endpoint.isPresent()) {
            String ip = server.config.wgPeer.endpoint.get().toString();
            summary.setVisibility(View.VISIBLE);
            summary.setText(ip);
        } else {
            summary.setVisibility(View.INVISIBLE);
        }
        // The listener is set again on every bind and captures this row's server, so a recycled
        // row deletes its current item and not the one it showed before.
        v.findViewById(R.id.delete_icon).setOnClickListener(view -> {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(R.string.delete_dedicated_ip);
            builder.setMessage(R.string.confirm_delete_dedicated_ip);
            builder.setPositiveButton(android.R.string.ok, (dialogInterface, which) -> {
                PersonalRemoteVpnServerAdapter.super.remove(server);
                serverSites.remove(server);
                PersonalRemoteVpnServer.save(prefs, serverSites);
                // The toast text uses the string form of countryCode.
                Toast.makeText(getContext(), "REMOVE SERVER " + server.countryCode, Toast.LENGTH_LONG).show();
            });
            builder.setNegativeButton(android.R.string.cancel, (dialogInterface, which) -> dialogInterface.dismiss());
            builder.show();
        });
        return v;
    }

}
