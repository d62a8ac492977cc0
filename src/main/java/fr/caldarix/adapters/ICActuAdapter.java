/*
 * Renders news rows for a ListView, reusing recycled rows through a ViewHolder kept in the row's
 * tag. For each row it loads the optional image asynchronously through the shared ImageLoader
 * singleton, shows the title and excerpt, and formats the publication date. A date from today is
 * shown as a short "today at" time, and any other date is shown with the full weekday and date.
 */
package fr.caldarix.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import fr.caldarix.R;
import fr.caldarix.models.ICActu;
import fr.caldarix.utils.ICUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ICActuAdapter extends ArrayAdapter<ICActu> {

    private LayoutInflater mInflater;
    private Activity context;
    /**
     * The same list reference is passed to the superclass; getView reads rows from it by position.
     */
    private ArrayList<ICActu> allItems;
    private DisplayImageOptions options;

    static class ViewHolder {
        LinearLayout mainRowLayout;
        TextView dateTextView;
        TextView titreTextView;
        TextView detailTextView;
        ImageView actuImageView;
    }

    public ICActuAdapter(Activity context, int textViewResourceId, ArrayList<ICActu> items) {
        super(context, textViewResourceId, items);
        this.context = context;
        this.allItems = items;
        mInflater = LayoutInflater.from(this.context);

        this.getFilter();
        // Images are cached in memory, and the blank "vide" drawable stands in while loading, for
        // an empty URI and on failure, so a recycled row never keeps an old picture.
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .showImageOnLoading(R.drawable.vide)
                .showImageForEmptyUri(R.drawable.vide)
                .showImageOnFail(R.drawable.vide)
                .build();
    }

    public View getView(int position, View convertView, final ViewGroup parent) {
        ViewHolder holder;

        // Views are inflated and looked up only for new rows; recycled rows take their holder from
        // the tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.row_actu, null);
            holder = new ViewHolder();
            holder.mainRowLayout = (LinearLayout) convertView.findViewById(R.id.mainRowLayout);
            holder.dateTextView = (TextView) convertView.findViewById(R.id.dateTextView);
            holder.titreTextView = (TextView) convertView.findViewById(R.id.titreTextView);
            holder.detailTextView = (TextView) convertView.findViewById(R.id.detailTextView);
            holder.actuImageView = (ImageView) convertView.findViewById(R.id.actuImageView);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final ICActu actu = allItems.get(position);

        // An image is shown only for a non-null, non-empty value that is not the literal text
        // "null". INVISIBLE keeps the image's space, so the text does not shift between rows.
        // Visibility is set on both branches because a recycled row may carry the previous row's
        // state.
        if (actu.getImage() != null && actu.getImage().length() > 0 && !actu.getImage().equals("null")) {
            holder.actuImageView.setVisibility(View.VISIBLE);
            ImageLoader.getInstance().displayImage(actu.getImage(), holder.actuImageView, options);
        } else {
            holder.actuImageView.setVisibility(View.INVISIBLE);
        }

        Date date = null;
        // The source dates must match "yyyy-MM-dd HH:mm:ss". If parsing fails, date stays null and
        // the date text is left empty.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        try {
            date = formatter.parse(actu.getDatePub());
        } catch (ParseException e) {
        }

        SimpleDateFormat myFormat;

        // The localized words sit inside single quotes, so SimpleDateFormat prints them literally.
        // The time pattern HH'h'mm prints 14:05 as "14h05". Other days add the weekday name, the
        // day number, the month name and the year.
        if (date != null && ICUtils.isSameDay(date, new Date()))
            myFormat = new SimpleDateFormat("'" + context.getString(R.string.aujourd_hui) + "' '" + context.getString(R.string.a) + "' HH'h'mm");
        else
            myFormat = new SimpleDateFormat("'" + context.getString(R.string.le) + "' EEEE d MMMM yyyy '" + context.getString(R.string.a) + "' HH'h'mm");

        holder.dateTextView.setText(date != null ? myFormat.format(date) : "");
        holder.titreTextView.setText(actu.getTitre());
        holder.detailTextView.setText(actu.getExtrait());

        return convertView;
    }
}
