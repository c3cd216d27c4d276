package net.qualelio.openvpn.client.screens.serverslist;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashSet;

public class FavouriteServers {
	public final SharedPreferences preferences;
	public final HashSet<String> favouriteServers;

	public FavouriteServers(Context context) {
		preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		// Copy, since the set returned by SharedPreferences must not be modified
		favouriteServers = new HashSet<>(preferences.getStringSet("qualelio.favourite.servers", new HashSet<>()));
	}

	/**
	 * Adding an existing key is a no-op because the favourites are a set.
	 */
	public void addToFavourites(String key) {
		favouriteServers.add(key);
		// A fresh copy is stored each time, so the saved set never shares the instance that is
		// edited in memory.
		preferences.edit().putStringSet("qualelio.favourite.servers", new HashSet<>(favouriteServers)).apply();
	}

	public boolean isFavourite(String key) {
		return favouriteServers.contains(key);
	}

	/**
	 * Called after a server was marked or unmarked.
	 */
	public interface MarkedStateChanged {
		void onMarkedStateChanged(String key, boolean favourite);
	}

	/**
	 * Marks the server as favourite, or unmarks it when it is one, then tells the callback.
	 */
	public void toggleMarkedState(Context context, String key, MarkedStateChanged callback) {
		final boolean favourite = !isFavourite(key);
		if (favourite) {
			addToFavourites(key);
		} else {
			removeFromFavourites(key);
		}
		callback.onMarkedStateChanged(key, favourite);
	}

	public void removeFromFavourites(String key) {
		favouriteServers.remove(key);
		preferences.edit().putStringSet("qualelio.favourite.servers", new HashSet<>(favouriteServers)).apply();
	}
}
