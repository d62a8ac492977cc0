/*
 * Shows a swipeable pager of elements that opens at a chosen position. Before the fragment is
 * pushed, the caller sets arrayOfElements and currentIndex. initViews then builds the adapter from
 * that list and selects the index. The back icon asks the host activity to go back.
 */
package fr.caldarix.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import fr.caldarix.R;
import fr.caldarix.activities.ICMainActivity;
import fr.caldarix.adapters.ICBSDetailAdapter;
import fr.caldarix.models.ICBSElement;

import java.util.ArrayList;

public class ICBSDetailFragment extends Fragment {

    private ICMainActivity activity;

    private ViewPager viewPager;

    /**
     * Must be assigned before the view is created, because initViews hands it straight to the
     * adapter.
     */
    public ArrayList<ICBSElement> arrayOfElements;

    /**
     * Selected only after the adapter is set; a value of 3 opens the fourth element.
     */
    public int currentIndex;

    private ICBSDetailAdapter adapter;

    public ICBSDetailFragment() {
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        this.activity = (ICMainActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_bs_detail, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
    }

    public void initViews() {
        viewPager = (ViewPager) getView().findViewById(R.id.viewPager);

        // Uses the child fragment manager because the pages are fragments nested inside this one.
        adapter = new ICBSDetailAdapter(getChildFragmentManager(), arrayOfElements);
        viewPager.setAdapter(adapter);

        viewPager.setCurrentItem(currentIndex);
    }

    @Override
    public void onResume() {
        super.onResume();
        loadActionBar();
    }

    private void loadActionBar() {
        final TextView title = (TextView) getView().findViewById(R.id.fragmentTitleTextView);

        ImageView backImageView = (ImageView) getView().findViewById(R.id.backImageView);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.back(true);
            }
        });
    }

}
