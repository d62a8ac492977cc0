/*
 * Shows a list of alert entries, each a name with a checkbox whose state is stored as the string
 * "true" or "false" under the "checked" key of the entry's dictionary. The model, not the widget,
 * holds the state. A click flips the stored value, and notifyDataSetChanged makes every visible
 * row re-read it.
 */
package fr.caldarix.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import fr.caldarix.R;
import fr.caldarix.models.ICAlerteObs;

import java.util.ArrayList;

public class ICListeAlertesAdapter extends ArrayAdapter<ICAlerteObs> {

    private ArrayList<ICAlerteObs> allItems;
    private Activity context;
    private LayoutInflater mInflater;

    public ICListeAlertesAdapter(Activity context, int resource, ArrayList<ICAlerteObs> allItems) {

        super(context,resource, allItems);

        this.context = context;
        this.allItems = allItems;

        this.mInflater = LayoutInflater.from(context);

        getFilter();

    }

    static class ViewHolder {

        TextView depTextView;
        CheckBox depCheckBox;

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;

        if (convertView == null) {

            convertView = mInflater.inflate(R.layout.row_departement, null);

            holder = new ViewHolder();

            holder.depTextView = (TextView) convertView.findViewById(R.id.depTextView);
            holder.depCheckBox = (CheckBox) convertView.findViewById(R.id.depCheckBox);

            convertView.setTag(holder);

        } else {

            holder = (ViewHolder) convertView.getTag();

        }

        final ICAlerteObs depParam = allItems.get(position);

        holder.depTextView.setText(depParam.getNom());

        // A missing key counts as unchecked, and so does any value other than "true".
        boolean isChecked = ((depParam.getDictionnary().get("checked") != null) && (depParam.getDictionnary().get("checked").equals("true"))) ? true : false;

        holder.depCheckBox.setChecked(isChecked);

        // A new listener is set on each bind so it captures the entry now shown. A recycled row
        // would otherwise toggle the entry it showed before.
        holder.depCheckBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The stored value is read again at click time instead of reusing the bind-time
                // flag, so repeated clicks alternate correctly. Starting from a missing key, the
                // first click stores "true".
                boolean isChecked = ((depParam.getDictionnary().get("checked") != null) && (depParam.getDictionnary().get("checked").equals("true"))) ? true : false;

                depParam.getDictionnary().put("checked", isChecked ? "false" : "true");

                notifyDataSetChanged();

            }

        });

        return convertView;

    }

}
