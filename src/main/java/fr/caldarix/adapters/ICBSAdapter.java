/*
 * Displays a sectioned list in which every entry is either a date header or an item row. Callers
 * append entries with addItem or addSectionHeaderItem, and the call order decides which items fall
 * under which header. getItemViewType reports each position's kind, so the ListView recycles each
 * row only for another row of the same kind, and the holder fields match the inflated layout. The
 * constructor configures the shared ImageLoader singleton with disc caching, exact scaling,
 * RGB_565 bitmaps and a 100 MB disc cache.
 */
package fr.caldarix.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import fr.caldarix.R;
import fr.caldarix.models.ICBSElement;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TreeSet;

public class ICBSAdapter extends BaseAdapter {
    /**
     * The ListView uses view types as indices, so they must run from 0 to getViewTypeCount() - 1,
     * which here means 0 and 1.
     */
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_SEPARATOR = 1;

    private ImageLoader imageLoader;
    private ArrayList<ICBSElement> mData = new ArrayList<>();
    /**
     * Holds the positions of header rows. These stay valid only because entries are appended and
     * never inserted or removed.
     */
    private TreeSet<Integer> sectionHeader = new TreeSet<>();

    private LayoutInflater mInflater;
    private Context context;

    public ICBSAdapter(Context _context) {
        mInflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        context = _context;

        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheOnDisc()
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        ImageLoaderConfiguration defaultConfiguration = new ImageLoaderConfiguration.Builder(_context)
                .defaultDisplayImageOptions(defaultOptions)
                .memoryCache(new WeakMemoryCache())
                .discCacheSize(100 * 1024 * 1024).build();

        // The configuration is applied to the process-wide singleton shared with other users of
        // ImageLoader.getInstance().
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(defaultConfiguration);
    }

    public void addItem(final ICBSElement item) {
        mData.add(item);
        // Each append triggers a full list refresh, so adding n entries refreshes n times.
        notifyDataSetChanged();
    }

    public void addSectionHeaderItem(final ICBSElement item) {
        mData.add(item);
        // After the add, size - 1 is the new entry's index; appending to a three-entry list
        // records position 3.
        sectionHeader.add(mData.size() - 1);
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        return sectionHeader.contains(position) ? TYPE_SEPARATOR : TYPE_ITEM;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public ICBSElement getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are stable only while entries keep their
        // positions.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        int rowType = this.getItemViewType(position);

        if (convertView == null) {
            // Only the fields for this row's layout are filled in; the others stay null and are
            // never read for this type.
            holder = new ViewHolder();

            switch (rowType) {
                case TYPE_ITEM:
                    convertView = mInflater.inflate(R.layout.row_bs, null);
                    holder.elementImageView = (ImageView) convertView.findViewById(R.id.elementImageView);
                    holder.elementTextView = (TextView) convertView.findViewById(R.id.elementTextView);
                    holder.heureTextView = (TextView) convertView.findViewById(R.id.heureTextView);
                    break;
                case TYPE_SEPARATOR:
                    convertView = mInflater.inflate(R.layout.section_modele, null);
                    holder.titreTextView = (TextView) convertView.findViewById(R.id.titreTextView);
                    break;
            }

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        switch (rowType) {
            case TYPE_ITEM:
                // Known type codes map to localized labels. An unknown code clears the label so a
                // recycled row does not keep the previous text.
                if (mData.get(position).getType().equals("vigi")) {
                    holder.elementTextView.setText(context.getString(R.string.vigilance_mf));
                } else if (mData.get(position).getType().equals("suivi")) {
                    holder.elementTextView.setText(context.getString(R.string.bulletin_de_suivi_du_phenomene));
                } else if (mData.get(position).getType().equals("previ")) {
                    holder.elementTextView.setText(context.getString(R.string.previsions));
                } else {
                    holder.elementTextView.setText("");
                }

                Date date = null;
                // A null or unparsable publication date leaves date null and the hour text empty.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                try {
                    if (mData.get(position).getDatePublication() != null) {
                        date = formatter.parse(mData.get(position).getDatePublication());
                    }
                } catch (ParseException e) {
                }

                // HH'h'mm prints 09:30 as "09h30".
                SimpleDateFormat myFormat = new SimpleDateFormat("HH'h'mm");
                holder.heureTextView.setText(date != null ? myFormat.format(date) : "");

                // GONE collapses the image's space when there is no image, and the view is made
                // visible again when a recycled row gets one.
                if (mData.get(position).getImage() != null && mData.get(position).getImage().length() > 0) {
                    imageLoader.displayImage(mData.get(position).getImage(), holder.elementImageView);
                    holder.elementImageView.setVisibility(View.VISIBLE);
                } else {
                    holder.elementImageView.setVisibility(View.GONE);
                }

                break;
            case TYPE_SEPARATOR:
                // A header shows the publication date of its own entry, spelled as weekday name,
                // day number, month name and year, and is empty if the date cannot be parsed.
                Date date1 = null;
                SimpleDateFormat formatter1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                try {
                    if (mData.get(position).getDatePublication() != null) {
                        date1 = formatter1.parse(mData.get(position).getDatePublication());
                    }
                } catch (ParseException e1) {
                }

                SimpleDateFormat myFormat1 = new SimpleDateFormat("EEEE d MMMM yyyy");
                holder.titreTextView.setText(date1 != null ? myFormat1.format(date1) : "");

                break;
        }

        return convertView;
    }

    public static class ViewHolder {
        public TextView elementTextView;
        public TextView heureTextView;
        public ImageView elementImageView;
        public TextView titreTextView;
    }
}
