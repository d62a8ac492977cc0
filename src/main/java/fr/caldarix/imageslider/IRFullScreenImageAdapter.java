/*
 * Pages through a list of image URIs full screen in a ViewPager. Each page inflates
 * layout_fullscreen_image, loads its image with Universal Image Loader into an IRTouchImageView,
 * and forwards taps to the optional diaporama fragment. The root RelativeLayout returned by
 * instantiateItem is the page key that isViewFromObject compares and destroyItem removes.
 */
package fr.caldarix.imageslider;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import fr.caldarix.R;
import fr.caldarix.fragments.ICPLDiaporamaFragment;

import java.util.ArrayList;

public class IRFullScreenImageAdapter extends PagerAdapter {

    // PAGER FRAGMENT

    public ICPLDiaporamaFragment fragment;

    // IMAGES

    private Activity activity;
    private DisplayImageOptions options;

    private ArrayList<String> imageNames;

    // CONSTRUCTOR

    public IRFullScreenImageAdapter(Activity activity, ArrayList<String> images) {

        this.activity = activity;
        this.imageNames = images;

        // Keeps images cached in memory and shows the same empty drawable while loading, for an
        // empty URI, and on failure.
        options = new DisplayImageOptions.Builder().cacheInMemory(true)
                .showImageOnLoading(R.drawable.vide).showImageForEmptyUri(R.drawable.vide)
                .showImageOnFail(R.drawable.vide).build();
    }

    @Override
    public int getCount() {

        return this.imageNames.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {

        // The page key is the inflated root, so the layout's root must be a RelativeLayout or this
        // cast fails.
        return view == ((RelativeLayout) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        IRTouchImageView imgDisplay;

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View viewLayout = inflater.inflate(R.layout.layout_fullscreen_image, container, false);

        imgDisplay = (IRTouchImageView) viewLayout.findViewById(R.id.imgDisplay);
        imgDisplay.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {


                // Taps are ignored when no fragment has been set.
                if (fragment != null) {

                    fragment.clickOnViewPager();
                }
            }
        });

        // The ImageLoader singleton must already be configured with a configuration before the
        // first page is built.
        ImageLoader.getInstance().displayImage(imageNames.get(position), imgDisplay, options);

        ((ViewPager) container).addView(viewLayout);

        // Returning the root view makes it the key object later passed to isViewFromObject and
        // destroyItem.
        return viewLayout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

        ((ViewPager) container).removeView((RelativeLayout) object);
    }
}
