package net.qualelio.openvpn.client.screens.legal;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import net.qualelio.openvpn.client.R;
import net.qualelio.openvpn.client.screens.sendlog.FeedbackViewHolder;

import org.apache.commons.io.IOUtils;

/**
 * kind picks the mode. With 0, licenses holds License objects shown as title plus text. With
 * any other value it holds Strings shown in the generic layout.
 */
public final class LicenseAdapter extends RecyclerView.Adapter {


    private final int kind;
    /**
     * Untyped list, so its elements must match kind, or the casts in onBindViewHolder throw
     * ClassCastException.
     */
    public List licenses;

    public LicenseAdapter(int adapterId) {
        kind = adapterId;
    }

    @Override
    public int getItemViewType(int position) {
        // In mode 0 the layout id is also the view type, and onCreateViewHolder inflates it
        // directly; other modes return the default type, which onCreateViewHolder ignores.
        switch (kind) {
            case (0): {
                return R.layout.list_item_license;
            }
        }

        return super.getItemViewType(position);
    }

    @Override
    public int getItemCount() {
        switch (kind) {
            case (0): {
                return licenses.size();
            }
            default: {
                return licenses.size();
            }
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
        switch (kind) {
            case (0): {
                final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                final View view = inflater.inflate(viewType, parent, false);
                final LicenseViewHolder licenseViewHolder = new LicenseViewHolder(view);
                // The two text views are looked up once per holder and kept in public fields for
                // later binds.
                licenseViewHolder.productTitle = view.findViewById(R.id.license_product_title);
                licenseViewHolder.licenseContent = view.findViewById(R.id.license_content);
                return licenseViewHolder;
            }
            default: {
                final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                final View view = inflater.inflate(R.layout.list_item_generic, parent, false);
                return new FeedbackViewHolder(view);
            }
        }
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {
        switch (kind) {
            case (0): {
                final LicenseViewHolder licenseViewHolder = (LicenseViewHolder) holder;
                final License license = (License) licenses.get(position);
                licenseViewHolder.productTitle.setText(license.productTitle);
                final TextView licenseContent = licenseViewHolder.licenseContent;

                String licenseContentString = "";
                final Context context = licenseContent.getContext();
                final Resources resources = context.getResources();
                // licenseContent is a raw resource id, and the whole file is read into a string on
                // each bind.
                final InputStream rawResource = resources.openRawResource(license.licenseContent);
                try {
                    licenseContentString = IOUtils.toString(rawResource);
                } catch (IOException e) {
                } finally {
                    IOUtils.closeQuietly(rawResource);
                }

                licenseContentString = licenseContentString.replace("${COPYRIGHT}", license.copyright);
                licenseContent.setText(licenseContentString);
                return;
            }
            default: {
                final FeedbackViewHolder feedbackViewHolder = (FeedbackViewHolder) holder;
                final String feedbackString = (String) licenses.get(position);
                feedbackViewHolder.displayTextView.setText(feedbackString);
            }
        }
    }

    /**
     * productTitle is a string resource id passed to setText, and licenseContent is a raw resource
     * id.
     */
    public static final class License {
        public final int productTitle;
        public final String copyright;
        public final int licenseContent;

        public License(final int productTitle, final int licenseContent) {
            this(productTitle, licenseContent, "${COPYRIGHT}");
        }

        public License(final int productTitle, final int licenseContent, final String copyright) {
            this.productTitle = productTitle;
            this.licenseContent = licenseContent;
            this.copyright = copyright;
        }
    }

    public static final class LicenseViewHolder extends RecyclerView.ViewHolder {
        public TextView productTitle;
        public TextView licenseContent;

        public LicenseViewHolder(@NonNull final View itemView) {
            super(itemView);
        }
    }
}
