/*
 * Shows one map weather station's latest readings in a bottom sheet dialog and hands that station
 * back to a listener when the readings button is tapped. The caller sets the station and the
 * listener before the sheet is shown. onAttach stores the context, and setupDialog inflates the
 * layout, configures the shared image loader, finds every view and then calls reloadDatas once to
 * fill them. reloadDatas turns each reading into text with the user's unit labels, shows a dash
 * for the value -99999, and hides the pictogram and weather text when they are empty. Tapping the
 * button dismisses the sheet before the listener is called.
 */
package fr.caldarix.bottomsheets;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import fr.caldarix.R;
import fr.caldarix.models.ICCarteStation;
import fr.caldarix.utils.ICAppPreferences;
import fr.caldarix.utils.ICUtils;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ICCarteStationBottomSheetFragment extends BottomSheetDialogFragment {
    private Context context;
    private ImageLoader imageLoader;
    private ImageView carteStationPictoImageView;
    private TextView carteStationNomTextView, carteStationAltitudeTextView, carteStationHeureTextView, carteStationTemperatureTextView, carteStationPressionTextView,
            carteStationPluie1hTextView, carteStationIntensitePluieTextView, carteStationHumiditeTextView, carteStationVentMoyenTextView, carteStationRafalesTextView, carteStationTempsTextView;
    private ImageView carteStationDirectionVentImageView;
    private ICCarteStation carteStation;
    /**
     * Optional: relevesAction checks it for null, so the sheet still works without a listener.
     */
    private OnCarteStationBottomSheetFragmentListener onCarteStationBottomSheetFragmentListener;
    public interface OnCarteStationBottomSheetFragmentListener {
        void relevesAction(ICCarteStationBottomSheetFragment fragment, ICCarteStation carteStation);
    }
    /**
     * Call this before the dialog is set up. The station is read only by reloadDatas, which runs
     * once from setupDialog, so a later call does not refresh the views.
     */
    public void setCarteStation(ICCarteStation carteStation) {
        this.carteStation = carteStation;
    }
    public void setOnCarteStationBottomSheetFragmentListener(OnCarteStationBottomSheetFragmentListener listener) {
        onCarteStationBottomSheetFragmentListener = listener;
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Used for image loader setup, dp conversion, preferences and resource lookup. onAttach
        // runs before setupDialog, so the context is set by the time those need it.
        this.context = context;
    }
    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        View contentView = View.inflate(getContext(), R.layout.fragment_bottom_sheet_cartestation, null);
        dialog.setContentView(contentView);
        // Transparent parent so the sheet's own rounded background shows
        ((View) contentView.getParent()).setBackgroundColor(Color.TRANSPARENT);
        // Images are cached on disk, scaled to fit the target view exactly and decoded as RGB_565,
        // which uses two bytes per pixel instead of four and drops alpha.
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder().cacheOnDisc().imageScaleType(ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.RGB_565).build();
        // The disk cache is capped at 100 * 1024 * 1024 = 104857600 bytes. The weak memory cache
        // lets the garbage collector reclaim bitmaps that no view still holds.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context).defaultDisplayImageOptions(defaultOptions).memoryCache(new WeakMemoryCache()).discCacheSize(100 * 1024 * 1024).build();
        // ImageLoader is a process-wide singleton, so this configuration is shared with other
        // users of it. The field keeps the reference for reloadDatas.
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(config);
        ImageButton carteStationRelevesButton = contentView.findViewById(R.id.carteStationRelevesButton);
        // Pill-shaped button with a white fill, a 27dp corner radius and a 1dp gray border, all
        // converted to pixels by ICUtils.getValueInDP.
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(ICUtils.getValueInDP(context,27));
        background.setStroke(ICUtils.getValueInDP(context,1), Color.GRAY);
        carteStationRelevesButton.setBackgroundDrawable(background);
        carteStationRelevesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                relevesAction();
            }
        });
        carteStationPictoImageView = contentView.findViewById(R.id.carteStationPictoImageView);
        carteStationNomTextView = contentView.findViewById(R.id.carteStationNomTextView);
        carteStationAltitudeTextView = contentView.findViewById(R.id.carteStationAltitudeTextView);
        carteStationHeureTextView = contentView.findViewById(R.id.carteStationHeureTextView);
        carteStationTemperatureTextView = contentView.findViewById(R.id.carteStationTemperatureTextView);
        carteStationPressionTextView = contentView.findViewById(R.id.carteStationPressionTextView);
        carteStationPluie1hTextView = contentView.findViewById(R.id.carteStationPluie1hTextView);
        carteStationIntensitePluieTextView = contentView.findViewById(R.id.carteStationIntensitePluieTextView);
        carteStationHumiditeTextView = contentView.findViewById(R.id.carteStationHumiditeTextView);
        carteStationDirectionVentImageView = contentView.findViewById(R.id.carteStationDirectionVentImageView);
        carteStationVentMoyenTextView = contentView.findViewById(R.id.carteStationVentMoyenTextView);
        carteStationRafalesTextView = contentView.findViewById(R.id.carteStationRafalesTextView);
        carteStationTempsTextView = contentView.findViewById(R.id.carteStationTempsTextView);
        // Every view must be found before this call, because reloadDatas writes into each of them.
        reloadDatas();
    }
    private void reloadDatas() {
        // With no station set, the views keep their layout defaults.
        if (carteStation == null) {
            return;
        }
        if (carteStation.getPictogrammeHd() != null && carteStation.getPictogrammeHd().length()>0) {
            carteStationPictoImageView.setVisibility(View.VISIBLE);
            imageLoader.displayImage(carteStation.getPictogrammeHd(), carteStationPictoImageView);
            GradientDrawable background = new GradientDrawable();
            // The background colour comes from the station only when the string starts with '#',
            // for example "#3366CC". Anything else, including null, gives white.
            background.setColor(carteStation.getPictogrammeHdBackground() != null && carteStation.getPictogrammeHdBackground().startsWith("#") ? Color.parseColor(carteStation.getPictogrammeHdBackground()) : Color.WHITE);
            background.setCornerRadius(ICUtils.getValueInDP(context, 4));
            carteStationPictoImageView.setBackgroundDrawable(background);
        } else {
            carteStationPictoImageView.setVisibility(View.GONE);
        }
        if (carteStation.getLibelle() != null) {
            carteStationNomTextView.setText(carteStation.getLibelle().trim());
        } else {
            carteStationNomTextView.setText("");
        }
        Date dateUTC = null;
        // The station time is read as "yyyy-MM-dd HH:mm:ss". A ParseException leaves dateUTC null,
        // and the hour line is then blank.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        try {
            dateUTC = dateFormat.parse(carteStation.getDateUTC());
        } catch (ParseException e) {}
        if (dateUTC != null) {
            SimpleDateFormat UTCHeureDateFormat = new SimpleDateFormat("HH", Locale.getDefault());
            // Offset of the device zone at this moment, in seconds, for example 7200 for UTC+2. It
            // is the current offset, not the one in force at the time of the reading.
            int timeZone = TimeZone.getDefault().getOffset(new Date().getTime()) / 1000;
            String heureUTCString = UTCHeureDateFormat.format(dateUTC);

            // Both formatters use the same device zone, so the shown hour changes only through the
            // added seconds. For example, a reading at 09:00:00 with a 7200 s offset gives "09h
            // UTC - 11h loc.".
            Calendar dateLocale = Calendar.getInstance();
            dateLocale.setTime(dateUTC);
            dateLocale.add(Calendar.SECOND, timeZone);

            Date dateLoc = dateLocale.getTime();
            SimpleDateFormat LOCHeureDateFormat = new SimpleDateFormat("HH", Locale.getDefault());
            String heureLocalString = LOCHeureDateFormat.format(dateLoc);
            String heureString = heureUTCString + "h UTC - " + heureLocalString + "h loc.";
            carteStationHeureTextView.setText(heureString);
        } else {
            carteStationHeureTextView.setText("");
        }
        // The value -99999 prints as a dash. Otherwise "##" rounds to a whole number using
        // half-even rounding, so 152.6 gives "153 m".
        if (carteStation.getAltitude() == -99999d) {
            carteStationAltitudeTextView.setText("-");
        } else {
            String altitude = (new DecimalFormat("##")).format(carteStation.getAltitude()) + " m";
            carteStationAltitudeTextView.setText(altitude);
        }
        // The unit preferences supply the labels for temperature, precipitation and wind, so each
        // reading shows the unit the user chose.
        ICAppPreferences appPrefs = new ICAppPreferences(context);
        if (carteStation.getTemperature() == -99999) {
            carteStationTemperatureTextView.setText("-");
        } else {
            // "##.#" keeps at most one decimal and drops a trailing zero: 12.34 gives "12.3" and
            // 12.0 gives "12". The separator follows the default locale. Unlike the other
            // readings, no space is put before the temperature unit label.
            String temperature = (new DecimalFormat("##.#")).format(carteStation.getTemperature()) + ICUtils.libelleForUnite(appPrefs.unitTemperature());
            carteStationTemperatureTextView.setText(temperature);
        }
        if (carteStation.getPression() == -99999) {
            carteStationPressionTextView.setText("-");
        } else {
            String pression = (new DecimalFormat("##.#")).format(carteStation.getPression()) + " hPa";
            carteStationPressionTextView.setText(pression);
        }
        if (carteStation.getPluie1h() == -99999) {
            carteStationPluie1hTextView.setText("-");
        } else {
            String pluie = (new DecimalFormat("##.#")).format(carteStation.getPluie1h()) + " " + ICUtils.libelleForUnite(appPrefs.unitPrec());
            carteStationPluie1hTextView.setText(pluie);
        }
        if (carteStation.getPluieIntensite() == -99999) {
            carteStationIntensitePluieTextView.setText("-");
        } else {
            // Rain intensity uses the same precipitation unit label as the hourly total.
            String pluie = (new DecimalFormat("##.#")).format(carteStation.getPluieIntensite()) + " " + ICUtils.libelleForUnite(appPrefs.unitPrec());
            carteStationIntensitePluieTextView.setText(pluie);
        }
        if (carteStation.getHumidite() == -99999) {
            carteStationHumiditeTextView.setText("-");
        } else {
            // Humidity is appended as it is, without a DecimalFormat.
            String humidite = carteStation.getHumidite() + "%";
            carteStationHumiditeTextView.setText(humidite);
        }

        // ICUtils.getDirVentForDegres returns a drawable name, which getIdentifier resolves at run
        // time within this package.
        carteStationDirectionVentImageView.setImageResource(getResources().getIdentifier(ICUtils.getDirVentForDegres(carteStation.getVentDirection()), "drawable", context.getPackageName()));

        if (carteStation.getVentMoyen() == -99999) {
            carteStationVentMoyenTextView.setText("-");
        } else {
            String vent = (new DecimalFormat("##.#")).format(carteStation.getVentMoyen()) + " " + ICUtils.libelleForUnite(appPrefs.unitWind());
            carteStationVentMoyenTextView.setText(vent);
        }
        if (carteStation.getVentRafales() == -99999) {
            carteStationRafalesTextView.setText("-");
        } else {
            String rafales = (new DecimalFormat("##.#")).format(carteStation.getVentRafales()) + " " + ICUtils.libelleForUnite(appPrefs.unitWind());
            carteStationRafalesTextView.setText(rafales);
        }
        // The weather text is hidden completely when it is null or empty, so it takes no space.
        if (carteStation.getTemps() != null && carteStation.getTemps().length()>0) {
            carteStationTempsTextView.setVisibility(View.VISIBLE);
            carteStationTempsTextView.setText(carteStation.getTemps());
        } else {
            carteStationTempsTextView.setVisibility(View.GONE);
        }
    }
    private void relevesAction() {
        // The sheet is dismissed whether or not a listener is set. The listener then receives this
        // fragment and the station it showed.
        dismiss();
        if (onCarteStationBottomSheetFragmentListener != null) {
            onCarteStationBottomSheetFragmentListener.relevesAction(this, carteStation);
        }
    }
}
