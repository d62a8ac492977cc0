/*
 * Supplies a pager with one detail fragment per bulletin element, each element serialized under
 * the "element" key. Pages can be destroyed and rebuilt by the FragmentStatePagerAdapter, so every
 * page depends only on its arguments. The page count follows the size of the list handed in by the
 * caller.
 */
package fr.caldarix.adapters;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import fr.caldarix.fragments.ICBSDetailPagerFragment;
import fr.caldarix.models.ICBSElement;

import java.util.ArrayList;

public class ICBSDetailAdapter extends FragmentStatePagerAdapter {
    private ArrayList<ICBSElement> arrayOfElements;

    public ICBSDetailAdapter(FragmentManager fm, ArrayList<ICBSElement> array) {
        super(fm);
        arrayOfElements = array;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = new ICBSDetailPagerFragment();
        Bundle args = new Bundle();
        // The key "element" must match the key the detail fragment reads back from its arguments.
        args.putSerializable("element", arrayOfElements.get(position));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getCount() {
        return arrayOfElements.size();
    }
}
