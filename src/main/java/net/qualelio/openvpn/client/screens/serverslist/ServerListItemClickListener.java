/*
 * Handles a tap on a server row by handing the chosen site back to the fragment that opened the
 * list. It closes the list by popping the back stack, delivers the site id as a result, and
 * broadcasts the site on the default event bus.
 */
package net.qualelio.openvpn.client.screens.serverslist;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import net.qualelio.openvpn.client.base.BaseFragment;
import net.qualelio.openvpn.client.config.QualeLioServerSite;

import org.greenrobot.eventbus.EventBus;

public final class ServerListItemClickListener implements AdapterView.OnItemClickListener {
    private final BaseFragment baseFragment;

    public ServerListItemClickListener(BaseFragment baseFragment) {
        this.baseFragment = baseFragment;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Only a ServerListFragment works here; any other BaseFragment makes this cast throw
        // ClassCastException.
        ServerListFragment parentFragment = (ServerListFragment)this.baseFragment;
        QualeLioServerSite selectedServerSite = parentFragment.adapter.getItem(position);
        if (selectedServerSite != null) {
            Fragment targetFragment = parentFragment.getTargetFragment();
            FragmentManager fragmentManager = parentFragment.getFragmentManager();
            // Without a target fragment or a fragment manager, the tap does nothing.
            if (targetFragment != null && fragmentManager != null) {
                // The list is popped first, and the result then goes straight to the target's
                // onActivityResult with RESULT_OK and the site id under SELECTED_SERVER_ID.
                fragmentManager.popBackStack();
                Intent data = new Intent();
                data.putExtra("SELECTED_SERVER_ID", selectedServerSite.getId());
                targetFragment.onActivityResult(parentFragment.getTargetRequestCode(), Activity.RESULT_OK, data);
                // Subscribers on the default EventBus receive the full site object, not just its
                // id.
                EventBus.getDefault().post(selectedServerSite);

            }
        }
    }
}
