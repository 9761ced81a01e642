/*
 * Checked exception that only carries a message, so callers must catch or declare it.
 */
package de.drarovio.confluence.plugins.exception;

public class DuplicateGalleryNameException extends Exception {
    public DuplicateGalleryNameException(String message) {
        super(message);
    }
}
