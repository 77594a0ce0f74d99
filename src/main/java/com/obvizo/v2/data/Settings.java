/*
 * Loads settings.json from assets on the first lookup and keeps only its sections object; every
 * getter goes through getSection. A section that is absent, or a null id, gives null for the type
 * and false for the flags.
 */
package com.obvizo.v2.data;

import com.obvizo.v2.GBApplication;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

/**
 * The app's settings per section, read once from assets/settings.json
 * (gbsettings, sections, the section's id, its value).
 */
public class Settings {

    private static JSONObject sSections;

    /**
     * @return the section's type, or null for a section the settings lack.
     */
    public static SettingsConstants.ModuleType getGbsettingsSectionsType(String sectionId) {
        JSONObject section = getSection(sectionId);
        if (section == null || !section.has("type")) {
            return null;
        }
        // valueOf throws IllegalArgumentException for a type string that names no ModuleType
        // constant exactly.
        return SettingsConstants.ModuleType.valueOf(section.optString("type"));
    }

    public static boolean getGbsettingsSectionsDisablenotificationplayer(String sectionId) {
        JSONObject section = getSection(sectionId);
        return section != null && section.optBoolean("disablenotificationplayer");
    }

    public static boolean getGbsettingsSectionsLivenobufferwhenstopped(String sectionId) {
        JSONObject section = getSection(sectionId);
        return section != null && section.optBoolean("livenobufferwhenstopped");
    }

    private static JSONObject getSection(String sectionId) {
        if (sSections == null) {
            try (InputStream in = GBApplication.getAppContext().getAssets().open("settings.json")) {
                // The \A delimiter makes next return the whole stream as one token.
                String json = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
                sSections = new JSONObject(json).getJSONObject("gbsettings").getJSONObject("sections");
            } catch (IOException | JSONException e) {
                // sSections stays null on failure, so the next lookup tries the file again.
                throw new IllegalStateException("settings.json can't be read", e);
            }
        }
        return sSections.optJSONObject(sectionId);
    }
}
