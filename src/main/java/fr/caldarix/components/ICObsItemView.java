/*
 * Rounded card showing one observation: a pictogram, a title and a value. Both constructors
 * inflate the layout into this view and keep references to the three child views. The load methods
 * then fill those views, with the pictogram loaded through an ImageLoader that the caller passes
 * in.
 */
package fr.caldarix.components;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.nostra13.universalimageloader.core.ImageLoader;

import fr.caldarix.R;
import fr.caldarix.utils.ICUtils;

public class ICObsItemView extends RelativeLayout {

    private Context context;
    private ImageView obsItemPictoImageView;
    private TextView obsItemTitleTextView, obsItemValueTextView;

    public ICObsItemView(Context context) {
        super(context);
        this.context = context;
        this.construct();
    }
    public ICObsItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.construct();
    }
    public void construct() {
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Returns without inflating anything, and the view fields then stay null.
        if (mInflater == null) {
            return;
        }
        // attachToRoot set to true places the layout's content under this view, and the returned
        // root is this view itself.
        RelativeLayout myInflatedView = (RelativeLayout) mInflater.inflate(R.layout.view_obs_item, this, true);

        LinearLayout obsItemLayout = myInflatedView.findViewById(R.id.obsItemLayout);
        // Light gray fill with 8dp corners and a 1dp border, with sizes converted to pixels.
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(ContextCompat.getColor(context, R.color.gris_lighter));
        gradientDrawable.setCornerRadius(ICUtils.getValueInDP(context,8));
        gradientDrawable.setStroke(ICUtils.getValueInDP(context,1), ContextCompat.getColor(context, R.color.gris_border));
        obsItemLayout.setBackgroundDrawable(gradientDrawable);

        obsItemPictoImageView = myInflatedView.findViewById(R.id.obsItemPictoImageView);
        obsItemTitleTextView = myInflatedView.findViewById(R.id.obsItemTitleTextView);
        obsItemValueTextView = myInflatedView.findViewById(R.id.obsItemValueTextView);

    }
    public void loadPicto(ImageLoader imageLoader, String pictoUrl) {
        // A missing loader or a null or empty URL clears the pictogram, so no earlier image stays
        // on screen.
        if (imageLoader != null && pictoUrl != null && pictoUrl.length()>0) {
            imageLoader.displayImage(pictoUrl, obsItemPictoImageView);
        } else {
            obsItemPictoImageView.setImageDrawable(null);
        }
    }
    public void loadTitle(String title) {
        obsItemTitleTextView.setText(title);
    }
    public void loadValue(String value) {
        obsItemValueTextView.setText(value);
    }
}
