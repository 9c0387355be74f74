/*
 * Logs a settings button press for the attribution, privacy or terms link, with one shared static
 * instance per kind; any other kind throws NullPointerException.
 */
package com.pelnerix.footpath.settings;

import androidx.preference.Preference;

import com.pelnerix.footpath.analytics.Analytics;

public final class LegalLinkClickListener implements Preference.OnPreferenceClickListener {
	// Selects which link preference this listener tracks.
	public final int kind;
	public LegalLinkClickListener(int i) {
		this.kind = i;
	}
	public static final LegalLinkClickListener attribution = new LegalLinkClickListener(0);
	public static final LegalLinkClickListener privacy = new LegalLinkClickListener(1);
	public static final LegalLinkClickListener terms = new LegalLinkClickListener(2);
	@Override
	public final boolean onPreferenceClick(Preference preference) {
		switch (this.kind) {
			case 0: {
				Analytics.Companion.logButtonPressed("settings", "attribution");
				// Returning false lets the preference carry out its default click behaviour, such
				// as launching its intent, after the event is logged.
				return false;
			}
			case 1: {
				Analytics.Companion.logButtonPressed("settings", "privacy");
				return false;
			}
			case 2: {
				Analytics.Companion.logButtonPressed("settings", "terms");
				return false;
			}
		}
		throw null;
	}
}
