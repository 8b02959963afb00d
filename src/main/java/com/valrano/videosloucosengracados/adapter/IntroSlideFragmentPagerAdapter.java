/*
 * Supplies the three intro slides to a ViewPager. getCount fixes the page count at three, getItem
 * builds a new fragment for each position, and getPageTitle reads the label at the same index from
 * tabTitles.
 */
package com.valrano.videosloucosengracados.adapter;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.valrano.videosloucosengracados.fragment.SlideIntroBemVindoFragment;
import com.valrano.videosloucosengracados.fragment.SlideIntroDoisFragment;
import com.valrano.videosloucosengracados.fragment.SlideIntroUmFragment;

public class IntroSlideFragmentPagerAdapter extends FragmentPagerAdapter {

    final int PAGE_COUNT = 3;
    private Context context;
    private String tabTitles[] = new String[] { "Bem-vindo", "Slide 1", "Slide 2" };

    public IntroSlideFragmentPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        return PAGE_COUNT;
    }

    @Override
    public Fragment getItem(int position) {
        // Positions 0, 1 and 2 map to the three slides in title order; any other position falls
        // back to the position 0 slide.
        if (position == 0) {
            return new SlideIntroBemVindoFragment();
        } else if (position == 1) {
            return new SlideIntroUmFragment();
        } else if (position == 2) {
            return new SlideIntroDoisFragment();
        }
        return new SlideIntroBemVindoFragment();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // There is no bounds check, so a position outside 0 to 2 throws here instead of falling
        // back as getItem does.
        return tabTitles[position];
    }

}
