/*
 * Handles two settings preferences that each log a button press and then navigate from the
 * settings screen through the same navigation action. Kinds 0 and 1 differ only in the logged
 * label, and any other kind throws NullPointerException.
 */
package com.pelnerix.footpath.settings;

import androidx.navigation.fragment.NavHostFragment;
import androidx.preference.Preference;

import com.pelnerix.footpath.R;
import com.pelnerix.footpath.analytics.Analytics;

public final class ManageEliteClickListener implements Preference.OnPreferenceClickListener {
    // Selects which preference this listener handles.
    public final int kind;
    public final SettingsFragment owner;

    public ManageEliteClickListener(int kind, SettingsFragment owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        switch (kind) {
            case 0:
                Analytics.Companion.logButtonPressed(
                        "settings",
                        "manage-elite"
                );
                // The press is logged before navigating, so it is recorded even if navigation then
                // throws.
                NavHostFragment.findNavController(owner)
                        .navigate(
                                R.id.action_settingsFragment_to_manageEliteFragment,
                                null,
                                null
                        );
                // Returning true marks the click as handled, so the preference performs no default
                // action of its own.
                return true;
            case 1:
                Analytics.Companion.logButtonPressed(
                        "settings",
                        "learn-more-elite"
                );
                NavHostFragment.findNavController(owner)
                        .navigate(
                                R.id.action_settingsFragment_to_manageEliteFragment,
                                null,
                                null
                        );
                return true;
        }
        throw null;
    }
}
