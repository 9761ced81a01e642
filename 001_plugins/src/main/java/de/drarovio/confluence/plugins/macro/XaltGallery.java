/*
 * Renders a gallery macro to HTML and picks one of two Velocity templates based on the browser
 * that sent the request. The page request is read from the default Velocity context, and its
 * user-agent header is passed to MobileUtils to decide whether this is a mobile view. For a mobile
 * view, the gallery is loaded through GalleryService, and MobileService converts it to plain HTML
 * for a plain template. Any other view passes the raw name, width and height parameters to the
 * interactive template. The legacy renderer entry point returns null and the macro has no body, so
 * output comes only from the ConversionContext execute.
 */
package de.drarovio.confluence.plugins.macro;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.util.ConfluenceMockServletRequest;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.BaseMacro;
import com.atlassian.renderer.v2.macro.MacroException;

import de.drarovio.confluence.plugins.model.Gallery;
import de.drarovio.confluence.plugins.service.GalleryService;
import de.drarovio.confluence.plugins.service.MobileService;
import de.drarovio.confluence.plugins.util.MobileUtils;
import de.drarovio.confluence.plugins.util.XaltGalleryUtil;

import java.util.Map;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XaltGallery extends BaseMacro implements Macro {
    private final static Logger log = LoggerFactory.getLogger(XaltGallery.class);
    private final GalleryService galleryService;
    private final MobileService mobileService;

    /**
     * Both services are injected once and kept for the macro's lifetime; only the mobile branch of
     * execute calls them.
     */
    @Inject
    public XaltGallery(GalleryService galleryService, MobileService mobileService) {
        this.galleryService = galleryService;
        this.mobileService = mobileService;
    }

    @Override
    public String execute(Map<String, String> params, String body, ConversionContext conversionContext) throws MacroExecutionException {
        // The request comes from the default context under "req"; without it the user agent can't
        // be read, so rendering fails instead of guessing a view.
        Map<String, Object> contextMap = MacroUtils.defaultVelocityContext();
        Object reqObject = contextMap.get("req");
        if (reqObject == null) {
            throw new MacroExecutionException("reqObject is null");
        }

        // A ConfluenceMockServletRequest is accepted as well, but no user agent is read from it,
        // so such a request is never treated as a mobile view request.

        String agentHeader = null;
        if (reqObject instanceof HttpServletRequest) {
            HttpServletRequest req = (HttpServletRequest) reqObject;
            agentHeader = req.getHeader("user-agent");
        } else if (!(reqObject instanceof ConfluenceMockServletRequest)) {
            // Any other request type is rejected, so the user agent is never read from an object
            // that isn't a servlet request.
            throw new MacroExecutionException("Unexpected type of reqObject: " + reqObject.getClass().getName());
        }

        // A missing header counts as a non-mobile view, so MobileUtils is only ever called with a
        // non-null agent string.
        boolean isMobileView = agentHeader != null && MobileUtils.isMobileViewRequest(agentHeader);
        // The name is taken unchecked and may be null when the parameter is absent; both branches
        // pass it on as it is.
        String galleryName = params.get("galleryName");
        if (isMobileView) {
            // The lookup uses the gallery macro key together with the gallery name taken from the
            // macro parameters.
            Gallery gallery = galleryService.getGallery(XaltGalleryUtil.XALT_GALLERY_MACRO_KEY, galleryName);
            String galleryHtml = mobileService.convertGalleryToPlainHtml(gallery);
            contextMap.put("plainGalleryHtml", galleryHtml);
            return VelocityUtils.getRenderedTemplate("gallery-view-plain.vm", contextMap);
        } else {
            // Width and height go to the template as raw strings, or as null when absent; nothing
            // here parses or validates them.
            String galleryWidth = params.get("galleryWidth");
            String galleryHeight = params.get("galleryHeight");
            contextMap.put("galleryName", galleryName);
            contextMap.put("galleryWidth", galleryWidth);
            contextMap.put("galleryHeight", galleryHeight);
            return VelocityUtils.getRenderedTemplate("xalt-gallery-view.vm", contextMap);
        }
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
        // The macro has no body, so no body render mode is supplied.
        return null;
    }

    @Override
    public String execute(Map map, String s, RenderContext renderContext) throws MacroException {
        return null;
    }

    public GalleryService getGalleryService() {
        return galleryService;
    }

    public MobileService getMobileService() {
        return mobileService;
    }
}
