/*
 * Shows a swipeable pager of news items from arrayOfActus, starting at currentIndex. A badge gives
 * the comment count of the current item, and three buttons open its comments, start a comment or
 * share it. currentIndex follows the visible page, and all actions act on that item. The comment
 * form calls refreshWithActu after sending to update the badge. The account fragment receives this
 * fragment as its backFragment. refreshView simply runs commenterAction again.
 */
package fr.caldarix.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import fr.caldarix.R;
import fr.caldarix.activities.ICMainActivity;
import fr.caldarix.adapters.ICActuPagerAdapter;
import fr.caldarix.models.ICActu;
import fr.caldarix.utils.ICAppPreferences;

import java.util.ArrayList;

public class ICActuDetailFragment extends Fragment {

	private ICMainActivity activity;
	private ICActuPagerAdapter adapter;
	
	/**
	 * Must be filled by the caller before onActivityCreated. initViews indexes it with
	 * currentIndex, so an empty list or an out-of-range index throws IndexOutOfBoundsException.
	 */
	public ArrayList<ICActu> arrayOfActus;
	
	private ViewPager viewPager;
	private TextView notifTextView;
	private TextView button1TextView;
	private TextView button2TextView;
	private TextView button3TextView;
	
	/**
	 * Public so the caller can choose the first page. Afterwards onPageSelected keeps it equal to
	 * the visible page.
	 */
	public int currentIndex;
	
	private ImageLoader imageLoader;
	
	@Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (ICMainActivity) context;
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_detail_actu, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Images are cached on disc, scaled exactly to their target size and decoded as RGB_565.
		// RGB_565 uses 2 bytes per pixel instead of the 4 of ARGB_8888.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
        .cacheOnDisc()
        .imageScaleType(ImageScaleType.EXACTLY)
        .bitmapConfig(Bitmap.Config.RGB_565)
        .build();

		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getActivity())
        .defaultDisplayImageOptions(options)
        .memoryCache(new WeakMemoryCache())
        .discCacheSize(100 * 1024 * 1024).build();

		// ImageLoader.getInstance returns a shared singleton. ICActuDetailPagerFragment configures
		// the same instance with the same settings.
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(config);
		
		initViews();
		initActions();
	}
	
	public void initViews() {
		viewPager = (ViewPager) getView().findViewById(R.id.viewPager);
		// Pages are nested fragments, so they use the child fragment manager rather than the
		// activity's.
		adapter = new ICActuPagerAdapter(getChildFragmentManager(), arrayOfActus);
		viewPager.setAdapter(adapter);
		viewPager.setCurrentItem(currentIndex);

		button1TextView = (TextView) getView().findViewById(R.id.button1TextView);
		button2TextView = (TextView) getView().findViewById(R.id.button2TextView);
		button3TextView = (TextView) getView().findViewById(R.id.button3TextView);
		notifTextView = (TextView) getView().findViewById(R.id.notifTextView);
		
		// The badge is set here explicitly because the page-change listener is only registered
		// later, in initActions, and is never called for the first page.
		setNbNotif(arrayOfActus.get(currentIndex).getArrayOfCommentaires().size());
	}
	
	@Override
	public void onResume() {
		super.onResume();
		loadActionBar();
	}

	private void loadActionBar(){
		// Action bar
		TextView fragmentTitleTextView = ((TextView) getView().findViewById(R.id.fragmentTitleTextView));
		
		// Back button
		ImageView backImageView = ((ImageView) getView().findViewById(R.id.backImageView));
		backImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				activity.back(true);
			}
		});
	}

	public void initActions() {
		button1TextView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				commentairesAction();
			}
		});
		
		button2TextView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				commenterAction();
			}
		});
			
		button3TextView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				partagerAction();
			}
		});
		
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				// Keeps currentIndex in step with swipes, so that every button acts on the visible
				// item.
				currentIndex = position;
				ICActu actu = arrayOfActus.get(position);
				setNbNotif(actu.getArrayOfCommentaires().size());
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
			
			@Override
			public void onPageScrollStateChanged(int state) {}
		});
	}
	
	public void commentairesAction() {
		// The comments screen is pushed only when the item has at least one comment. With zero
		// comments an alert is shown instead.
		if (arrayOfActus.get(currentIndex).getArrayOfCommentaires().size() > 0) {
			ICActuCommentairesFragment actuCommentairesFragment = new ICActuCommentairesFragment();
			actuCommentairesFragment.actu = arrayOfActus.get(currentIndex);
			((ICMainActivity) getActivity()).pushFragment(actuCommentairesFragment, true);
		} else {
			AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
			alertDialog.setTitle(getString(R.string.commentaires));
			String message = getString(R.string.cet_article_n_a_pas_encore_ete_commente);
			alertDialog.setMessage(message);
			alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.OK), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			alertDialog.show();
		}
	}
	
	public void refreshView() {
		commenterAction();
	}
	
	public void commenterAction() {
		// A stored account id of 0 is treated as not signed in, which leads to the offer to sign
		// in.
		int compteId = new ICAppPreferences(getActivity()).compteIdCompte();
		if (compteId != 0) {
			ICActuCommenterFragment actuCommenterFragment = new ICActuCommenterFragment();
			// Passing this fragment lets the comment form call refreshWithActu when sending
			// finishes.
			actuCommenterFragment.detailFragment = this;
			actuCommenterFragment.actu = arrayOfActus.get(currentIndex);
			((ICMainActivity) getActivity()).pushFragment(actuCommenterFragment, true);
		} else {
			AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
			alertDialog.setTitle(getString(R.string.commenter));
			String message = getString(R.string.souhaitez_vous_vous_connecter_pour_poster_un_commentaire);
			alertDialog.setMessage(message);
			alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.NON), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.OUI), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					ICCompteFragment fragment = new ICCompteFragment();
					// The account fragment receives a reference back to this screen.
					fragment.backFragment = ICActuDetailFragment.this;
					((ICMainActivity) getActivity()).pushFragment(fragment, true);
				}
			});

			alertDialog.show();
		}
	}
	
	public void partagerAction() {
		final ICActu actu = arrayOfActus.get(currentIndex);
		// An image counts as present only when the string is non-null, non-empty and not the
		// literal text "null".
		if (actu.getImage() != null && actu.getImage().length() > 0 && !actu.getImage().equals("null")) {		
			// The chooser opens only after the image has finished loading. A failed or cancelled
			// load opens nothing.
			imageLoader.loadImage(actu.getImage(),  new ImageLoadingListener() {

				@Override
				public void onLoadingCancelled(String imageUri, View view) {}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap b) {

					Intent i = new Intent(android.content.Intent.ACTION_SEND);
			        i.setType("text/plain");
			        i.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.application_android_caldarix));
			        // The text is built as HTML, then Html.fromHtml(...).toString() reduces it to
			        // plain text for the text/plain intent. For example, "<b>X</b>" becomes "X",
			        // and the link becomes its visible text, the permalink.
			        String str = getString(R.string.j_ai_consulte_l_article) + " \"" + actu.getTitre() + "\" " + getString(R.string.sur_l_application_android_caldarix_et_je_pense_que_cela_t_interessera) + " : <b>" + actu.getExtrait() + "</b>" + "<br/>";
			        i.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(str + getString(R.string.vous_pouvez_consulter_l_article_a_cette_adresse) + " : <a href='" + actu.getPermalink() + "'>" + actu.getPermalink() + "</a>")
			          .toString());
			        getActivity().startActivity(Intent.createChooser(i, getString(R.string.partager_)));
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {}

				@Override
				public void onLoadingStarted(String imageUri, View view) {}
				
			});
		} else {
			Intent i = new Intent(android.content.Intent.ACTION_SEND);
	        i.setType("text/plain");
	        i.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.application_android_caldarix));
	        String str = getString(R.string.j_ai_consulte_l_article) + " \"" + actu.getTitre() + "\" " + getString(R.string.sur_l_application_android_caldarix_et_je_pense_que_cela_t_interessera) + " : <b>" + actu.getExtrait() + "</b>" + "<br/>";
	        // Same text as the image branch, except that a period follows the link.
	        i.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(str + getString(R.string.vous_pouvez_consulter_l_article_a_cette_adresse) + " : <a href='" + actu.getPermalink() + "'>" + actu.getPermalink() + "</a>.")
	          .toString());
	    	getActivity().startActivity(Intent.createChooser(i, getString(R.string.partager_)));
		}
	}
	
	/**
	 * Updates the item at currentIndex, not one looked up by the id of the given item. Its comment
	 * list is replaced only when the sizes differ. For example, 3 stored comments and 4 reloaded
	 * ones give a new list and a badge of 4.
	 */
	public void refreshWithActu(ICActu actu) {
		ICActu currentActu = arrayOfActus.get(currentIndex);
		if (currentActu.getArrayOfCommentaires().size() != actu.getArrayOfCommentaires().size()) {
			currentActu.setArrayOfCommentaires(actu.getArrayOfCommentaires());
		}
		setNbNotif(currentActu.getArrayOfCommentaires().size());
	}
	
	// Notif
	public void setNbNotif(int nb) {
        // Concatenating with "" turns the int into a String. TextView.setText(int) would treat the
        // number as a resource id instead.
        notifTextView.setText("" + nb);
	}

}
