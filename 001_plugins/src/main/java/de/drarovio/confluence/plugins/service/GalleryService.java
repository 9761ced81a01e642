/*
 * Every read and write goes through read and write, which turn values into JSON strings with one
 * ObjectMapper and rethrow Jackson errors as UncheckedIOException. Creating a gallery first checks
 * the name in its context and then writes the gallery and its settings. Updating writes without
 * that check, so it overwrites. Settings live in one fixed context keyed by gallery name alone, so
 * galleries of the same name in different contexts share one settings entry.
 */
package de.drarovio.confluence.plugins.service;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.drarovio.confluence.plugins.exception.DuplicateGalleryNameException;
import de.drarovio.confluence.plugins.model.Gallery;
import de.drarovio.confluence.plugins.model.GallerySettings;
import de.drarovio.confluence.plugins.util.XaltGalleryUtil;

import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

/**
 * Keeps galleries and their settings in Bandana, each as JSON under the gallery's name: a
 * gallery in the context whose key the caller gives, its settings in the settings context.
 */
@Named
public class GalleryService {

    @ComponentImport
    private final BandanaManager bandanaManager;
    /**
     * Shared by all calls; a Jackson ObjectMapper can be used from several threads once
     * configured, and this one is never reconfigured.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();
    private final ConfluenceBandanaContext settingsContext = new ConfluenceBandanaContext(XaltGalleryUtil.XALT_GALLERY_SETTING_KEY);

    @Inject
    public GalleryService(BandanaManager bandanaManager) {
        this.bandanaManager = bandanaManager;
    }

    /**
     * Returns null when no gallery is stored under the name.
     */
    public Gallery getGallery(String contextKey, String galleryName) {
        return read(new ConfluenceBandanaContext(contextKey), galleryName, Gallery.class);
    }

    /**
     * Returns new settings, all flags false, when none are stored under the name.
     */
    public GallerySettings getGallerySettings(String galleryName) {
        GallerySettings settings = read(settingsContext, galleryName, GallerySettings.class);
        return settings != null ? settings : new GallerySettings();
    }

    public List<Gallery> getAllGalleries(String contextKey) {
        List<Gallery> galleries = new ArrayList<>();
        // Loads each key of the context in turn, parsing its JSON; the list keeps the order in
        // which Bandana returns the keys.
        for (String galleryName : bandanaManager.getKeys(new ConfluenceBandanaContext(contextKey))) {
            galleries.add(getGallery(contextKey, galleryName));
        }
        return galleries;
    }

    public int getTotalImages(String contextKey) {
        // A gallery with a null picture list counts as 0: galleries of 3 pictures, none and 5 give
        // 8.
        return getAllGalleries(contextKey).stream().mapToInt(gallery -> gallery.getPictures() == null ? 0 : gallery.getPictures().size()).sum();
    }

    public void saveGalleryWithSettings(Gallery gallery, GallerySettings settings, String contextKey, String galleryName) throws DuplicateGalleryNameException {
        // Only the gallery context is checked; a settings entry left under the same name does not
        // block creation and is overwritten.
        if (getGallery(contextKey, galleryName) != null) {
            throw new DuplicateGalleryNameException("A gallery named " + galleryName + " exists already");
        }
        updateGalleryWithSetting(gallery, settings, contextKey, galleryName);
    }

    public void updateGallery(Gallery gallery, String contextKey, String galleryName) {
        write(new ConfluenceBandanaContext(contextKey), galleryName, gallery);
    }

    public void updateGalleryWithSetting(Gallery gallery, GallerySettings settings, String contextKey, String galleryName) {
        // Two separate Bandana writes: the gallery first, then its settings under the same name.
        updateGallery(gallery, contextKey, galleryName);
        write(settingsContext, galleryName, settings);
    }

    public void removeGalleryWithSetting(String contextKey, String galleryName) {
        bandanaManager.removeValue(new ConfluenceBandanaContext(contextKey), galleryName);
        bandanaManager.removeValue(settingsContext, galleryName);
    }

    private <T> T read(ConfluenceBandanaContext context, String key, Class<T> type) {
        Object json = bandanaManager.getValue(context, key);
        try {
            // The value is cast to String because this class's write stores JSON strings; null
            // means no entry under the key.
            return json == null ? null : objectMapper.readValue((String) json, type);
        } catch (JsonProcessingException e) {
            // JsonProcessingException is an IOException, so it is wrapped unchecked to keep the
            // public methods free of throws clauses.
            throw new UncheckedIOException(e);
        }
    }

    private void write(ConfluenceBandanaContext context, String key, Object value) {
        try {
            bandanaManager.setValue(context, key, objectMapper.writeValueAsString(value));
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }
}
