/*
 * Handles the two sync preferences in settings: kind 0 starts a sync and kind 1 calls
 * completeSync. Each kind logs the press first and shows a short toast afterwards.
 */
package com.pelnerix.footpath.settings;

import android.widget.Toast;

import androidx.preference.Preference;

import com.pelnerix.footpath.analytics.Analytics;
import com.pelnerix.footpath.sync.SyncManager;

public final class SyncPreferenceClickListener implements Preference.OnPreferenceClickListener {
    // Selects which preference this listener handles.
    public final int kind;
    public final SettingsFragment owner;

    public SyncPreferenceClickListener(int kind, SettingsFragment owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        switch (kind) {
            case 0:
                Analytics.Companion.logButtonPressed("settings", "sync");

                // getInstance can return null here. A missing instance becomes an
                // IllegalStateException after the press has already been logged, and no toast is
                // shown.
                SyncManager syncManager = SyncManager.getInstance();
                if (syncManager == null) {
                    throw new IllegalStateException(
                            "SyncManager must be initialized");
                }
                syncManager.startSync();

                // requireContext throws if owner is not attached to a context, and that would
                // happen after the sync call has already been made.
                Toast.makeText(owner.requireContext(),
                               "Syncing...",
                               Toast.LENGTH_SHORT
                ).show();

                // Returning true consumes the click, so the preference performs no default action.
                return true;
            case 1:
                Analytics.Companion.logButtonPressed("settings", "force-sync");

                SyncManager syncManager1 = SyncManager.getInstance();
                if (syncManager1 == null) {
                    throw new IllegalStateException(
                            "SyncManager must be initialized");
                }
                syncManager1.completeSync();

                Toast.makeText(owner.requireContext(),
                               "Complete sync.",
                               Toast.LENGTH_SHORT
                ).show();

                return true;
        }
        throw null;
    }
}
