/*
 * Text field that lets the back key close the suggestion list of whichever fragment is attached to
 * it, and swallows the menu key before the keyboard sees it.
 */
package fr.caldarix.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import fr.caldarix.fragments.ICAjoutStationObservationFragment;
import fr.caldarix.fragments.ICAjoutVillePrevisionFragment;

public class ICEditText extends EditText {

    private Context context;
    public ICAjoutVillePrevisionFragment fragment = null;
    public ICAjoutStationObservationFragment fragmentStation = null;


    public ICEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Back hides the owning fragment's city suggestions; menu is swallowed
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // fragment is checked first, so if both fields are set, only its suggestions are
            // hidden.
            if (fragment != null) {
                fragment.hideSuggestions();
            } else if (fragmentStation != null) {
                fragmentStation.hideSuggestions();
            }
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            // Returning true consumes the menu key. Back falls through to false, so the keyboard
            // still closes as usual.
            return true;
        }
        return false;
    }
}
