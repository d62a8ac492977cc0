/*
 * Feeds a ListView with ICModeleZone entries, some of which are appended as section headers whose
 * positions are kept in a set. Header rows show getNomModele. Other rows show getNom, plus a run
 * badge with the current run and a background colour taken from getCouleur. Views are recycled per
 * type, and their text views are cached in a ViewHolder tag.
 */
package fr.caldarix.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import fr.caldarix.R;
import fr.caldarix.models.ICModeleZone;

import java.util.ArrayList;
import java.util.TreeSet;

public class ICModelesZonesAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<ICModeleZone> mData = new ArrayList<ICModeleZone>();
	private LayoutInflater mInflater;

	private TreeSet<Integer> sectionHeader = new TreeSet<Integer>();

	private static final int TYPE_ITEM = 0;
	private static final int TYPE_SEPARATOR = 1;

	public ICModelesZonesAdapter(Context context) {
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
	}

	public void addItem(final ICModeleZone item) {
		mData.add(item);
		notifyDataSetChanged();
	}

	public void addSectionHeaderItem(final ICModeleZone item) {
		mData.add(item);
		// The entry just appended is last, so its header index is size minus one.
		sectionHeader.add(mData.size()-1);
		notifyDataSetChanged();
	}

	@Override
	public int getItemViewType(int position) {
		return sectionHeader.contains(position) ? TYPE_SEPARATOR : TYPE_ITEM;
	}

	@Override
	public int getViewTypeCount() {
		// Two type values exist, so the list keeps item rows and header rows in separate recycle
		// pools and never mixes their holders.
		return 2;
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public ICModeleZone getItem(int position) {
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
				break;
			case TYPE_SEPARATOR:
				convertView = mInflater.inflate(R.layout.section_modele, null);
				holder.titreTextView = (TextView)convertView.findViewById(R.id.titreTextView);
				break;
			}
			convertView.setTag(holder);
		}
		else {
			// A recycled view comes from the same type pool, so its tag holds the fields this type
			// binds.
			holder = (ViewHolder)convertView.getTag();
		}

		switch (type) {
			case TYPE_ITEM:
				holder.nomTextView.setText(mData.get(position).getNom());
				// The run is concatenated with a literal Z, so a run of 12 shows as 12Z.
				holder.runTextView.setText(mData.get(position).getRunCourant()+"Z");
				// Color.parseColor accepts a string such as #RRGGBB or a known colour name and
				// throws IllegalArgumentException for anything else, so getCouleur has to return
				// one of those forms.
				holder.runTextView.setBackgroundColor(Color.parseColor(mData.get(position).getCouleur()));
				break;
			case TYPE_SEPARATOR:
				holder.titreTextView.setText(mData.get(position).getNomModele());
				break;
		}
		return convertView;
	}
}
