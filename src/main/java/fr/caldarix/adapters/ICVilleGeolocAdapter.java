/*
 * Fills rows of nearby places from ICVilleGeoloc items. Each row shows a name qualified by
 * department or country code, a distance label, and an arrow rotated to the place's bearing.
 * getView inflates row_ville_geoloc once per new row and caches its views in a ViewHolder tag.
 * When a place carries a geobase JSON object, the arrow is hidden and the distance is phrased
 * relative to that object's base_city, in English or French according to ICAppPreferences.
 * rotateImage turns the location drawable by the bearing.
 */
package fr.caldarix.adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import fr.caldarix.R;
import fr.caldarix.models.ICVilleGeoloc;
import fr.caldarix.utils.ICAppPreferences;

import java.util.ArrayList;

import org.json.JSONException;

public class ICVilleGeolocAdapter extends ArrayAdapter<ICVilleGeoloc>
{
	private LayoutInflater mInflater;
	private ArrayList<ICVilleGeoloc> allItems;
	private Activity context;
			
	public ICVilleGeolocAdapter(Activity context, int textViewResourceId, ArrayList<ICVilleGeoloc> objects) {
        super(context, textViewResourceId, objects);
        this.context = context;
        this.allItems = objects;
        mInflater = LayoutInflater.from(context);
        getFilter();
    }
    
    static class ViewHolder
    {
    	TextView nomTextView;
    	TextView distanceTextView;
    	ImageView locationImageView;
    }

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		final ViewHolder holder;
		
		if (convertView == null)
		{
			convertView = mInflater.inflate(R.layout.row_ville_geoloc, null);
			holder = new ViewHolder();
			
			holder.nomTextView = (TextView) convertView.findViewById(R.id.nomTextView);
			holder.distanceTextView = (TextView) convertView.findViewById(R.id.distanceTextView);
			holder.locationImageView = (ImageView) convertView.findViewById(R.id.locationImageView);
			
			convertView.setTag(holder);
		}
		else
			holder = (ViewHolder) convertView.getTag();
		
		// A position past the end of allItems returns the row without rebinding it.
		if(position < allItems.size())
		{
			ICVilleGeoloc villeGeoloc = allItems.get(position);
			// French places show their department, other places show their country code, and a
			// null country code shows the name alone.
			if(villeGeoloc.getCountryCode() != null && villeGeoloc.getCountryCode().equals("FR"))
				holder.nomTextView.setText(villeGeoloc.getName() + " (" + villeGeoloc.getDept() + ")");
			else if(villeGeoloc.getCountryCode() != null)
				holder.nomTextView.setText(villeGeoloc.getName() + " (" + villeGeoloc.getCountryCode() + ")");
			else
				holder.nomTextView.setText(villeGeoloc.getName());
					
			// Above 1000 the distance is divided by 1000 and labelled km, so exactly 1000 still
			// reads "1000 m".
			if(villeGeoloc.getDistance() > 1000)
				holder.distanceTextView.setText(villeGeoloc.getDistance() / 1000 + " km");
			else
				holder.distanceTextView.setText(villeGeoloc.getDistance() + " m");
			
			ICAppPreferences appPreferences = new ICAppPreferences(context);
			
			if(villeGeoloc.getGeobase() != null)
			{
				holder.locationImageView.setVisibility(View.GONE);
				
				// The whole text is built before setText is called, so if base_city is missing the
				// JSONException leaves the plain distance label set above.
				try
				{
					if(villeGeoloc.getDistance() > 1000)
					{
						// Only en_US gets the English wording; every other language gets the
						// French one.
						if(appPreferences.language().equals("en_US"))
							holder.distanceTextView.setText(villeGeoloc.getDistance() / 1000 + " km from " + villeGeoloc.getGeobase().getString("base_city"));
						else
							holder.distanceTextView.setText("a\u0300 " + villeGeoloc.getDistance() / 1000 + " km de " + villeGeoloc.getGeobase().getString("base_city"));
					}
					else
					{
						if(appPreferences.language().equals("en_US"))
							holder.distanceTextView.setText(villeGeoloc.getDistance() + " m from " + villeGeoloc.getGeobase().getString("base_city"));
						else
							holder.distanceTextView.setText("a\u0300 " + villeGeoloc.getDistance() + " m de " + villeGeoloc.getGeobase().getString("base_city"));
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
			else
				holder.locationImageView.setVisibility(View.VISIBLE);
			
			// The drawable is decoded and rotated again on every bind, even when the arrow is
			// hidden.
			Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.location);
			holder.locationImageView.setImageBitmap(rotateImage(bmp, villeGeoloc.getBearing()));
		}
		
		return convertView;
	}
	
	/**
	 * postRotate takes degrees. createBitmap returns a new bitmap sized to the rotated bounds, so
	 * it is larger for angles that are not multiples of 90, and filtering smooths the result.
	 */
	public Bitmap rotateImage(Bitmap source, float angle)
	{
	    Matrix matrix = new Matrix();
	    matrix.postRotate(angle);
	    return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
	}
	
}
