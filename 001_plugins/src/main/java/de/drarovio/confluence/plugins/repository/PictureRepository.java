package de.drarovio.confluence.plugins.repository;

/**
 * Store of gallery pictures. XaltGalleryMacro only takes it through a setter; nothing calls it.
 */
public interface PictureRepository {
}
