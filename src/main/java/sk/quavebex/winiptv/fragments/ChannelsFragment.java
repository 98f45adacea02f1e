package sk.quavebex.winiptv.fragments;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import sk.quavebex.winiptv.MainActivity;
import sk.quavebex.winiptv.R;

/**
 * Home screen: a progress bar while the channels load, then the TV, radio and camera lists in
 * tabs, each a {@link ChannelListFragment}.
 */
public class ChannelsFragment extends Fragment {

    private static final int[] TAB_TITLES = {R.string.tab_tv, R.string.tab_radio, R.string.tab_cameras};

    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_channels, container, false);
        // The lists may have loaded while another screen was shown.
        if (MainActivity.camListAdapter != null) {
            showLists();
        }
        return rootView;
    }

    public void hideProgressBar() {
        rootView.findViewById(R.id.progressBar).setVisibility(View.GONE);
    }

    /**
     * Shows the three lists, built anew from MainActivity's adapters. While another screen is
     * shown this view is gone, and onCreateView shows them when it comes back.
     */
    public void setupList() {
        if (getView() != null) {
            showLists();
        }
    }

    private void showLists() {
        hideProgressBar();
        ViewPager pager = (ViewPager) rootView.findViewById(R.id.pager);
        pager.setAdapter(new FragmentStatePagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                ChannelListFragment fragment = new ChannelListFragment();
                fragment.mode = position;
                return fragment;
            }

            @Override
            public int getCount() {
                return TAB_TITLES.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(TAB_TITLES[position]);
            }
        });
        ((TabLayout) rootView.findViewById(R.id.tabs)).setupWithViewPager(pager);
    }
}
