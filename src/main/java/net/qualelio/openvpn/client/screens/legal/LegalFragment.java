package net.qualelio.openvpn.client.screens.legal;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import net.qualelio.openvpn.client.R;
import net.qualelio.openvpn.client.base.BaseFragment;

/**
 * Lists the licences of the libraries the app ships.
 */
public final class LegalFragment extends BaseFragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The RecyclerView is the root view itself, so getView() returns it directly, which is
        // what the activity test casts it to.
        final RecyclerView list = new RecyclerView(inflater.getContext());
        list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        final LicenseAdapter adapter = new LicenseAdapter(0);
        final ArrayList<LicenseAdapter.License> licenses = new ArrayList<>();
        licenses.add(new LicenseAdapter.License(R.string.license_androidx, R.raw.license_apache2, "Copyright The Android Open Source Project"));
        licenses.add(new LicenseAdapter.License(R.string.license_guava, R.raw.license_apache2, "Copyright The Guava Authors"));
        licenses.add(new LicenseAdapter.License(R.string.license_commons_io, R.raw.license_apache2, "Copyright The Apache Software Foundation"));
        licenses.add(new LicenseAdapter.License(R.string.license_eventbus, R.raw.license_apache2, "Copyright Markus Junginger, greenrobot"));
        licenses.add(new LicenseAdapter.License(R.string.license_zxing, R.raw.license_apache2, "Copyright ZXing authors"));
        licenses.add(new LicenseAdapter.License(R.string.license_slf4j, R.raw.license_mit, "Copyright QOS.ch"));
        // The list is set before setAdapter, so the first layout already counts all six entries;
        // the activity test expects exactly that count.
        adapter.licenses = licenses;
        list.setAdapter(adapter);
        return list;
    }
}
