/*
 * Holds one RecyclerView row and looks up its generic text view once, so binding code can set the
 * text without repeated findViewById calls.
 */
package net.qualelio.openvpn.client.screens.sendlog;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import net.qualelio.openvpn.client.R;

public final class FeedbackViewHolder
    extends RecyclerView.ViewHolder
{
    public final TextView displayTextView;

    public FeedbackViewHolder(
        View itemView)
    {
        super(
            itemView);

        displayTextView =
            itemView.findViewById(
                R.id.list_item_generic_text);
    }
}
