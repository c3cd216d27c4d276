/*
 * Opens the secondary screens from the main screen, first closing the navigation drawer, through
 * the host QualeLioActivity. The drawer is looked up in this fragment's view on each call, so
 * every drawer call and every show is a no-op when there is no view or the host is another
 * activity. The server list is the only screen given this fragment as its target.
 */
package net.qualelio.openvpn.client;

import android.view.View;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import net.qualelio.openvpn.client.base.BaseFragment;
import net.qualelio.openvpn.client.preferences.QualeLioPreferenceFragment;
import net.qualelio.openvpn.client.screens.legal.LegalFragment;
import net.qualelio.openvpn.client.screens.sendlog.FeedbackFragment;
import net.qualelio.openvpn.client.screens.serverslist.ServerListFragment;

/**
 * The main screen's navigation: the server list, settings, legal information and feedback open
 * on top of it; the drawer holds the links.
 */
public abstract class BaseVpnFragment extends BaseFragment {

    /**
     * The list hands the chosen server back through onActivityResult with request code 1001.
     */
    public final void openServerList() {
        final ServerListFragment serverList = new ServerListFragment();
        serverList.setTargetFragment(this, 1001);
        show(serverList);
    }

    public final void openSettings() {
        show(new QualeLioPreferenceFragment());
    }

    public final void openLegalInformation() {
        show(new LegalFragment());
    }

    public final void openFeedbackForm() {
        show(new FeedbackFragment());
    }

    public final void refreshConfig(View view) {
        // Runs the listener's click handling at once with the given view, as if that view had been
        // clicked.
        new LoginFragmentAbortListener(5, view).onClick(view);
    }

    public final void openDrawer() {
        final DrawerLayout drawer = drawer();
        if (drawer != null) {
            drawer.openDrawer(GravityCompat.START);
        }
    }

    public final void closeDrawer() {
        final DrawerLayout drawer = drawer();
        if (drawer != null) {
            drawer.closeDrawer(GravityCompat.START);
        }
    }

    private DrawerLayout drawer() {
        final View view = getView();
        // Null before the view exists or after it is destroyed. The drawer methods then do
        // nothing.
        return view == null ? null : view.findViewById(R.id.drawerLayout);
    }

    private void show(Fragment fragment) {
        // The drawer is closed first, so it is not left open behind the new screen.
        closeDrawer();
        final FragmentActivity activity = getActivity();
        // Only QualeLioActivity can show fragments. Under any other host the call does nothing.
        if (activity instanceof QualeLioActivity) {
            ((QualeLioActivity) activity).showFragment(fragment, true);
        }
    }
}
