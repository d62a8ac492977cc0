/*
 * Fills notification list rows from an ICNotif list, each row showing a title, a received-time
 * label, an optional image and an unread marker. getView inflates row_notif once per new row and
 * caches its child views in a ViewHolder stored as the row's tag. It then rebinds every field,
 * because the list hands back recycled rows that belong to other positions. The time label depends
 * on whether the notification arrived today and, if not, on the language kept in ICAppPreferences.
 * Images load asynchronously through the shared ImageLoader, using the options built in the
 * constructor.
 */
package fr.caldarix.adapters;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import fr.caldarix.R;
import fr.caldarix.models.ICNotif;
import fr.caldarix.utils.ICAppPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ICNotifsAdapter extends ArrayAdapter<ICNotif>
{
	private LayoutInflater mInflater;
	private ArrayList<ICNotif> allItems;
	private Activity context;
	private DisplayImageOptions options;
			
	public ICNotifsAdapter(Activity context, int textViewResourceId, ArrayList<ICNotif> objects) {
        super(context, textViewResourceId, objects);
        this.context = context;
        this.allItems = objects;
        mInflater = LayoutInflater.from(context);
        getFilter();
		
		// Cache decoded images in memory, and show the vide drawable while loading, for an empty
		// URI and on failure, so a recycled row does not keep the previous notification's picture.
		options = new DisplayImageOptions.Builder()
		.cacheInMemory(true)
		.showImageOnLoading(R.drawable.vide)
		.showImageForEmptyUri(R.drawable.vide)
		.showImageOnFail(R.drawable.vide)
		.build();
		
    }
    
    static class ViewHolder
    {
    	TextView titreNotifTextView;
    	TextView recuTextView;
    	ImageView notifImageView;
    	View luView;
    }

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		final ViewHolder holder;
		
		if (convertView == null)
		{
			convertView = mInflater.inflate(R.layout.row_notif, null);
			holder = new ViewHolder();
			
			holder.titreNotifTextView = (TextView) convertView.findViewById(R.id.titreNotifTextView);
			holder.recuTextView = (TextView) convertView.findViewById(R.id.recuTextView);
			holder.notifImageView = (ImageView) convertView.findViewById(R.id.notifImageView);
			holder.luView = (View) convertView.findViewById(R.id.luView);
			
			convertView.setTag(holder);
		}
		else
			holder = (ViewHolder) convertView.getTag();
		
		ICNotif notif = allItems.get(position);
		holder.titreNotifTextView.setText(notif.getTitre());
		
		// getTimestamp is read as seconds; the 1000L factor converts it to milliseconds in long
		// arithmetic, so 90 becomes 90000.
		Date notifDate = new Date(notif.getTimestamp() * 1000L);
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		//Si jour
		if(sdf.format(new Date()).equals(sdf.format(notifDate)))
		{
			SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm");
			holder.recuTextView.setText(context.getString(R.string.Recu_a) + " " + sdf2.format(notifDate));
		}
		else //Si autre jour
		{
			ICAppPreferences appPreferences = new ICAppPreferences(context);
			if(appPreferences.language().equals("fr_FR"))
			{
				SimpleDateFormat sdf2 = new SimpleDateFormat("dd MMMM 'à' HH:mm");
				holder.recuTextView.setText(context.getString(R.string.Recu_le) + " " + sdf2.format(notifDate));
			}
			else if(appPreferences.language().equals("en_US"))
			{
				SimpleDateFormat sdf2 = new SimpleDateFormat("dd MMMM 'at' HH:mm");
				holder.recuTextView.setText(context.getString(R.string.Recu_le) + " " + sdf2.format(notifDate));
			}
		}
		
		// The literal string "null" is treated like a missing image. INVISIBLE rather than GONE
		// keeps the image's space in the layout.
		if(notif.getImage() != null && notif.getImage().length() > 0 && !notif.getImage().equals("null")) //il y a une image
		{
			holder.notifImageView.setVisibility(View.VISIBLE);
			ImageLoader.getInstance().displayImage(notif.getImage(), holder.notifImageView, options);
		}
		else //pas d'image
		{
			holder.notifImageView.setVisibility(View.INVISIBLE);
		}
		
		// Unread notifications get a bold title and a visible luView marker. Both states are set
		// explicitly because the row may have been used for another notification before.
		if(notif.isRead())
		{
			holder.titreNotifTextView.setTypeface(Typeface.DEFAULT);
			holder.luView.setVisibility(View.GONE);
		}
		else
		{
			holder.titreNotifTextView.setTypeface(Typeface.DEFAULT_BOLD);
			holder.luView.setVisibility(View.VISIBLE);
		}
		
		return convertView;
	}
	
}
