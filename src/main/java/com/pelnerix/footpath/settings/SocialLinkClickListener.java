/*
 * Logs a settings button press for one of three social links, with one shared static instance per
 * kind; a kind outside 0 to 2 throws NullPointerException.
 */
package com.pelnerix.footpath.settings;

import androidx.preference.Preference;

import com.pelnerix.footpath.analytics.Analytics;

public final class SocialLinkClickListener implements Preference.OnPreferenceClickListener {
	// Selects which link preference this listener tracks.
	public final int kind;
	public SocialLinkClickListener(int i) {
		this.kind = i;
	}
	public static final SocialLinkClickListener facebook = new SocialLinkClickListener(0);
	public static final SocialLinkClickListener instagram = new SocialLinkClickListener(1);
	public static final SocialLinkClickListener twitter = new SocialLinkClickListener(2);
	@Override
	public final boolean onPreferenceClick(Preference preference) {
		switch (this.kind) {
			case 0: {
				Analytics.Companion.logButtonPressed("settings", "facebook");
				// Returning false lets the preference run its default click action, such as an
				// attached intent, once the press is logged.
				return false;
			}
			case 1: {
				Analytics.Companion.logButtonPressed("settings", "instagram");
				return false;
			}
			case 2: {
				Analytics.Companion.logButtonPressed("settings", "twitter");
				return false;
			}
		}
		throw null;
	}
}
