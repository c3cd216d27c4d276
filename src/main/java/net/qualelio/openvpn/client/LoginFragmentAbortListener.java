/*
 * Dispatches a click by kind to one of seven actions on different screens: aborting a login,
 * leaving the first-page login, closing the welcome screen, explaining battery saving in a dialog,
 * dismissing a dialog, queuing a config update, and unpinning a server's IP. The two constructor
 * fields are its only state, and each click casts target to the type that kind requires.
 */
package net.qualelio.openvpn.client;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;


import net.qualelio.openvpn.client.config.QualeLioServerSite;
import net.qualelio.openvpn.client.customviews.BatterySavingActiveWarningView;
import net.qualelio.openvpn.client.preferences.QualeLioPreferences;
import net.qualelio.openvpn.client.preferences.server.AddPersonalRemoteVpnActivity;
import net.qualelio.openvpn.client.screens.main.viewHolders.RemoteIpViewHolder;

/**
 * kind selects the action and fixes the runtime type of target. A mismatched pair fails with
 * ClassCastException only when clicked.
 */
public final class LoginFragmentAbortListener implements View.OnClickListener {
	/**
	 * Cases exist for 0 through 5; any other value falls to default, which requires a
	 * RemoteIpViewHolder.
	 */
	public final int kind;
	public final Object target;
	public LoginFragmentAbortListener( final int kind, final Object target) {
		this.kind = kind;
		this.target = target;
	}

	@Override
	public void onClick( final View view ) {
		switch(kind) {
			case 0:
				((LoginFragment) target).abortLogin();
				break;

			// The progress overlay is hidden before the keyboard, then navigation back to the main
			// screen follows when the host allows it.
			case 1:
				((FirstPageLoginFragment) target).hideProgressBar();

				// remove the soft keyboard
				final FragmentActivity activity = ((FirstPageLoginFragment) target).getActivity();
				if( activity != null ) {
					final View focusedView = activity.getCurrentFocus();
					if( focusedView != null ) {
						final InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService( Context.INPUT_METHOD_SERVICE );
						if( inputMethodManager != null ) {
							inputMethodManager.hideSoftInputFromWindow( focusedView.getWindowToken(), 0 );
						}
					}
				}

				// return to the main screen
				final FragmentActivity fragmentActivity = ((FirstPageLoginFragment) target).getActivity();
				if( fragmentActivity != null ) {
					// Only a QualeLioActivity can show the main screen. With any other host, the
					// click only clears the progress bar and the keyboard.
					if( fragmentActivity instanceof QualeLioActivity ) {
						((QualeLioActivity) fragmentActivity).showMainScreen();
					}
				}
				break;

			// The "welcome-displayed" flag is saved with apply(), which writes asynchronously,
			// before navigating; nothing happens without a context, and the activity cast requires
			// a QualeLioActivity.
			case 2:
				final WelcomeFragment fragment = (WelcomeFragment) target;

				final Context context = fragment.getContext();

				if (context != null) {
					PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("welcome-displayed", true).apply();

					final QualeLioActivity activity2 = (QualeLioActivity) fragment.getActivity();

					if (activity2 != null) {
						activity2.showMainScreen();
					}
				}

				break;

			case 3:
				final BatterySavingActiveWarningView batterySavingActiveWarningView = (BatterySavingActiveWarningView) target;

				final AlertDialog.Builder builder = new AlertDialog.Builder(batterySavingActiveWarningView.getContext());
				builder.setTitle(R.string.battery_saving_title);
				builder.setMessage(batterySavingActiveWarningView.getContext().getString(R.string.battery_saving_information, batterySavingActiveWarningView.getContext().getString(R.string.app_name)));
				// Because the dialog is not cancelable, back and outside taps do not close it;
				// only the two buttons do.
				builder.setCancelable(false);
				builder.setPositiveButton(batterySavingActiveWarningView.getContext().getString(R.string.open_settings), (dialogInterface, which) -> batterySavingActiveWarningView.openBatterSaverSettings());

				builder.setNegativeButton(batterySavingActiveWarningView.getContext().getString(R.string.cancel), (dialogInterface, which) -> dialogInterface.dismiss());
				final AlertDialog dialog = builder.create();
				dialog.show();
				break;

			case 4:
				final Dialog dialog2 = (Dialog) target;

				AddPersonalRemoteVpnActivity.LOGGER.debug("Personal Remote Vpn dialog dismissed");
				dialog2.dismiss();
				break;

			// The application context is used both for the Intent and for enqueueWork, so the
			// queued job holds no reference to the view's own context.
			case 5:
				final View v = (View) target;

				final Context c = v.getContext().getApplicationContext();

				WorkerService.enqueueWork(c, new Intent(c, WorkerService.class).setAction("UPDATE_CONFIG"));
				break;

			default:
				final RemoteIpViewHolder appCompatDrawableManager = (RemoteIpViewHolder) target;

				final QualeLioPreferences preferences = appCompatDrawableManager.preferences;
				// Pinning is disabled first, then the stored IP key is removed; for server id
				// "de1" the key is "public.de1.pinned-ip". Finally the view holder refreshes its
				// status for the same server.
				preferences.setIsPinnedIpEnabled(appCompatDrawableManager.currentVpnServer.getId(), false);
				String serverId = appCompatDrawableManager.currentVpnServer.getId();

				// drop the stored pinned ip of the server
				preferences.prefs.edit().remove("public." + serverId + ".pinned-ip").apply();

				appCompatDrawableManager.updatePinnedIpStatus(appCompatDrawableManager.currentVpnServer);
				break;
		}
	}
}
