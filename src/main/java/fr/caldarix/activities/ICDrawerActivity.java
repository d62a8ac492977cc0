package fr.caldarix.activities;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import fr.caldarix.R;
import fr.caldarix.fragments.ICAccueilV3Fragment;
import fr.caldarix.fragments.ICDetailStationFragment;
import fr.caldarix.fragments.ICObservationsV3Fragment;

import java.util.ArrayList;

/**
 * Classe de base pour ICMainActivity qui gère l'historique des fragments et le menu latéral.
 */
public class ICDrawerActivity extends FragmentActivity {

	/**
	 * menuLayout, menuPrincipalFondLayout and notificationsPopupLayout are read by back() whenever
	 * backWebcam is false, so they must be assigned before the first back press.
	 */
	public RelativeLayout menuLayout;
	public RelativeLayout menuPrincipalFondLayout;
	public RelativeLayout notificationsPopupLayout;
	public ListView notifsListView;
	public ListView notifsPrevListView;
	public ImageView backNotifImageView;
	/**
	 * While true, back() only calls detailStationFragment.hideWebcam(), so detailStationFragment
	 * must be set whenever this flag is set.
	 */
	public boolean backWebcam;


	/** Tableau le l'historique des fragments **/
	public ArrayList<Fragment> historyFragments;
	public ICDetailStationFragment detailStationFragment;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// A fresh Bundle is passed instead of savedInstanceState, so the superclass restores no
		// earlier fragments and the container starts as empty as historyFragments. The last entry
		// of historyFragments is always the one shown.
		super.onCreate(new Bundle());

		//les fragments
		historyFragments = new ArrayList<Fragment>();
	}
	

	/**
	 * Permet de supprimer un fragment (avec un délai d'une seconde si active) <br>
	 */
	public void removeFragment(final Fragment fragment, boolean active){
		if(active){
			// new Handler() binds to the calling thread's looper. The fragment stays in
			// historyFragments until the 1000 ms delay has passed.
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					removeFragment(fragment);	
					
				}
			}, 1000);
			
		}else{
			removeFragment(fragment);
		}
		
	}
	
	
	public void removeFragment(final Fragment fragment){
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.remove(fragment);
		// ArrayList.remove(Object) drops the first equal entry and does nothing if the fragment is
		// absent.
		this.historyFragments.remove(fragment);
		// commitAllowingStateLoss does not throw after onSaveInstanceState, but the change may be
		// lost if the activity is recreated.
		ft.commitAllowingStateLoss();
	}
	
	
	/**
	 * Permet de revenir en arrière(back)
	 */
	@Override
	public void onBackPressed() {
		back(true);
	}
	
	
	/**
	 * Permet d'ajouter un fragment <br>
	 * @param fragment
	 */
	public void pushFragment(Fragment fragment, boolean animation){
		// The history must not be empty: get(size - 1) throws IndexOutOfBoundsException when it
		// is.
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		if(animation){
			ft.setCustomAnimations(R.anim.right_translate, R.anim.left_translate);	
		}
		ft.hide(this.historyFragments.get(this.historyFragments.size() - 1)); //on cache le dernier
		ft.add(R.id.fragmentContainerLayout, fragment); //ajout du fragment + affichage avec une animation
		ft.commitAllowingStateLoss();

		this.historyFragments.add(fragment);//ajout du fragment à l'historique
	}


	/**
	 * Same as pushFragment, but the fragment slides in vertically.
	 */
	public void pushModalFragment(Fragment fragment, boolean animation){
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		if(animation){
			ft.setCustomAnimations(R.anim.bottom_translate, R.anim.top_translate);	
		}
		ft.hide(this.historyFragments.get(this.historyFragments.size() - 1)); //on cache le dernier
		ft.add(R.id.fragmentContainerLayout, fragment); //ajout du fragment + affichage avec une animation
		ft.commitAllowingStateLoss();

		this.historyFragments.add(fragment);//ajout du fragment à l'historique
	}

	/**
	 * Permet de remplacer un fragment <br>
	 * @param fragment
	 */
	public void replaceFragment(Fragment fragment, boolean animation){
		// The previous fragment is not hidden, so the new one animates over it. It is removed 700
		// ms later.
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		if(animation){
			ft.setCustomAnimations(R.anim.right_translate, R.anim.left_translate);	
		}
		ft.add(R.id.fragmentContainerLayout, fragment); //ajout du fragment + affichage avec une animation
		ft.commitAllowingStateLoss();

		historyFragments.add(fragment);	//mise à jour de l'historique
		if(historyFragments != null && historyFragments.size() > 1){
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					// The index is read when the runnable runs. A push within those 700 ms shifts
					// which fragment gets removed.
					if(historyFragments.size() > 1){
						Fragment fragSupprime = historyFragments.get(historyFragments.size() - 2);
						removeFragment(fragSupprime);
					}
				
				}
			}, 700);
			
		}
	}
	
	
	
	/**
	 * Permet de revenir au premier element(starter => ex: accueil) <br>
	 * @param anim
	 */
	public void backToFirst(boolean anim){
		// Only ICMainActivity resets the stack. backNavbar still runs for every caller.
		if( this instanceof ICMainActivity ){
			//Suppression de tous les fragments
			if(historyFragments.size() > 1){
				// One transaction removes every entry from the top down to index 1. Index 0 is
				// shown again and becomes the only history entry.
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				//si animation
				if(anim){
					ft.setCustomAnimations(R.anim.left_translate_back, R.anim.right_translate_back);
				}
				//supprime les fragment (à part le premier)
				for(int i = (historyFragments.size() - 1); i > 0; i--){
					Fragment frag = historyFragments.get(i);
					ft.remove(frag);
				}
				//recup le premier fragment(accueil) et affiche zi ma gueule
				Fragment frgStarter = historyFragments.get(0);
				ft.show(frgStarter);
				//on supprime tous les elements de l'historique
				historyFragments.clear();
				//on ajoute le premier fragment dans l'historique
				historyFragments.add(frgStarter);
				ft.commitAllowingStateLoss();


				//on met à jour la navbar
				if(historyFragments.size() > 0){
					// onResume is called directly to refresh the navbar. backNavbar below calls it
					// a second time.
					historyFragments.get(historyFragments.size() - 1).onResume();
				}
			}

		}
		backNavbar();
	}

	/**
	 * Permet de revenir a un element donné <br>
	 * @param fragment
	 */
	public void backTo(Fragment fragment){
		// Example: with history [A,B,C,D], backTo(B) removes D and C and leaves history [B]. A
		// stays added but hidden, and it is no longer tracked. Index 0 is never removed, even when
		// the target is not found.
		if( this instanceof ICMainActivity ){
			//Suppression de tous les fragments
			if(historyFragments.size() > 1){
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();


				//supprime les fragments situés au-dessus du fragment donné
				for(int i = (historyFragments.size() - 1); i > 0; i--){
					
					// equals on Fragment compares identity, so only the same instance stops the
					// loop.
					if(historyFragments.get(i).equals(fragment)){

						break;
					}

					Fragment frag = historyFragments.get(i);
					ft.remove(frag);
				}
				
				//affiche le fragment donné
				ft.show(fragment);
				//on supprime tous les elements de l'historique
				historyFragments.clear();
				//on ajoute le fragment donné dans l'historique
				historyFragments.add(fragment);
				ft.commitAllowingStateLoss();


				//on met à jour la navbar
				if(historyFragments.size() > 0){
					historyFragments.get(historyFragments.size() - 1).onResume();
				}
			}
		}

	}
	
	
	
	
	
	/**
	 * Permet d'empiler un nouveau fragment + suppression de tous les autres (sauf le premier) <br>
	 * @param fragment
	 */
	public void pushFragmentAndRemoveOther(Fragment fragment, boolean animation){
	
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		if(animation){
			ft.setCustomAnimations(R.anim.right_translate, R.anim.left_translate);	
		}
		ft.add(R.id.fragmentContainerLayout, fragment);
		ft.commitAllowingStateLoss();

		historyFragments.add(fragment);//mise à jour de l'historique
		
		final Handler handler = new Handler();
		final Fragment frgPushed = fragment;
		if(historyFragments.size() > 1){
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					// Example: with history [A,B,C], pushing D gives [A,B,C,D]. After 700 ms B and
					// C are removed and the history becomes [A,D]. Both ends are read when the
					// runnable runs.
					if(!historyFragments.contains(frgPushed)){
						return;
					}
					Fragment frgStarter = historyFragments.get(0);
					Fragment frgNouveau = historyFragments.get(historyFragments.size() - 1);
					//surppression des fragments
					FragmentTransaction ftNew = null ;
					for(int i = 1; i <= (historyFragments.size() - 1); i++){
						// Every entry except the first and the last gets its own transaction.
						if(i != (historyFragments.size() - 1) ){
							ftNew  = getSupportFragmentManager().beginTransaction();
							ftNew.remove(historyFragments.get(i));
							ftNew.commitAllowingStateLoss();
						}
					}

					//on supprime lesfragment restant
					historyFragments.clear();
					//on ajoute le premier et le nouveau fragment à l'historique pour la gestion du 'back'
					historyFragments.add(frgStarter);
					historyFragments.add(frgNouveau);
				}
			}, 700);
			
		}
		
		
		
	}


	/**
	 * Permet d'ajouter un fragment <br>
	 * @param fragment
	 */
	public void setFragment(Fragment fragment, boolean animation){
		// replace removes every fragment in the container, so the history is reset to this one
		// fragment.
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		if(animation){
			ft.setCustomAnimations(R.anim.right_translate, R.anim.left_translate);	
		}
		// remove the current fragment
		ft.replace(R.id.fragmentContainerLayout, fragment); //ajout du fragment + affichage avec une animation
		ft.commitAllowingStateLoss();

		historyFragments.clear();
		historyFragments.add(fragment);	//mise à jour de l'historique
	}
	/**
	 * Permet de revenir en arrière(back) <br>
	 * @param anim
	 */
	public void back(boolean anim){
		

		//Si activation du menu latéral => on ferme le menu et annule la dernière action
		if(backWebcam){
			// Each back press handles only the first matching case, in this order: webcam, side
			// menu, notifications popup, full-screen image, pop the stack, go to the home screen,
			// finish.
			detailStationFragment.hideWebcam();
		}
		else if(menuLayout.getVisibility() == View.VISIBLE){
			menuLayout.setVisibility(View.GONE);	
			menuPrincipalFondLayout.setVisibility(View.GONE);
		}
		else if(notificationsPopupLayout.getVisibility() == View.VISIBLE){
			notificationsPopupLayout.setVisibility(View.GONE);	
			backNotifImageView.setVisibility(View.GONE);
			notifsListView.setVisibility(View.VISIBLE);
			notifsPrevListView.setVisibility(View.GONE);
		}
		else{
			//on réinitialise les marges du conteneur de fragments
			FrameLayout layoutContainerFragment = ((FrameLayout) findViewById(R.id.fragmentContainerLayout));

			// The margins are reset before the full-screen check, even when that check consumes
			// the press.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

			params.setMargins(0, 0, 0, 0);
			layoutContainerFragment.setLayoutParams(params);

			//si une image est affichée en plein écran => on la ferme
			if(historyFragments != null && historyFragments.size() > 0){
				if(historyFragments.get(historyFragments.size()-1) instanceof ICObservationsV3Fragment){
					ICObservationsV3Fragment observationsFragment = (ICObservationsV3Fragment) historyFragments.get(historyFragments.size()-1);
					if(observationsFragment.getImgFullDisplay().getVisibility() == View.VISIBLE){
						// The full-screen image is closed through its own click handler, and the
						// stack is left unchanged.
						observationsFragment.getImgFullDisplay().performClick();
						return;
					}
				}
				else if(historyFragments.get(historyFragments.size()-1) instanceof ICAccueilV3Fragment){
					ICAccueilV3Fragment accueilv3Fragment = (ICAccueilV3Fragment) historyFragments.get(historyFragments.size()-1);
					if(accueilv3Fragment.getImgFullDisplay().getVisibility() == View.VISIBLE){
						accueilv3Fragment.getImgFullDisplay().performClick();
						return;
					}
				}
				
			}
			
			if(	historyFragments != null && historyFragments.size() > 1){
				// Example: with history [A,B], B is removed, A is shown, and the history becomes
				// [A].
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

				if(anim){
					ft.setCustomAnimations(R.anim.left_translate_back, R.anim.right_translate_back);//ajout de l'animation de transition
				}
				//on montre le fragment qui etait au dessus(car on va supprimer le fragment visible)
				ft.show(historyFragments.get(historyFragments.size() - 2));
				//on supprime le fragment actuellement visible
				ft.remove(historyFragments.get(historyFragments.size() - 1));
				//on supprime le dernier fragment de la liste
				historyFragments.remove(historyFragments.size() - 1);

				ft.commitAllowingStateLoss();

				//on met à jour la navbar
				backNavbar();
			}
			//si il ne reste que le premier affiché et que ce n'est pas accueil
			else if(historyFragments != null && historyFragments.size() == 1){
				// With one entry that is not ICAccueilV3Fragment, ICMainActivity goes to the home
				// screen. Any other activity does nothing here.
				if(!(historyFragments.get(0) instanceof ICAccueilV3Fragment)){
					//on appel le accueil
					if(this instanceof ICMainActivity){
						((ICMainActivity)this).displayView(0);
					}
				}
				else{
					this.finish();
				}
			}
			else{
				// Reached when the history is null or empty.
				this.finish();
			}
		}

	}
	/**
	 * Permet de revenir sur la navbar <br>
	 */
	public void backNavbar(){
		//on met à jour la navbar
		if(historyFragments.size() > 0){
			historyFragments.get(historyFragments.size() - 1).onResume();
		}
	}


	@Override
	protected void onStart() {
		super.onStart();
		
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	/** Getter et setter **/

	public ArrayList<Fragment> getHistoryFragments() {
		return historyFragments;
	}

	public void setHistoryFragments(ArrayList<Fragment> historyFragments) {
		this.historyFragments = historyFragments;
	}
	/**
	 * Permet de recuperer le fragment actuellement affiché
	 */
	public Fragment getCurrentFragment(){
		// Returns null when the history is empty.
		if(historyFragments.size() > 0){
			return historyFragments.get(historyFragments.size() - 1);
		}
		else{
			return null;
		}
	}

}
