/*
 * Builds the home-screen pager of observation pages, creating one fresh fragment per position.
 * Each fragment gets the list item serialized under "accueilObs", the current isPortrait value,
 * and a direct reference to the home fragment. Before it is serialized, the item is flagged as
 * first or last so its page knows its place in the sequence. Callers must set the public fields
 * before pages are created, because getItem reads them at that moment.
 */
package fr.caldarix.adapters;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import fr.caldarix.fragments.ICAccueilObsPagerFragment;
import fr.caldarix.fragments.ICAccueilV3Fragment;
import fr.caldarix.models.ICAccueilObs;

import java.util.ArrayList;

public class ICAccueilObsPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * The list handed in by the caller, not a copy; getCount follows its size.
     */
    private ArrayList<ICAccueilObs> arrayOfObs;
    public boolean isPortrait;
    public ICAccueilV3Fragment accueilFragment;

    public ICAccueilObsPagerAdapter(FragmentManager fm, ArrayList<ICAccueilObs> array) {
        super(fm);
        arrayOfObs = array;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = new ICAccueilObsPagerFragment();
        ((ICAccueilObsPagerFragment) fragment).accueilFragment = accueilFragment;
        Bundle args = new Bundle();

        // Position 0 takes the first branch even when it is also the last index, so a
        // single-element list needs the check below to set both flags. For example, with size 3,
        // index 0 is first, index 2 is last and index 1 gets neither flag.
        if (position == 0) {
            arrayOfObs.get(position).setFirst(true);

        } else if (position == arrayOfObs.size() - 1) {
            arrayOfObs.get(position).setLast(true);
        }

        if (arrayOfObs.size() == 1) {
            arrayOfObs.get(position).setLast(true);
            arrayOfObs.get(position).setFirst(true);
        }

        args.putSerializable("accueilObs", arrayOfObs.get(position));
        args.putBoolean("isPortrait", isPortrait);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getCount() {
        return arrayOfObs.size();
    }
}
