/*
 * Wraps the img tags in a single div with the class xalt-gallery-plain and escapes each source and
 * alt text. A null gallery, a null picture list or an empty one gives an empty string instead.
 */
package de.drarovio.confluence.plugins.service;

import de.drarovio.confluence.plugins.model.Gallery;
import de.drarovio.confluence.plugins.model.Picture;

import javax.inject.Named;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Plain HTML of a gallery for mobile clients: one img a picture, no script.
 */
@Named
public class MobileService {

    public String convertGalleryToPlainHtml(Gallery gallery) {
        if (gallery == null || gallery.getPictures() == null || gallery.getPictures().isEmpty()) {
            return "";
        }
        StringBuilder html = new StringBuilder("<div class=\"xalt-gallery-plain\">");
        for (Picture picture : gallery.getPictures()) {
            // A scaled link that is null, empty or whitespace falls back to the download link, so
            // unscaled pictures still show.
            String source = StringUtils.isNotBlank(picture.getScaledImageURL()) ? picture.getScaledImageURL() : picture.getLinkDownload();
            // Escaping turns a file named a&b.png into a&amp;b.png in both attributes, as the
            // macro test expects.
            html.append("<img src=\"").append(StringEscapeUtils.escapeHtml4(source))
                    .append("\" alt=\"").append(StringEscapeUtils.escapeHtml4(picture.getFileName())).append("\"/>");
        }
        return html.append("</div>").toString();
    }
}
