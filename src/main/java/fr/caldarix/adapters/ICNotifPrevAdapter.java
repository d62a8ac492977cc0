/*
 * Renders notification entries, each a JSONObject, as cards with a title, lines of alerts and
 * exceeded thresholds built at bind time, and a link that opens a detail screen. The isStation
 * flag chooses the path. Station entries take their title from staname, use one set of alert and
 * threshold codes, and open station readings. Other entries take their title from name, use a
 * different code set, and open forecasts by geoid. Each link click casts the hosting activity to
 * ICMainActivity, pushes the new fragment, then closes the notification view.
 */
package fr.caldarix.adapters;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import fr.caldarix.R;
import fr.caldarix.activities.ICMainActivity;
import fr.caldarix.fragments.ICDetailStationFragment;
import fr.caldarix.fragments.ICPrevisionsFragment;
import fr.caldarix.models.ICCarteStation;
import fr.caldarix.utils.ICUtils;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ICNotifPrevAdapter extends ArrayAdapter<JSONObject> {

	private LayoutInflater mInflater;
	private Activity context;
	/**
	 * getView reads entries from this reference rather than through getItem, so positions are
	 * resolved against the list handed to the constructor.
	 */
	private ArrayList<JSONObject> allItems;

	public ICNotifPrevAdapter(Activity context, int textViewResourceId, ArrayList<JSONObject> allItems) {
		super(context, textViewResourceId, allItems);
		this.context = context; 
		this.allItems = allItems; 
		mInflater = LayoutInflater.from(context);
		getFilter();
	}

	static class ViewHolder {
		TextView relevesTextView;
		TextView titreNotifPrevTextView;
		LinearLayout contentNotifPrevLayout;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;
		View row = convertView;
		// There is only one row type, so any recycled row already carries a holder built from
		// row_notif_prev.
		if (row == null) {
			row = mInflater.inflate(R.layout.row_notif_prev, null);
			holder = new ViewHolder();

			holder.titreNotifPrevTextView = (TextView)row.findViewById(R.id.titreNotifPrevTextView);
			holder.relevesTextView = (TextView)row.findViewById(R.id.relevesTextView);
			holder.contentNotifPrevLayout = (LinearLayout)row.findViewById(R.id.contentNotifPrevLayout);
			row.setTag(holder);
		}
		else {
			holder = (ViewHolder)row.getTag();
		}

		// Declared final so the click listeners built below can capture it; each listener
		// therefore opens the entry bound at this moment.
		final JSONObject notifDict = allItems.get(position);

		boolean isStation = false;

		// If isStation is missing or not a boolean, the exception is logged and the entry is
		// handled as a non-station one.
		try {
			isStation = notifDict.getBoolean("isStation");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		// If the title key is missing, the exception is logged and setText is skipped, so the
		// title view keeps the text it had before.
		if (isStation)
		{
			try {
				holder.titreNotifPrevTextView.setText(notifDict.getString("staname"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		else
		{
			try {
				holder.titreNotifPrevTextView.setText(notifDict.getString("name"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// Recycled rows still hold the lines built for an earlier entry, so the container is
		// emptied before new lines are appended.
		holder.contentNotifPrevLayout.removeAllViews();

		if (isStation)
		{
			JSONArray alertes = null;
			try {
				// A missing alerts key leaves alertes null, which skips the whole block including
				// its heading. An empty array still shows the heading with no lines under it.
				alertes = notifDict.getJSONArray("alerts");
			} catch (JSONException e) {
			}
			if (alertes != null) {
				TextView teteetatTextView = new TextView(context);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

				// The heading is indented by 15 while each bullet line below uses 30, so the lines
				// sit visibly under their heading.
				layoutParams.leftMargin = ICUtils.getValueInDP(context, 15);
				layoutParams.rightMargin = ICUtils.getValueInDP(context, 10);
				layoutParams.topMargin = ICUtils.getValueInDP(context, 5);

				teteetatTextView.setLayoutParams(layoutParams);
				teteetatTextView.setGravity(Gravity.LEFT);
				teteetatTextView.setTextColor(context.getResources().getColor(R.color.general_color_gris_fonce));
				teteetatTextView.setText(context.getString(R.string.les_alertes));
				teteetatTextView.setTextSize(12.0f);
				holder.contentNotifPrevLayout.addView(teteetatTextView);

				for (int i = 0; i < alertes.length(); i++) {
					String text = "";
					try {
						// If get throws, text stays empty and the row still shows a bare bullet.
						text = (String)alertes.get(i);
					} catch (JSONException e) {
					}

					TextView consListTextView = new TextView(context);
					layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

					layoutParams.leftMargin = ICUtils.getValueInDP(context, 30);
					layoutParams.rightMargin = ICUtils.getValueInDP(context, 10);
					layoutParams.topMargin = ICUtils.getValueInDP(context, 5);

					consListTextView.setLayoutParams(layoutParams);
					consListTextView.setGravity(Gravity.LEFT);
					consListTextView.setTextColor(ContextCompat.getColor(context, R.color.general_color_gris_fonce));
					// Known station alert codes map to localized strings, and any other code is
					// shown as it stands; for example orage shows the orage string after the
					// bullet, and an unknown code xyz shows as • xyz.
					if (text.equals("neige"))
						consListTextView.setText("• "+context.getString(R.string.neige));
					else if (text.equals("orage"))
						consListTextView.setText("• "+context.getString(R.string.orage));
					else if (text.equals("grele"))
						consListTextView.setText("• "+context.getString(R.string.grele));
					else if (text.equals("gresil"))
						consListTextView.setText("• "+context.getString(R.string.gresil));
					else if (text.equals("brouillard"))
						consListTextView.setText("• "+context.getString(R.string.brouillard));
					else if (text.equals("brouillardgivrant"))
						consListTextView.setText("• "+context.getString(R.string.brouillard_givrant));
					else if (text.equals("pluieforte"))
						consListTextView.setText("• "+context.getString(R.string.pluie_forte));
					else if (text.equals("tornade"))
						consListTextView.setText("• "+context.getString(R.string.tornade));
					else if (text.equals("tuba"))
						consListTextView.setText("• "+context.getString(R.string.tuba));
					else if (text.equals("pluieneige"))
						consListTextView.setText("• "+context.getString(R.string.pluie_neige));
					else if (text.equals("pluieverglacante"))
						consListTextView.setText("• "+context.getString(R.string.pluie_verglacante));
					else 
						consListTextView.setText("• "+text);

					consListTextView.setTextSize(12.0f);
					holder.contentNotifPrevLayout.addView(consListTextView);
				}
			}

			JSONArray seuils = null;
			try {
				// As with alerts, a missing seuils key hides this section entirely. The heading
				// gets a colon appended.
				seuils = notifDict.getJSONArray("seuils");
			} catch (JSONException e) {
			}
			if (seuils != null) {
				TextView teteetatTextView = new TextView(context);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

				layoutParams.leftMargin = ICUtils.getValueInDP(context, 15);
				layoutParams.rightMargin = ICUtils.getValueInDP(context, 10);
				layoutParams.topMargin = ICUtils.getValueInDP(context, 5);

				teteetatTextView.setLayoutParams(layoutParams);
				teteetatTextView.setGravity(Gravity.LEFT);
				teteetatTextView.setTextColor(context.getResources().getColor(R.color.general_color_gris_fonce));
				teteetatTextView.setText(context.getString(R.string.les_seuils_depasses)+" : ");
				teteetatTextView.setTextSize(12.0f);
				holder.contentNotifPrevLayout.addView(teteetatTextView);

				for (int i = 0; i < seuils.length(); i++) {
					String text = "";
					try {
						text = (String)seuils.get(i);
					} catch (JSONException e) {
					}

					TextView consListTextView = new TextView(context);
					layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

					layoutParams.leftMargin = ICUtils.getValueInDP(context, 30);
					layoutParams.rightMargin = ICUtils.getValueInDP(context, 10);
					layoutParams.topMargin = ICUtils.getValueInDP(context, 5);
					consListTextView.setLayoutParams(layoutParams);
					consListTextView.setGravity(Gravity.LEFT);
					consListTextView.setTextColor(context.getResources().getColor(R.color.general_color_gris_fonce));
					// Station threshold codes. pluie_1h and pluie_24h map to separate
					// precipitation labels, and unmatched codes are shown as they are.
					if (text.equals("temperature"))
						consListTextView.setText("• "+context.getString(R.string.temperature));
					else if (text.equals("humidite"))
						consListTextView.setText("• "+context.getString(R.string.humidite));
					else if (text.equals("pluie_1h"))
						consListTextView.setText("• "+context.getString(R.string.precipitations_sur_1h));
					else if (text.equals("pluie_24h"))
						consListTextView.setText("• "+context.getString(R.string.precipitations_sur_24h));
					else if (text.equals("rafales"))
						consListTextView.setText("• "+context.getString(R.string.rafales));
					else if (text.equals("vent_moyen"))
						consListTextView.setText("• "+context.getString(R.string.vent_moyen));
					else if (text.equals("pression"))
						consListTextView.setText("• "+context.getString(R.string.pression));
					else 
						consListTextView.setText("• "+text);

					consListTextView.setTextSize(12.0f);
					holder.contentNotifPrevLayout.addView(consListTextView);
				}
			}
		}
		else {
			JSONArray alertes = null;
			try {
				// Non-station entries read the same alerts key, but only neige, pluie and gel are
				// translated. A station code such as orage would be shown as it is here.
				alertes = notifDict.getJSONArray("alerts");
			} catch (JSONException e) {
			}
			if (alertes != null) {
				TextView teteetatTextView = new TextView(context);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

				layoutParams.leftMargin = ICUtils.getValueInDP(context, 15);
				layoutParams.rightMargin = ICUtils.getValueInDP(context, 10);
				layoutParams.topMargin = ICUtils.getValueInDP(context, 5);

				teteetatTextView.setLayoutParams(layoutParams);
				teteetatTextView.setGravity(Gravity.LEFT);
				teteetatTextView.setTextColor(context.getResources().getColor(R.color.general_color_gris_fonce));
				teteetatTextView.setText(context.getString(R.string.les_alertes));
				teteetatTextView.setTextSize(12.0f);
				holder.contentNotifPrevLayout.addView(teteetatTextView);

				for (int i = 0; i < alertes.length(); i++) {
					String text = "";
					try {
						text = (String)alertes.get(i);
					} catch (JSONException e) {
					}

					TextView consListTextView = new TextView(context);
					layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

					layoutParams.leftMargin = ICUtils.getValueInDP(context, 30);
					layoutParams.rightMargin = ICUtils.getValueInDP(context, 10);
					layoutParams.topMargin = ICUtils.getValueInDP(context, 5);

					consListTextView.setLayoutParams(layoutParams);
					consListTextView.setGravity(Gravity.LEFT);
					consListTextView.setTextColor(context.getResources().getColor(R.color.general_color_gris_fonce));
					if (text.equals("neige"))
						consListTextView.setText("• "+context.getString(R.string.neige));
					else if (text.equals("pluie"))
						consListTextView.setText("• "+context.getString(R.string.pluie));
					else if (text.equals("gel"))
						consListTextView.setText("• "+context.getString(R.string.gel));
					else 
						consListTextView.setText("• "+text);

					consListTextView.setTextSize(12.0f);
					holder.contentNotifPrevLayout.addView(consListTextView);
				}
			}

			JSONArray seuils = null;
			try {
				seuils = notifDict.getJSONArray("seuils");
			} catch (JSONException e) {
			}
			if (seuils != null) {
				TextView teteetatTextView = new TextView(context);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

				layoutParams.leftMargin = ICUtils.getValueInDP(context, 15);
				layoutParams.rightMargin = ICUtils.getValueInDP(context, 10);
				layoutParams.topMargin = ICUtils.getValueInDP(context, 5);

				teteetatTextView.setLayoutParams(layoutParams);
				teteetatTextView.setGravity(Gravity.LEFT);
				teteetatTextView.setTextColor(context.getResources().getColor(R.color.general_color_gris_fonce));
				teteetatTextView.setText(context.getString(R.string.les_seuils_depasses)+" : ");
				teteetatTextView.setTextSize(12.0f);
				holder.contentNotifPrevLayout.addView(teteetatTextView);

				for (int i = 0; i < seuils.length(); i++) {
					String text = "";
					try {
						text = (String)seuils.get(i);
					} catch (JSONException e) {
					}

					TextView consListTextView = new TextView(context);
					layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

					layoutParams.leftMargin = ICUtils.getValueInDP(context, 30);
					layoutParams.rightMargin = ICUtils.getValueInDP(context, 10);
					layoutParams.topMargin = ICUtils.getValueInDP(context, 5);

					consListTextView.setLayoutParams(layoutParams);
					consListTextView.setGravity(Gravity.LEFT);
					consListTextView.setTextColor(context.getResources().getColor(R.color.general_color_gris_fonce));
					// Non-station threshold codes carry suffixes such as _inst and _3h. Several of
					// them reuse station labels: rafale_24h shows the rafales label, and
					// pression_inst shows pression_moyen rather than pression.
					if (text.equals("temperature_inst"))
						consListTextView.setText("• "+context.getString(R.string.temperature));
					else if (text.equals("pluie_24h"))
						consListTextView.setText("• "+context.getString(R.string.precipitations_sur_24h));
					else if (text.equals("pluie_3h"))
						consListTextView.setText("• "+context.getString(R.string.precipitations_sur_3h));
					else if (text.equals("rafale_24h"))
						consListTextView.setText("• "+context.getString(R.string.rafales));
					else if (text.equals("humidite_inst"))
						consListTextView.setText("• "+context.getString(R.string.humidite));
					else if (text.equals("pression_inst"))
						consListTextView.setText("• "+context.getString(R.string.pression_moyen));
					else 
						consListTextView.setText("• "+text);

					consListTextView.setTextSize(12.0f);
					holder.contentNotifPrevLayout.addView(consListTextView);
				}
			}
		}

		// The link text and listener are set again on every bind, so a recycled row never keeps
		// the listener of the entry it showed earlier.
		if (isStation)
		{
			holder.relevesTextView.setText(context.getString(R.string.VOIR_LES_RELEVES));
			holder.relevesTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) { 

					ICCarteStation carteStation = new ICCarteStation();
					try {
						// A missing station or staname key leaves that field of the ICCarteStation
						// unset, and the fragment is still pushed.
						carteStation.setIdGetStation(notifDict.getString("station"));
					} catch (JSONException e) {
					}
					try {
						carteStation.setLibelle(notifDict.getString("staname"));
					} catch (JSONException e) {
					}
					ICDetailStationFragment fragment = new ICDetailStationFragment();
					fragment.carteStation = carteStation;
					// lastDate is the click time. The fragment is then pushed and the notification
					// view closed; this needs the Activity given to the constructor to be an
					// ICMainActivity, since otherwise the cast throws ClassCastException when the
					// link is clicked.
					fragment.lastDate = new Date();

					((ICMainActivity)context).pushFragment(fragment, true);
					((ICMainActivity)context).closeNotifView();
				}
			});
		}
		else {
			holder.relevesTextView.setText(context.getString(R.string.voir_les_previsions));
			holder.relevesTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ICPrevisionsFragment fragment = new ICPrevisionsFragment();
					try {
						// geoid is read with getInt, so a missing or non-numeric value leaves the
						// fragment's field as it was. The forecast fragment is then pushed and the
						// notification view closed through the same ICMainActivity cast.
						fragment.geoid = notifDict.getInt("geoid");
					} catch (JSONException e) {
					}
					try {
						fragment.name = notifDict.getString("name");
					} catch (JSONException e) {
					}

					((ICMainActivity)context).pushFragment(fragment, true);
					((ICMainActivity)context).closeNotifView();
				}
			});
		}

		return row;
	}
}
