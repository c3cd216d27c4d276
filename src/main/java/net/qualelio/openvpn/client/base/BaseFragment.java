/*
 * Base fragment whose helper shows the downloaded logo file if it exists and otherwise the bundled
 * drawable; the helper does nothing while the fragment has no context.
 */
package net.qualelio.openvpn.client.base;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import net.qualelio.openvpn.client.R;
import net.qualelio.openvpn.client.torguardapi.QualeLioAPIClientImpl;

public class BaseFragment extends Fragment {

    public final void updateLogo(ImageView view) {
        Context c = getContext();

        if (c == null) {
            // We're not / no longer connected.
            // Leave the logo as it is.
            return;
        }

        QualeLioAPIClientImpl tgApi = new QualeLioAPIClientImpl(c.getApplicationContext());

        if (tgApi.getLogoFile().exists()) {
            // The file is decoded on the calling thread each time this runs.
            view.setImageBitmap(BitmapFactory.decodeFile(tgApi.getLogoFile().getAbsolutePath()));
        } else {
            view.setImageResource(R.drawable.ic_torguardnewlogo_flat);
        }
    }


}
