/*
 * Logs a settings button press for the user guide or the website link, with one shared instance
 * per kind.
 */
package com.pelnerix.footpath.settings;

import androidx.preference.Preference;

import com.pelnerix.footpath.analytics.Analytics;

public final class HelpLinkClickListener implements Preference.OnPreferenceClickListener {
	// Selects which link preference this listener tracks.
	public final int kind;
	public HelpLinkClickListener(int i) {
		this.kind = i;
	}
	public static final HelpLinkClickListener userGuide = new HelpLinkClickListener(0);
	public static final HelpLinkClickListener website = new HelpLinkClickListener(1);
	@Override
	public final boolean onPreferenceClick(Preference preference) {
		switch (this.kind) {
			case 0: {
				Analytics.Companion.logButtonPressed("settings", "user-guide");
				// Returning false leaves the click unhandled, so the preference's own default
				// action, such as an attached intent, still runs after the press is logged.
				return false;
			}
			case 1: {
				Analytics.Companion.logButtonPressed("settings", "website");
				return false;
			}
		}
		throw null;
	}
}
