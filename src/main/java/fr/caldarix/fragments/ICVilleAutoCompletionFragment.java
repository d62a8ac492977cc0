/*
 * Runs a city search screen. Each change to the search field cancels any running lookup and starts
 * a new GetData task. That task queries the geolocation web service with the typed text and the
 * latitude and longitude stored in preferences, builds ICVilleGeoloc objects from the returned
 * JSON array, and on completion puts them into the list adapter. Tapping a row hands the chosen
 * city to the first non-null back-reference fragment, then navigates back. The caller must set
 * currentVilleGeoloc and one back-reference field before onActivityCreated runs, so the field is
 * prefilled and the selection is routed. The keyboard is forced open on entry and hidden on every
 * exit path.
 */
package fr.caldarix.fragments;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import fr.caldarix.R;
import fr.caldarix.activities.ICMainActivity;
import fr.caldarix.adapters.ICVilleGeolocAdapter;
import fr.caldarix.models.ICResultFlux;
import fr.caldarix.models.ICVilleGeoloc;
import fr.caldarix.utils.ICAppPreferences;
import fr.caldarix.utils.ICAsyncTask;
import fr.caldarix.utils.ICUtils;
import fr.caldarix.webservices.ICGeolocWebServices;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment qui permet de chercher une ville
 */
public class ICVilleAutoCompletionFragment extends Fragment {

    // CLASSE PRINCIPALE

    private ICMainActivity activity;

    // AFFICHAGE

    private EditText searchEditText; // champ de texte pour la recherche
    private ListView searchListView; // liste contenant les villes présentes au champ de recherche
    private ArrayList<ICVilleGeoloc> arrayOfVilles; // tableau contenant les villes présentes au champ de recherche

    /**
     * Both launch sites set this true while a search is starting and reset it to false right
     * after, so it only guards against a nested launch within the same call.
     */
    private boolean editing;

    // FRAGMENT PRECEDENTS

    public ICPrevisionsFragment fragmentBackPrevisions; // fragment prévision précédant
    public ICParametresFragment fragmentBackParametres; // fragment paramètres précédant
    public ICNotificationsV3Fragment fragmentBackNotifs; // fragment notifications précédant

    // ASYNC TASK

    private GetData searchThread;

    // VILLE GEOLOC

    public ICVilleGeoloc currentVilleGeoloc;



    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        // The host must be an ICMainActivity, since back() is called on it later; any other host
        // makes this cast throw ClassCastException.
        activity = (ICMainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_ville_autocompletion,container,false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // initViews must run first because initActions uses the views it assigns. The watcher is
        // attached only afterwards, so the prefilled text does not fire a second search.
        initViews();
        initActions();
    }

    /**
     * Init views
     */
    public void initViews() {

        // champ de recherche

        LinearLayout layout = (LinearLayout) getView().findViewById(R.id.searchLayout);
        searchEditText = (EditText) getView().findViewById(R.id.searchEditText);

        // Gives the search bar a white background with 4dp rounded corners; ICUtils converts the 4
        // to pixels for the current screen.
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(Color.WHITE); // background
        gradientDrawable.setCornerRadius(ICUtils.getValueInDP(activity, 4));
        layout.setBackgroundDrawable(gradientDrawable);

        // When an existing city is being changed, its name prefills the field and becomes the
        // first query.
        if (currentVilleGeoloc != null) {

            searchEditText.setText(currentVilleGeoloc.getName());
        }

        // affichage du focus sur le champ de recherche
        searchEditText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is forced visible here, which is why the item click, the back and cancel
        // buttons, and onDestroy each hide it explicitly.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);

        // liste pour les villes

        searchListView = (ListView) getView().findViewById(R.id.searchListView);

        GradientDrawable gradientDrawable3 = new GradientDrawable();
        gradientDrawable3.setColor(Color.WHITE); // background
        gradientDrawable3.setCornerRadius(ICUtils.getValueInDP(activity, 4));
        searchListView.setBackgroundDrawable(gradientDrawable3);

        // Starts with an empty list so onPostExecute always has a non-null list for the adapter,
        // even if the first lookup returns nothing.
        arrayOfVilles = new ArrayList<>();

        // Runs an initial search with the prefilled text. With an empty field, GetData skips the
        // request and the list is shown empty.
        if (!editing) {

            editing = true;
            String currentText = searchEditText.getText().toString();

            if (searchThread != null) {

                // Cancelling the old task makes its isCancelled() checks skip the request or
                // discard its results, so a slower earlier query cannot overwrite the list for the
                // newer text.
                searchThread.cancel(true);
                searchThread = null;
            }

            searchThread = new GetData();
            searchThread.stringData = currentText;
            searchThread.startTask();
        }

        editing = false;
    }

    public void initActions() {

        // action quand une chaine est entrée

        searchEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int before, int count) { }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

                if (!editing) {
                    editing = true;

                    // Reads the whole current field, so each keystroke queries the full text typed
                    // so far. For example, typing "Par" then "Pari" sends two queries, and the
                    // first is cancelled.
                    String currentText = searchEditText.getText().toString();

                    if (searchThread != null) {
                        searchThread.cancel(true);
                        searchThread = null;
                    }
                    searchThread = new GetData();
                    searchThread.stringData = currentText;
                    searchThread.startTask();
                }
                editing = false;
            }
            @Override
            public void afterTextChanged(Editable editable) { }
        });

        // action quand un item est cliqué

        searchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The position indexes arrayOfVilles, which is the same list given to the adapter
                // in onPostExecute, so rows and elements line up.
                currentVilleGeoloc = arrayOfVilles.get(position);

                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);

                if (fragmentBackPrevisions != null) {

                    // The forecast fragment gets the city assigned directly and then reloads it
                    // through refreshVille before this screen is popped.
                    fragmentBackPrevisions.currentVilleGeoloc = currentVilleGeoloc;
                    fragmentBackPrevisions.refreshVille();
                    ((ICMainActivity) getActivity()).back(true);

                } else if (fragmentBackParametres != null) {

                    // The settings and notification targets receive the city through a method call
                    // instead of a field assignment.
                    fragmentBackParametres.updateVille(currentVilleGeoloc);
                    ((ICMainActivity) getActivity()).back(true);

                } else if (fragmentBackNotifs != null) {

                    fragmentBackNotifs.ajoutVille(currentVilleGeoloc);
                    ((ICMainActivity) getActivity()).back(true);
                }
            }
        });
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // cache le clavier android
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard here as well, covering exits that bypass the buttons, such as the
        // system back.
        imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
    }

    @Override
    public void onResume() {

        super.onResume();

        // Rebuilt on each resume so the title and button listeners are current whenever the screen
        // reappears.
        loadActionBar();
    }

    /**
     * Action Bar
     */
    private void loadActionBar() {

        // titre
        TextView titleTextView = (TextView) getView().findViewById(R.id.fragmentTitleTextView);

        // With no current city, the title keeps whatever text the layout defines.
        if (currentVilleGeoloc != null) {

            titleTextView.setText(currentVilleGeoloc.getName());
        }

        // bouton retour arrière
        ImageView backImageView = (ImageView) getView().findViewById(R.id.backImageView);

        backImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
                // Uses the activity kept from onAttach; it is the same object that getActivity()
                // returns in the other handlers.
                activity.back(true);
            }
        });

        // annuler
        TextView boutonCancel = (TextView) getView().findViewById(R.id.annulerTextView);
        boutonCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);

                ((ICMainActivity) getActivity()).back(true);
            }
        });
    }

    // Asyntask
    public class GetData extends ICAsyncTask {

        // VARIABLES
        public String stringData; // requête du champ de recherche
        public boolean resultFlux;
        /**
         * Stays null when the task is cancelled, the query is empty, or the service returns null;
         * onPostExecute then keeps the previous list instead of clearing it.
         */
        private ArrayList<ICVilleGeoloc> villes; // villes trouvées par cette requête

        @Override
        protected Void doInBackground(Void... voids) {

            // requête à l'api de géoloc
            if (!isCancelled() && stringData.length() > 0) {

                // The stored latitude and longitude are passed with the query, letting the service
                // take the user's position into account.
                ICAppPreferences mesReglages = new ICAppPreferences(getActivity());

                ICResultFlux resultFlux = ICGeolocWebServices.getVillesWithSearchLatitudeLongitude(stringData, mesReglages.latitude(), mesReglages.longitude(), getActivity());

                // test si la requête a été annulée
                if (!isCancelled() && resultFlux != null) {

                    // réinitialise la liste de villes
                    villes = new ArrayList<>();

                    // ajoute les nouvelles villes
                    if (resultFlux.getStatus().equals("OK") && resultFlux.getDataArray() != null) {

                        for (int index = 0; index < resultFlux.getDataArray().length(); index++) {

                            JSONObject obj = null;

                            try {

                                obj = (JSONObject) resultFlux.getDataArray().get(index);
                            } catch (JSONException e) { }

                            // récupération de la ville
                            ICVilleGeoloc ville = new ICVilleGeoloc();

                            // Each key is read in its own try block, so a missing or mistyped
                            // field leaves only that property unset and the city is still added.
                            try {

                                ville.setAltitude(obj.getInt("altitude"));
                            } catch (JSONException e) { }

                            try {

                                ville.setCountryCode(obj.getString("countrycode"));
                            } catch (JSONException e) { }

                            try {

                                ville.setDept(obj.getString("dept"));
                            } catch (JSONException e) { }

                            try {

                                ville.setDistance(obj.getInt("distance"));
                            } catch (JSONException e) { }

                            try {

                                ville.setGeoid(obj.getInt("geoid"));
                            } catch (JSONException e) { }

                            try {

                                ville.setLatitude(obj.getDouble("latitude"));
                            } catch (JSONException e) { }

                            try {

                                ville.setLongitude(obj.getDouble("longitude"));
                            } catch (JSONException e) { }

                            try {

                                ville.setName(obj.getString("name"));
                            } catch (JSONException e) { }

                            try {

                                ville.setBearing(obj.getInt("bearing"));
                            } catch (JSONException e) { }

                            villes.add(ville);
                        }
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            if (villes != null) {
                // Replacing the field, rather than adding to it, keeps the item click's indexes
                // aligned with what the new adapter displays.
                arrayOfVilles = villes;
            }

            // adapter et chargement de la liste de villes
            ICVilleGeolocAdapter adapter = new ICVilleGeolocAdapter(getActivity(), R.layout.row_ville_geoloc, arrayOfVilles);
            // A new adapter is built on each completion instead of notifying the old one, because
            // the list object itself may have changed.
            searchListView.setAdapter(adapter);
        }
    }
}
