/*
 * Shows photo thumbnails in a RecyclerView, one 90dp square ImageView per item, built in code
 * instead of inflated. Binding loads each item's miniature through the shared ImageLoader and sets
 * a click listener. A click opens ICElectricPhotoDiaporamaFragment at the clicked index with the
 * same photo list, pushed through the hosting activity.
 */
package fr.caldarix.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import fr.caldarix.activities.ICMainActivity;
import fr.caldarix.fragments.ICElectricPhotoDiaporamaFragment;
import fr.caldarix.models.ICElectricPhoto;
import fr.caldarix.utils.ICUtils;

import java.util.ArrayList;

public class ICElectricPhotoAdapter extends RecyclerView.Adapter<ICElectricPhotoAdapter.MyViewHolder> {

    public static class MyViewHolder extends RecyclerView.ViewHolder {
        public ImageView iv ;
        /**
         * The item view is the ImageView itself, so holder.iv and itemView are the same object.
         */
        public MyViewHolder(ImageView iv) {
            super(iv);
            this.iv = iv;
        }
    }

    private Context mContext;
    private ArrayList<ICElectricPhoto> arrayOfPhotos;

    private ImageLoader imageLoader;

    @Override
    public ICElectricPhotoAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

       // Create a new ImageView

        ImageView iv = new ImageView(mContext);

        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);

        // The size is converted to dp through ICUtils.getValueInDP, while the 5 passed to
        // setMargins is in raw pixels.
        RecyclerView.LayoutParams marginLayoutParams = new RecyclerView.LayoutParams(ICUtils.getValueInDP(mContext, 90), ICUtils.getValueInDP(mContext, 90));
        marginLayoutParams.setMargins(5, 5, 5, 5);

        iv.setLayoutParams(marginLayoutParams);

        iv.setTag("actuimageview");

        ICElectricPhotoAdapter.MyViewHolder vh = new ICElectricPhotoAdapter.MyViewHolder(iv);

        return vh;

    }

    @Override
    public void onBindViewHolder(final ICElectricPhotoAdapter.MyViewHolder holder, int position) {

        // The listener is replaced on every bind, so a recycled holder never opens the photo it
        // showed earlier.
        imageLoader.displayImage(arrayOfPhotos.get(position).getMiniature(), holder.iv);
        holder.iv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The position is read at click time rather than captured at bind time, so it
                // follows later list changes. RecyclerView returns NO_POSITION (-1) when the
                // holder is not bound to an adapter position.
                int pos = holder.getAdapterPosition();

                Log.i("LOGFRED", "clicked position " + pos);

                ICElectricPhotoDiaporamaFragment photDiaporamaFragment = new ICElectricPhotoDiaporamaFragment();

                photDiaporamaFragment.currentIndex = pos;
                // The fragment receives this adapter's list itself, not a copy.
                photDiaporamaFragment.arrayOfPhotos = arrayOfPhotos;

                ((ICMainActivity) mContext).pushFragment(photDiaporamaFragment, true);

            }
        });

    }

    @Override
    public int getItemCount() {
        return arrayOfPhotos.size();
    }

    /**
     * mContext must be an ICMainActivity, since a click casts it to push the fragment. Otherwise
     * the cast throws ClassCastException.
     */
    public ICElectricPhotoAdapter(Context mContext, ArrayList<ICElectricPhoto> arrayOfPhotos) {

        this.mContext = mContext;
        this.arrayOfPhotos = arrayOfPhotos;

        DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
                .cacheOnDisc()
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(mContext)
                .defaultDisplayImageOptions(displayOptions)
                .memoryCache(new WeakMemoryCache())
                .discCacheSize(100 * 1024 * 1024).build();

        imageLoader = ImageLoader.getInstance();
        imageLoader.init(config);

    }

}
