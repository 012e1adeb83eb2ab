/*
 * Adds one fixed fragment into fragmentContainer when its tab is selected and removes it when
 * another tab is chosen, using the transaction the ActionBar passes in; reselecting does nothing,
 * so the fragment is never added twice.
 */
package com.zalnonor.fyeo.listener;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentTransaction;

import com.zalnonor.fyeo.R;

/**
 * Affiche le fragment de l'onglet choisi et le retire quand un autre onglet est choisi.
 */
public class TabListener implements ActionBar.TabListener {
    private final Fragment mFragment;

    public TabListener(Fragment fragment) {
        mFragment = fragment;
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        ft.add(R.id.fragmentContainer, mFragment);
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
        ft.remove(mFragment);
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }
}
