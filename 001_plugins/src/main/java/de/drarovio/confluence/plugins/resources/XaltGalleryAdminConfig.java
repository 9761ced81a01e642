/*
 * Exposes three REST calls for system administrators only. One starts a background task that
 * rescales gallery images and returns its task id. The other two read and write a reference
 * message kept in global plugin settings. Each call first checks that the remote user is a system
 * admin and answers 401 otherwise, and the message is passed through Jsoup's basic safelist before
 * it is stored.
 */
package de.drarovio.confluence.plugins.resources;

import com.atlassian.confluence.api.model.longtasks.LongTaskId;
import com.atlassian.confluence.util.longrunning.LongRunningTaskId;
import com.atlassian.confluence.util.longrunning.LongRunningTaskManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;

import de.drarovio.confluence.plugins.api.GalleryReScaleLongRunningTask;
import de.drarovio.confluence.plugins.model.GalleryConstants;
import de.drarovio.confluence.plugins.model.UpdateReferenceConfigRequest;
import de.drarovio.confluence.plugins.service.GalleryService;
import de.drarovio.confluence.plugins.transaction.ScaleImageTransaction;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.jsoup.Jsoup;
import org.jsoup.safety.Safelist;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/admin-config")
public class XaltGalleryAdminConfig {

	private final Logger log = LoggerFactory.getLogger(XaltGalleryAdminConfig.class);

    @ComponentImport
    private final UserManager userManager;

    @ComponentImport
    private final TransactionTemplate transactionTemplate;

    @ComponentImport
    private final LongRunningTaskManager longRunningTaskManager;

    @ComponentImport
    private final PluginSettingsFactory pluginSettingsFactory;

    private final GalleryService galleryService;

    /**
     * Handed, with the transaction template and gallery service, to the rescale task started by
     * the rescale call.
     */
    private final ScaleImageTransaction scaleImageTransaction;


    @Inject
    public XaltGalleryAdminConfig(UserManager userManager, TransactionTemplate transactionTemplate, GalleryService galleryService, ScaleImageTransaction scaleImageTransaction, LongRunningTaskManager longRunningTaskManager, PluginSettingsFactory pluginSettingsFactory) {
    	this.userManager = userManager;
        this.transactionTemplate = transactionTemplate;
        this.galleryService = galleryService;
        this.scaleImageTransaction = scaleImageTransaction;
        this.longRunningTaskManager = longRunningTaskManager;
        this.pluginSettingsFactory = pluginSettingsFactory;
    }

	@PUT
	@Path("/rescale")
	@Produces({MediaType.APPLICATION_JSON})
	public Response post(@Context HttpServletRequest req) {

		// Resolved from the servlet request here, while the two reference-config calls use the
		// no-argument getRemoteUser.
		UserProfile userProfile = userManager.getRemoteUser(req);

		if (userProfile == null || !userManager.isSystemAdmin(userProfile.getUserKey())) {
			return Response.status(Status.UNAUTHORIZED).build();
		}

        GalleryReScaleLongRunningTask galleryReScaleTask = new GalleryReScaleLongRunningTask(galleryService, transactionTemplate, scaleImageTransaction);
        // The task runs outside this request; the call returns as soon as the task starts, with
        // the task id in the JSON body under taskID.
        LongRunningTaskId taskID = longRunningTaskManager.startLongRunningTask(null, galleryReScaleTask);

        Map<String, LongTaskId> responseMap = new HashMap<>();
        responseMap.put("taskID", taskID.asLongTaskId());

		return Response.ok(Collections.unmodifiableMap(responseMap)).build();
	}

	@GET
	@Path("/get-reference-config")
	@Produces({MediaType.APPLICATION_JSON})
	public Response getReferenceConfig() {

		UserKey userkey = userManager.getRemoteUser().getUserKey();

		if (userkey == null || !userManager.isSystemAdmin(userkey)) {
			return Response.status(Status.UNAUTHORIZED).build();
		}

		PluginSettings pluginSettings = pluginSettingsFactory.createGlobalSettings();
		// A message that was never stored reads as null, so the map then holds null under
		// referenceMessage.
		String referenceMessage = (String) pluginSettings.get(GalleryConstants.PLUGIN_SETTINGS_KEY_REFERENCE_MESSAGE);
		Map<String, String> responseMap = new HashMap<String, String>();
		responseMap.put("referenceMessage", referenceMessage);

		return Response.ok(responseMap).build();
	}

	@POST
	@Path("/update-reference-config")
	@Produces({MediaType.APPLICATION_JSON})
	public Response updateReferenceConfig(UpdateReferenceConfigRequest updateReferenceConfigRequest) {

		UserKey userkey = userManager.getRemoteUser().getUserKey();

		if (userkey == null || !userManager.isSystemAdmin(userkey)) {
			return Response.status(Status.UNAUTHORIZED).build();
		}

		// Tags and attributes outside Jsoup's basic safelist are stripped before storage, so the
		// stored value is already cleaned when the macro reads it.
		String referenceMessageSanitized = Jsoup.clean(updateReferenceConfigRequest.getReferenceMessage(), Safelist.basic());
		PluginSettings pluginSettings = pluginSettingsFactory.createGlobalSettings();
		pluginSettings.put(GalleryConstants.PLUGIN_SETTINGS_KEY_REFERENCE_MESSAGE, referenceMessageSanitized);
		// The request object is echoed back carrying the sanitized text, so the caller sees the
		// value actually stored rather than the one it sent.
		updateReferenceConfigRequest.setReferenceMessage(referenceMessageSanitized);

		return Response.ok(updateReferenceConfigRequest).build();
	}


}
