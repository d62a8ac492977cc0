/*
 * Fills a list with the users of an observation, each row showing a user's name and a round photo.
 * Photos are loaded by the Universal Image Loader singleton, which shows the default user picture
 * while loading, for an empty address and on failure. Rows are recycled through a ViewHolder kept
 * in the view's tag. Items are read from the same list that was given to ArrayAdapter, so changes
 * to that list appear after notifyDataSetChanged.
 */
package fr.caldarix.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import de.hdodenhof.circleimageview.CircleImageView;

import fr.caldarix.R;
import fr.caldarix.models.ICDetailObservationUser;

import java.util.ArrayList;

/**
 * Users attached to an observation: circular photo and name on each row.
 */
public class ICObsUsersAdapter extends ArrayAdapter<ICDetailObservationUser> {

    private ArrayList<ICDetailObservationUser> allItems;
    private Activity context;
    private LayoutInflater mInflater;
    private int resource;
    private DisplayImageOptions options;

    public ICObsUsersAdapter(Activity context, int resource, ArrayList<ICDetailObservationUser> allItems) {

        super(context, resource, allItems);

        this.context = context;
        this.allItems = allItems;
        this.resource = resource;

        this.mInflater = LayoutInflater.from(context);

        // A user without a photo, or whose photo fails, keeps the default user picture.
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
     * Holds the row's views so findViewById runs only when a row is first inflated.
     */
    static class ViewHolder {

        CircleImageView userPhotoImageView;
        TextView userPseudoTextView;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;

        if (convertView == null) {

            // Inflated with attachToRoot false, because the list view attaches the row itself.
            convertView = mInflater.inflate(resource, parent, false);

            holder = new ViewHolder();

            holder.userPhotoImageView = (CircleImageView) convertView.findViewById(R.id.userPhotoImageView);
            holder.userPseudoTextView = (TextView) convertView.findViewById(R.id.userPseudoTextView);

            convertView.setTag(holder);

        } else {

            // A recycled row already carries the holder stored in its tag when it was inflated.
            holder = (ViewHolder) convertView.getTag();

        }

        final ICDetailObservationUser currentItem = allItems.get(position);

        holder.userPseudoTextView.setText(currentItem.getName());

        // This runs on every bind, recycled rows included, so a reused row gets the photo of the
        // user now at this position.
        ImageLoader.getInstance().displayImage(currentItem.getPhoto(), holder.userPhotoImageView, options);

        return convertView;

    }

}
