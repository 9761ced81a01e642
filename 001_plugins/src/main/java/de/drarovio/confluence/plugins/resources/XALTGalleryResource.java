/*
 * Serves gallery data over REST under one fixed storage context. A GET reads a stored gallery,
 * merges its settings into one JSON map, and returns it only after a view-permission check. POST
 * and PUT build a gallery from the request body, pair it with the settings already stored under
 * the request's name, and save the two together. Reads are checked against the gallery's own page,
 * or against a page the caller names once that page is deleted or missing, or at application level
 * when the stored page id is not a number.
 */
package de.drarovio.confluence.plugins.resources;

import com.atlassian.confluence.core.ContentEntityManager;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugins.rest.api.security.annotation.AnonymousSiteAccess;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.drarovio.confluence.plugins.exception.DuplicateGalleryNameException;
import de.drarovio.confluence.plugins.model.Gallery;
import de.drarovio.confluence.plugins.model.GalleryRequest;
import de.drarovio.confluence.plugins.model.GallerySettings;
import de.drarovio.confluence.plugins.service.GalleryService;
import de.drarovio.confluence.plugins.util.XaltGalleryUtil;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides REST calls to get, add and update a gallery based on the passed galleryName.
 * Path: /xalt-gallery
 * <p>
 */
@Path("/xalt-gallery")
public class XALTGalleryResource {

    /**
     * Key passed to each gallery read, save, update and remove call in this class, so galleries
     * saved here are found only under it; settings lookups take the name alone.
     */
    private static final String GLOBAL_CONTEXT = "de.drarovio.confluence.plugins.advanced-gallery-macro.xalt-gallery";

    private static final Logger log = LoggerFactory.getLogger(XALTGalleryResource.class);
    private final GalleryService galleryService;
    private final PermissionManager permissionManager;
    private final ContentEntityManager contentEntityManager;

    @Inject
    public XALTGalleryResource(GalleryService galleryService, @ComponentImport PermissionManager permissionManager,
                               @ComponentImport @Named("contentEntityManager") ContentEntityManager contentEntityManager) {

        this.galleryService = galleryService;
        this.permissionManager = permissionManager;
        this.contentEntityManager = contentEntityManager;
    }

    /**
     * Uses REST to get JSON object of an Image Gallery from database service based on the gallery name.
     * Only Confluence users who can view the page where the gallery inserted can view it.
     * If the user cannot view the gallery, 401 will be the response.
     *
     * @param galleryName name of the gallery
     * @param pageId id of the page the gallery is viewed on
     * @return the gallery merged with its settings
     */
    @GET
    @Path("/{galleryName}")
    @Produces({MediaType.APPLICATION_JSON})
    @AnonymousSiteAccess
    public Response getGallery(@PathParam("galleryName") String galleryName, @QueryParam("pageId") String pageId) {

        // Read before any check; for an anonymous request this is null, and it goes to the
        // permission checks below as is.
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();

        if (StringUtils.isBlank(galleryName)) {
            return Response.status(Response.Status.BAD_REQUEST).build();
        }

        Gallery gallery = galleryService.getGallery(GLOBAL_CONTEXT, galleryName);
        GallerySettings setting = galleryService.getGallerySettings(galleryName);

        // A missing gallery answers 200 with an empty Gallery rather than an error, before any
        // permission check, so the client simply shows no pictures.
        if (gallery == null) {
            log.error("Gallery does not exist in database: " + galleryName + ". Returning blank gallery for no pictures.");
            return Response.ok(new Gallery()).build();
        }

        ObjectMapper objectMapper = new ObjectMapper();


        // Both objects are flattened to maps so settings sit beside gallery fields in one JSON
        // object; putAll runs second, so on a shared key the settings value wins.
        Map<String, Object> galleryMap = objectMapper.convertValue(gallery, Map.class);

        if (setting != null) {
            Map<String, Object> gallerySetting = objectMapper.convertValue(setting, Map.class);
            galleryMap.putAll(gallerySetting);
        }




        // NumberUtils.toLong gives 0 for a null or non-numeric stored id instead of throwing; a
        // page that is not found or is deleted marks the source gallery as deleted.
        ContentEntityObject galleryContentEntity = contentEntityManager.getById(NumberUtils.toLong(gallery.getPageId()));

        boolean isSourceGalleryDeleted = false;

        if (galleryContentEntity == null || galleryContentEntity.isDeleted()) {
            isSourceGalleryDeleted = true;
        }
         galleryMap.put("isSourceGalleryDeleted", isSourceGalleryDeleted);


        try {

            // Unlike the lookup above, parseLong throws on a non-numeric stored id, which sends
            // control to the application-level check in the catch block.
            Long convertedPageId = Long.parseLong(gallery.getPageId());

            // The page the caller names counts only once the gallery's own page is gone.
            if (isSourceGalleryDeleted && !gallery.getPageId().equals(pageId)) {
                // Example: stored id "100" is deleted and the caller passes pageId "200", so view
                // permission is checked on page 200; if page 100 still exists, page 100 is checked
                // whatever the caller sent. A null or non-numeric caller pageId here also throws
                // NumberFormatException.
                convertedPageId = Long.parseLong(pageId);
            }

            ContentEntityObject page = contentEntityManager.getById(convertedPageId);

            if (permissionManager.hasPermission(user, Permission.VIEW, page)) {

                return Response.ok(galleryMap).build();
            }

        } catch (NumberFormatException exception) {
            // Reached for a bad stored or caller page id alike; only application-wide view
            // permission then releases the gallery, otherwise the request falls through to 401.
            if (permissionManager.hasPermission(user, Permission.VIEW, PermissionManager.TARGET_APPLICATION)) {
                //Handle galleries that are not associated to any particular page
                return Response.ok(galleryMap).build();
            }
        }
        return Response.status(Response.Status.UNAUTHORIZED).build();
    }


    /**
     * Saves gallery json to the database service via a REST Call.
     *
     * @param galleryRequest the gallery to save
     * @return
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    public Response addGallery(GalleryRequest galleryRequest) {
        log.info("Adding gallery to DB");

        // The gallery comes from the request body, but the settings come from the store by the
        // requested name; only the mobile display flag is taken from the request.
        Gallery gallery = new Gallery.Builder(galleryRequest).build();
        GallerySettings setting = galleryService.getGallerySettings(galleryRequest.getName());
        setting.setDisplayPlainInMobile(galleryRequest.isDisplayPlainInMobile());
        // Reset on every save, so the stored settings mark the images as not scaled.
        setting.setImagesScaled(false);

        XaltGalleryUtil.checkAndSetGallerySize(gallery);

        try {
            galleryService.saveGalleryWithSettings(gallery, setting, GLOBAL_CONTEXT, gallery.getName());
        }
        catch (DuplicateGalleryNameException dgne) {
            // A name already used in this context answers 400; any other failure is logged and
            // answers 500.
            return Response.status(Response.Status.BAD_REQUEST).build();
        }
        catch (Exception e) {
            log.error("Error saving Gallery");
            log.error(e.getMessage());
            return Response.serverError().build();
        }

        log.info("Gallery saved!");
        return Response.ok().build();
    }

    /**
     * Updates the gallery stored as galleryName from the body; a different name in the body turns
     * the update into a rename.
     */
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Path("/{galleryName}")
    public Response updateGallery(GalleryRequest galleryRequest, @PathParam("galleryName") String galleryName) {
        Gallery gallery = new Gallery.Builder(galleryRequest).build();
        // Looked up by the new name from the body, not by the path name, so on a rename the
        // settings come from whatever is stored under the new name.
        GallerySettings setting = galleryService.getGallerySettings(galleryRequest.getName());
        setting.setDisplayPlainInMobile(galleryRequest.isDisplayPlainInMobile());
        setting.setImagesScaled(false);
        log.info("Updating gallery: " + gallery.getName());
        XaltGalleryUtil.checkAndSetGallerySize(gallery);



        try {
            // On a rename, the new entry is saved before the old one is removed, so if the save
            // throws, for example on a duplicate name, the old gallery stays in place.
            if (!galleryName.equals(gallery.getName())) {
                galleryService.saveGalleryWithSettings(gallery, setting, GLOBAL_CONTEXT, gallery.getName());
                galleryService.removeGalleryWithSetting(GLOBAL_CONTEXT, galleryName);
            }
            else {
                galleryService.updateGalleryWithSetting(gallery, setting, GLOBAL_CONTEXT, gallery.getName());
            }
        } catch (DuplicateGalleryNameException dgne) {
            return Response.status(Response.Status.BAD_REQUEST).build();
        } catch (Exception e) {
            log.error("Error updating Gallery");
            log.error(e.getMessage());
            return Response.serverError().build();
        }

        log.info("Gallery updated: " + gallery.getName());
        return Response.ok().build();
    }

}
