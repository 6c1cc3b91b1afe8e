package com.obvotra.components.utils;

import android.content.Context;

/**
 * Records what the user does with effects, through AnalyticsTracker.
 */
public class EffectTracker {

	/** An effect was opened from a list: event "effect" / "open", labelled "<id> <name>". */
	public static void trackOpen(Context context, int effectId, String name) {
		AnalyticsTracker.sendEvent("effect", "open", effectId + " " + name);
	}
}
