/*
 * Shows each log string of source as one generic text row in a RecyclerView.
 */
package net.qualelio.openvpn.client.screens.sendlog;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import de.pelrelin.android.openvpn.shared.R;

import java.util.List;

public class SendLogAdapter extends RecyclerView.Adapter {
	public List<String> source;

	public SendLogAdapter(List<String> source) {
		this.source = source;
	}

	@Override
	public int getItemCount() {
		// The row count follows source directly, so changes to that list show only after the usual
		// notify calls.
		return source.size();
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// The cast holds because onCreateViewHolder only ever creates FeedbackViewHolder instances
		// for this raw-typed adapter.
		FeedbackViewHolder feedbackViewHolder = (FeedbackViewHolder) holder;
		String log = source.get(position);
		feedbackViewHolder.displayTextView.setText(log);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// attachToRoot is false because RecyclerView adds the row itself; parent is still passed
		// so its layout params apply.
		return new FeedbackViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_generic, parent, false));
	}
}
