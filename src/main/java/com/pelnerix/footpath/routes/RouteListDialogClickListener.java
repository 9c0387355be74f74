package com.pelnerix.footpath.routes;

import android.content.DialogInterface;

import androidx.fragment.app.FragmentActivity;

import com.pelnerix.footpath.MainActivity;

/**
 * Owner must be a RouteListFragment. Kind 0 removes the selected routes from the list and kind 1
 * deletes them; any other kind throws NullPointerException.
 */
public final class RouteListDialogClickListener implements DialogInterface.OnClickListener {
    // Selects which dialog action this listener performs.
    public final int kind;
    public final RouteListFragment owner;

    public RouteListDialogClickListener(int kind, RouteListFragment owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        MainActivity activity;
        switch (kind) {
            case 0:
                owner.getViewModel()
                        .removeSelectedRoutes();

                FragmentActivity fragment =
                        owner.getActivity();
                // The action mode is dismissed only when getActivity() yields a MainActivity. Otherwise this
                // step is skipped, and the action above has already run.
                activity = fragment instanceof MainActivity ? (MainActivity) fragment : null;
                if (activity != null) {
                    activity.dismissActionMode();
                }
                return;
            case 1:
                owner.getViewModel()
                        .deleteSelectedRoutes();

                FragmentActivity fragment1 =
                        owner.getActivity();
                activity = fragment1 instanceof MainActivity ? (MainActivity) fragment1 : null;
                if (activity != null) {
                    activity.dismissActionMode();
                }
                return;
        }
        throw null;
    }
}
