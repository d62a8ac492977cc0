/*
 * Collects the measured details of an observation, a photo and a comment, copies them into
 * observationParam and hands it to the main activity, which then shows view 2. Which input rows
 * appear depends on the phenomena already listed in observationParam, so rows that stay hidden
 * leave their EditText fields null. Route state and wind direction come from single-choice dialogs
 * whose picks stay in routeNiv and direction until validateAction reads them. A photo from the
 * camera or the gallery is routed by request code into the GetImage task, which decodes it,
 * rotates it from its EXIF orientation and saves it as currentImage.jpg under IMAGE_PATH.
 * observationParam must be set before onActivityCreated runs, because initViews reads it straight
 * away.
 */
package fr.caldarix.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import fr.caldarix.R;
import fr.caldarix.activities.ICMainActivity;
import fr.caldarix.models.ICDirectionVent;
import fr.caldarix.models.ICObservationParam;
import fr.caldarix.models.ICRouteNiv;
import fr.caldarix.utils.FileUtils;
import fr.caldarix.utils.ICAsyncTask;
import fr.caldarix.utils.ICUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ICPostObsEtape3Fragment extends Fragment {

    /**
     * Cast from the attaching context in onAttach, so this fragment can only be attached to an
     * ICMainActivity; otherwise the cast throws ClassCastException.
     */
    private ICMainActivity activity;
    /**
     * Filled in by the caller before the view is built; initViews reads its level-1 phenomena, and
     * validateAction writes the entered values back into it.
     */
    public ICObservationParam observationParam;

    /**
     * Internal codes that GetImage branches on (1 = camera file, 2 = gallery URI); they are
     * separate from the activity request codes below.
     */
    public static final int PICK_FROM_CAMERA_ETAPE = 1;
    public static final int PICK_FROM_FILE_ETAPE = 2;
    /**
     * Activity request codes that onActivityResult maps to the internal codes: 12 becomes
     * PICK_FROM_FILE_ETAPE and 13 becomes PICK_FROM_CAMERA_ETAPE.
     */
    public static final int SELECT_FILE = 12;
    public static final int REQUEST_CAMERA = 13;

    //path s'ils veulent prendre une photo
    private String currentPhotoPath;
    /**
     * Holds the FileProvider URI given to the camera, and is replaced by the picked URI in the
     * gallery branch of GetImage.
     */
    public Uri mImageUri;
    /**
     * App-private folder where GetImage writes currentImage.jpg; onAttach creates its last path
     * segment with mkdir.
     */
    public static String IMAGE_PATH = "/data/data/fr.caldarix/images/";
    /**
     * Stores the label of the last photo-menu choice so that onRequestPermissionsResult can replay
     * the same action once permission is granted.
     */
    private String userChoosenTask;
    public ICPostObsEtape2Fragment fragmentBack;
    private ProgressDialog progressDialog;


    private EditText routeNivEditText;
    private EditText temperatureEditText;
    private EditText precipitationsEditText;
    private EditText rafalesEditText;
    private EditText ventMoyEditText;
    private EditText dirVentEditText;
    private EditText brouillardEditText;
    private EditText neige1EditText;
    private EditText neige2EditText;
    private EditText commentaireEditText;
    private ImageView photoImageView;
    private TextView nextTextView;

    /**
     * Options for the two pick dialogs, loaded in initViews; a dialog's row index maps straight to
     * an index in these lists.
     */
    private ArrayList<ICRouteNiv> arrayOfRouteNiv;
    private ArrayList<ICDirectionVent> arrayOfDirections;
    /**
     * Current dialog selections, null until the user taps an item; validateAction copies them into
     * observationParam only when they are non-null.
     */
    private ICRouteNiv routeNiv;
    private ICDirectionVent direction;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // mkdir creates only the final directory, its result is ignored, and an existing folder is
        // left as it is.
        this.activity = (ICMainActivity) context;

        File file = new File(IMAGE_PATH);
        file.mkdir();

        // AndroidX requires registerForActivityResult to be called before the fragment is created,
        // which is why the launcher is registered in onAttach; any RESULT_OK that arrives through
        // it is treated as a camera capture.
        someActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        if (result.getResultCode() == Activity.RESULT_OK) {

                            onCaptureImageResult(result.getData());

                        }
                    }
                });

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_post_observations_etape3, container, false);
        return view;
    }

    @Override
    public void onResume(){
        super.onResume();

        loadActionBar();

    }

    /**
     * Wires the back arrow of the fragment's own title bar; it runs on every resume, so the
     * listener is set again each time without harm.
     */
    private void loadActionBar(){

        TextView fragmentTitleTextView;

        fragmentTitleTextView = (TextView) getView().findViewById(R.id.fragmentTitleTextView);
        ImageView backImageView = (ImageView) getView().findViewById(R.id.backImageView);

        // Back navigation is left to the activity; true is passed through unchanged.
        backImageView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick (View v)
            {
                activity.back(true);
            }});

    }

    public ActivityResultLauncher<Intent> someActivityResultLauncher;


    @Override
    public void onActivityCreated(  Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ((ICMainActivity) getActivity()).fragmentPostObs = this;

        this.initViews();
        this.initActions();

    }


    public void initViews() {

        // The lists are fetched anew on every call, so the selection indexes used by the dialogs
        // refer to these instances.
        arrayOfRouteNiv = ICRouteNiv.getRouteNiv(getActivity()); //liste des valeurs possible à afficher comme status de la route
        arrayOfDirections = ICDirectionVent.getDIrectionVent(getActivity()); //liste des directions de vent possible à afficher

        TextView routeNivTextView = (TextView) getView().findViewById(R.id.routeNivTextView);
        this.routeNivEditText = (EditText) getView().findViewById(R.id.routeNivEditText);
        // Removing the key listener and focus makes a tap fire the click listener in initActions,
        // which opens the dialog instead of the keyboard.
        routeNivEditText.setKeyListener(null);
        routeNivEditText.setFocusable(false);

        TextView temperatureTextView = (TextView) getView().findViewById(R.id.temperatureTextView);
        this.temperatureEditText = (EditText) getView().findViewById(R.id.temperatureEditText);
        TextView temperatureUniteTextView = (TextView) getView().findViewById(R.id.temperatureUniteTextView);
        //params afficahges selon phénomenes
        if (observationParam.getArrayOfPhenomenesNiveau1().contains("PLUIE") || observationParam.getArrayOfPhenomenesNiveau1().contains("ORAGE")) {

            TextView precipitationsTextView = (TextView) getView().findViewById(R.id.precipitationsTextView);
            precipitationsTextView.setVisibility(View.VISIBLE);
            LinearLayout precipitationsLayout = (LinearLayout) getView().findViewById(R.id.precipitationsLayout);
            precipitationsLayout.setVisibility(View.VISIBLE);
            this.precipitationsEditText = (EditText) getView().findViewById(R.id.precipitationsEditText);
            TextView precipitationsUniteTextView = (TextView) getView().findViewById(R.id.precipitationsUniteTextView);
        }

        if (observationParam.getArrayOfPhenomenesNiveau1().contains("VENT")) {

            //affichage du champ Rafales
            TextView rafalesTextView = (TextView) getView().findViewById(R.id.rafalesTextView);
            rafalesTextView.setVisibility(View.VISIBLE);
            LinearLayout rafalesLayout = (LinearLayout) getView().findViewById(R.id.rafalesLayout);
            rafalesLayout.setVisibility(View.VISIBLE);
            this.rafalesEditText = (EditText) getView().findViewById(R.id.rafalesEditText);
            TextView rafalesUniteTextView = (TextView) getView().findViewById(R.id.rafalesUniteTextView);

            //affichage du champ vent moy
            TextView ventMoyTextView = (TextView) getView().findViewById(R.id.ventMoyTextView);
            ventMoyTextView.setVisibility(View.VISIBLE);
            LinearLayout ventMoyLayout = (LinearLayout) getView().findViewById(R.id.ventMoyLayout);
            ventMoyLayout.setVisibility(View.VISIBLE);
            this.ventMoyEditText = (EditText) getView().findViewById(R.id.ventMoyEditText);
            TextView ventMoyUniteTextView = (TextView) getView().findViewById(R.id.ventMoyUniteTextView);

            //afichage du champ direction vent
            TextView dirVentTextView = (TextView) getView().findViewById(R.id.dirVentTextView);
            dirVentTextView.setVisibility(View.VISIBLE);
            this.dirVentEditText = (EditText) getView().findViewById(R.id.dirVentEditText);
            dirVentEditText.setVisibility(View.VISIBLE);
            // Read-only for the same reason as the route field: a value is only set through
            // createDialogDirection.
            dirVentEditText.setKeyListener(null);
            dirVentEditText.setFocusable(false);


        }

        if (observationParam.getArrayOfPhenomenesNiveau1().contains("BROUILLARD")) {

            TextView brouillardTextView = (TextView) getView().findViewById(R.id.brouillardTextView);
            brouillardTextView.setVisibility(View.VISIBLE);
            LinearLayout brouillardLayout = (LinearLayout) getView().findViewById(R.id.brouillardLayout);
            brouillardLayout.setVisibility(View.VISIBLE);
            this.brouillardEditText = (EditText) getView().findViewById(R.id.brouillardEditText);
            TextView brouillardUniteTextView = (TextView) getView().findViewById(R.id.brouillardUniteTextView);
        }

        if (observationParam.getArrayOfPhenomenesNiveau1().contains("NEIGE")) {
            TextView neige1TextView = (TextView) getView().findViewById(R.id.neige1TextView);
            neige1TextView.setVisibility(View.VISIBLE);
            LinearLayout neige1Layout = (LinearLayout) getView().findViewById(R.id.neige1Layout);
            neige1Layout.setVisibility(View.VISIBLE);
            this.neige1EditText = (EditText) getView().findViewById(R.id.neige1EditText);
            TextView neige1UniteTextView = (TextView) getView().findViewById(R.id.neige1UniteTextView);


            TextView neige2TextView = (TextView) getView().findViewById(R.id.neige2TextView);
            neige2TextView.setVisibility(View.VISIBLE);
            LinearLayout neige2Layout = (LinearLayout) getView().findViewById(R.id.neige2Layout);
            neige2Layout.setVisibility(View.VISIBLE);
            this.neige2EditText = (EditText) getView().findViewById(R.id.neige2EditText);
            TextView neige2UniteTextView = (TextView) getView().findViewById(R.id.neige2UniteTextView);

        }

        TextView commentaireTextView = (TextView) getView().findViewById(R.id.commentaireTextView);
        this.commentaireEditText = (EditText) getView().findViewById(R.id.commentaireEditText);

        TextView photoTextView = (TextView) getView().findViewById(R.id.photoTextView);
        this.photoImageView = (ImageView) getView().findViewById(R.id.photoImageView);

        this.nextTextView = (TextView) getView().findViewById(R.id.nextTextView);

    }

    public void initActions() {

        // The route field is always wired because initViews always assigns it.
        this.routeNivEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                closeKeyBoard();
                createDialogRouteNiv().show();
            }
        });

        // dirVentEditText exists only when "VENT" was among the phenomena, hence the guard.
        if (this.dirVentEditText != null) {

            this.dirVentEditText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    closeKeyBoard();
                    createDialogDirection().show();
                }
            });
        }

        this.photoImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeKeyBoard();

                // The menu opens only when ICUtils reports camera permission; otherwise the tap
                // does nothing here.
                if (!ICUtils.checkPermissionCamera(activity)) {
                    return;
                }


                final CharSequence[] items = {
                        getString(R.string.prendre_une_photo), getString(R.string.choisir_une_photo_existante)
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("");
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {


                        activity.fragmentPostObs = ICPostObsEtape3Fragment.this;

                        // Item 0 is the capture entry and item 1 the gallery entry, matching the
                        // order of items above; the label is stored first so that a later
                        // permission grant can repeat the choice.
                        if (item == 0) {
                            userChoosenTask =getString(R.string.prendre_une_photo);
                            cameraIntent();

                        } else if (item == 1) {
                            userChoosenTask =getString(R.string.choisir_une_photo_existante);
                            galleryIntent();

                        }
                    }
                });
                builder.create().show();

            }
        });


        this.nextTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                validateAction();
            }
        });

    }

    /**
     * Copies every filled field into observationParam, then posts it and switches the activity to
     * view 2. Empty fields are skipped, so any earlier value in observationParam is kept.
     */
    public void validateAction() {

        //Récupérer l'heure actuelle à la minute près
        String currentTime = new SimpleDateFormat("HH:mm").format(new Date());
        observationParam.setHeure(currentTime);

        //Récupérer l'état de la route
        if (this.routeNiv != null) {
            observationParam.setRouteNiv(this.routeNiv.getValue());
        }
        //Récupérer la température
        try {
        // Commas are turned into dots so French decimals parse: "3,5" becomes 3.5f. One bad number
        // logs and returns before posting, but values parsed before it (and the time and route)
        // have already been written into observationParam.
        if (this.temperatureEditText.getText().length() > 0) {
            observationParam.setTemperature(Float.parseFloat(this.temperatureEditText.getText().toString().replace(',', '.')));
        }

        if ((this.precipitationsEditText != null) && (this.precipitationsEditText.getText().length() > 0)) {
            observationParam.setPrecipitations(Float.parseFloat(this.precipitationsEditText.getText().toString().replace(',', '.')));
        }


        if ((this.rafalesEditText != null) && (this.rafalesEditText.getText().length() > 0)) {
            observationParam.setRafales(Float.parseFloat(this.rafalesEditText.getText().toString().replace(',', '.')));
        }
        if ((this.ventMoyEditText != null) && (this.ventMoyEditText.getText().length() > 0)) {
            observationParam.setVentmoy(Float.parseFloat(this.ventMoyEditText.getText().toString().replace(',', '.')));
        }
        if ((this.brouillardEditText != null) && (this.brouillardEditText.getText().length() > 0)) {
            // Visibility is parsed as an integer without the comma swap, so "150" is accepted
            // while "1,5" or "1.5" throws and ends the method.
            observationParam.setmValueVisi(Integer.parseInt(this.brouillardEditText.getText().toString()));
        }
        if ((this.neige1EditText != null) && (this.neige1EditText.getText().length() > 0)) {
            observationParam.setmValueNeiges(Float.parseFloat(this.neige1EditText.getText().toString().replace(',', '.')));
        }
        if ((this.neige2EditText != null) && (this.neige2EditText.getText().length() > 0)) {
            observationParam.setmValueNeige(Float.parseFloat(this.neige2EditText.getText().toString().replace(',', '.')));
        }
        } catch (NumberFormatException e) {
            Log.e("LOGDEVA", "Invalid number: " + e.getMessage());
            return;
        }
        if (this.direction != null) {
            observationParam.setDirection(this.direction.getValue());
        }
        if ((this.commentaireEditText != null) && (this.commentaireEditText.getText().length() > 0)) {
            observationParam.setCommentaire(this.commentaireEditText.getText().toString());
        }

        this.closeKeyBoard();


        ((ICMainActivity) getActivity()).postObs(observationParam);
        ((ICMainActivity) getActivity()).displayView(2);
    }

    /**
     * Builds the route-state picker from arrayOfRouteNiv labels and pre-checks the current choice.
     * A tap applies the choice at once, so both buttons only close the dialog, and Cancel does not
     * undo a pick.
     */
    public Dialog createDialogRouteNiv() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        List<CharSequence> list_values = new ArrayList<CharSequence>();
        for (ICRouteNiv current_route : this.arrayOfRouteNiv) {
            list_values.add(current_route.getLibelle());
        }

        // -1 tells setSingleChoiceItems to check no row; indexOf also gives -1 when routeNiv does
        // not equal any list element.
        int itemIndex = -1;
        if (this.routeNiv != null) {
            itemIndex = arrayOfRouteNiv.indexOf(this.routeNiv);
        }

        CharSequence[] items = list_values.toArray(new CharSequence[list_values.size()]);

        builder.setTitle("Etat des routes :")
                .setSingleChoiceItems(items, itemIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        // The dialog index maps directly to arrayOfRouteNiv because items was
                        // built from that list in the same order.
                        routeNiv = arrayOfRouteNiv.get(i);
                        routeNivEditText.setText(routeNiv.getLibelle());

                    }
                })
                // Set the action buttons
                .setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                    }
                })
                .setNegativeButton(getString(R.string.annuler), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });


        return builder.create();
    }


    /**
     * Same pattern as createDialogRouteNiv, over arrayOfDirections, writing into direction and
     * dirVentEditText.
     */
    public Dialog createDialogDirection() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        List<CharSequence> list_values = new ArrayList<CharSequence>();
        for (ICDirectionVent current_direction : this.arrayOfDirections) {
            list_values.add(current_direction.getLibelle());
        }

        int itemIndex = -1;
        if (this.direction != null) {
            itemIndex = arrayOfDirections.indexOf(this.direction);
        }

        CharSequence[] items = list_values.toArray(new CharSequence[list_values.size()]);

        builder.setTitle(getString(R.string.direction_du_vent) + " :")
                .setSingleChoiceItems(items, itemIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        direction = arrayOfDirections.get(i);
                        dirVentEditText.setText(direction.getLibelle());

                    }
                })
                // Set the action buttons
                .setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                    }
                })
                .setNegativeButton(getString(R.string.annuler), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });


        return builder.create();
    }

    /**
     * Hides the soft keyboard for the window of each field that exists; the first two are always
     * set by initViews, and the others are guarded because they may be null.
     */
    public void closeKeyBoard() {

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(this.routeNivEditText.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(this.temperatureEditText.getWindowToken(), 0);
        if (this.precipitationsEditText != null) {
            imm.hideSoftInputFromWindow(this.precipitationsEditText.getWindowToken(), 0);
        }
        if (this.rafalesEditText != null) {
            imm.hideSoftInputFromWindow(this.rafalesEditText.getWindowToken(), 0);
        }
        if (this.ventMoyEditText != null) {
            imm.hideSoftInputFromWindow(this.ventMoyEditText.getWindowToken(), 0);
        }
        if (this.dirVentEditText != null) {
            imm.hideSoftInputFromWindow(this.dirVentEditText.getWindowToken(), 0);
        }
        if (this.neige1EditText != null) {
            imm.hideSoftInputFromWindow(this.neige1EditText.getWindowToken(), 0);
        }
        if (this.neige2EditText != null) {
            imm.hideSoftInputFromWindow(this.neige2EditText.getWindowToken(), 0);
        }
        if (this.commentaireEditText != null) {
            imm.hideSoftInputFromWindow(this.commentaireEditText.getWindowToken(), 0);
        }

    }

    //Partie camera
    private void cameraIntent() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                m.invoke(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        activity.fragmentPostObs = this;

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File photoFile = null;
        // An IOException leaves photoFile null, so the camera is silently not launched.
        try {
            photoFile = createImageFile();
        } catch (IOException ex) {
        }
        if (photoFile != null) {
            // The authority string must match a FileProvider declared in the manifest, or
            // getUriForFile throws IllegalArgumentException.
            mImageUri = FileProvider.getUriForFile(activity, "fr.caldarix.fileprovider", photoFile);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
            // Launched from the activity with code 13, so the result first reaches the activity
            // and not this fragment's onActivityResult.
            activity.startActivityForResult(intent, REQUEST_CAMERA);
        }
    }

    /**
     * createTempFile adds random characters between the "JPEG_<timestamp>_" prefix and ".jpg", so
     * two shots in the same second still get different files. The path is kept in currentPhotoPath
     * because the camera branch of GetImage reads the file from there.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";

        File storageDir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        currentPhotoPath = image.getAbsolutePath();
        return image;
    }

    //Partie gallery
    private void galleryIntent() {

        // Request code 123 ties this request to onRequestPermissionsResult; the picker below is
        // started whether or not the request was made.
        if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            Log.e("LOGDEVA", "Permission denied while requesting gallery!");
            // Show user dialog to grant permission to read from storage
            ActivityCompat.requestPermissions(getActivity(), new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, 123);
        }


        activity.fragmentPostObs = this;
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_PICK);
        // An empty chooser title; the result returns to the activity under SELECT_FILE (12).
        activity.startActivityForResult(Intent.createChooser(intent, ""), SELECT_FILE);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Only a grant for code 123 replays the action; a denial or any other code does nothing.
        if (requestCode == 123 && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // userChoosenTask is always set in the photo menu before cameraIntent or galleryIntent
            // can run, so it is non-null when this request code arrives.
            if (userChoosenTask .equals(getString(R.string.prendre_une_photo)))
                cameraIntent();
            else if (userChoosenTask .equals(getString(R.string.choisir_une_photo_existante)))
                galleryIntent();

        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        // Cancelled or failed results are ignored, so the current photo and URL stay as they were.
        if (resultCode == Activity.RESULT_OK) {

            if (requestCode == SELECT_FILE) {
                onSelectFromGalleryResult(data);
            } else if (requestCode == REQUEST_CAMERA) {
                onCaptureImageResult(data);
            }


        }
    }

    private void onSelectFromGalleryResult(Intent data) {

        // The loading layout shown here is hidden again in GetImage.onPostExecute.
        this.activity.mainLoadingLayout.setVisibility(View.VISIBLE);
        GetImage getImage = new GetImage();
        // GetImage branches on these codes, not on SELECT_FILE or REQUEST_CAMERA.
        getImage.requestCode = PICK_FROM_FILE_ETAPE;
        getImage.data = data;
        getImage.startTask();

    }

    private void onCaptureImageResult(Intent data) {

        this.activity.mainLoadingLayout.setVisibility(View.VISIBLE);
        GetImage getImage = new GetImage();
        // The camera branch reads currentPhotoPath, not the Intent.
        getImage.requestCode = PICK_FROM_CAMERA_ETAPE;
        getImage.data = data;
        getImage.startTask();

    }


    /**
     * Task that loads the chosen image, rotates it upright from its EXIF orientation and writes a
     * JPEG copy to IMAGE_PATH/currentImage.jpg. bitmapResult is filled in doInBackground and read
     * in onPostExecute, and stays null if reading fails.
     */
    public class GetImage extends ICAsyncTask {

        public Intent data;
        public int requestCode;

        public Bitmap bitmapResult;



        @Override
        protected Void doInBackground(Void... params) {
            // The camera branch uses the path saved by createImageFile; the gallery branch
            // resolves the picked URI to a file path through FileUtils.
            String pathImage = currentPhotoPath;

            if (this.requestCode == PICK_FROM_FILE_ETAPE) {
                mImageUri = data.getData();

                pathImage = getPath(mImageUri);
            }else if (this.requestCode == PICK_FROM_CAMERA_ETAPE) {
                pathImage = currentPhotoPath;
            }

            //Lecture de l'exif de la photo (permet de tourner la photo)
            try {

                ExifInterface exif = new ExifInterface(pathImage);
                // A missing orientation tag gives 0, which is passed on to ICUtils.rotateBitmap as
                // it is.
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
                @SuppressWarnings("unused")
                int imageWidth = exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0);
                @SuppressWarnings("unused")
                int imageHeight = exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                Bitmap bitmap;
                try {
                    // Each OutOfMemoryError retries with a larger sample size, from 2 up to 10.
                    // Size 2 reads every second pixel on each axis, so a 4000x3000 photo decodes
                    // as 2000x1500, a quarter of the memory. An error at size 10 is not caught.
                    options.inSampleSize = 2;
                    bitmap = BitmapFactory.decodeFile(pathImage, options);
                } catch (OutOfMemoryError e1) {
                    try {
                        options.inSampleSize = 3;
                        bitmap = BitmapFactory.decodeFile(pathImage, options);
                    } catch (OutOfMemoryError e2) {
                        try {
                            options.inSampleSize = 4;
                            bitmap = BitmapFactory.decodeFile(pathImage, options);
                        } catch (OutOfMemoryError e3) {
                            try {
                                options.inSampleSize = 5;
                                bitmap = BitmapFactory.decodeFile(pathImage, options);
                            } catch (OutOfMemoryError e4) {
                                try {
                                    options.inSampleSize = 6;
                                    bitmap = BitmapFactory.decodeFile(pathImage, options);
                                } catch (OutOfMemoryError e5) {
                                    try {
                                        options.inSampleSize = 7;
                                        bitmap = BitmapFactory.decodeFile(pathImage, options);
                                    } catch (OutOfMemoryError e6) {
                                        try {
                                            options.inSampleSize = 8;
                                            bitmap = BitmapFactory.decodeFile(pathImage, options);
                                        } catch (OutOfMemoryError e7) {
                                            try {
                                                options.inSampleSize = 9;
                                                bitmap = BitmapFactory.decodeFile(pathImage, options);
                                            } catch (OutOfMemoryError e8) {

                                                options.inSampleSize = 10;
                                                bitmap = BitmapFactory.decodeFile(pathImage, options);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                }

                Bitmap rotatedBitmap = ICUtils.rotateBitmap(bitmap, orientation);
                if (rotatedBitmap != null) {
                    bitmapResult = rotatedBitmap;
                    // Each image overwrites the same file, so only the latest photo is kept there.
                    File sdImageMainDirectory = new File(IMAGE_PATH + "currentImage.jpg");
                    sdImageMainDirectory.createNewFile();
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    // Quality 100 keeps as much detail as JPEG allows; the whole image is first
                    // encoded in memory and then written in one call.
                    rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
                    byte[] bitmapdata = bytes.toByteArray();

                    FileOutputStream fos = new FileOutputStream(sdImageMainDirectory);
                    try {
                        fos.write(bitmapdata);
                        // The bitmaps are recycled only after the write; bitmapResult still refers
                        // to rotatedBitmap, so it must not be drawn after this point.
                        bitmap.recycle();
                        rotatedBitmap.recycle();
                    } finally {
                        fos.close();
                    }
                    bytes.close();
                }

            } catch (IOException e) {
                // An I/O failure clears bitmapResult, which makes onPostExecute skip the camera
                // branch.
                System.out.println("LOGDEVB CALDARIX GetImage 3 " + e.getMessage());
                bitmapResult = null;

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            activity.mainLoadingLayout.setVisibility(View.INVISIBLE);

            // The camera branch shows the saved copy, decoded at full size, and stores that copy's
            // path.
            if (this.requestCode == PICK_FROM_CAMERA_ETAPE && bitmapResult != null) {

                File destFile = new File(IMAGE_PATH + "currentImage.jpg");
                String urlImage = destFile.getAbsolutePath();
                Bitmap bitmap = BitmapFactory.decodeFile(destFile.getAbsolutePath());

                photoImageView.setImageBitmap(bitmap);

                observationParam.setUrlImage(urlImage);
            } else if (this.requestCode == PICK_FROM_FILE_ETAPE) {
                mImageUri = data.getData();
                photoImageView.setImageURI(mImageUri);
                String urlImage = getPath(mImageUri);

                observationParam.setUrlImage(urlImage);

            }
        }


    }

    /**
     * Path resolution is left entirely to FileUtils; what it returns for URIs it cannot map
     * depends on that class.
     */
    public String getPath(Uri uri) {
        String filePath = new FileUtils(activity).getPath(uri);
        return filePath;
    }

    /**
     * Reads a content URI into a Bitmap, closes the stream in finally, and returns null on any
     * exception, including a missing file.
     */
    public static Bitmap decodeUriToBitmap(Context mContext, Uri sendUri) {
        Bitmap getBitmap = null;
        try {
            InputStream image_stream;
            try {
                image_stream = mContext.getContentResolver().openInputStream(sendUri);
                try {
                    getBitmap = BitmapFactory.decodeStream(image_stream);
                } finally {
                    if (image_stream != null) {
                        image_stream.close();
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return getBitmap;
    }

    /**
     * The format that createSaveUri passes to createNewUri, which yields a ".jpeg" name and
     * "image/jpeg" MIME type.
     */
    private Bitmap.CompressFormat mCompressFormat = Bitmap.CompressFormat.JPEG;

    /**
     * Inserts a MediaStore image row for a file named "scv" plus the yyyyMMdd_HHmmss timestamp and
     * an extension from getMimeType, and returns the new content URI. If getDirPath returns "",
     * the path becomes "/scv....jpeg".
     */
    public static Uri createNewUri(Context mContext, Bitmap.CompressFormat mCompressFormat) {
        long currentTimeMillis = System.currentTimeMillis();
        Date today = new Date(currentTimeMillis);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String title = dateFormat.format(today);
        String dirPath = getDirPath();
        String fileName = "scv" + title + "." + getMimeType(mCompressFormat);
        String path = dirPath + "/" + fileName;
        File file = new File(path);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, title);
        values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/" + getMimeType(mCompressFormat));
        values.put(MediaStore.Images.Media.DATA, path);
        // MediaStore date columns take seconds, so milliseconds are divided by 1000: 12,345 ms
        // gives 12.
        long dateSeconds = currentTimeMillis / 1000;
        values.put(MediaStore.Images.Media.DATE_ADDED, dateSeconds);
        values.put(MediaStore.Images.Media.DATE_MODIFIED, dateSeconds);
        // SIZE is recorded only when a file already exists at that path.
        if (file.exists()) {
            values.put(MediaStore.Images.Media.SIZE, file.length());
        }
        return mContext.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * JPEG maps to "jpeg"; any other format, such as WEBP, falls through the default to "png".
     */
    public static String getMimeType(Bitmap.CompressFormat compressFormat) {
        switch (compressFormat) {
            default:
            case PNG:
                return "png";
            case JPEG:
                return "jpeg";
        }
    }

    public Uri createSaveUri() {
        return createNewUri(getContext(), mCompressFormat);
    }

    /**
     * Returns the "simplecropview" folder under external storage, creating it if needed, or ""
     * when storage or the folder cannot be written.
     */
    public static String getDirPath() {
        String dirPath = "";
        File imageDir = null;
        File extStorageDir = Environment.getExternalStorageDirectory();
        if (extStorageDir.canWrite()) {
            imageDir = new File(extStorageDir.getPath() + "/simplecropview");
        }
        if (imageDir != null) {
            if (!imageDir.exists()) {
                imageDir.mkdirs();
            }
            if (imageDir.canWrite()) {
                dirPath = imageDir.getPath();
            }

        }

        return dirPath;
    }


}
