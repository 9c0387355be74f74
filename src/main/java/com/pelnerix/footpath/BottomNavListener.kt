package com.pelnerix.footpath

import android.view.MenuItem
import androidx.navigation.fragment.NavHostFragment
import com.google.android.material.bottomnavigation.BottomNavigationView

/**
 * Listener class which listens to the events fired on the the bottom navigation.
 */
class BottomNavListener(
    private val activity: MainActivity
) : BottomNavigationView.OnNavigationItemSelectedListener {
    override fun onNavigationItemSelected(item: MenuItem): Boolean {

        val currentNavHostFragment = MainActivity.getNavHostFragment(activity)
        // Any item id other than settings or tracks falls back to the lists host. The cast throws
        // if the lookup returns null or a non-NavHostFragment.
        val fragment = when (item.itemId) {
            R.id.settingsFragment -> {
                activity.supportFragmentManager.findFragmentById(R.id.settings_nav_host_fragment)
            }
            R.id.trackListFragment -> {
                activity.supportFragmentManager.findFragmentById(R.id.tracks_nav_host_fragment)
            }
            else -> {
                // Default to lists fragment.
                activity.supportFragmentManager.findFragmentById(R.id.lists_nav_host_fragment)
            }
        } as NavHostFragment

        // Avoid needless work if already on the same nav host fragment.
        if (currentNavHostFragment == fragment) {
            // Returning true keeps the tapped item shown as selected even when no switch happens.
            return true
        }
        // The new host becomes current here, so the lookups below resolve against the selected
        // host, not the previous one.
        MainActivity.onNavHostReady(activity, fragment)

        activity.invalidateOptionsMenu()
        activity.navigate(MainActivity.getNavController(activity)!!)
        return true
    }

}
