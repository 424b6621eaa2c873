/*
 * Turns the features array of a verified license into Feature objects and answers questions about
 * each user level. LicenseUtil builds it. getFeatureByLevel picks the first feature of a level.
 * canAddUser and hasEnoughLicense both require that feature to exist and be unexpired before they
 * compare user counts.
 */
package com.esri.arcgis.portal.admin.core.system;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** The features of a verified license: per user level, the users allowed and the expiry. */
public class LicenseInfo {

    public enum LicenseLevel {
        LEVEL1, LEVEL2;

        /**
         * Returns the constant's name, which is the text a license's level field must hold for
         * valueOf to accept it.
         */
        public String getName() {
            return name();
        }
    }

    public static class Feature {

        private final LicenseLevel level;
        private final int maxRegisteredUsers;
        private final long expiration;

        Feature(LicenseLevel level, int maxRegisteredUsers, long expiration) {
            this.level = level;
            this.maxRegisteredUsers = maxRegisteredUsers;
            this.expiration = expiration;
        }

        public LicenseLevel getLevel() {
            return level;
        }

        /** Registered users are counted by the gateway's account store, which this project does not hold. */
        public int getCurrentRegisteredUsers() {
            return 0;
        }

        public int getMaxRegisteredUsers() {
            return maxRegisteredUsers;
        }

        public boolean isValid() {
            // The expiry is exclusive: at exactly the expiration millisecond the feature is no
            // longer valid.
            return System.currentTimeMillis() < expiration;
        }
    }

    private final List<Feature> features = new ArrayList<>();

    /** Reads [{"level":"LEVEL1","maxRegisteredUsers":n,"expiration":millis}, ...]. */
    LicenseInfo(JSONArray list) {
        // A null array gives no features; an unknown level name or a missing field throws from
        // valueOf or from the getters.
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject f = list.getJSONObject(i);
            features.add(new Feature(LicenseLevel.valueOf(f.getString("level")), f.getInt("maxRegisteredUsers"), f.getLong("expiration")));
        }
    }

    public List<Feature> getFeatures() {
        return features;
    }

    public Feature getFeatureByLevel(LicenseLevel level) {
        // When two features share a level, the one earlier in the license wins.
        for (Feature feature : features) {
            if (feature.getLevel() == level) {
                return feature;
            }
        }
        return null;
    }

    public boolean canAddUser(LicenseLevel level) {
        Feature f = getFeatureByLevel(level);
        // The comparison is strictly less than, so there must be room for at least one more user.
        return f != null && f.isValid() && f.getCurrentRegisteredUsers() < f.getMaxRegisteredUsers();
    }

    public boolean hasEnoughLicense(LicenseLevel level) {
        Feature f = getFeatureByLevel(level);
        // The comparison is less than or equal, so a level filled exactly to its maximum still
        // counts as enough. With a maximum of 5 and 5 users, this answers true while canAddUser
        // answers false.
        return f != null && f.isValid() && f.getCurrentRegisteredUsers() <= f.getMaxRegisteredUsers();
    }
}
