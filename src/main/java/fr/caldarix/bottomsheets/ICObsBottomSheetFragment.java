/*
 * Shows one map observation's details in a bottom sheet and lets the user like or unlike it, or
 * move on to readings, publishing or a full-size photo. The host sets the observation summary, and
 * optionally a detail it already has, before the dialog is built. setupDialog then binds the views
 * and handlers and calls reloadDatas, which draws whatever is held in the shared detailObservation
 * field. GetObservation fetches the detail by station id, parses the JSON into a fresh model,
 * stores it in that field and redraws. DownloadLike and DownloadUnlike send the vote, show the
 * outcome in an alert and then start a new GetObservation so the sheet shows the server's like
 * state and count.
 */
package fr.caldarix.bottomsheets;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import fr.caldarix.R;
import fr.caldarix.activities.ICMainActivity;
import fr.caldarix.adapters.ICUsersGridAdapter;
import fr.caldarix.components.ICObsItemView;
import fr.caldarix.fragments.ICAccueilV3Fragment;
import fr.caldarix.fragments.ICCompteFragment;
import fr.caldarix.fragments.ICObservationsV3Fragment;
import fr.caldarix.models.ICAccueilLivePicto;
import fr.caldarix.models.ICCarteObservation;
import fr.caldarix.models.ICDetailObservation;
import fr.caldarix.models.ICDetailObservationUser;
import fr.caldarix.models.ICResultFlux;
import fr.caldarix.utils.ICAppPreferences;
import fr.caldarix.utils.ICAsyncTask;
import fr.caldarix.utils.ICUtils;
import fr.caldarix.webservices.ICObservationsWebServices;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bottom sheet for a single observation. carteObservation must be set before the dialog is built,
 * because reloadDatas reads its stid and the like tasks read its station id. The context used by
 * the tasks and by reloadDatas comes from onAttach. Navigation goes through the optional listener,
 * and each navigation path dismisses the sheet first.
 */
public class ICObsBottomSheetFragment extends BottomSheetDialogFragment {

    /**
     * Background fetch of the full detail for one station. setCarteObservation must be called
     * before startTask, because doInBackground reads the station id from that field. The parsed
     * model reaches the outer fragment only at the end of onPostExecute.
     */
    public class GetObservation extends ICAsyncTask {

        /**
         * The summary whose station id is requested. It is kept apart from the outer field,
         * although the callers in this file pass the outer summary.
         */
        private ICCarteObservation carteObservation;
        /**
         * Built locally while parsing, then copied to the outer field in one assignment.
         */
        private ICDetailObservation detailObservation;
        /**
         * Raw server answer. When it is null, or its status is not OK, the sheet keeps its current
         * content and shows no message.
         */
        private ICResultFlux resultFlux;

        public void setCarteObservation(ICCarteObservation carteObservation)
        {
            this.carteObservation = carteObservation;
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Only the station id is sent. The context is the one captured in onAttach.
            this.resultFlux = ICObservationsWebServices.getObservationWithId(this.carteObservation.getIdStation(), context);

            return null;
        }

        /**
         * Parsing runs only when the response exists, its status equals "OK" exactly
         * (case-sensitive, so "ok" does not count) and it carries a data object. Every other
         * outcome returns silently.
         */
        protected void onPostExecute(Void result) {

            // The sheet may have been dismissed while the request ran.
            if (getActivity() == null) {
                return;
            }

            if (this.resultFlux != null) {

                if (this.resultFlux.getStatus() != null && this.resultFlux.getStatus().equals("OK")) {

                    if (this.resultFlux.getData() != null) {

                        if (this.resultFlux.getData() != null) {

                            JSONObject dataObject = this.resultFlux.getData();

                            // A new model per response, so the pictos and users added below are
                            // not appended to those of an earlier fetch.
                            detailObservation = new ICDetailObservation();

                            // Each key is read in its own try block. A missing or mistyped key
                            // skips only that setter and leaves the model's default, and the
                            // remaining keys are still parsed.
                            try {
                                detailObservation.setCity(dataObject.getString("city"));
                            } catch (JSONException e) {}

                            try {
                                detailObservation.setDate(dataObject.getString("date"));
                            } catch (JSONException e) {}

                            try {
                                // If elevation is missing or is not numeric, the model keeps its
                                // default. reloadDatas shows a dash only for the exact value
                                // -99999.
                                detailObservation.setElevation(dataObject.getInt("elevation"));
                            } catch (JSONException e) {}

                            try {
                                detailObservation.setLatitude(dataObject.getDouble("latitude"));
                            } catch (JSONException e) {}

                            try {
                                detailObservation.setLongitude(dataObject.getDouble("longitude"));
                            } catch (JSONException e) {}

                            try {
                                // The whole likes object is stored. The like toggle, the like icon
                                // and the counter later read has_liked and count from it.
                                detailObservation.setLikes(dataObject.getJSONObject("likes"));
                            } catch (JSONException e) {}

                            try {
                                detailObservation.setPhoto(dataObject.getString("photo"));
                                // getString turns a JSON null into the text "null". That text, in
                                // any case and with surrounding spaces (for example " NULL "), is
                                // mapped to an empty string, so the length checks in reloadDatas
                                // hide the photo.
                                if(detailObservation.getPhoto().toLowerCase().trim().contentEquals("null"))
                                {
                                    detailObservation.setPhoto("");
                                }
                            } catch (JSONException e) {}

                            try {
                                // Same null mapping for photo_full. An empty value means a tap on
                                // the photo does nothing.
                                detailObservation.setPhotoFull(dataObject.getString("photo_full"));
                                if(detailObservation.getPhotoFull().toLowerCase().trim().contentEquals("null"))
                                {
                                    detailObservation.setPhotoFull("");
                                }
                            } catch (JSONException e) {}

                            try {
                                detailObservation.setText(dataObject.getString("text"));
                            } catch (JSONException e) {}

                            try {
                                detailObservation.setCountry(dataObject.getString("country"));
                            } catch (JSONException e) {}

                            try {
                                detailObservation.setUser(dataObject.getString("user"));
                            } catch (JSONException e) {}
                            try{
                                // Read from the singular key "animation".
                                detailObservation.setAnimations(dataObject.getJSONArray("animation"));
                            }catch (JSONException e){}

                            try {
                                // A missing département leaves the model's default. reloadDatas
                                // then shows the city alone when that value is null, empty or
                                // "null".
                                detailObservation.setDepartement(dataObject.getString("departement"));
                            } catch (JSONException e) {
                                //pas de "departement"
                            }


                            // pictos may arrive either as an array or as a single object. The
                            // array form is tried first, and the single-object branch below runs
                            // only when this read fails.
                            JSONArray livePictosArray = null;

                            try {
                                livePictosArray = dataObject.getJSONArray("pictos");
                            } catch (JSONException e) {}

                            try {
                                // Only image_fond_url drives the header image in reloadDatas.
                                detailObservation.setImageFond(dataObject.getString("image_fond"));
                            } catch (JSONException e) {}

                            try {
                                // A value starting with "#" becomes the picto badge colour. Any
                                // other value falls back to the default picto colour.
                                detailObservation.setPictoBg(dataObject.getString("picto_bg"));
                            } catch (JSONException e) {}

                            try {
                                detailObservation.setImageFondUrl(dataObject.getString("image_fond_url"));
                                // Same null mapping as the photo. An empty URL makes the header
                                // fall back to the action bar colour.
                                if(detailObservation.getImageFondUrl().toLowerCase().trim().contentEquals("null"))
                                {
                                    detailObservation.setImageFondUrl("");
                                }

                            } catch (JSONException e) {}

                            if (livePictosArray != null) {

                                // One picto per array element, kept in array order. Element 0
                                // becomes the main picto in the header, and every later element
                                // becomes a small item row.
                                for(int i = 0; i < livePictosArray.length(); i++)
                                {

                                    JSONObject livePictoObject = null;

                                    try {
                                        livePictoObject = (JSONObject)livePictosArray.get(i);
                                    } catch (JSONException e) {}

                                    ICAccueilLivePicto accueilLivePicto = new ICAccueilLivePicto();

                                    try {
                                        accueilLivePicto.setPicto(livePictoObject.getString("picto"));
                                    } catch (JSONException e) {}



                                    try {
                                        // value is read first as a string. If that read fails, a
                                        // numeric read formatted with "0.0" is tried, so 7 gives
                                        // "7.0" and 12.36 gives "12.4", with the default locale's
                                        // decimal separator (for example "7,0" in a French
                                        // locale). If both reads fail, the value is empty, which
                                        // reloadDatas treats as no value.
                                        accueilLivePicto.setValuePicto(livePictoObject.getString("value"));
                                    } catch (JSONException e) {
                                        try {
                                            accueilLivePicto.setValuePicto(new DecimalFormat("0.0").format(livePictoObject.getDouble("value")) + "");
                                        } catch (JSONException exception) {
                                            accueilLivePicto.setValuePicto("");
                                        }
                                    }

                                    try {
                                        // A missing unit becomes an empty string, so reloadDatas
                                        // shows the value without a unit.
                                        accueilLivePicto.setUnit(livePictoObject.getString("unit"));
                                    } catch (JSONException e) {
                                        accueilLivePicto.setUnit("");
                                    }


                                    try {
                                        accueilLivePicto.setText(livePictoObject.getString("text"));
                                    } catch (JSONException e) {}


                                    // Appended after all of its fields are read, so list order
                                    // matches the server order.
                                    detailObservation.getPictos().add(accueilLivePicto);
                                }

                            }
                            else
                            {

                                // Fallback for the single-object form: it yields exactly one
                                // picto, which is read with the same rules as an array element.
                                JSONObject livePictoObject = null;

                                try {
                                    // If pictos is neither an array nor an object, the model has
                                    // no pictos, and reloadDatas hides the picto badge and the
                                    // weather title.
                                    livePictoObject = dataObject.getJSONObject("pictos");
                                } catch (JSONException e) {}

                                if (livePictoObject != null) {

                                    ICAccueilLivePicto accueilLivePicto = new ICAccueilLivePicto();

                                    try {
                                        accueilLivePicto.setPicto(livePictoObject.getString("picto"));
                                    } catch (JSONException e) {}

                                    try {
                                        accueilLivePicto.setValuePicto(livePictoObject.getString("value"));
                                    } catch (JSONException e) {
                                        try {
                                            accueilLivePicto.setValuePicto(new DecimalFormat("0.0").format(livePictoObject.getDouble("value")) + "");
                                        } catch (JSONException exception) {
                                            accueilLivePicto.setValuePicto("");
                                        }
                                    }

                                    try {
                                        accueilLivePicto.setUnit(livePictoObject.getString("unit"));
                                    } catch (JSONException e) {
                                        accueilLivePicto.setUnit("");
                                    }

                                    try {
                                        accueilLivePicto.setText(livePictoObject.getString("text"));
                                    } catch (JSONException e) {}

                                    detailObservation.getPictos().add(accueilLivePicto);

                                }

                            }

                            // The likes object is read again here only to extract the list of
                            // users who liked the observation.
                            JSONObject likeObject = null;

                            try {
                                likeObject = dataObject.getJSONObject("likes");
                            } catch (JSONException e) {}

                            if (likeObject != null) {

                                JSONArray usersArray = null;

                                try {
                                    // Without a users array, the users list stays as the fresh
                                    // model holds it, and the likers panel cannot be opened.
                                    usersArray = likeObject.getJSONArray("users");
                                } catch (JSONException e) {}

                                if (usersArray != null) {

                                    for(int u = 0; u < usersArray.length(); u++)
                                    {

                                        JSONObject userObject = null;

                                        try {
                                            userObject = (JSONObject)usersArray.get(u);
                                        } catch (JSONException e) {}

                                        if (userObject != null) {

                                            // pseudo maps to the user name. id and photo are read
                                            // when present, and the grid adapter uses them.
                                            ICDetailObservationUser user = new ICDetailObservationUser();

                                            try {
                                                user.setName(userObject.getString("pseudo"));
                                            } catch (JSONException e) {}

                                            try {
                                                user.setId(userObject.getInt("id"));
                                            } catch (JSONException e) {}

                                            try {
                                                user.setPhoto(userObject.getString("photo"));
                                            } catch (JSONException e) {}

                                            // This list feeds the users grid and decides whether
                                            // likeUsersAction opens the likers panel.
                                            detailObservation.getUsers().add(user);
                                        }

                                    }

                                }

                            }

                            // Published only after parsing is complete, so reloadDatas never sees
                            // a half-built model. The local variable of the same name hides the
                            // outer field, which is why the qualified name is used.
                            ICObsBottomSheetFragment.this.detailObservation = detailObservation;
                            // Redraws every view from the new detail, including the like state
                            // after a like or unlike.
                            reloadDatas();
                        }
                    }
                }
            }
        }
    }

    /**
     * Sends a like for the station of the outer summary, then reports the outcome and refetches
     * the detail. likeAction creates progressDialog before starting this task, and onPostExecute
     * relies on that.
     */
    public class DownloadLike extends ICAsyncTask {

        public ICResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... params) {

            // Uses the outer carteObservation and the context captured in onAttach.
            this.resultFlux = ICObservationsWebServices.likeObs(carteObservation.getIdStation(), context);

            return null;
        }

        protected void onPostExecute(Void result) {

            // Dismissed before the activity check, so the spinner closes even when the sheet has
            // gone away during the request.
            progressDialog.dismiss();
            // The sheet may have been dismissed while the request ran.
            if (getActivity() == null) {
                return;
            }
            // Status "OK" shows the thanks message. Any other status, or no response at all, shows
            // the generic error message.
            String message = "";

            if (this.resultFlux != null) {

                if (this.resultFlux.getStatus() != null && this.resultFlux.getStatus().equals("OK"))
                {
                    message = getString(R.string.merci_pour_votre_participation);;
                }
                else
                {
                    message = getString(R.string.une_erreur_est_survenue_veuillez_reessayer_ulterieurement);
                }
            }
            else
            {
                message = getString(R.string.une_erreur_est_survenue_veuillez_reessayer_ulterieurement);
            }

            // The alert is built on the host activity and is shown on top of the sheet.
            AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
            alertDialog.setTitle(getString(R.string.like));
            alertDialog.setMessage(message);
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.OK), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.show();

            // The detail is refetched whatever the outcome, so has_liked and count come from the
            // server rather than being guessed locally. A new task instance is needed for every
            // refresh.
            GetObservation getObservation = new GetObservation();
            getObservation.setCarteObservation(carteObservation);
            getObservation.startTask();

        }

    }

    /**
     * Mirror of DownloadLike that calls unlikeObs. It uses the same title, the same thanks and
     * error texts and the same refresh afterwards.
     */
    public class DownloadUnlike extends ICAsyncTask {

        public ICResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... params) {

            // Same inputs as the like request: the outer summary's station id and the captured
            // context.
            this.resultFlux = ICObservationsWebServices.unlikeObs(carteObservation.getIdStation(), context);

            return null;
        }

        protected void onPostExecute(Void result) {

            // Same order as in DownloadLike: the spinner closes first, and the alert and the
            // refresh happen only while the activity still exists.
            progressDialog.dismiss();
            // The sheet may have been dismissed while the request ran.
            if (getActivity() == null) {
                return;
            }
            String message = "";

            // Same message rule as for a like: only status "OK" gives the thanks message.
            if (this.resultFlux != null) {

                if (this.resultFlux.getStatus() != null && this.resultFlux.getStatus().equals("OK"))
                {
                    message = getString(R.string.merci_pour_votre_participation);;
                }
                else
                {
                    message = getString(R.string.une_erreur_est_survenue_veuillez_reessayer_ulterieurement);
                }
            }
            else
            {
                message = getString(R.string.une_erreur_est_survenue_veuillez_reessayer_ulterieurement);
            }

            AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
            alertDialog.setTitle(getString(R.string.like));
            alertDialog.setMessage(message);
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.OK), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.show();

            // The refresh after an unlike turns the button back to the like state once the server
            // reports has_liked as false.
            GetObservation getObservation = new GetObservation();
            getObservation.setCarteObservation(carteObservation);
            getObservation.startTask();

        }

    }

    /**
     * Summary supplied by the host. reloadDatas reads its stid, and the like and unlike requests
     * read its station id, so it must be set before the dialog is built.
     */
    private ICCarteObservation carteObservation;
    /**
     * Detail currently shown. It is null until the host sets it or GetObservation replaces it.
     * While it is null, reloadDatas draws nothing and taps on the like areas do nothing.
     */
    private ICDetailObservation detailObservation;
    /**
     * The image loader singleton, assigned in setupDialog. It loads the header, picto, photo and
     * item icons and is handed to the users grid adapter.
     */
    private ImageLoader imageLoader;
    /**
     * Spinner for the current like or unlike request. A new one is created on each tap, and the
     * finishing task dismisses it.
     */
    private ProgressDialog progressDialog;
    /**
     * Context captured in onAttach. It is used for preferences, dp conversions, colours, the item
     * views and the web service calls.
     */
    private Context context;

    private TextView obsRelevesTextView;
    private ImageView obsHeaderBackgroundImageView;
    private LinearLayout obsPictoLayout;
    private ImageView obsPictoImageView;
    private TextView obsPictoTextView;
    private TextView obsVilleTextView;
    private TextView obsAltitudeTextView;
    private TextView obsMeteoTitleTextView;
    private TextView obsHeureTextView;
    private LinearLayout obsContentLayout;
    private TextView obsDescriptionTextView;
    private ImageView obsLikeImageView;
    private TextView obsLikeTextView;
    private TextView obsLikeUsersValueTextView;
    private TextView obsLikeUsersTextView;
    private LinearLayout obsItemsLeftLayout;
    private LinearLayout obsItemsRightLayout;
    private LinearLayout obsUsersLayout;
    private GridView obsUsersGridView;
    private ImageButton obsRelevesButton;
    private RelativeLayout obsPublierLayout;
    /**
     * Optional. When it is absent, the readings and publish actions only dismiss the sheet, and
     * the photo tap does nothing.
     */
    private OnObsBottomSheetFragmentListener onObsBottomSheetFragmentListener;
    private ImageView obsPhotoImageView;

    /**
     * The fragment the account screen returns to after a login prompt. It takes precedence over
     * accueilV3Fragment when both are set.
     */
    private ICObservationsV3Fragment observationsV3Fragment;
    private ICAccueilV3Fragment accueilV3Fragment;

    public void setObservationsV3Fragment(ICObservationsV3Fragment observationsV3Fragment)
    {
        this.observationsV3Fragment = observationsV3Fragment;
    }

    public void setAccueilV3Fragment(ICAccueilV3Fragment accueilV3Fragment)
    {
        this.accueilV3Fragment = accueilV3Fragment;
    }

    public void setCarteObservation(ICCarteObservation carteObservation)
    {
        this.carteObservation = carteObservation;
    }

    public void setDetailObservation(ICDetailObservation detailObservation)
    {
        this.detailObservation = detailObservation;
    }

    public void setOnObsBottomSheetFragmentListener(OnObsBottomSheetFragmentListener listener)
    {
        this.onObsBottomSheetFragmentListener = listener;
    }

    /**
     * Host callbacks. Each one receives this sheet, so the host can read its state; the sheet has
     * already been dismissed when the call is made.
     */
    public interface OnObsBottomSheetFragmentListener
    {
        public void showPublication(ICObsBottomSheetFragment bottomSheetFragment);
        public void showReleves(ICObsBottomSheetFragment bottomSheetFragment);
        public void showImageFull(ICObsBottomSheetFragment bottomSheetFragment);
    }

    /**
     * Stores the context before setupDialog runs, because the image loader configuration, the dp
     * values and the colours all need it.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    /**
     * Builds the whole sheet each time the dialog is set up: it inflates the layout, configures
     * the image loader, binds the views and handlers, then draws any detail already held. With no
     * detail yet, the views keep their layout defaults until a fetch completes.
     */
    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);

        View contentView = View.inflate(getContext(), R.layout.fragment_bottom_sheet_obs, null);
        // The inflated layout becomes the dialog content. Its parent container is made transparent
        // so that only the layout's own background shows.
        dialog.setContentView(contentView);
        ((View)contentView.getParent()).setBackgroundColor(Color.TRANSPARENT);

        // Images are cached on disk, scaled exactly to the target view and decoded as RGB_565,
        // which uses 2 bytes per pixel instead of 4 for ARGB_8888 and keeps no alpha.
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheOnDisc()
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        // The disk cache is limited to 100 * 1024 * 1024 = 104,857,600 bytes. The weak memory
        // cache lets the garbage collector reclaim bitmaps that are no longer referenced.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this.context)
                .defaultDisplayImageOptions(defaultOptions)
                .memoryCache(new WeakMemoryCache())
                .discCacheSize(100 * 1024 * 1024)
                .build();

        // getInstance returns a process-wide singleton, so this configuration is shared with every
        // other user of the loader.
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(config);

        obsRelevesTextView = (TextView)contentView.findViewById(R.id.obsRelevesTextView);
        obsHeaderBackgroundImageView = (ImageView)contentView.findViewById(R.id.obsHeaderBackgroundImageView);
        obsPictoLayout = (LinearLayout)contentView.findViewById(R.id.obsPictoLayout);
        obsPictoImageView = (ImageView)contentView.findViewById(R.id.obsPictoImageView);
        obsPictoTextView = (TextView)contentView.findViewById(R.id.obsPictoTextView);
        obsVilleTextView = (TextView)contentView.findViewById(R.id.obsVilleTextView);
        obsAltitudeTextView = (TextView)contentView.findViewById(R.id.obsAltitudeTextView);
        obsMeteoTitleTextView = (TextView)contentView.findViewById(R.id.obsMeteoTitleTextView);
        obsHeureTextView = (TextView)contentView.findViewById(R.id.obsHeureTextView);
        obsContentLayout = (LinearLayout)contentView.findViewById(R.id.obsContentLayout);
        obsDescriptionTextView = (TextView)contentView.findViewById(R.id.obsDescriptionTextView);
        obsLikeImageView = (ImageView)contentView.findViewById(R.id.obsLikeImageView);
        obsLikeTextView = (TextView)contentView.findViewById(R.id.obsLikeTextView);
        obsLikeUsersValueTextView = (TextView)contentView.findViewById(R.id.obsLikeUsersValueTextView);
        obsLikeUsersTextView = (TextView)contentView.findViewById(R.id.obsLikeUsersTextView);
        obsItemsLeftLayout = (LinearLayout)contentView.findViewById(R.id.obsItemsLeftLayout);
        obsItemsRightLayout = (LinearLayout)contentView.findViewById(R.id.obsItemsRightLayout);
        obsUsersLayout = (LinearLayout)contentView.findViewById(R.id.obsUsersLayout);
        obsUsersGridView = (GridView)contentView.findViewById(R.id.obsUsersGridView);
        obsRelevesButton = (ImageButton)contentView.findViewById(R.id.obsRelevesButton);
        // Pill-shaped background for the readings button: white fill, 27 dp corner radius and a 1
        // dp gray stroke. The publish layout below uses the same values.
        GradientDrawable standbyButtonGD = new GradientDrawable();
        standbyButtonGD.setColor(Color.WHITE);
        standbyButtonGD.setCornerRadius(ICUtils.getValueInDP(context, 27));
        standbyButtonGD.setStroke(ICUtils.getValueInDP(context, 1), Color.GRAY);
        obsRelevesButton.setBackgroundDrawable(standbyButtonGD);
        obsRelevesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                relevesAction();
            }
        });
        obsPublierLayout = (RelativeLayout)contentView.findViewById(R.id.obsPublierLayout);
        GradientDrawable publierGD = new GradientDrawable();
        publierGD.setColor(Color.WHITE);
        publierGD.setCornerRadius(ICUtils.getValueInDP(context, 27));
        publierGD.setStroke(ICUtils.getValueInDP(context, 1), Color.GRAY);
        obsPublierLayout.setBackgroundDrawable(publierGD);
        obsPublierLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                publierAction();
            }
        });
        obsPhotoImageView = (ImageView)contentView.findViewById(R.id.obsPhotoImageView);
        obsPhotoImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The full image opens only when a listener exists, a detail is loaded and
                // photo_full is non-empty. The sheet is dismissed before the listener is called.
                if (onObsBottomSheetFragmentListener != null) {
                    if (detailObservation != null) {
                        if (detailObservation.getPhotoFull() != null && detailObservation.getPhotoFull().length() > 0) {
                            dismiss();
                            onObsBottomSheetFragmentListener.showImageFull(ICObsBottomSheetFragment.this);
                        }
                    }
                }
            }
        });

        LinearLayout likeLayout = (LinearLayout)contentView.findViewById(R.id.obsLikeLayout);
        likeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggle: has_liked true means unlike. A missing or non-boolean has_liked falls
                // back to like. Without a detail or a likes object the tap does nothing.
                if (detailObservation != null && detailObservation.getLikes() != null) {
                    try {
                        if (detailObservation.getLikes().getBoolean("has_liked")) {
                            unlikeAction();
                        }
                        else {
                            likeAction();
                        }
                    } catch (JSONException e) {
                        likeAction();
                    }
                }
            }
        });
        // Opens the panel listing the users who liked the observation, if there are any.
        LinearLayout likeUsersLayout = (LinearLayout)contentView.findViewById(R.id.obsLikeUsersLayout);
        likeUsersLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                likeUsersAction();
            }
        });

        // Returns from the likers panel to the main content. INVISIBLE rather than GONE keeps the
        // users panel's space in the layout.
        ImageButton usersBackButton = (ImageButton)contentView.findViewById(R.id.obsUsersBackButton);
        usersBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                obsContentLayout.setVisibility(View.VISIBLE);
                obsUsersLayout.setVisibility(View.INVISIBLE);
            }
        });

        // Initial draw, using a detail the host may have set before showing the sheet.
        reloadDatas();

    }

    /**
     * Redraws every view from detailObservation and does nothing while it is null. It needs
     * carteObservation to be set and the views to be bound by setupDialog. Item rows are cleared
     * first, so repeated calls after each fetch do not stack rows.
     */
    private void reloadDatas()
    {
        if (detailObservation != null) {

            // A stid that is present, non-empty and not the text "null" shows the
            // detailed-readings button. Otherwise the publish layout is shown, so exactly one of
            // the two is visible.
            if (this.carteObservation.getStid() != null && this.carteObservation.getStid().length() > 0 && !this.carteObservation.getStid().toLowerCase().trim().contentEquals("null")) {
                obsRelevesTextView.setText(getString(R.string.voir_les_releves_detailles));
                obsRelevesButton.setVisibility(View.VISIBLE);
                obsPublierLayout.setVisibility(View.GONE);
            }
            else {
                obsRelevesTextView.setText(getString(R.string.poster_apporter_une_precision));
                obsRelevesButton.setVisibility(View.GONE);
                obsPublierLayout.setVisibility(View.VISIBLE);
            }

            // Loads the header from its URL when one is present. Otherwise the header gets the
            // action bar colour.
            if (detailObservation.getImageFondUrl() != null && detailObservation.getImageFondUrl().length() > 0) {
                imageLoader.displayImage(detailObservation.getImageFondUrl(), obsHeaderBackgroundImageView);
            }
            else {
                obsHeaderBackgroundImageView.setBackgroundColor(ContextCompat.getColor(context, R.color.action_bar_color));
            }

            if (detailObservation.getPictos() != null && detailObservation.getPictos().size() > 0) {

                obsPictoLayout.setVisibility(View.VISIBLE);

                GradientDrawable pictoLayoutGD = new GradientDrawable();

                // A value starting with "#" is handed to Color.parseColor, which accepts #RRGGBB
                // or #AARRGGBB and throws IllegalArgumentException on other forms. A value without
                // "#" uses the default picto colour.
                if (detailObservation.getPictoBg() != null && detailObservation.getPictoBg().startsWith("#")) {
                    pictoLayoutGD.setColor(Color.parseColor(detailObservation.getPictoBg()));
                }
                else {
                    pictoLayoutGD.setColor(ContextCompat.getColor(context, R.color.picto_background));
                }
                pictoLayoutGD.setCornerRadius(ICUtils.getValueInDP(context, 4));
                obsPictoLayout.setBackgroundDrawable(pictoLayoutGD);

                // The first picto is the main one. Its icon goes in the header badge, and later
                // pictos become item rows.
                ICAccueilLivePicto accueilLivePicto = detailObservation.getPictos().get(0);

                imageLoader.displayImage(accueilLivePicto.getPicto(), obsPictoImageView);

                ICAccueilLivePicto mainPicto = detailObservation.getPictos().get(0);

                // Value and unit together, for example "12.3" and "km/h", give "12.3 km/h". A
                // value alone gives "12.3". With no usable value the text is emptied and hidden.
                // The text "null" counts as missing.
                if (mainPicto.getUnit() != null && mainPicto.getUnit().length() > 0 &&
                        mainPicto.getValuePicto() != null && mainPicto.getValuePicto().length() > 0 &&
                        !mainPicto.getValuePicto().equals("null") &&
                        !mainPicto.getUnit().equals("null")) {
                    String value = mainPicto.getValuePicto() + " " + mainPicto.getUnit();
                    obsPictoTextView.setText(value);
                }
                else if (mainPicto.getValuePicto() != null && mainPicto.getValuePicto().length() > 0 && !mainPicto.getValuePicto().equals("null")) {
                    obsPictoTextView.setText(mainPicto.getValuePicto());
                }
                else {
                    obsPictoTextView.setText("");
                    obsPictoTextView.setVisibility(View.GONE);
                }
            }
            else {
                // With no pictos the badge is made invisible but keeps its space in the layout.
                obsPictoLayout.setVisibility(View.INVISIBLE);
            }

            // With a usable département the city gets it in parentheses, for example "Annecy" and
            // "74" give "Annecy (74)". Otherwise the city is shown alone.
            if (detailObservation.getDepartement() != null && detailObservation.getDepartement().length() > 0 &&
                    !detailObservation.getDepartement().equals("null")) {
                String obsVille = detailObservation.getCity() + " (" + detailObservation.getDepartement() + ")";
                obsVilleTextView.setText(obsVille);
            }
            else {
                obsVilleTextView.setText(detailObservation.getCity());
            }

            // The exact value -99999 is shown as a dash instead of an altitude.
            if (detailObservation.getElevation() == -99999) {
                obsAltitudeTextView.setText("-");
            }
            else {
                // The "##" pattern prints a whole number without grouping, so 1234 gives "1234 m".
                String obsAltitude = new DecimalFormat("##").format(detailObservation.getElevation()) + " m";
                obsAltitudeTextView.setText(obsAltitude);
            }

            // The weather title comes from the main picto's text. It is hidden when there are no
            // pictos or the text is empty or "null".
            if (detailObservation.getPictos() != null && detailObservation.getPictos().size() > 0) {
                ICAccueilLivePicto accueilLivePicto = detailObservation.getPictos().get(0);
                if (accueilLivePicto.getText() != null && accueilLivePicto.getText().length() > 0 && !accueilLivePicto.getText().equals("null")) {
                    obsMeteoTitleTextView.setVisibility(View.VISIBLE);
                    // Upper-cases only the first character, for example "ensoleillé" gives
                    // "Ensoleillé". The length check above guarantees that charAt(0) exists.
                    String text = Character.toUpperCase(accueilLivePicto.getText().charAt(0)) + accueilLivePicto.getText().substring(1);
                    obsMeteoTitleTextView.setText(text);
                }
                else {
                    obsMeteoTitleTextView.setVisibility(View.GONE);
                }
            }
            else {
                obsMeteoTitleTextView.setVisibility(View.GONE);
            }

            // The date is parsed in the device's default time zone. Text that does not match the
            // pattern leaves date null, and then only the user name is shown.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            Date date = null;

            try {
                date = format.parse(detailObservation.getDate());
            } catch (ParseException e) {}

            if (date != null) {

                Date today = new Date();

                // Milliseconds elapsed between the observation and now.
                long diff = today.getTime() - date.getTime();

                // The difference is split into whole days, the hours left after those days and the
                // minutes left after the whole hours. For example, 26 h 5 min gives days 1, hours
                // 26 - 24 = 2 and minutes 1565 - 1560 = 5. Another example, 3 h 7 min, gives days
                // 0, hours 3 and minutes 7.
                int days = (int) TimeUnit.MILLISECONDS.toDays(diff);
                int hours = (int) (TimeUnit.MILLISECONDS.toHours(diff) - TimeUnit.DAYS.toHours(days));
                int minutes = (int) (TimeUnit.MILLISECONDS.toMinutes(diff) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(diff)));

                ICAppPreferences appPreferences = new ICAppPreferences(context);

                // Only the exact preference value "en_US" uses the English form with an "ago"
                // suffix. Every other language puts the il_y_a string in front.
                if (appPreferences.language().equals("en_US"))
                {
                    // One day shows the "yesterday" string. Because of the order of the branches,
                    // the following days >= 1 branch only sees two or more days, for example "3",
                    // a space, the jours string and " ago".
                    if (days == 1)
                    {
                        obsHeureTextView.setText(getString(R.string.hier));
                    }
                    else if (days >= 1)
                    {
                        String heureTextViewValue = days + " " + getString(R.string.jours) + " ago";
                        obsHeureTextView.setText(heureTextViewValue);
                    }
                    else if (days < 1)
                    {
                        // Within the first day, the text is the hours, the h string, the minutes
                        // and then the plural minutes string when minutes is above 1, or the
                        // singular one for 0 or 1. For 3 h 7 min that is 3, the h string, 7, a
                        // space and the plural string. The hours == 1 branch builds the same shape
                        // with a literal "1".
                        if(hours == 1)
                        {
                            if(minutes > 1)
                            {
                                String heureTextViewValue = "1" + getString(R.string.h) + "" + minutes + " " + getString(R.string.minutes) + " ago";
                                obsHeureTextView.setText(heureTextViewValue);
                            }
                            else
                            {
                                String heureTextViewValue = "1" + getString(R.string.h) + "" + minutes + " " + getString(R.string.minute) + " ago";
                                obsHeureTextView.setText(heureTextViewValue);
                            }
                        }
                        else if(hours >= 1)
                        {
                            if(minutes > 1)
                            {
                                String heureTextViewValue = "" + hours + getString(R.string.h) + "" + minutes + " " + getString(R.string.minutes) + " ago";
                                obsHeureTextView.setText(heureTextViewValue);
                            }
                            else
                            {
                                String heureTextViewValue = "" + hours + getString(R.string.h) + "" + minutes + " " + getString(R.string.minute) + " ago";
                                obsHeureTextView.setText(heureTextViewValue);
                            }
                        }
                        else if(hours < 1)
                        {
                            // Under one hour, only the minutes are shown, with the same plural
                            // rule.
                            if(minutes > 1)
                            {
                                String heureTextViewValue = "" + minutes + " " + getString(R.string.minutes) + " ago";
                                obsHeureTextView.setText(heureTextViewValue);
                            }
                            else
                            {
                                String heureTextViewValue = "" + minutes + " " + getString(R.string.minute) + " ago";
                                obsHeureTextView.setText(heureTextViewValue);
                            }
                        }
                    }
                }
                else
                {
                    // Same decision tree as the English branch: one day gives "yesterday", two or
                    // more give the day count, and under a day gives hours and minutes or minutes
                    // alone, each prefixed by the il_y_a string.
                    if (days == 1) {
                        obsHeureTextView.setText(getString(R.string.hier));
                    }
                    else if (days >= 1) {
                        String heureTextViewValue = getString(R.string.il_y_a) + " " + days + " " + getString(R.string.jours);
                        obsHeureTextView.setText(heureTextViewValue);
                    }
                    else if (days < 1) {
                        if(hours == 1) {
                            if(minutes > 1) {
                                String heureTextViewValue = getString(R.string.il_y_a) + " 1" + getString(R.string.h) + "" + minutes + " " + getString(R.string.minutes);
                                obsHeureTextView.setText(heureTextViewValue);
                            }
                            else {
                                String heureTextViewValue = getString(R.string.il_y_a) + " 1" + getString(R.string.h) + "" + minutes + " " + getString(R.string.minute);
                                obsHeureTextView.setText(heureTextViewValue);
                            }
                        }
                        else if(hours >= 1) {
                            if(minutes > 1) {
                                String heureTextViewValue = getString(R.string.il_y_a) + " " + hours + getString(R.string.h) + "" + minutes + " " + getString(R.string.minutes);
                                obsHeureTextView.setText(heureTextViewValue);
                            }
                            else {
                                String heureTextViewValue = getString(R.string.il_y_a) + " " + hours + getString(R.string.h) + "" + minutes + " " + getString(R.string.minute);
                                obsHeureTextView.setText(heureTextViewValue);
                            }
                        }
                        else if(hours < 1) {
                            if(minutes > 1) {
                                String heureTextViewValue = getString(R.string.il_y_a) + " " + minutes + " " + getString(R.string.minutes);
                                obsHeureTextView.setText(heureTextViewValue);
                            }
                            else {
                                String heureTextViewValue = getString(R.string.il_y_a) + " " + minutes + " " + getString(R.string.minute);
                                obsHeureTextView.setText(heureTextViewValue);
                            }
                        }
                    }
                }

                // The user is appended after the relative time with " - " as the separator.
                String newHeureTextViewValue = obsHeureTextView.getText().toString() + " - " + detailObservation.getUser();
                obsHeureTextView.setText(newHeureTextViewValue);

            }
            else {
                // Without a parsable date, the line shows only the user.
                obsHeureTextView.setText(detailObservation.getUser());
            }

            // The photo is shown and loaded only when its URL is non-empty. Parsing has already
            // turned the text "null" into an empty string.
            if (detailObservation.getPhoto() != null && detailObservation.getPhoto().length() > 0) {
                obsPhotoImageView.setVisibility(View.VISIBLE);
                imageLoader.displayImage(detailObservation.getPhoto(), obsPhotoImageView);
            }
            else {
                obsPhotoImageView.setVisibility(View.GONE);
            }

            // The description is hidden when the text is missing or empty.
            if (detailObservation.getText() != null && detailObservation.getText().length() > 0) {
                obsDescriptionTextView.setVisibility(View.VISIBLE);
                obsDescriptionTextView.setText(detailObservation.getText());
            }
            else {
                obsDescriptionTextView.setVisibility(View.GONE);
            }

            // has_liked true shows the enabled icon and the "stop liking" label. A false, missing
            // or non-boolean value, or no likes object at all, shows the like state, which matches
            // the toggle rule in the like tap handler.
            if (detailObservation.getLikes() != null) {
                try {
                    if (detailObservation.getLikes().getBoolean("has_liked")) {
                        obsLikeImageView.setImageResource(R.drawable.like_enabled);
                        obsLikeTextView.setText(getString(R.string.ne_plus_aimer));
                    }
                    else {
                        obsLikeImageView.setImageResource(R.drawable.like_disabled);
                        obsLikeTextView.setText(getString(R.string.aimer));
                    }
                } catch (JSONException e) {
                    obsLikeImageView.setImageResource(R.drawable.like_disabled);
                    obsLikeTextView.setText(getString(R.string.aimer));
                }
            }
            else {
                obsLikeImageView.setImageResource(R.drawable.like_disabled);
                obsLikeTextView.setText(getString(R.string.aimer));
            }

            // The counter shows count. The plural label is used above 1, so 0 and 1 use the
            // singular label. A missing count, or no likes object, shows 0 with the singular
            // label.
            if (detailObservation.getLikes() != null) {
                try {
                    String likeCountString = "" + detailObservation.getLikes().getInt("count");
                    obsLikeUsersValueTextView.setText(likeCountString);
                    if (detailObservation.getLikes().getInt("count") > 1) {
                        obsLikeUsersTextView.setText(getString(R.string.aiment));
                    }
                    else {
                        obsLikeUsersTextView.setText(getString(R.string.aime));
                    }
                } catch (JSONException e) {
                    obsLikeUsersValueTextView.setText("" + 0);
                    obsLikeUsersTextView.setText(getString(R.string.aime));
                }
            }
            else {
                obsLikeUsersValueTextView.setText("" + 0);
                obsLikeUsersTextView.setText(getString(R.string.aime));
            }

            // Cleared on every redraw, so rows from an earlier detail do not stay or get
            // duplicated.
            obsItemsLeftLayout.removeAllViews();
            obsItemsRightLayout.removeAllViews();

            // Item rows go in the right column when there is a photo and in the left column
            // otherwise. Only one column is visible at a time.
            if (detailObservation.getPhoto() != null && detailObservation.getPhoto().length() > 0) {
                obsItemsLeftLayout.setVisibility(View.GONE);
                obsItemsRightLayout.setVisibility(View.VISIBLE);
            }
            else {
                obsItemsLeftLayout.setVisibility(View.VISIBLE);
                obsItemsRightLayout.setVisibility(View.GONE);
            }

            // Rows exist only when there is more than one picto, because the first picto is
            // already shown in the header.
            if (detailObservation.getPictos() != null && detailObservation.getPictos().size() > 1) {

                int count = 0;

                for (int i = 1; i < detailObservation.getPictos().size(); i++) {

                    ICAccueilLivePicto accueilLivePicto = detailObservation.getPictos().get(i);

                    ICObsItemView obsItemView = new ICObsItemView(context);
                    // Each row is 20 dp high. Every row after the first gets a 5 dp top margin;
                    // index 1 is the first row, so it gets none.
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ICUtils.getValueInDP(context, 20));
                    int margin = i>1?ICUtils.getValueInDP(context, 5):0;
                    layoutParams.setMargins(0, margin, 0, 0);
                    obsItemView.setLayoutParams(layoutParams);

                    if (detailObservation.getPhoto() != null && detailObservation.getPhoto().length() > 0) {
                        obsItemsRightLayout.addView(obsItemView);
                    }
                    else {
                        obsItemsLeftLayout.addView(obsItemView);
                    }

                    obsItemView.loadPicto(imageLoader, accueilLivePicto.getPicto());

                    Log.d("TODO:", "TODO: accueilLivePicto.getValuePicto() : " + accueilLivePicto.getValuePicto());

                    // Same value and unit rules as the main picto, except that a missing value
                    // gives an empty row text instead of hiding the row.
                    if (accueilLivePicto.getUnit() != null && accueilLivePicto.getUnit().length() > 0 &&
                            accueilLivePicto.getValuePicto() != null && accueilLivePicto.getValuePicto().length() > 0 &&
                            !accueilLivePicto.getValuePicto().equals("null") &&
                                !accueilLivePicto.getUnit().equals("null"))
                    {
                        obsItemView.loadValue(accueilLivePicto.getValuePicto() + " " + accueilLivePicto.getUnit());

                    } else {
                        if(accueilLivePicto.getValuePicto() != null && accueilLivePicto.getValuePicto().length() > 0 &&
                                !accueilLivePicto.getValuePicto().equals("null") )
                        obsItemView.loadValue(accueilLivePicto.getValuePicto());

                                else obsItemView.loadValue("");
                    }



                    count++;

                    if (count == 2) {
                        count = 0;
                    }

                }

            }

            // The adapter is rebuilt with the current users on every redraw, so the grid follows
            // the latest fetch.
            ICUsersGridAdapter usersGridAdapter = new ICUsersGridAdapter(context, detailObservation.getUsers(), imageLoader);
            obsUsersGridView.setAdapter(usersGridAdapter);
            // With fewer than 6 users, the column count equals the user count, so 3 users fill one
            // row of 3. With 6 or more, the grid keeps its layout setting.
            if(detailObservation.getUsers().size() < 6) obsUsersGridView.setNumColumns(detailObservation.getUsers().size());

        }

    }

    /**
     * Dismisses first, then asks the host to show the readings. Without a listener the sheet only
     * closes.
     */
    private void relevesAction()
    {
        dismiss();

        if (this.onObsBottomSheetFragmentListener != null) {
            this.onObsBottomSheetFragmentListener.showReleves(this);
        }
    }

    /**
     * Dismisses first, then asks the host to show the publish screen. Without a listener the sheet
     * only closes.
     */
    private void publierAction()
    {
        dismiss();

        if (this.onObsBottomSheetFragmentListener != null) {
            this.onObsBottomSheetFragmentListener.showPublication(this);
        }
    }

    /**
     * A stored account id other than 0 sends the like at once behind a spinner. An id of 0 asks
     * whether to sign in, and the like is not sent.
     */
    private void likeAction()
    {

        ICAppPreferences pref = new ICAppPreferences(getActivity());
        if (pref.compteIdCompte() != 0) {

            // The spinner must exist before the task starts, because DownloadLike.onPostExecute
            // dismisses it.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getString(R.string.connexion_en_cours));
            progressDialog.show();

            DownloadLike downloadLike = new DownloadLike();
            downloadLike.startTask();
        }
        else {

            AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
            alertDialog.setTitle(getString(R.string.like));
            alertDialog.setMessage(getString(R.string.souhaitez_vous_vous_connecter_pour_liker_cette_observation));
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.NON), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            // Yes closes the alert and the sheet, then pushes the account screen. Its back target
            // is the observations fragment if set, or else the home fragment. The cast assumes the
            // host activity is ICMainActivity.
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.OUI), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    dialog.dismiss();
                    dismiss();

                    ICCompteFragment compteFragment = new ICCompteFragment();
                    if (observationsV3Fragment != null) {
                        compteFragment.backFragment = observationsV3Fragment;
                    }
                    else if (accueilV3Fragment != null) {
                        compteFragment.backFragment = accueilV3Fragment;
                    }
                    ((ICMainActivity)getActivity()).pushFragment(compteFragment, true);

                }
            });
            alertDialog.show();

        }

    }

    /**
     * Sends the unlike behind a spinner, without the login check that likeAction makes. It is
     * reached only when has_liked is true.
     */
    private void unlikeAction()
    {

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.connexion_en_cours));
        progressDialog.show();

        DownloadUnlike downloadUnlike = new DownloadUnlike();
        downloadUnlike.startTask();

    }

    /**
     * The users list replaces the content only when at least one user liked the observation. With
     * none, or without a detail, the tap does nothing.
     */
    private void likeUsersAction()
    {
        if (detailObservation != null && detailObservation.getUsers().size() > 0) {
            obsContentLayout.setVisibility(View.INVISIBLE);
            obsUsersLayout.setVisibility(View.VISIBLE);
        }
    }

}
