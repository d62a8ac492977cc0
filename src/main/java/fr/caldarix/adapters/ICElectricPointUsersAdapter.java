/*
 * Fills a ListView with plain strings, one text row per entry, recycling each row's single
 * TextView through a holder kept in the view's tag.
 */
package fr.caldarix.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import fr.caldarix.R;

import java.util.ArrayList;

public class ICElectricPointUsersAdapter extends ArrayAdapter<String> {

    private ArrayList<String> allItems;
    private Activity context;
    private LayoutInflater mInflater;

    public ICElectricPointUsersAdapter(Activity context, int resource, ArrayList<String> allItems) {

        super(context,resource, allItems);

        this.context = context;
        this.allItems = allItems;

        this.mInflater = LayoutInflater.from(context);

        getFilter();

    }

    static class ViewHolder {

        TextView userTextView;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;

        // A view is inflated only when none is offered for reuse. Otherwise the holder is read
        // back from the tag set at inflation.
        if (convertView == null) {

            convertView = mInflater.inflate(R.layout.row_electric_point_users, null);

            holder = new ViewHolder();

            holder.userTextView = (TextView) convertView.findViewById(R.id.userTextView);

            convertView.setTag(holder);

        } else {

            holder = (ViewHolder) convertView.getTag();

        }

        // allItems is the list given to the superclass, so the position indexes it directly.
        final String currentItem = allItems.get(position);

        holder.userTextView.setText(currentItem);

        return convertView;

    }

}
