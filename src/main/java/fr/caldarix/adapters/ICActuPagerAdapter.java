/*
 * Supplies a pager with one news-detail fragment per item, each item serialized into the
 * fragment's arguments under the "actu" key. FragmentStatePagerAdapter may destroy off-screen
 * fragments and recreate them, so each page must rebuild itself from its arguments alone.
 */
package fr.caldarix.adapters;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import fr.caldarix.fragments.ICActuDetailPagerFragment;
import fr.caldarix.models.ICActu;

import java.util.ArrayList;

public class ICActuPagerAdapter extends FragmentStatePagerAdapter {
    private ArrayList<ICActu> arrayOfActus;

    public ICActuPagerAdapter(FragmentManager fm, ArrayList<ICActu> array) {
        super(fm);
        arrayOfActus = array;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = new ICActuDetailPagerFragment();
        Bundle args = new Bundle();
        // The key "actu" must match the key the detail fragment reads back from its arguments.
        args.putSerializable("actu", arrayOfActus.get(position));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getCount() {
        return arrayOfActus.size();
    }
}
