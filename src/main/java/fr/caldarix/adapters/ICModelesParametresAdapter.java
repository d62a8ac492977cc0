/*
 * Feeds a ListView with ICModeleCarte entries kept in one ordered list, in which some positions
 * are marked as section headers. Callers append entries in display order with addItem or
 * addSectionHeaderItem, and each call refreshes the list. getItemViewType checks a position
 * against the header set. getView then inflates either a model row showing getDescription or a
 * section row showing getSectionLibelle, and keeps its text views in a ViewHolder stored as the
 * view's tag.
 */
package fr.caldarix.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import fr.caldarix.R;
import fr.caldarix.models.ICModeleCarte;

import java.util.ArrayList;
import java.util.TreeSet;

public class ICModelesParametresAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<ICModeleCarte> mData = new ArrayList<ICModeleCarte>();
	private LayoutInflater mInflater;

	/**
	 * Indices into mData that are section headers. Entries are only appended and never removed or
	 * reordered, so a recorded index keeps pointing at its header.
	 */
	private TreeSet<Integer> sectionHeader = new TreeSet<Integer>();

	private static final int TYPE_ITEM = 0;
	private static final int TYPE_SEPARATOR = 1;

	public ICModelesParametresAdapter(Context context) {
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
	}

	public void addItem(final ICModeleCarte item) {
		mData.add(item);
		notifyDataSetChanged();
	}

	public void addSectionHeaderItem(final ICModeleCarte item) {
		mData.add(item);
		// The new entry is last, so its index is size minus one; with two entries already present
		// the header is recorded at 2.
		sectionHeader.add(mData.size()-1);
		notifyDataSetChanged();
	}

	@Override
	public int getItemViewType(int position) {
		return sectionHeader.contains(position) ? TYPE_SEPARATOR : TYPE_ITEM;
	}

	@Override
	public int getViewTypeCount() {
		// Must equal the number of type values, so the list only hands a recycled view back to a
		// position of the same type and the tag's holder has the fields that type fills.
		return 2;
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public ICModeleCarte getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public static class ViewHolder {
		public TextView titreTextView;
		public TextView nomTextView;
		public TextView runTextView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		int type = getItemViewType(position);
		if (convertView == null) {
			holder = new ViewHolder();
			switch (type) {
			case TYPE_ITEM:
				convertView = mInflater.inflate(R.layout.row_modele, null);
				holder.nomTextView = (TextView)convertView.findViewById(R.id.nomTextView);
				holder.runTextView = (TextView)convertView.findViewById(R.id.runTextView);
				// The shared row layout also has a run label, which is hidden for these rows.
				holder.runTextView.setVisibility(View.GONE);
				break;
			case TYPE_SEPARATOR:
				convertView = mInflater.inflate(R.layout.section_modele, null);
				holder.titreTextView = (TextView)convertView.findViewById(R.id.titreTextView);
				break;
			}
			convertView.setTag(holder);
		}
		else {
			// A recycled view keeps the holder created when it was inflated, so findViewById is
			// not repeated.
			holder = (ViewHolder)convertView.getTag();
		}

		switch (type) {
			case TYPE_ITEM:
				holder.nomTextView.setText(mData.get(position).getDescription());
				break;
			case TYPE_SEPARATOR:
				holder.titreTextView.setText(mData.get(position).getSectionLibelle());
				break;
		}
		return convertView;
	}
}
