/*
 * Builds, for one forecast day taken from the fragment arguments, a scrollable weather table: a
 * fixed column of row labels on the left and one column per ICPAPrevisionDetail to its right. The
 * value columns slide sideways while labels and values scroll up and down together.
 * onActivityCreated sets up the shared image loader and reads the forecast, but no table is drawn
 * until a caller invokes initViews, which builds everything once and then ignores later calls.
 * Each value cell comes from addTextViewValue, which stacks a thin colour bar over a centred text.
 * The label loop and the per-detail loop must add rows in the same order and of the same heights,
 * or the labels drift away from their values.
 */
package fr.caldarix.fragments;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import fr.caldarix.R;
import fr.caldarix.models.ICPAPrevision;
import fr.caldarix.models.ICPAPrevisionDetail;
import fr.caldarix.utils.ICAppPreferences;
import fr.caldarix.utils.ICUtils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

public class ICPrevisionsDetailTabFragment extends Fragment {

    /**
     * Forecast read from the arguments under the key "prevision"; initViews draws nothing while it
     * is null.
     */
    private ICPAPrevision prevision;
    /**
     * Singleton loader that fetches each detail's pictogram from its URL into an ImageView.
     */
    private ImageLoader imageLoader;
    /**
     * True once the table has been built; initViews checks it so that repeated calls, such as each
     * time the parent pager reselects this page, do not add a second copy of every row. It is
     * reset only in onActivityCreated.
     */
    private boolean isInit;
    /**
     * Root container from the inflated layout; it receives the background strip and the vertical
     * scroll view.
     */
    private RelativeLayout tableauLayout;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_prevision_detail_tab, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // Client pour le chargement des images
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheOnDisc()
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        // Images are cached on disk up to 100 * 1024 * 1024 bytes (100 MiB), the memory cache
        // holds weak references so decoded bitmaps can be reclaimed, and RGB_565 stores each pixel
        // in 2 bytes instead of 4.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getActivity())
                .defaultDisplayImageOptions(options)
                .memoryCache(new WeakMemoryCache())
                .discCacheSize(100 * 1024 * 1024).build();

        // getInstance returns one loader for the whole process, and init is called with this
        // configuration each time onActivityCreated runs.
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(config);

        // Cleared so that a fresh view hierarchy after recreation gets its table built again by
        // the next initViews call.
        isInit = false;

        // Requires an arguments bundle, since a null getArguments() would throw here; the stored
        // value must be an ICPAPrevision or the cast throws ClassCastException.
        prevision = (ICPAPrevision) getArguments().getSerializable("prevision");

    }

    @Override
    public void onResume() {
        super.onResume();
        loadActionBar();
    }

    private void loadActionBar() {

    }

    /**
     * Draws the whole table into the inflated layout. When there is no forecast or the fragment is
     * not attached it returns early and leaves isInit false, so a later call can retry; after one
     * successful run it returns at once. It uses getView(), so callers must wait until the view
     * exists.
     */
    public void initViews(){

        if(prevision == null || getActivity() == null || isInit) return;
        isInit = true;

        // The Exo font from the app assets is applied to the hour cells of each detail column.
        Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/exo-regular.ttf");

        TextView saintTextView = (TextView) getView().findViewById(R.id.saintTextView);
        saintTextView.setText(prevision.getSaint());

        TextView leverTextView = (TextView) getView().findViewById(R.id.leverTextView);
        TextView coucherTextView = (TextView) getView().findViewById(R.id.coucherTextView);
        // Only the first five characters are kept, e.g. "07:42:00" becomes "07:42"; each sunrise
        // and sunset string must be at least five characters long, otherwise substring throws.
        leverTextView.setText(prevision.getLeverSoleil().substring(0, 5));
        coucherTextView.setText(prevision.getCoucherSoleil().substring(0, 5));

        tableauLayout = (RelativeLayout) getView().findViewById(R.id.tableauLayout);

        // Column width and row height shared by the label column and the detail columns, both
        // passed through ICUtils.getValueInDP; value cells from addTextViewValue use the same row
        // height, which keeps the rows of all columns level.
        int firstColWidth = ICUtils.getValueInDP(getActivity(), 90);
        int rowHeight = ICUtils.getValueInDP(getActivity(), 50);

        // Strip of the label colour, firstColWidth wide and as tall as the container, added first
        // so it is drawn under the scroll view; it keeps the label column coloured even below the
        // last row.
        LinearLayout firstColLayout = new LinearLayout(getActivity());
        RelativeLayout.LayoutParams paramsCols = new RelativeLayout.LayoutParams(firstColWidth, RelativeLayout.LayoutParams.MATCH_PARENT);
        firstColLayout.setLayoutParams(paramsCols);
        firstColLayout.setOrientation(LinearLayout.VERTICAL);
        firstColLayout.setBackgroundColor(getResources().getColor(R.color.general_color));
        tableauLayout.addView(firstColLayout);

        // One vertical scroll view holds both the labels and the values, so they always scroll up
        // and down together.
        ScrollView scrollLayout = new ScrollView(getActivity());
        RelativeLayout.LayoutParams paramsCols2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        scrollLayout.setLayoutParams(paramsCols2);
        tableauLayout.addView(scrollLayout);

        // Horizontal row inside the vertical scroll: the label column on the left, then the
        // horizontal scroller taking the remaining width.
        LinearLayout tableauTopLayout = new LinearLayout(getActivity());
        tableauTopLayout.setOrientation(LinearLayout.HORIZONTAL);
        RelativeLayout.LayoutParams paramCoup = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        tableauTopLayout.setLayoutParams(paramCoup);
        scrollLayout.addView(tableauTopLayout);

        // Label column; it sits outside the horizontal scroller, so it stays in place while the
        // value columns slide sideways.
        LinearLayout secondColLayout = new LinearLayout(getActivity());
        RelativeLayout.LayoutParams paramsSec = new RelativeLayout.LayoutParams(firstColWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
        secondColLayout.setLayoutParams(paramsSec);
        secondColLayout.setOrientation(LinearLayout.VERTICAL);
        secondColLayout.setBackgroundColor(getResources().getColor(R.color.general_color));
        tableauTopLayout.addView(secondColLayout);

        // Hour header label: its height is rowHeight minus getValueInDP(1), and the separator of
        // exactly that height added next restores a full row, matching the hour cell plus
        // separator at the top of each detail column.
        LinearLayout.LayoutParams paramsHeureLabel = new LinearLayout.LayoutParams(firstColWidth, rowHeight-ICUtils.getValueInDP(getActivity(), 1));
        paramsHeureLabel.rightMargin = ICUtils.getValueInDP(getActivity(), 5);
        TextView heureLabelText = new TextView(getActivity());
        heureLabelText.setLayoutParams(paramsHeureLabel);
        heureLabelText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        heureLabelText.setTextColor(Color.WHITE);
        heureLabelText.setText(getString(R.string.heure) + " ");
        heureLabelText.setTextColor(Color.rgb(240,240,240));
        heureLabelText.setBackgroundColor(Color.rgb(6,58,102));
        heureLabelText.setTextSize(12);
        heureLabelText.setTypeface(null, Typeface.BOLD);
        secondColLayout.addView(heureLabelText);

        View lineView = new View(getActivity());
        lineView.setLayoutParams(new RelativeLayout.LayoutParams(firstColWidth, ICUtils.getValueInDP(getActivity(), 1)));
        lineView.setBackgroundColor(getResources().getColor(R.color.general_color_gris_fonce));
        secondColLayout.addView(lineView);

        // Weight 1 lets the scroller fill the width left after the label column inside the
        // horizontal row.
        HorizontalScrollView horizontalView = new HorizontalScrollView(getActivity());
        LinearLayout.LayoutParams paramHorizontalView = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        paramHorizontalView.weight = 1;
        horizontalView.setHorizontalScrollBarEnabled(false);
        horizontalView.setLayoutParams(paramHorizontalView);
        tableauTopLayout.addView(horizontalView);

        // From here to the end of the method, tableauLayout names this local row of detail
        // columns, not the field; each detail column is added to it.
        LinearLayout tableauLayout = new LinearLayout(getActivity());
        tableauLayout.setOrientation(LinearLayout.HORIZONTAL);
        ViewGroup.LayoutParams paramsLine1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        tableauLayout.setLayoutParams(paramsLine1);
        horizontalView.addView(tableauLayout);

        // Label facing the pictogram row of each detail column.
        LinearLayout.LayoutParams paramsObs = new LinearLayout.LayoutParams(firstColWidth, rowHeight-ICUtils.getValueInDP(getActivity(), 1));
        paramsObs.rightMargin = ICUtils.getValueInDP(getActivity(), 5);
        TextView observationsLabelText = new TextView(getActivity());
        observationsLabelText.setLayoutParams(paramsObs);
        observationsLabelText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        observationsLabelText.setTextColor(Color.WHITE);
        observationsLabelText.setText(getString(R.string.obs) + " ");
        observationsLabelText.setTextSize(12);
        observationsLabelText.setTypeface(null, Typeface.BOLD);
        secondColLayout.addView(observationsLabelText);

        // Adds the sixteen data-row labels in the exact order the detail loop adds its rows;
        // reordering one side without the other puts labels against the wrong values.
        for (int i=0; i<16; i++){

            TextView thirdColText = new TextView(getActivity());
            // Label cells are rowHeight tall, the same as a colour bar plus value text from
            // addTextViewValue, so label i lines up with the matching value row.
            LinearLayout.LayoutParams paramsColText = new LinearLayout.LayoutParams(firstColWidth-ICUtils.getValueInDP(getActivity(), 2), rowHeight);
            paramsColText.leftMargin = ICUtils.getValueInDP(getActivity(), 1);
            paramsColText.rightMargin = ICUtils.getValueInDP(getActivity(), 5);
            thirdColText.setLayoutParams(paramsColText);
            thirdColText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            thirdColText.setTextColor(Color.WHITE);
            thirdColText.setTextSize(12);
            thirdColText.setTypeface(null, Typeface.BOLD);
            secondColLayout.addView(thirdColText);

            ICAppPreferences preferences = new ICAppPreferences(getActivity());

            switch (i) {
                case 0 :
                    thirdColText.setText(getString(R.string.temperatures) + " ");
                    break;
                case 1 :
                    thirdColText.setText(getString(R.string.humidite) + " ");
                    break;
                case 2 :
                    thirdColText.setText(getString(R.string.pluie) + " ");
                    break;
                case 3 :
                    thirdColText.setText(getString(R.string.pression) + " ");
                    break;
                case 4 :
                    thirdColText.setText(getString(R.string.direction) + " ");
                    break;
                case 5 :
                    thirdColText.setText(getString(R.string.vent) + " ");
                    break;
                case 6 :
                    thirdColText.setText(getString(R.string.rafales) + " ");
                    break;
                case 7 :
                    thirdColText.setText(getString(R.string.pluie_convective) + " ");
                    break;
                case 8 :
                    thirdColText.setText(getString(R.string.neige) + " ");
                    break;
                case 9 :
                    thirdColText.setText(getString(R.string.point_de_rosee) + " ");
                    break;
                case 10 :
                    thirdColText.setText(getString(R.string.storm_motion) + " ");
                    break;
                case 11 :
                    thirdColText.setText(getString(R.string.nebulosite_totale) + " ");
                    break;
                case 12 :
                    thirdColText.setText(getString(R.string.nebulosite_haute) + " ");
                    break;
                case 13 :
                    thirdColText.setText(getString(R.string.nebulosite_moyenne) + " ");
                    break;
                case 14 :
                    thirdColText.setText(getString(R.string.nebulosite_basse) + " ");
                    break;
                case 15 :
                    thirdColText.setText("CAPE \n[J/kg] ");
                    break;
                default:
                    thirdColText.setText("-");
            }

            // After the wind label (i 5) and the total cloud cover label (i 11) an extra hour
            // header is inserted, matching the hour cells that the detail loop adds after the mean
            // wind and total cloud cover values.
            if (i==5 || i==11){

                LinearLayout.LayoutParams paramsHeureLabel2 = new LinearLayout.LayoutParams(firstColWidth, rowHeight-ICUtils.getValueInDP(getActivity(), 1));
                paramsHeureLabel2.rightMargin = ICUtils.getValueInDP(getActivity(), 5);
                TextView heureLabelText2 = new TextView(getActivity());
                heureLabelText2.setLayoutParams(paramsHeureLabel2);
                heureLabelText2.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                heureLabelText2.setTextColor(Color.WHITE);
                heureLabelText2.setText(getString(R.string.heure) + " ");
                heureLabelText2.setTextSize(12);
                heureLabelText2.setTextColor(Color.rgb(240, 240, 240));
                heureLabelText2.setBackgroundColor(Color.rgb(6, 58, 102));
                heureLabelText2.setTypeface(null, Typeface.BOLD);
                secondColLayout.addView(heureLabelText2);
            }

        }

        new SimpleDateFormat("");
        // Counts detail columns to alternate their background shade.
        int index=0;
        // One column per forecast detail, in list order; each column adds rows top to bottom in
        // the same sequence as the labels above.
        for(ICPAPrevisionDetail detail : prevision.getArrayOfDetails()){

            LinearLayout colLayout = new LinearLayout(getActivity());
            colLayout.setOrientation(LinearLayout.VERTICAL);
            colLayout.setGravity(Gravity.CENTER);
            ViewGroup.LayoutParams paramsCol = new LinearLayout.LayoutParams(firstColWidth, ViewGroup.LayoutParams.MATCH_PARENT);
            colLayout.setLayoutParams(paramsCol);
            // Even columns get the darker grey rgb(228,228,228) and odd ones rgb(238,238,238),
            // e.g. the first column (index 0) is darker and the second lighter.
            if(index%2==0) {
                colLayout.setBackgroundColor(Color.rgb(228,228,228));
            }
            else{
                colLayout.setBackgroundColor(Color.rgb(238,238,238));
            }

            tableauLayout.addView(colLayout);


            // Hour header of the column; a getHeure() of 15 is shown as "15h". The later
            // setTextColor and setTypeface calls override the earlier ones.
            TextView heureText = new TextView(getActivity());
            LinearLayout.LayoutParams paramsHeure = new LinearLayout.LayoutParams(firstColWidth, rowHeight-ICUtils.getValueInDP(getActivity(), 1));
            paramsHeure.leftMargin = ICUtils.getValueInDP(getActivity(), 1);
            paramsHeure.rightMargin = ICUtils.getValueInDP(getActivity(), 1);
            heureText.setLayoutParams(paramsHeure);
            heureText.setGravity(Gravity.CENTER);
            heureText.setTextColor(getResources().getColor(R.color.general_color_gris_fonce));
            heureText.setTextSize(14);
            heureText.setTypeface(null, Typeface.BOLD);
            colLayout.addView(heureText);

            heureText.setText(detail.getHeure() + "h");
            heureText.setTextColor(Color.rgb(240,240,240));
            heureText.setBackgroundColor(Color.rgb(6,58,102));
            heureText.setTypeface(tf);

            View lineView2 = new View(getActivity());
            lineView2.setLayoutParams(new RelativeLayout.LayoutParams(firstColWidth, ICUtils.getValueInDP(getActivity(), 1)));
            lineView2.setBackgroundColor(getResources().getColor(R.color.general_color_gris_fonce));
            colLayout.addView(lineView2);


            // Pictogram row: a fixed-size image centred in a cell of full row height, loaded by
            // the image loader from getPictogrammeUrl.
            RelativeLayout imageLayout = new RelativeLayout(getActivity());
            LinearLayout.LayoutParams paramsLine = new LinearLayout.LayoutParams(firstColWidth, rowHeight);
            imageLayout.setLayoutParams(paramsLine);
            colLayout.addView(imageLayout);

            ImageView pictoImageView = new ImageView(getActivity());
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ICUtils.getValueInDP(getActivity(), 26), ICUtils.getValueInDP(getActivity(), 30));
            params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            pictoImageView.setLayoutParams(params);
            imageLoader.displayImage(detail.getPictogrammeUrl(), pictoImageView);
            imageLayout.addView(pictoImageView);

            ICAppPreferences preferences = new ICAppPreferences(getActivity());

            // Sans couleur propre, une ligne garde la couleur de la ligne précédente
            String[] temperatureColors = null;
            if(detail.getTemperatureCouleur() != null) temperatureColors = detail.getTemperatureCouleur().split(",");
            // The pattern "0.0" prints one decimal, e.g. 12.34 gives "12.3".
            addTextViewValue(new DecimalFormat("0.0").format(detail.getTemperature()) + ICUtils.libelleForUnite(preferences.unitTemperature()), temperatureColors, colLayout);

            // With a temperature colour of "200,30,30" and no humidity colour, the humidity bar
            // reuses those three parts and is also drawn rgb(200,30,30).
            String[] humiditeColors = temperatureColors;
            if(detail.getHumiditeCouleur() != null) humiditeColors = detail.getHumiditeCouleur().split(",");
            // Humidity shows no decimals, e.g. 67.6 becomes "68%".
            addTextViewValue(new DecimalFormat("0").format(detail.getHumidite())+"%", humiditeColors, colLayout);

            String[] pluie3hColors = humiditeColors;
            if(detail.getPluie3hCouleur() != null) pluie3hColors = detail.getPluie3hCouleur().split(",");
            addTextViewValue(new DecimalFormat("0.0").format(detail.getPluie3h())+ICUtils.libelleForUnite(preferences.unitPrec()), pluie3hColors, colLayout);

            String[] pressionColors = pluie3hColors;
            if(detail.getPressionCouleur() != null) pressionColors = detail.getPressionCouleur().split(",");
            // Pressure keeps one decimal with a fixed " hPa" suffix, unlike the rows whose unit
            // comes from the preferences.
            addTextViewValue(new DecimalFormat("0.0").format(detail.getPression())+" hPa", pressionColors, colLayout);

            RelativeLayout imageLayoutWind = new RelativeLayout(getActivity());
            imageLayoutWind.setLayoutParams(new LinearLayout.LayoutParams(firstColWidth, rowHeight));
            colLayout.addView(imageLayoutWind);

            ImageView windDirImageView = new ImageView(getActivity());
            RelativeLayout.LayoutParams paramsWind = new RelativeLayout.LayoutParams(ICUtils.getValueInDP(getActivity(), 26), ICUtils.getValueInDP(getActivity(), 30));
            paramsWind.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            windDirImageView.setLayoutParams(paramsWind);
            // The wind direction in degrees is mapped by ICUtils.getDirVentForDegres to a name
            // that is then looked up as a drawable in this package; getIdentifier returns 0 when
            // no drawable has that name.
            String dir = ICUtils.getDirVentForDegres(detail.getVentDir());
            int imageResource = getResources().getIdentifier(dir, "drawable", getActivity().getPackageName());
            windDirImageView.setImageResource(imageResource);
            imageLayoutWind.addView(windDirImageView);

            // Wind colours continue the chain from pressure, so when neither pressure nor wind has
            // its own colour the bar takes the nearest earlier row that had one.
            String[] windColors = pressionColors;
            if(detail.getVentMoyCouleur() != null) windColors = detail.getVentMoyCouleur().split(",");
            addTextViewValue(new DecimalFormat("0").format(detail.getVentMoy())+" "+ICUtils.libelleForUnite(preferences.unitWind()), windColors, colLayout);

            // Second hour header inside the column, placed after the mean wind value to line up
            // with the label inserted after label 5.
            TextView windText = new TextView(getActivity());
            LinearLayout.LayoutParams paramsWindText = new LinearLayout.LayoutParams(firstColWidth, rowHeight-ICUtils.getValueInDP(getActivity(), 1));
            paramsWindText.leftMargin = ICUtils.getValueInDP(getActivity(), 1);
            paramsWindText.rightMargin = ICUtils.getValueInDP(getActivity(), 1);
            windText.setLayoutParams(paramsWindText);
            windText.setGravity(Gravity.CENTER);
            windText.setTextColor(getResources().getColor(R.color.general_color_gris_fonce));
            windText.setTextSize(14);
            windText.setTypeface(null, Typeface.BOLD);
            windText.setTextColor(Color.rgb(240,240,240));
            windText.setBackgroundColor(Color.rgb(6,58,102));
            colLayout.addView(windText);
            windText.setText(detail.getHeure() + "h");
            windText.setTypeface(tf);

            String[] rafalesColors = windColors;
            if(detail.getRafalesCouleur() != null) rafalesColors = detail.getRafalesCouleur().split(",");
            addTextViewValue(new DecimalFormat("0").format(detail.getRafales())+" "+ICUtils.libelleForUnite(preferences.unitWind()), rafalesColors, colLayout);

            String[] pluie3hConvColors = rafalesColors;
            if(detail.getPluieConv3hCouleur() != null) pluie3hConvColors = detail.getPluieConv3hCouleur().split(",");
            addTextViewValue(new DecimalFormat("0.0").format(detail.getPluieConv3h()) + ICUtils.libelleForUnite(preferences.unitPrec()), pluie3hConvColors, colLayout );

            // Snow row: an icon when isNeige() is true, else a "-" value cell with a transparent
            // bar; both are rowHeight tall, so the rows below stay aligned.
            if(detail.isNeige()){

                RelativeLayout imageLayout2 = new RelativeLayout(getActivity());
                imageLayout2.setLayoutParams(new LinearLayout.LayoutParams(firstColWidth, rowHeight));
                colLayout.addView(imageLayout2);

                ImageView neigeImageView = new ImageView(getActivity());
                RelativeLayout.LayoutParams paramsLine2 = new RelativeLayout.LayoutParams(ICUtils.getValueInDP(getActivity(), 26), ICUtils.getValueInDP(getActivity(), 30));
                paramsLine2.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                neigeImageView.setLayoutParams(paramsLine2);
                String dirText = "neige";
                int imageResource2 = getResources().getIdentifier(dirText, "drawable", getActivity().getPackageName());
                neigeImageView.setImageResource(imageResource2);
                imageLayout2.addView(neigeImageView);
            }
            else{
                addTextViewValue("-", null, colLayout);
            }

            // Dew point inherits from convective rain, not from the snow row, which never carries
            // a colour.
            String[] pointRoseeColors = pluie3hConvColors;
            if(detail.getPointRoseeCouleur() != null) pointRoseeColors = detail.getPointRoseeCouleur().split(",");
            addTextViewValue(new DecimalFormat("0").format(detail.getPointRosee()) + ICUtils.libelleForUnite(preferences.unitTemperature()), pointRoseeColors, colLayout);

            // Storm motion, cloud cover and CAPE cells pass null colours, so their bars are
            // transparent but still take up space and keep the row height.
            addTextViewValue(""+(new DecimalFormat("0").format(detail.getStormmotion())), null, colLayout);
            addTextViewValue(detail.getNebulositeTotale()+"%", null, colLayout);

            // Third hour header, after total cloud cover, matching the label inserted after label
            // 11.
            TextView nebulositeText = new TextView(getActivity());
            LinearLayout.LayoutParams paramsNebu = new LinearLayout.LayoutParams(firstColWidth, rowHeight-ICUtils.getValueInDP(getActivity(), 1));
            paramsNebu.leftMargin = ICUtils.getValueInDP(getActivity(), 1);
            paramsNebu.rightMargin = ICUtils.getValueInDP(getActivity(), 1);
            nebulositeText.setLayoutParams(paramsNebu);
            nebulositeText.setGravity(Gravity.CENTER);
            nebulositeText.setTextColor(getResources().getColor(R.color.general_color_gris_fonce));
            nebulositeText.setTextSize(14);
            nebulositeText.setTypeface(null, Typeface.BOLD);
            nebulositeText.setTextColor(Color.rgb(240, 240, 240));
            nebulositeText.setBackgroundColor(Color.rgb(6, 58, 102));
            colLayout.addView(nebulositeText);
            nebulositeText.setText(detail.getHeure() + "h");
            nebulositeText.setTypeface(tf);

            addTextViewValue(detail.getNebulositeHaute()+"%", null, colLayout);
            addTextViewValue(detail.getNebulositeMoyenne()+"%", null, colLayout);
            addTextViewValue(detail.getNebulositeBasse()+"%", null, colLayout);

            // CAPE rounded to a whole number; it is the last of the sixteen data rows.
            addTextViewValue(""+(new DecimalFormat("0").format(detail.getCape())), null, colLayout);
            index++;

        }

    }

    /**
     * Appends one value cell to colLayout: a bar getValueInDP(3) tall over a text view of
     * rowHeight minus that height, so the pair is exactly one rowHeight tall. The bar is coloured
     * only when colors has exactly three parts, parsed with Integer.parseInt as red, green and
     * blue; "12,130,200" gives rgb(12,130,200), while null, "12,130" or four parts give a
     * transparent bar. A part that is not a plain integer, such as " 130" with a leading space,
     * makes parseInt throw NumberFormatException.
     */
    public void addTextViewValue(String value, String[] colors, final LinearLayout colLayout){

        // The cell width here comes from 80, narrower than the 90 used for the columns in
        // initViews; the bar is that width minus getValueInDP(20).
        int firstColWidth = ICUtils.getValueInDP(getActivity(), 80);
        int rowHeight = ICUtils.getValueInDP(getActivity(), 50);
        // Same Exo asset font as the hour cells, loaded again for each value cell.
        Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/exo-regular.ttf");

        View view = new View(getActivity());
        view.setLayoutParams(new LinearLayout.LayoutParams(firstColWidth - ICUtils.getValueInDP(getActivity(), 20), ICUtils.getValueInDP(getActivity(), 3)));
        if(colors != null && colors.length==3) {
            view.setBackgroundColor(Color.rgb(Integer.parseInt(colors[0]),Integer.parseInt(colors[1]),Integer.parseInt(colors[2])));
        }
        else{
            view.setBackgroundColor(Color.TRANSPARENT);
        }
        colLayout.addView(view);

        TextView textView = new TextView(getActivity());
        LinearLayout.LayoutParams paramsTempText = new LinearLayout.LayoutParams(firstColWidth, rowHeight-ICUtils.getValueInDP(getActivity(), 3));
        paramsTempText.leftMargin = ICUtils.getValueInDP(getActivity(), 1);
        paramsTempText.rightMargin = ICUtils.getValueInDP(getActivity(), 1);
        textView.setLayoutParams(paramsTempText);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(getResources().getColor(R.color.general_color_gris_fonce));
        textView.setTextSize(14);
        textView.setTypeface(tf);
        colLayout.addView(textView);
        textView.setText(value);

    }

}
