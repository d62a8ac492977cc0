/*
 * Feeds a ListView with ICObsNiveau2 entries, some of which are appended as section headers
 * tracked by position. Item rows show a label, an icon looked up by name among the app's
 * drawables, and a checked or unchecked mark read from the entry's dictionary. Header rows show
 * getSectionLibelle. Both layouts put their text into the same holder field, so the two cases
 * differ only in the extra views an item row sets.
 */
package fr.caldarix.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import fr.caldarix.R;
import fr.caldarix.models.ICObsNiveau2;

import java.util.ArrayList;
import java.util.TreeSet;

public class ICNiveau2Adapter extends BaseAdapter {
	private Context context;
	private ArrayList<ICObsNiveau2> mData = new ArrayList<ICObsNiveau2>();
	private LayoutInflater mInflater;

	private TreeSet<Integer> sectionHeader = new TreeSet<Integer>();

	private static final int TYPE_ITEM = 0;
	private static final int TYPE_SEPARATOR = 1;

	public ICNiveau2Adapter(Context context) {
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
	}

	public void addItem(final ICObsNiveau2 item) {
		mData.add(item);
		notifyDataSetChanged();
	}

	public void addSectionHeaderItem(final ICObsNiveau2 item) {
		mData.add(item);
		// The entry just appended is last, so its index is size minus one; with three entries
		// already present the header is recorded at 3.
		sectionHeader.add(mData.size()-1);
		notifyDataSetChanged();
	}

	@Override
	public int getItemViewType(int position) {
		return sectionHeader.contains(position) ? TYPE_SEPARATOR : TYPE_ITEM;
	}

	@Override
	public int getViewTypeCount() {
		// Matches the two type constants, so a recycled view is only reused for a position of the
		// same type.
		return 2;
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public ICObsNiveau2 getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public static class ViewHolder {
		public TextView textView;
		public ImageView rowImageView;
		public ImageView checkedImageView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		int type = getItemViewType(position);
		if (convertView == null) {
			holder = new ViewHolder();
			switch (type) {
			case TYPE_ITEM:
				convertView = mInflater.inflate(R.layout.row_niveau2, null);
				holder.textView = (TextView)convertView.findViewById(R.id.rowTextView);
				holder.rowImageView = (ImageView)convertView.findViewById(R.id.rowImageView);
				holder.checkedImageView = (ImageView)convertView.findViewById(R.id.checkedImageView);
				break;
			case TYPE_SEPARATOR:
				convertView = mInflater.inflate(R.layout.section_niveau2, null);
				// Header rows fill the same textView field, found under the section layout's own
				// id.
				holder.textView = (TextView)convertView.findViewById(R.id.sectionTextView);
				break;
			}
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder)convertView.getTag();
		}

		switch (type) {
			case TYPE_ITEM:
				holder.textView.setText(mData.get(position).getLibelle());
				// The image name is lowercased and resolved as a drawable of this package at bind
				// time; for example a name of Soleil is looked up as soleil. getIdentifier returns
				// 0 when no drawable has that name.
				holder.rowImageView.setImageResource(context.getResources().getIdentifier(mData.get(position).getImage().toLowerCase(), "drawable", context.getPackageName()));
				ICObsNiveau2 niveau2 = mData.get(position);
				boolean checked = false;
				// The mark shows as checked only when the dictionary holds a checked entry equal
				// to the string true. A missing entry or any other value shows as unchecked.
				if (niveau2.getDictionnary().get("checked") != null)
					checked = niveau2.getDictionnary().get("checked").equals("true");
				if (checked)
					holder.checkedImageView.setImageResource(R.drawable.checked);
				else
					holder.checkedImageView.setImageResource(R.drawable.unchecked);
				break;
			case TYPE_SEPARATOR:
				holder.textView.setText(mData.get(position).getSectionLibelle());
				break;
		}
		return convertView;
	}
}
