/*
 * Lists the members who liked a photo, each row showing the member's pseudo and picture. Pictures
 * come from the Universal Image Loader singleton, with the default user picture shown while
 * loading, for an empty address and on failure. A ViewHolder stored in each row's tag avoids
 * repeated view lookups. Items are read from the list passed to ArrayAdapter, so the list and the
 * adapter stay in step.
 */
package fr.caldarix.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import fr.caldarix.R;
import fr.caldarix.models.ICPLLike;

import java.util.ArrayList;

/**
 * Members who liked a photo: photo and pseudo on each row.
 */
public class ICPLUsersAdapter extends ArrayAdapter<ICPLLike> {

    private ArrayList<ICPLLike> allItems;
    private Activity context;
    private LayoutInflater mInflater;
    private int resource;
    private DisplayImageOptions options;

    public ICPLUsersAdapter(Activity context, int resource, ArrayList<ICPLLike> allItems) {

        super(context, resource, allItems);

        this.context = context;
        this.allItems = allItems;
        this.resource = resource;

        this.mInflater = LayoutInflater.from(context);

        // A member without a photo, or whose photo fails, keeps the default user picture.
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .showImageOnLoading(R.drawable.home_user)
                .showImageForEmptyUri(R.drawable.home_user)
                .showImageOnFail(R.drawable.home_user)
                .build();

        // The singleton may not be set up yet when this screen is the first to show images.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context));
        }

    }

    /**
     * Caches the two views of a row so they are found only once, when the row is inflated.
     */
    static class ViewHolder {

        ImageView userImageView;
        TextView userTextView;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;

        if (convertView == null) {

            convertView = mInflater.inflate(resource, parent, false);

            holder = new ViewHolder();

            // These ids must exist in the row layout passed as resource.
            holder.userImageView = (ImageView) convertView.findViewById(R.id.userImageView);
            holder.userTextView = (TextView) convertView.findViewById(R.id.userTextView);

            convertView.setTag(holder);

        } else {

            holder = (ViewHolder) convertView.getTag();

        }

        final ICPLLike currentItem = allItems.get(position);

        holder.userTextView.setText(currentItem.getPseudo());

        // Runs for every bind, so a recycled row does not keep the previous member's picture.
        ImageLoader.getInstance().displayImage(currentItem.getPhoto(), holder.userImageView, options);

        return convertView;

    }

}
