/*
 * Shows the series of forecast map images for one chosen model, zone, parameter and map, and lets
 * the user step through them or play them as a slideshow. The caller sets modele and the three
 * indices. onActivityCreated shows a progress dialog and starts DownloadDatas, which fetches the
 * list, builds arrayOfCartes and feeds the image URLs to a ViewPager. The pager, seek bar,
 * chevrons and play button share currentIndex, and each path that moves it resyncs the other
 * controls; seekBarListenerEnabled is switched off around programmatic seek bar updates, and the
 * Handler drives playback.
 */
package fr.caldarix.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import fr.caldarix.R;
import fr.caldarix.activities.ICMainActivity;
import fr.caldarix.imageslider.IRFullScreenImageAdapter;
import fr.caldarix.models.ICModele;
import fr.caldarix.models.ICModeleCarte;
import fr.caldarix.models.ICModeleCarteDetail;
import fr.caldarix.models.ICModeleParametre;
import fr.caldarix.models.ICModeleZone;
import fr.caldarix.models.ICResultFlux;
import fr.caldarix.utils.ICAsyncTask;
import fr.caldarix.webservices.ICModelesWebServices;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ICModelesCarteFragment extends Fragment {
    /**
     * Set in onAttach; the cast requires the host to be an ICMainActivity.
     */
    private ICMainActivity activity;

    private ViewPager viewPager;
    private ImageView chevronPrevImageView;
    private ImageView chevronNextImageView;
    private SeekBar seekBar;
    private ImageView btnPlayImageView;

    /**
     * Must be set before onActivityCreated, since the download reads its zones; when null the
     * title falls back to the generic models label.
     */
    public ICModele modele;
    /**
     * Index into modele's zones; parametre indexes that zone's parameters and carte that
     * parameter's maps.
     */
    public int zone;
    public int parametre;
    public int carte;

    private ProgressDialog progressDialog;

    /**
     * Maps parsed from the last OK response, in server order; stays null if no OK response
     * arrives.
     */
    private ArrayList<ICModeleCarteDetail> arrayOfCartes;

    /**
     * False until the maps are loaded and during every programmatic setProgress, so
     * onProgressChanged only moves the pager for changes it should follow.
     */
    private boolean seekBarListenerEnabled;

    /**
     * Index of the map on screen, from 0 to arrayOfCartes.size() - 1.
     */
    private int currentIndex;
    private boolean isPlaying;
    /**
     * Built with the no-argument constructor, so runnables run on the looper of the thread that
     * created the fragment; it only carries slideshow steps, which lets stopAction clear it
     * wholesale.
     */
    private Handler handler = new Handler();

    public ICModelesCarteFragment () {
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_modeles_cartes ,container, false);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.activity = (ICMainActivity) context;
    }

    @Override
    public void onResume() {
        super.onResume();
        loadActionBar();
    }

    private void loadActionBar() {
        TextView titleTextView = (TextView) getView().findViewById(R.id.fragmentTitleTextView);

        ImageView backImageView = (ImageView) getView().findViewById(R.id.backImageView);
        backImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                activity.back(true);
            }

        });

        if (this.modele != null) {
            titleTextView.setText(this.modele.getNom());
        } else {
            titleTextView.setText(getString(R.string.modeles_meteo_menu));
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
        initActions();
    }

    public void initViews() {
        this.viewPager = (ViewPager)getView().findViewById(R.id.viewPager);
        this.chevronPrevImageView = (ImageView) getView().findViewById(R.id.chevronPrevImageView);
        this.chevronNextImageView = (ImageView) getView().findViewById(R.id.chevronNextImageView);
        this.seekBar = (SeekBar) getView().findViewById(R.id.seekBar);
        this.btnPlayImageView = (ImageView) getView().findViewById(R.id.btnPlayImageView);

        this.progressDialog = new ProgressDialog(getActivity());
        this.progressDialog.setMessage(getString(R.string.chargement_en_cours));
        this.progressDialog.show();

        // The dialog is shown before the task starts and dismissed in onPostExecute, so it covers
        // the whole download.
        new DownloadDatas().startTask();
    }

    public void initActions() {
        this.viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // During playback launchDiapo moves the pager itself and has already synced the
                // controls, so the change is not handled as a manual one.
                if (isPlaying) {
                    return;
                }
                currentIndex = position;
                // With the flag off, setProgress does not re-enter onProgressChanged and set the
                // pager again.
                seekBarListenerEnabled = false;
                seekBar.setProgress(currentIndex);
                seekBarListenerEnabled = true;

                if (currentIndex == 0) {
                    chevronPrevImageView.setVisibility(View.INVISIBLE);
                } else {
                    chevronPrevImageView.setVisibility(View.VISIBLE);
                }

                if (currentIndex == arrayOfCartes.size() - 1) {
                    chevronNextImageView.setVisibility(View.INVISIBLE);
                } else {
                    chevronNextImageView.setVisibility(View.VISIBLE);
                }
                // Any manual page change ends playback; when nothing is playing this only resets
                // the icon and clears the handler.
                stopAction();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        this.chevronPrevImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prevAction();
            }
        });

        this.chevronNextImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextAction();
            }
        });

        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Reacts to any progress change while enabled, not only user drags, which is why
                // every programmatic update clears the flag first.
                if (seekBarListenerEnabled) {
                    // Stopping first sets isPlaying to false, so the page change below is synced
                    // by onPageSelected instead of being skipped.
                    stopAction();
                    currentIndex = progress;
                    viewPager.setCurrentItem(currentIndex, false);
                    if (currentIndex == 0) {
                        chevronPrevImageView.setVisibility(View.INVISIBLE);
                    } else {
                        chevronPrevImageView.setVisibility(View.VISIBLE);
                    }

                    if (currentIndex == arrayOfCartes.size() - 1) {
                        chevronNextImageView.setVisibility(View.INVISIBLE);
                    } else {
                        chevronNextImageView.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        this.btnPlayImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (isPlaying) {
                    stopAction();
                    isPlaying = false;
                } else if (arrayOfCartes != null) {
                    playAction();
                    // Set after posting; the first launchDiapo runs a second later and only then
                    // checks it.
                    isPlaying = true;
                }
            }
        });
    }

    public class DownloadDatas extends ICAsyncTask {
        private ICResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... params) {
            // Walks from the model to the zone, parameter and map by the caller's indices; the
            // request uses the zone's key and the map's parameter key.
            ICModeleZone modelZone = modele.getArrayOfZones().get(zone);
            ICModeleParametre modelParam = modelZone.getArrayOfParametres().get(parametre);
            ICModeleCarte modeleCarte = modelParam.getArrayfOfCartes().get(carte);
            resultFlux = ICModelesWebServices.getCarteForModeAndCarte(modelZone.getCle(), modeleCarte.getCleParam(), activity);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            progressDialog.dismiss();
            // A detached fragment has no context for dialogs or strings, so nothing further runs.
            if (getActivity() == null) {
                return;
            }
            if (resultFlux != null && resultFlux.getStatus() != null && resultFlux.getStatus().equals("OK") && resultFlux.getDataArray() != null) {

                // A fresh list replaces any earlier one; each element of the data array becomes
                // one ICModeleCarteDetail.
                arrayOfCartes = new ArrayList<ICModeleCarteDetail>();
                for (int i = 0; i < resultFlux.getDataArray().length() ; i++) {
                    JSONObject cartePoint = null;
                    try {
                        cartePoint = (JSONObject) resultFlux.getDataArray().get(i);
                    } catch (JSONException e1) {

                    }

                    ICModeleCarteDetail carteDetail = new ICModeleCarteDetail();
                    // Each field is read in its own try, so a missing or mistyped key leaves only
                    // that field unset and the map is still added.
                    try {
                        carteDetail.setDateUtc(cartePoint.getString("date_utc"));
                    } catch (JSONException e2) {

                    }

                    try {
                        carteDetail.setEcheance(cartePoint.getInt("ech"));
                    } catch (JSONException e2) {

                    }

                    try {
                        carteDetail.setInitD(cartePoint.getString("init"));
                    } catch (JSONException e2) {

                    }

                    try {
                        carteDetail.setMaj(cartePoint.getString("maj"));
                    } catch (JSONException e2) {

                    }

                    try {
                        carteDetail.setPreviousRun(cartePoint.getBoolean("previous_run"));
                    } catch (JSONException e2) {

                    }

                    try {
                        carteDetail.setUrl(cartePoint.getString("url"));
                    } catch (JSONException e2) {

                    }

                    arrayOfCartes.add(carteDetail);
                }
            }

            // Both a failed request and an empty array land here; the next chevron is hidden since
            // there is nothing to step to.
            if (arrayOfCartes == null || arrayOfCartes.size() == 0) {
                final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                alertDialog.setTitle(getString(R.string.modeles));
                alertDialog.setMessage(getString(R.string.impossible_de_recuperer_les_cartes_aupres_du_serveur_veuillez_reessayer_ulterieurement));
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.OK), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialog.dismiss();
                    }
                });
                alertDialog.show();
                chevronNextImageView.setVisibility(View.INVISIBLE);

            } else {
                currentIndex = 0;

                ArrayList<String> arrayOfUrls = new ArrayList<String>();
                for (ICModeleCarteDetail carteDetail : arrayOfCartes) {
                    arrayOfUrls.add(carteDetail.getUrl());
                }
                // The pager gets only the URLs, in list order, so page i shows
                // arrayOfCartes.get(i).
                IRFullScreenImageAdapter adapter = new IRFullScreenImageAdapter(getActivity(), arrayOfUrls);
                viewPager.setAdapter(adapter);
                viewPager.setCurrentItem(currentIndex, false);

                // With a single map there is nowhere to go, so the next chevron appears only from
                // two maps up.
                if (arrayOfCartes.size() > 1) {
                    chevronNextImageView.setVisibility(View.VISIBLE);
                }
                chevronPrevImageView.setVisibility(View.INVISIBLE);

                // The seek bar spans map indices, e.g. 12 maps give 0 to 11; its listener is
                // enabled only now that data backs it.
                seekBar.setMax(arrayOfCartes.size() - 1);
                seekBarListenerEnabled = true;

            }

        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops any pending slideshow step so launchDiapo never runs after the fragment is
        // destroyed.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Switches to the stop icon and starts the slideshow after 1 second. Stopping before then
     * removes the pending launchDiapo.
     */
    public void playAction() {
        this.btnPlayImageView.setImageResource(R.drawable.btn_stop);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                launchDiapo();
            }
        }, 1000);
    }

    public void stopAction() {
        this.btnPlayImageView.setImageResource(R.drawable.btn_play);
        this.isPlaying = false;
        // Clears every pending runnable on this handler, which ends the slideshow loop and also
        // cancels the delayed start posted by playAction.
        handler.removeCallbacksAndMessages(null);
    }

    // Advances the slideshow by one map and reschedules itself while playing
    public void launchDiapo() {
        // stopAction ends the loop by removing the pending callback. A step that still runs while
        // isPlaying is false does nothing and posts no further step.
        if (!isPlaying) {
            return;
        }

        // Wraps to the first map after the last: with 3 maps, index 2 becomes 3, which equals the
        // size, so it resets to 0.
        currentIndex++;
        if (currentIndex == arrayOfCartes.size()) {
            currentIndex = 0;
        }

        // The flag is off while the seek bar moves so the update does not call stopAction and end
        // the slideshow.
        seekBarListenerEnabled = false;
        seekBar.setProgress(currentIndex);
        seekBarListenerEnabled = true;
        // onPageSelected ignores this change because isPlaying is true.
        viewPager.setCurrentItem(currentIndex, false);

        if (currentIndex == 0) {
            chevronPrevImageView.setVisibility(View.INVISIBLE);
        } else {
            chevronPrevImageView.setVisibility(View.VISIBLE);
        }

        if (currentIndex == arrayOfCartes.size() - 1) {
            chevronNextImageView.setVisibility(View.INVISIBLE);
        } else {
            chevronNextImageView.setVisibility(View.VISIBLE);
        }

        // Later steps come 2 seconds apart, against 1 second before the first.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                launchDiapo();
            }
        }, 2000);
    }

    public void prevAction() {
        // The decrement is unchecked; staying at 0 or above relies on the previous chevron being
        // hidden at index 0.
        currentIndex--;
        viewPager.setCurrentItem(currentIndex, false);
        seekBarListenerEnabled = false;
        seekBar.setProgress(currentIndex);
        seekBarListenerEnabled = true;
        if (currentIndex == 0) {
            chevronPrevImageView.setVisibility(View.INVISIBLE);
        } else {
            chevronPrevImageView.setVisibility(View.VISIBLE);
        }

        if (currentIndex == arrayOfCartes.size() - 1) {
            chevronNextImageView.setVisibility(View.INVISIBLE);
        } else {
            chevronNextImageView.setVisibility(View.VISIBLE);
        }
        // Stepping by hand ends playback; onPageSelected returns early while playing, so this call
        // is what stops it.
        stopAction();
    }

    public void nextAction() {
        // Unchecked like prevAction; the next chevron is hidden at the last index so the index
        // does not pass size - 1.
        currentIndex++;
        viewPager.setCurrentItem(currentIndex, false);
        seekBarListenerEnabled = false;
        seekBar.setProgress(currentIndex);
        seekBarListenerEnabled = true;

        if (currentIndex == 0) {
            chevronPrevImageView.setVisibility(View.INVISIBLE);
        } else {
            chevronPrevImageView.setVisibility(View.VISIBLE);
        }

        if (currentIndex == arrayOfCartes.size() - 1) {
            chevronNextImageView.setVisibility(View.INVISIBLE);
        } else {
            chevronNextImageView.setVisibility(View.VISIBLE);
        }
        stopAction();
    }
}
