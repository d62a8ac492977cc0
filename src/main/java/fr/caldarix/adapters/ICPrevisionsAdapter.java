/*
 * Pages through daily forecasts, creating one ICPrevisionsDetailTabFragment per ICPAPrevision,
 * with the forecast passed in as the "prevision" argument. Each page is titled with its formatted
 * day. The page count follows the size of the forecast list.
 */
package fr.caldarix.adapters;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import fr.caldarix.fragments.ICPrevisionsDetailTabFragment;
import fr.caldarix.models.ICPAPrevision;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ICPrevisionsAdapter extends FragmentStatePagerAdapter {
    final int PAGE_COUNT = 5;
    public ArrayList<ICPAPrevision> arrayOfPrevisions;
    public ArrayList<ICPrevisionsDetailTabFragment> arrayOfFragments;

    public ICPrevisionsAdapter(FragmentManager fm, ArrayList<ICPAPrevision> arrayOfPrevisions) {
        super(fm);
        // One empty fragment per forecast is added up front so that set(i, ...) in getItem has a
        // slot to fill. An index at or beyond the list size at construction has no slot.
        this.arrayOfFragments = new ArrayList<ICPrevisionsDetailTabFragment>();
        for(int i=0;i<arrayOfPrevisions.size();i++) 
            this.arrayOfFragments.add(new ICPrevisionsDetailTabFragment());
        this.arrayOfPrevisions = arrayOfPrevisions;
    }

    @Override
    public Fragment getItem(int i) {
        ICPrevisionsDetailTabFragment prevFragment = new ICPrevisionsDetailTabFragment();

        Bundle args = new Bundle();
        args.putSerializable("prevision", arrayOfPrevisions.get(i));
        prevFragment.setArguments(args);
        // arrayOfFragments ends up holding the most recently created fragment for each page,
        // replacing any earlier one.
        arrayOfFragments.set(i, prevFragment);
        return prevFragment;
    }

    @Override
    public int getCount() {
        return arrayOfPrevisions.size();
    }


    @Override
    public CharSequence getPageTitle(int position) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date day = null;
        try {
            day = sdf.parse(arrayOfPrevisions.get(position).getDay());
        }
        catch (ParseException e) {
            return arrayOfPrevisions.get(position).getDay();
        }
        // Formats as full weekday, day number and full month name in the default locale. A day
        // string that fails to parse is returned unchanged.
        sdf = new SimpleDateFormat("EEEE d MMMM");
        return sdf.format(day);
    }

}
