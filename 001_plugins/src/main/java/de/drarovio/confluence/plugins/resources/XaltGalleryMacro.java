/*
 * Renders the gallery macro as HTML over REST by filling a Velocity context and rendering the
 * macro template. It loads the named gallery from the macro's storage context. It adds a link to
 * the page that holds the gallery while that page exists, plus the admin-set reference message as
 * cleaned HTML. It also passes a flag saying whether the plugin license is valid.
 */
package de.drarovio.confluence.plugins.resources;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.core.ContentEntityManager;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.languages.LanguageManager;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.thumbnail.ThumbnailManager;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;

import de.drarovio.confluence.plugins.model.Gallery;
import de.drarovio.confluence.plugins.model.GalleryConstants;
import de.drarovio.confluence.plugins.repository.PictureRepository;
import de.drarovio.confluence.plugins.service.GalleryService;
import de.drarovio.confluence.plugins.util.XaltGalleryUtil;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.safety.Safelist;

@Path("/xalt-gallery-macro")
public class XaltGalleryMacro {
    @ComponentImport
    private PluginLicenseManager pluginLicenseManager;

    @ComponentImport
    private final PluginSettingsFactory pluginSettingsFactory;

    /**
     * Fetched from the container in the constructor rather than injected; read by getLocale.
     */
    private final LanguageManager languageManager;
    private GalleryService galleryService;
    private PictureRepository pictureRepository;
    private BootstrapManager bootstrapManager;
    private AttachmentManager attachmentManager;
    private ThumbnailManager thumbnailManager;
    private ConfluenceActionSupport confluenceActionSupport;
    private final ContentEntityManager contentEntityManager;

    @Inject
    public XaltGalleryMacro(GalleryService galleryService, PluginLicenseManager pluginLicenseManager,
                            PluginSettingsFactory pluginSettingsFactory,
                            @ComponentImport @Named("contentEntityManager") ContentEntityManager contentEntityManager) {
        this.pluginLicenseManager = pluginLicenseManager;
        this.galleryService = galleryService;
        this.pluginSettingsFactory = pluginSettingsFactory;
        this.contentEntityManager = contentEntityManager;
        languageManager = (LanguageManager)ContainerManager.getComponent("languageManager");
    }

    /**
     * Valid only when a license is installed and carries no error; no license at all gives false.
     */
    private boolean isLicenseOk(){
        if(pluginLicenseManager.getLicense().isDefined()){
            PluginLicense pluginLicense = pluginLicenseManager.getLicense().get();
            return !pluginLicense.getError().isDefined();

        }else{
            return false;
        }

    }

    /**
     * Uses REST to render the gallery macro template for the gallery with the given name.
     * The link to the page holding the gallery and the configured reference message are added
     * when available.
     *
     * @return rendered gallery macro
     * @throws Exception
     */
    @GET
    @Path("/getmacro")
    @Produces({MediaType.TEXT_HTML})
    public Response getMacro(@QueryParam("spaceKey") String spaceKey,
                             @QueryParam("pageId") Long pageId,
                             @QueryParam("galleryName") String galleryName,
                             @QueryParam("galleryType") String galleryType) throws Exception {

        // Starts from the default macro Velocity context, and the keys below are added to it.
        Map<String, Object> context = MacroUtils.defaultVelocityContext();

        Gallery gallery = null;
        // A blank name skips the lookup and leaves gallery null, which is still put into the
        // context.
        if (StringUtils.isNotBlank(galleryName))
        {
            gallery = galleryService.getGallery(XaltGalleryUtil.XALT_GALLERY_MACRO_KEY, galleryName);
        }

        boolean isGalleryPageIdExists = gallery != null && gallery.getPageId() != null;
        // The page stored with the gallery wins over the query's pageId. Example: a gallery stored
        // with page id "123" and requested with pageId=456 links to page 123. The query value is
        // used only when there is no gallery or it has no page id. A non-numeric stored id makes
        // Long.valueOf throw NumberFormatException out of the method.
        Long galleryPageId = isGalleryPageIdExists ? Long.valueOf(gallery.getPageId()) : pageId;
        if (galleryPageId != null)
        {
            final ContentEntityObject ceo = contentEntityManager.getById(galleryPageId);
            // A missing or deleted page adds no link, so galleryPostUrl is then absent from the
            // context.
            if (ceo != null) {
                if (!ceo.isDeleted()) {
                    context.put("galleryPostUrl", ceo.getUrlPath());
                }
            }
        }

        // Load Reference Message from Plugin Settings
        PluginSettings pluginSettings = pluginSettingsFactory.createGlobalSettings();
        String referenceMessage = (String) pluginSettings.get(GalleryConstants.PLUGIN_SETTINGS_KEY_REFERENCE_MESSAGE);
        if (StringUtils.isNotEmpty(referenceMessage))
        {
            // Newlines become br tags before cleaning, and the basic safelist keeps br. Example:
            // "line one\nline two" turns into "line one<br/>line two", so the break survives as
            // HTML.
            referenceMessage = referenceMessage.replace("\n", "<br/>");
		    referenceMessage = Jsoup.clean(referenceMessage, Safelist.basic());
            // Checked again because cleaning can leave nothing, such as a message made only of
            // disallowed markup; then referenceMessageHtml stays unset.
            if (StringUtils.isNotEmpty(referenceMessage))
            {
                context.put("referenceMessageHtml", referenceMessage);
            }
        }

        // Fixed to slideshow; the query's galleryType goes into the context separately and does
        // not change it.
        String displayType = "slideshow";

        context.put("isLicenseOk", this.isLicenseOk());
        context.put("displayType", displayType);
        context.put("edit",true);
        context.put("gallery", gallery);
        context.put("galleryType", galleryType);
        return Response.ok(VelocityUtils.getRenderedTemplate("xalt-gallery-macro.vm",context)).build();
    }

    /**
     * Joins the global default language and country with an underscore; for example, language "de"
     * and country "DE" give "de_DE".
     */
    private String getLocale(){
        String defaultLanguage = languageManager.getGlobalDefaultLanguage().getLanguage();
        String defaultCountry = languageManager.getGlobalDefaultLanguage().getCountry();

        return defaultLanguage+"_"+defaultCountry;

    }

    public void setConfluenceActionSupport(ConfluenceActionSupport confluenceActionSupport) {
        this.confluenceActionSupport = confluenceActionSupport;
    }

    public void setPictureRepository(PictureRepository pictureRepository) {
        this.pictureRepository = pictureRepository;
    }


    public void setBootstrapManager(BootstrapManager bootstrapManager) {
        this.bootstrapManager = bootstrapManager;
    }

    public void setAttachmentManager(AttachmentManager attachmentManager) {
        this.attachmentManager = attachmentManager;
    }

    public void setThumbnailManager(ThumbnailManager thumbnailManager) {
        this.thumbnailManager = thumbnailManager;
    }
}
