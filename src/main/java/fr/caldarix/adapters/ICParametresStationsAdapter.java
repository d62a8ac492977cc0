/*
 * Fills rows of a selectable ICLayer list, showing each layer's name. Selected layers are marked
 * with a check icon, bold text and a light grey background, and the others get a hidden icon,
 * normal text and white. getView inflates row_parametres_stations once per new row and caches its
 * views in a ViewHolder tag. It restyles the row on every call, because a recycled row still
 * carries the styling of whichever layer used it last.
 */
package fr.caldarix.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.caldarix.R;
import fr.caldarix.models.ICLayer;

import java.util.ArrayList;

public class ICParametresStationsAdapter extends ArrayAdapter<ICLayer>
{
	private LayoutInflater mInflater;
	private ArrayList<ICLayer> allItems;
	private Activity context;
	
	public ICParametresStationsAdapter(Activity context, int textViewResourceId, ArrayList<ICLayer> objects) {
        super(context, textViewResourceId, objects);
        this.context = context;
        this.allItems = objects;
        mInflater = LayoutInflater.from(context);
        getFilter();
    }
    
    static class ViewHolder
    {
    	TextView nomTextView;
    	ImageView checkImageView;
    	LinearLayout fondLayout;
    }

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		final ViewHolder holder;
		
		if (convertView == null)
		{
			convertView = mInflater.inflate(R.layout.row_parametres_stations, null);
			holder = new ViewHolder();
			
			holder.nomTextView = (TextView) convertView.findViewById(R.id.nomTextView);
			holder.checkImageView = (ImageView) convertView.findViewById(R.id.checkImageView);
			holder.fondLayout = (LinearLayout) convertView.findViewById(R.id.fondLayout);
			
			convertView.setTag(holder);
		}
		else
			holder = (ViewHolder) convertView.getTag();
		
		ICLayer layer = allItems.get(position);
		holder.nomTextView.setText(layer.getName());

		if(layer.isSelected())
		{
			holder.checkImageView.setVisibility(View.VISIBLE);
			holder.nomTextView.setTypeface(holder.nomTextView.getTypeface(), Typeface.BOLD);
			holder.fondLayout.setBackgroundColor(Color.rgb(238,238,238));
		}
		else
		{
			holder.checkImageView.setVisibility(View.INVISIBLE);
			// Typeface.create with NORMAL derives a non-bold face from the current one. Passing
			// NORMAL to setTypeface alone would keep a bold face left on this recycled row by a
			// selected layer.
			holder.nomTextView.setTypeface(Typeface.create(holder.nomTextView.getTypeface(), Typeface.NORMAL));
			holder.fondLayout.setBackgroundColor(Color.rgb(255,255,255));
		}
		
		return convertView;
	}
	
}
