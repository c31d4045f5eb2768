/*
 * Supplies the navigation drawer's RecyclerView with one nav_drawer_row per NavDrawerItem and
 * binds each item's title and image into it. RowViewHolder looks up the two child views once per
 * row, and onBindViewHolder fills them for each position. delete removes an item from the list and
 * animates its row out.
 */
package com.utility.lock.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.utility.lock.R;
import com.utility.lock.model.NavDrawerItem;

import java.util.Collections;
import java.util.List;

public class NavigationDrawerAdapter extends
		RecyclerView.Adapter<NavigationDrawerAdapter.RowViewHolder> {

	/**
	 * The constructor always replaces this empty default with the list it is given.
	 */
	List<NavDrawerItem> items = Collections.emptyList();
	private LayoutInflater inflater;
	private Context context;

	public NavigationDrawerAdapter(Context context, List<NavDrawerItem> items) {

		this.context = context;
		inflater = LayoutInflater.from(context);
		// The caller's list is kept, not copied, so delete also changes the caller's list, and
		// that list must support remove.
		this.items = items;
	}

	public void delete(int position) {
		items.remove(position);
		// The position passed to notifyItemRemoved must match the index just removed, or the rows
		// shown will not match the list.
		notifyItemRemoved(position);
	}

	@Override
	public RowViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

		View view = inflater.inflate(R.layout.nav_drawer_row, viewGroup, false);

		return new RowViewHolder(view);
	}

	@Override
	public void onBindViewHolder(RowViewHolder rowViewHolder, int position) {

		NavDrawerItem current = items.get(position);
		rowViewHolder.title.setText(current.getTitle());
		rowViewHolder.image.setImageResource(current.getImageId());

	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	class RowViewHolder extends RecyclerView.ViewHolder {
		TextView title;
		ImageView image;

		public RowViewHolder(View itemView) {
			super(itemView);
			title = (TextView) itemView.findViewById(R.id.title);
			image = (ImageView) itemView.findViewById(R.id.image);

		}
	}
}
