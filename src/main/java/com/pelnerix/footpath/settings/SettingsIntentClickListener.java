package com.pelnerix.footpath.settings;

import android.content.Intent;

import androidx.preference.Preference;

import com.pelnerix.footpath.analytics.Analytics;

/**
 * Owner must be a SettingsFragment. Kind 0 opens the system text-to-speech settings in a new task,
 * and kind 1 opens a document picker for GPX import.
 */
public final class SettingsIntentClickListener implements Preference.OnPreferenceClickListener {
    // Selects which preference this listener handles.
    public final int kind;
    public final SettingsFragment owner;

    public SettingsIntentClickListener(int kind, SettingsFragment owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        switch (kind) {
            case 0:
                Analytics.Companion.logButtonPressed(
                        "settings",
                        "tts"
                );
                owner.startActivity(new Intent(
                        "com.android.settings.TTS_SETTINGS")
                                                     .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return true;
            // The picker allows any type and suggests the listed MIME types. These include generic
            // XML, text and binary types, so GPX files labeled that way can still be chosen. The
            // activity starts the picker, so the result comes back to MainActivity with request
            // code 10002, which its result handler must match.
            case 1:
                Analytics.Companion.logButtonPressed(
                        "settings",
                        "import-gpx"
                );
                owner.requireActivity().startActivityForResult(
                        new Intent(Intent.ACTION_GET_CONTENT).setType(
                                "*/*")
                                .putExtra(Intent.EXTRA_MIME_TYPES,
                                          new String[] {
                                                  "application/gpx",
                                                  "application/gpx+xml",
                                                  "application/xml",
                                                  "application/octet-stream",
                                                  "text/xml",
                                                  "text/plain",
                                          }
                                ).addCategory(Intent.CATEGORY_OPENABLE),
                        10002
                );
                return true;
        }
        throw null;
    }
}
