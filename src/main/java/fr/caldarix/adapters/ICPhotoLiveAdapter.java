/*
 * Fills photo list rows from ICPL items, each showing the photo, a title, a place with its
 * department, and the time the photo was taken. getView inflates row_photolive once per new row
 * and caches its views in a ViewHolder tag. It then loads the photo through the shared ImageLoader
 * and parses the shot date once, and that one date drives both the date texts and which of them
 * are visible. Rows are recycled, so every text and visibility is set on each call.
 */
package fr.caldarix.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import fr.caldarix.R;
import fr.caldarix.models.ICPL;
import fr.caldarix.utils.ICUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ICPhotoLiveAdapter extends ArrayAdapter<ICPL>
{
	private LayoutInflater mInflater;
	private ArrayList<ICPL> allItems;
	private Activity context;
	private DisplayImageOptions options;
	
	public ICPhotoLiveAdapter(Activity context, int textViewResourceId, ArrayList<ICPL> objects) {
        super(context, textViewResourceId, objects);
        this.context = context;
        this.allItems = objects;
        mInflater = LayoutInflater.from(context);
        getFilter();
		
		// Cache images in memory, and show the vide drawable while loading, for an empty URL and
		// on failure, so a recycled row never shows another item's photo.
		options = new DisplayImageOptions.Builder()
		.cacheInMemory(true)
		.showImageOnLoading(R.drawable.vide)
		.showImageForEmptyUri(R.drawable.vide)
		.showImageOnFail(R.drawable.vide)
		.build();
		
    }
    
    static class ViewHolder
    {
    	RelativeLayout mainRowLayout;
		ImageView plImageView;
		TextView hourTextView;
		TextView dayTextView;
		TextView monthTextView;
		TextView yearTextView;
		TextView titreTextView;
		TextView sousTitreTextView;
    }

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		final ViewHolder holder;
		
		if (convertView == null)
		{
			convertView = mInflater.inflate(R.layout.row_photolive, null);
			holder = new ViewHolder();
			
			holder.mainRowLayout = (RelativeLayout) convertView.findViewById(R.id.mainRowLayout);
			holder.plImageView = (ImageView) convertView.findViewById(R.id.plImageView);
			holder.hourTextView = (TextView) convertView.findViewById(R.id.hourTextView);
			holder.dayTextView = (TextView) convertView.findViewById(R.id.dayTextView);
			holder.monthTextView = (TextView) convertView.findViewById(R.id.monthTextView);
			holder.yearTextView = (TextView) convertView.findViewById(R.id.yearTextView);
			holder.titreTextView = (TextView) convertView.findViewById(R.id.titreTextView);
			holder.sousTitreTextView = (TextView) convertView.findViewById(R.id.sousTitreTextView);
			
			convertView.setTag(holder);
		}
		else
			holder = (ViewHolder) convertView.getTag();
		
		ICPL icpl = allItems.get(position);
		
		//Chargement de l'image avec Universal Image Loader
		ImageLoader.getInstance().displayImage(icpl.getPhotoUrl(), holder.plImageView, options);
			
		// datePrise is expected in yyyy-MM-dd HH:mm:ss form. A null or unparsable value leaves
		// datePrise null and the error is swallowed, so every date label below becomes an empty
		// string.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date datePrise = null;
		try
		{
			if (icpl.getDatePrise() != null)
				datePrise = sdf.parse(icpl.getDatePrise());
		}
		catch (ParseException e)
		{
		}
		
		// The day, short month name and four-digit year fill three separate views, and month names
		// follow the default locale.
		String day = datePrise != null ? new SimpleDateFormat("dd").format(datePrise) : "";
		holder.dayTextView.setText(day);
		
		String month = datePrise != null ? new SimpleDateFormat("MMM").format(datePrise) : "";
		holder.monthTextView.setText(month);

		String year = datePrise != null ? new SimpleDateFormat("yyyy").format(datePrise) : "";
		holder.yearTextView.setText(year);
		
		// The quoted h is a literal, so 14:05 is shown as 14h05.
		SimpleDateFormat sdf2 = new SimpleDateFormat("HH'h'mm");
 		String hour = datePrise != null ? sdf2.format(datePrise) : "";
		holder.hourTextView.setText(hour);
		
		holder.titreTextView.setText(icpl.getTitre());
		
		// The subtitle joins place and department, so place X in department 33 reads "X (33)".
		holder.sousTitreTextView.setText(icpl.getLieu() + " (" + icpl.getDepartement() + ")");
		
		// Photos taken today, as judged by ICUtils.isSameDay, show only the hour. Any other date,
		// including one that failed to parse, shows the day, month and year views instead, and
		// those views are empty when datePrise is null.
		if(datePrise != null && ICUtils.isSameDay(datePrise, new Date()))
		{
			holder.dayTextView.setVisibility(View.GONE);
			holder.monthTextView.setVisibility(View.GONE);
			holder.yearTextView.setVisibility(View.GONE);
			holder.hourTextView.setVisibility(View.VISIBLE);
		}
		else
		{
			holder.dayTextView.setVisibility(View.VISIBLE);
			holder.monthTextView.setVisibility(View.VISIBLE);
			holder.yearTextView.setVisibility(View.VISIBLE);
			holder.hourTextView.setVisibility(View.GONE);
		}
		
		
		return convertView;
	}
	
}
