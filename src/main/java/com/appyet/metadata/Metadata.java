/*
 * Loads the bundled app configuration with Gson, which fills each public field from the JSON key
 * of the same name.
 */
package com.appyet.metadata;

import android.content.Context;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** The app's configuration shipped in assets/metadata.json: settings, modules, their feeds and feed queries. */
public class Metadata {
    public MetadataSetting MetadataSetting;
    public List<MetadataModule> MetadataModules;
    public List<MetadataModuleFeed> MetadataModuleFeeds;
    public List<MetadataModuleFeedSql> MetadataModuleFeedSqls;

    public static Metadata load(Context context) {
        try (Reader reader = new InputStreamReader(context.getAssets().open("metadata.json"), StandardCharsets.UTF_8)) {
            return new Gson().fromJson(reader, Metadata.class);
        } catch (IOException ex) {
            // Any read failure becomes an unchecked exception, so callers need no catch and the
            // app fails at load.
            throw new IllegalStateException("assets/metadata.json cannot be read", ex);
        }
    }
}
