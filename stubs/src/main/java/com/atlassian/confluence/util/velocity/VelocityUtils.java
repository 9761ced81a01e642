// Stand-in for Confluence's own type: only what the plugins of this project call.
package com.atlassian.confluence.util.velocity;

import java.io.StringWriter;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.app.event.EventCartridge;
import org.apache.velocity.app.event.ReferenceInsertionEventHandler;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;
import org.jsoup.nodes.Entities;

public class VelocityUtils {
    private static final VelocityEngine ENGINE = new VelocityEngine();

    static {
        ENGINE.setProperty(RuntimeConstants.RESOURCE_LOADERS, "classpath");
        ENGINE.setProperty("resource.loader.classpath.class", ClasspathResourceLoader.class.getName());
        ENGINE.init();
    }

    /**
     * HTML-escapes every value that a template writes out, except those whose reference ends in
     * "Html": they are HTML already.
     */
    private static final ReferenceInsertionEventHandler ESCAPE = (context, reference, value) ->
            value == null || reference.replace("}", "").endsWith("Html") ? value : Entities.escape(value.toString());

    /**
     * Renders a template found on the classpath with the given values.
     */
    public static String getRenderedTemplate(String templateName, Map<String, Object> context) {
        VelocityContext velocityContext = new VelocityContext(context);
        EventCartridge eventCartridge = new EventCartridge();
        eventCartridge.addEventHandler(ESCAPE);
        eventCartridge.attachToContext(velocityContext);
        StringWriter writer = new StringWriter();
        ENGINE.getTemplate(templateName, "UTF-8").merge(velocityContext, writer);
        return writer.toString();
    }
}
