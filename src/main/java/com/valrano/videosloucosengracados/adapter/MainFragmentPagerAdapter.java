/*
 * Supplies the main screen's three tabs to a ViewPager. Each position is paired with a fragment
 * built in getItem and a title read from tabTitles at the same index, and getCount is fixed at
 * three.
 */
package com.valrano.videosloucosengracados.adapter;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.valrano.videosloucosengracados.fragment.AleatorioFragment;
import com.valrano.videosloucosengracados.fragment.MaisCompartilhadosFragment;
import com.valrano.videosloucosengracados.fragment.RecentesFragment;

public class MainFragmentPagerAdapter extends FragmentPagerAdapter {

    final int PAGE_COUNT = 3;
    private Context context;
    private String tabTitles[] = new String[] { "Mais Recentes", "Mais Compartilhados", "Aleat\u00f3rio" };

    public MainFragmentPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        return PAGE_COUNT;
    }

    @Override
    public Fragment getItem(int position) {
        // Positions 0 to 2 map to the three tab fragments in title order; any other value falls
        // back to the position 0 fragment.
        if (position == 0) {
            return new RecentesFragment();
        } else if (position == 1) {
            return new MaisCompartilhadosFragment();
        } else if (position == 2) {
            return new AleatorioFragment();
        }
        return new RecentesFragment();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // There is no bounds check, so a position outside 0 to 2 throws.
        return tabTitles[position];
    }

}
