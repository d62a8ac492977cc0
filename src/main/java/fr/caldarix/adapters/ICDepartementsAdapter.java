/*
 * Shows departments as checkbox rows labelled with the name followed by the code in parentheses.
 * The checked state lives in each department's dictionary under "checked" as the text "true" or
 * "false", not in the view. Clicking a checkbox flips that stored text and refreshes the list, so
 * the checkbox always redraws from the model.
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
import fr.caldarix.models.ICDepartement;

import java.util.ArrayList;

public class ICDepartementsAdapter extends ArrayAdapter<ICDepartement> {

    private LayoutInflater mInflater;
    private Activity context;
    private ArrayList<ICDepartement> allItems;

    static class ViewHolder {
        TextView depTextView;
        CheckBox depCheckBox;
    }

    public ICDepartementsAdapter(Activity context, int textViewResourceId, ArrayList<ICDepartement> items) {
        super(context, textViewResourceId, items);
        this.context = context;
        this.allItems = items;
        mInflater = LayoutInflater.from(this.context);

        this.getFilter();
    }

    public View getView(int position, View convertView, final ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.row_departement, null);
            holder = new ViewHolder();
            holder.depTextView = (TextView) convertView.findViewById(R.id.depTextView);
            holder.depCheckBox = (CheckBox) convertView.findViewById(R.id.depCheckBox);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final ICDepartement depParam = allItems.get(position);

        holder.depTextView.setText(depParam.getNom() + " (" + depParam.getCode() + ")");

        // Only the exact text "true" counts as checked; a missing key or any other value shows the
        // box unchecked.
        boolean checked = (depParam.getDictionnary().get("checked") != null && depParam.getDictionnary().get("checked").equals("true"));
        holder.depCheckBox.setChecked(checked);

        // A new listener is set on every bind, so a recycled checkbox toggles the department
        // currently shown rather than the one it was first bound to.
        holder.depCheckBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The toggle reads the stored value rather than the checkbox state, and the
                // refresh below redraws the checkbox from that value.
                boolean isChecked = (depParam.getDictionnary().get("checked") != null && depParam.getDictionnary().get("checked").equals("true"));
                depParam.getDictionnary().put("checked", isChecked ? "false" : "true");

                notifyDataSetChanged();
            }
        });

        return convertView;
    }
}
