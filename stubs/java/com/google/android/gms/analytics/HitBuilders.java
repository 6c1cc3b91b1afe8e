/*
 * Stand-in for Google Analytics v4 (com.google.android.gms.analytics.HitBuilders): an analytics
 * service, not rebuilt. The builders make the hit as a map of parameters.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class EventBuilder {
        private final Map<String, String> hit = new HashMap<String, String>();

        public EventBuilder() {
            // Keys here are plain words, while the real builders use Measurement Protocol keys
            // such as &t, &ec and &ea, so the maps differ.
            hit.put("type", "event");
        }

        public EventBuilder setCategory(String category) {
            hit.put("category", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            hit.put("action", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            hit.put("label", label);
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(hit);
        }
    }

    public static class TimingBuilder {
        private final Map<String, String> hit = new HashMap<String, String>();

        public TimingBuilder() {
            hit.put("type", "timing");
        }

        public TimingBuilder setCategory(String category) {
            hit.put("category", category);
            return this;
        }

        public TimingBuilder setValue(long value) {
            hit.put("value", Long.toString(value));
            return this;
        }

        public TimingBuilder setVariable(String variable) {
            hit.put("variable", variable);
            return this;
        }

        public TimingBuilder setLabel(String label) {
            hit.put("label", label);
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(hit);
        }
    }
}
