/*
 * Selectable tile for one weather type. loadWithType inflates the tile, picks its image and title
 * from the type string, and attaches a tap handler. A tap or a toggleSelection call flips
 * isSelected, shows or hides four highlight views, and switches the title between white and dark
 * gray. Only a tap then reports the type to the fragment field through typeClicked, so that field
 * has to be assigned before the first tap.
 */
package fr.caldarix.components;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.caldarix.R;
import fr.caldarix.fragments.ICOPostObservationsFragment;

public class ICMosaiqueView extends RelativeLayout {
    private TextView titleMosaiqueTextView;
    private Context context;
    private String type;
    /**
     * Resolved once at construction; the tap handler uses it for the unselected title colour.
     */
    private Resources resources = getResources();
    /**
     * Starts false, and every tap and every toggleSelection call flip it.
     */
    public boolean isSelected;
    private View selected1View, selected2View, selected3View, selected4View;
    public ICOPostObservationsFragment fragment = null;

    public ICMosaiqueView(Context context,
                          AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // Only the XML constructor sets the tile background colour; the plain constructor keeps
        // the default.
        this.setBackgroundColor(getResources().getColor(R.color.color_mosaique));
    }

    public ICMosaiqueView(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Inflates the tile content for one type, which must be non-null. An unknown type leaves the
     * image and title at their layout defaults. Each call adds another inflated child. This must
     * run before toggleSelection, which uses the highlight views set here.
     */
    public void loadWithType(String type) {

        // Stored so the tap handler can report which type this tile shows.
        this.type = type;
        LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated without a parent, so layout_ attributes on its root are ignored.
        // addView then gives it RelativeLayout's default wrap-content params.
        RelativeLayout myInflatedView = (RelativeLayout) mInflater.inflate(R.layout.mosaique_view, null);
        this.addView(myInflatedView);

        ImageView mosaiqueImageView = myInflatedView.findViewById(R.id.mosaiqueImageView);
        // Types are matched exactly and case-sensitively: "pluie" matches none of them and keeps
        // the layout's image.
        if(type.equals("PEUNUAGEUX"))
        {
            mosaiqueImageView.setImageResource(R.drawable.peunuageux);
        }
        else if(type.equals("PLUIE"))
        {
            mosaiqueImageView.setImageResource(R.drawable.pluiemoderee);
        }
        else if(type.equals("ORAGE"))
        {
            mosaiqueImageView.setImageResource(R.drawable.bumulonimbusoragefort);
        }
        else if(type.equals("NEIGE"))
        {
            mosaiqueImageView.setImageResource(R.drawable.neigemoderee);
        }
        else if(type.equals("BROUILLARD"))
        {
            mosaiqueImageView.setImageResource(R.drawable.brouillard);
        }
        else if(type.equals("GLACE"))
        {
            mosaiqueImageView.setImageResource(R.drawable.verglas);
        }

        titleMosaiqueTextView = myInflatedView.findViewById(R.id.titleMosaiqueTextView);
        if(type.equals("PEUNUAGEUX"))
        {
            titleMosaiqueTextView.setText(context.getString(R.string.clair_a_couvert));
        }
        else if(type.equals("PLUIE"))
        {
            titleMosaiqueTextView.setText(context.getString(R.string.pluie));
        }
        else if(type.equals("ORAGE"))
        {
            titleMosaiqueTextView.setText(context.getString(R.string.orage));
        }
        else if(type.equals("NEIGE"))
        {
            titleMosaiqueTextView.setText(context.getString(R.string.neige));
        }
        else if(type.equals("BROUILLARD"))
        {
            titleMosaiqueTextView.setText(context.getString(R.string.brouillard));
        }
        else if(type.equals("GLACE"))
        {
            titleMosaiqueTextView.setText(context.getString(R.string.verglas_glace));
        }

        // These four views form the selection highlight and are always shown or hidden together.
        selected1View = myInflatedView.findViewById(R.id.selected1View);
        selected2View = myInflatedView.findViewById(R.id.selected2View);
        selected3View = myInflatedView.findViewById(R.id.selected3View);
        selected4View = myInflatedView.findViewById(R.id.selected4View);


        // The listener is attached to the inflated child rather than to this layout itself.
        myInflatedView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isSelected == true)
                {
                    isSelected = false;
                    selected1View.setVisibility(View.GONE);
                    selected2View.setVisibility(View.GONE);
                    selected3View.setVisibility(View.GONE);
                    selected4View.setVisibility(View.GONE);
                    titleMosaiqueTextView.setTextColor(resources.getColor(R.color.general_color_gris_fonce));
                }
                else
                {
                    isSelected = true;
                    selected1View.setVisibility(View.VISIBLE);
                    selected2View.setVisibility(View.VISIBLE);
                    selected3View.setVisibility(View.VISIBLE);
                    selected4View.setVisibility(View.VISIBLE);
                    titleMosaiqueTextView.setTextColor(Color.WHITE);
                }

                // Called after the flip, so the fragment sees the new isSelected value when it
                // handles the type.
                fragment.typeClicked(type);
            }
        });
    }

    /**
     * Flips the selection exactly like a tap, without notifying the fragment.
     */
    public void toggleSelection()
    {
        if(isSelected == true)
        {
            isSelected = false;
            selected1View.setVisibility(View.GONE);
            selected2View.setVisibility(View.GONE);
            selected3View.setVisibility(View.GONE);
            selected4View.setVisibility(View.GONE);
            // Same dark gray as the tap handler, but read through getResources here instead of the
            // cached field.
            titleMosaiqueTextView.setTextColor(ICMosaiqueView.this.getResources().getColor(R.color.general_color_gris_fonce));
        }
        else
        {
            isSelected = true;
            selected1View.setVisibility(View.VISIBLE);
            selected2View.setVisibility(View.VISIBLE);
            selected3View.setVisibility(View.VISIBLE);
            selected4View.setVisibility(View.VISIBLE);
            titleMosaiqueTextView.setTextColor(Color.WHITE);
        }
    }
}
