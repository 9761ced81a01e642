/*
 * Configuration action whose execute always returns SUCCESS, doing no other work.
 */
package de.drarovio.confluence.plugins.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;

public class AdvancedImageGalleryRefConfigAction extends ConfluenceActionSupport {

    public String execute() {
        return SUCCESS;
    }
}
