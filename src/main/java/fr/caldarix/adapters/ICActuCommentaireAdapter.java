/*
 * Renders article comments as rows showing the author's pseudo, the comment text, a profile
 * picture and a relative date. The constructor configures the process-wide ImageLoader singleton:
 * disc caching, exact scaling, RGB_565 bitmaps, a weak-reference memory cache and a disc cache of
 * 100 MB. On every bind, the picture view is rebuilt: a previous view tagged "actuimageview" is
 * removed and a new one is inserted as the row layout's first child.
 */
package fr.caldarix.adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import fr.caldarix.R;
import fr.caldarix.models.ICActuCommentaire;
import fr.caldarix.utils.ICUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ICActuCommentaireAdapter extends ArrayAdapter<ICActuCommentaire> {

    private LayoutInflater mInflater;
    private Activity context;
    private ArrayList<ICActuCommentaire> allItems;

    private ImageLoader imageLoader;

    static class ViewHolder {
        LinearLayout mainRowLayout;
        TextView pseudoTextView;
        TextView textTextView;
        TextView dateTextView;
    }

    public ICActuCommentaireAdapter(Activity context, int textViewResourceId, ArrayList<ICActuCommentaire> items) {
        super(context, textViewResourceId, items);
        this.context = context;
        this.allItems = items;
        mInflater = LayoutInflater.from(this.context);

        this.getFilter();

        // RGB_565 stores 2 bytes per pixel instead of 4 for ARGB_8888, which halves bitmap memory
        // at the cost of alpha.
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheOnDisc()
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        // The disc cache limit is 100 * 1024 * 1024 = 104,857,600 bytes. The weak memory cache
        // lets bitmaps be collected under memory pressure.
        ImageLoaderConfiguration defaultConfiguration = new ImageLoaderConfiguration.Builder(context)
                .defaultDisplayImageOptions(defaultOptions)
                .memoryCache(new WeakMemoryCache())
                .discCacheSize(100 * 1024 * 1024).build();

        // The configuration is applied to the shared singleton, so it also governs other code that
        // calls ImageLoader.getInstance().
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(defaultConfiguration);
    }

    public View getView(int position, View convertView, final ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.row_actu_commentaire, null);
            holder = new ViewHolder();
            holder.mainRowLayout = (LinearLayout) convertView.findViewById(R.id.mainRowLayout);
            holder.pseudoTextView = (TextView) convertView.findViewById(R.id.pseudoTextView);
            holder.textTextView = (TextView) convertView.findViewById(R.id.textTextView);
            holder.dateTextView = (TextView) convertView.findViewById(R.id.dateTextView);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final ICActuCommentaire commentaire = allItems.get(position);

        // On enleve l'imageview pour recommencer
        for (int i = 0; i < holder.mainRowLayout.getChildCount(); i++) {
            View view = holder.mainRowLayout.getChildAt(i);
            if (view.getTag() != null && view.getTag().equals("actuimageview")) {
                holder.mainRowLayout.removeView(view);
                break;
            }
        }

        // Insertion de l'imageview
        ImageView imageColor = new ImageView(context);
        // The picture is sized at 68 by 60 dp with a 5 dp left and top margin, converted to pixels
        // for the current screen density.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ICUtils.getValueInDP(context, 68), ICUtils.getValueInDP(context, 60));
        params.leftMargin = ICUtils.getValueInDP(context, 5);
        params.topMargin = ICUtils.getValueInDP(context, 5);
        imageColor.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageColor.setLayoutParams(params);
        imageColor.setTag("actuimageview");
        // Index 0 places the picture before the pseudo, text and date views already in the row
        // layout.
        holder.mainRowLayout.addView(imageColor, 0);
        // No options are passed, so the default display options from the constructor's
        // configuration apply.
        imageLoader.displayImage(commentaire.getProfilePicture(), imageColor);

        holder.pseudoTextView.setText(commentaire.getPseudo());
        holder.textTextView.setText(commentaire.getContenu());

        Date date = null;
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        try {
            // A null date skips parsing, and a parse failure also leaves date null. Both cases
            // reach the early return below.
            if (commentaire.getDate() != null)
                date = formatter.parse(commentaire.getDate());
        } catch (ParseException e) {
        }

        // The rest of the row is already bound, so only the date text is cleared before returning.
        if (date == null) {
            holder.dateTextView.setText("");
            return convertView;
        }

        SimpleDateFormat myFormat;

        // Same-day comments show a short "today at HHhmm" text; other days add the weekday name,
        // day, month name and year. The localized words are quoted so they print literally.
        if (ICUtils.isSameDay(date, new Date()))
            myFormat = new SimpleDateFormat("'" + context.getString(R.string.aujourd_hui) + "' '" + context.getString(R.string.a) + "' HH'h'mm");
        else
            myFormat = new SimpleDateFormat("'" + context.getString(R.string.le) + "' EEEE d MMMM yyyy '" + context.getString(R.string.a) + "' HH'h'mm");

        holder.dateTextView.setText(myFormat.format(date));

        return convertView;
    }
}
