/*
 * Feeds a grid of observation users, showing each one's round photo and name. getView inflates
 * adapter_grid_user only when no view is recycled and stores a ViewHolder in its tag. It then
 * passes the item to initializeViews, which loads the photo through the ImageLoader supplied to
 * the constructor.
 */
package fr.caldarix.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import fr.caldarix.R;
import fr.caldarix.models.ICDetailObservationUser;

import java.util.List;

public class ICUsersGridAdapter extends BaseAdapter
{
    private LayoutInflater layoutInflater;
    private Context context;
    private ImageLoader imageLoader;
    private List<ICDetailObservationUser> users;
 
    public ICUsersGridAdapter(Context context, List<ICDetailObservationUser> users, ImageLoader imageLoader)
    {
        this.context = context;
        this.layoutInflater = LayoutInflater.from(context);
        this.users = users;
        this.imageLoader = imageLoader;
    }
 
    @Override
    public int getCount()
    {
        return users.size();    // total count of elements in the list
    }
 
    @Override
    public ICDetailObservationUser getItem(int i)
    {
        return users.get(i);    // single item in the list
    }
 
    @Override
    public long getItemId(int i)
    {
        // The position doubles as the id, so an item's id changes whenever it moves in the list.
        return i;    // index number
    }
 
    @Override
    public View getView(int index, View view, ViewGroup viewGroup)
    {
        // single list item
        if (view == null)
        {
            // Inflating against the grid with attachToRoot false applies the grid's layout
            // parameters without adding the view to it.
            view = layoutInflater.inflate(R.layout.adapter_grid_user, viewGroup, false);
            view.setTag(new ViewHolder(view));
        }
 
        ICDetailObservationUser item = getItem(index);
        ViewHolder holder = (ViewHolder) view.getTag();
        initializeViews(item, holder, index);
 
        return view;
    }
 
    /**
     * Set item details to views
     */
	private void initializeViews(ICDetailObservationUser user, ViewHolder holder, int index)
    {
        // A null user leaves the cell's previous content as it was.
        if(user == null)
            return;
        
        if(user.getPhoto() != null && user.getPhoto().length() > 0)
        {
        	// Clearing first stops a recycled cell from showing the previous user's photo while
        	// the new one loads. With no photo URL, the cell stays blank.
        	holder.userPhotoImageView.setImageDrawable(null);
    		imageLoader.displayImage(user.getPhoto(), holder.userPhotoImageView);
        }
        else
        {
        	holder.userPhotoImageView.setImageDrawable(null);
        }
        
        holder.userPseudoTextView.setText(user.getName());
    }
 
    /**
     * This is a non-static inner class, so each holder is tied to this adapter instance. It looks
     * up the two child views once per inflated cell.
     */
    protected class ViewHolder
    {
    	private CircleImageView userPhotoImageView;
    	private TextView userPseudoTextView;
        
 
        public ViewHolder(View view)
        {
        	userPhotoImageView = (CircleImageView) view.findViewById(R.id.userPhotoImageView);
            userPseudoTextView = (TextView) view.findViewById(R.id.userPseudoTextView);
        }
    }
 
}
