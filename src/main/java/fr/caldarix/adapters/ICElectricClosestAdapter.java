/*
 * Fills a ListView with nearby points, each row showing a place, a description, a distance rounded
 * to whole kilometres and, when the item has an image URI, a 60dp thumbnail. Rows are recycled
 * through a ViewHolder stored in the view's tag. Because the thumbnail is added to the row at
 * runtime, each bind first removes the one left by the previous item. The constructor configures
 * the shared ImageLoader singleton that loads the thumbnails.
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
import fr.caldarix.models.ICElectricClosest;
import fr.caldarix.utils.ICUtils;

import java.util.ArrayList;

public class ICElectricClosestAdapter extends ArrayAdapter<ICElectricClosest> {

    /**
     * This is the same list handed to the ArrayAdapter superclass, so a position indexes both.
     */
    private ArrayList<ICElectricClosest> allItems;
    private Activity context;
    private LayoutInflater mInflater;
    private ImageLoader imageLoader;

    public ICElectricClosestAdapter(Activity context, int resource, ArrayList<ICElectricClosest> allItems) {

        super(context,resource, allItems);

        this.context = context;
        this.allItems = allItems;

        this.mInflater = LayoutInflater.from(context);

        getFilter();

        DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
                .cacheOnDisc()
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        // Same loader setup as the other adapters: a disc cache of 104,857,600 bytes (100 * 1024 *
        // 1024) and weak in-memory references.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .defaultDisplayImageOptions(displayOptions)
                .memoryCache(new WeakMemoryCache())
                .discCacheSize(100 * 1024 * 1024).build();

        imageLoader = ImageLoader.getInstance();
        imageLoader.init(config);

    }

    static class ViewHolder {

        LinearLayout mainRowLayout;
        TextView lieuElectricTextView;
        TextView descriptionElectricTextView;
        TextView distanceElectricTextView;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;

        // A view is inflated only when none is offered for reuse. Otherwise its tag holds the
        // holder built at inflation.
        if (convertView == null) {

            convertView = mInflater.inflate(R.layout.row_electric_closest, null);

            holder = new ViewHolder();

            holder.mainRowLayout = (LinearLayout) convertView.findViewById(R.id.mainRowLayout);
            holder.lieuElectricTextView = (TextView) convertView.findViewById(R.id.lieuElectricTextView);
            holder.descriptionElectricTextView = (TextView) convertView.findViewById(R.id.descriptionElectricTextView);
            holder.distanceElectricTextView = (TextView) convertView.findViewById(R.id.distanceElectricTextView);

            convertView.setTag(holder);

        } else {

            holder = (ViewHolder) convertView.getTag();

        }

        final ICElectricClosest currentItem = allItems.get(position);

        // Icône actu
        for(int y = 0 ; y < holder.mainRowLayout.getChildCount() ; y++) {

            // Only the first child tagged "actuimageview" is removed. That is enough because each
            // bind adds at most one such view.
            View child = (View) holder.mainRowLayout.getChildAt(y);

            if ((child.getTag() != null) && (child.getTag().equals("actuimageview"))) {
                holder.mainRowLayout.removeView(child);
                break;
            }

        }

        // An image is treated as absent when it is null, empty or the literal string "null".
        if(currentItem.getImage() != null && currentItem.getImage().length() > 0 && !currentItem.getImage().equals("null")) {

            ImageView photoImageView = new ImageView(context);
            LinearLayout.LayoutParams photoParams = new LinearLayout.LayoutParams(ICUtils.getValueInDP(context, 60), ICUtils.getValueInDP(context, 60));
            photoParams.leftMargin = ICUtils.getValueInDP(context, 5);
            photoParams.topMargin = ICUtils.getValueInDP(context, 5);
            photoImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            photoImageView.setLayoutParams(photoParams);
            photoImageView.setTag("actuimageview");
            // Index 0 places the thumbnail before the existing children of the row.
            holder.mainRowLayout.addView(photoImageView, 0);
            imageLoader.displayImage(currentItem.getImage(), photoImageView);

        }

        holder.lieuElectricTextView.setText(currentItem.getLieu());
        holder.descriptionElectricTextView.setText(currentItem.getDescription());
        // "%.0f" rounds to no decimals, so 12.6 becomes "13 km". The number is formatted with the
        // default locale.
        holder.distanceElectricTextView.setText(String.format("%.0f", currentItem.getDist()) + " km");

        return convertView;

    }

}
