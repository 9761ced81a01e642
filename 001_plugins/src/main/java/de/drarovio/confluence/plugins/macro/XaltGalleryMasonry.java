/*
 * Renders a gallery macro through the same interactive template the non-mobile branch of
 * XaltGallery uses, but with no request inspection, mobile detection or service calls. The name,
 * width and height macro parameters are copied into the default Velocity context, and that context
 * is rendered.
 */
package de.drarovio.confluence.plugins.macro;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.BaseMacro;
import com.atlassian.renderer.v2.macro.MacroException;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XaltGalleryMasonry extends BaseMacro implements Macro {
    private final static Logger log = LoggerFactory.getLogger(XaltGalleryMasonry.class);

    @Override
    public String execute(Map<String, String> params, String body, ConversionContext conversionContext) throws MacroExecutionException {
        // Parameters are copied unchecked, so a missing galleryName, galleryWidth or galleryHeight
        // reaches the template as null.
        Map<String, Object> contextMap = MacroUtils.defaultVelocityContext();
        String galleryName = params.get("galleryName");
        String galleryWidth = params.get("galleryWidth");
        String galleryHeight = params.get("galleryHeight");
        contextMap.put("galleryName", galleryName);
        contextMap.put("galleryWidth", galleryWidth);
        contextMap.put("galleryHeight", galleryHeight);
        return VelocityUtils.getRenderedTemplate("xalt-gallery-view.vm", contextMap);
    }

    @Override
    public Macro.BodyType getBodyType() {
        return Macro.BodyType.NONE;
    }

    @Override
    public Macro.OutputType getOutputType() {
        return Macro.OutputType.BLOCK;
    }

    @Override
    public boolean hasBody() {
        return false;
    }

    @Override
    public RenderMode getBodyRenderMode() {
        return null;
    }

    @Override
    public String execute(Map map, String s, RenderContext renderContext) throws MacroException {
        return null;
    }
}
