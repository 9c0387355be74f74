package com.pelnerix.footpath.routes;

import android.content.DialogInterface;

import androidx.fragment.app.FragmentActivity;

import com.pelnerix.footpath.MainActivity;

/**
 * Owner must be a RouteListFragment. Kind 0 deletes the route and kind 1 saves analytics for the
 * selected items; any other kind throws NullPointerException.
 */
public final class RouteListDialogClickListener implements DialogInterface.OnClickListener {
    // Selects which dialog action this listener performs.
    public final int anInt;
    public final Object owner;

    public RouteListDialogClickListener(int a, Object owner) {
        anInt = a;
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        MainActivity activity;
        switch (anInt) {
            case 0:
                RouteListFragment.getViewModel(((RouteListFragment) owner))
                        .deleteRoute();

                FragmentActivity fragment =
                        ((RouteListFragment) owner).I();
                // The action mode is dismissed only when I() yields a MainActivity. Otherwise this
                // step is skipped, and the action above has already run.
                activity = fragment instanceof MainActivity ? (MainActivity) fragment : null;
                if (activity != null) {
                    activity.dismissActionMode();
                }
                return;
            case 1:
                RouteListFragment.getViewModel(((RouteListFragment) owner))
                        .saveAnalyticsForSelectedItems();

                FragmentActivity fragment1 =
                        ((RouteListFragment) owner).I();
                activity = fragment1 instanceof MainActivity ? (MainActivity) fragment1 : null;
                if (activity != null) {
                    activity.dismissActionMode();
                }
                return;
        }
        throw null;
    }
}
