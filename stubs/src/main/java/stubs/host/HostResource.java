// Stand-in for Confluence's own pages and services over HTTP: content, attachments, long-running
// tasks and forgot-password.
package stubs.host;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostCreateEvent;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostUpdateEvent;
import com.atlassian.confluence.event.events.content.page.PageCreateEvent;
import com.atlassian.confluence.event.events.content.page.PageUpdateEvent;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.util.longrunning.ConfluenceAbstractLongRunningTask;
import com.atlassian.plugins.rest.api.security.annotation.AnonymousSiteAccess;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@Path("/")
@Produces(MediaType.APPLICATION_JSON)
public class HostResource {
    private final HostContent content;
    private final HostServices services;
    private final HostUsers users;
    private final HostRenderer renderer;

    public HostResource(HostContent content, HostServices services, HostUsers users, HostRenderer renderer) {
        this.content = content;
        this.services = services;
        this.users = users;
        this.renderer = renderer;
    }

    /**
     * JSON of a page, blog post ("type": "blogpost") or draft ("draft": true).
     */
    public static class ContentRequest {
        public String type;
        public String title;
        public String body;
        public boolean draft;
    }

    @POST
    @Path("content")
    @Consumes(MediaType.APPLICATION_JSON)
    public Map<String, Object> create(ContentRequest request) {
        AbstractPage page = "blogpost".equals(request.type) ? new BlogPost() : new Page();
        page.setCreator(AuthenticatedUserThreadLocal.get());
        content.add(page);
        return save(page, request, true);
    }

    @PUT
    @Path("content/{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    public Map<String, Object> update(@PathParam("id") long id, ContentRequest request) {
        // The page is changed in place and no older version is kept, where Confluence stores each
        // edit as a new version of the content.
        return save(page(id), request, false);
    }

    @DELETE
    @Path("content/{id}")
    public Map<String, Object> delete(@PathParam("id") long id) {
        AbstractPage page = page(id);
        // Deleting only sets the flag on the stored object, so attachments and description calls
        // still find it, while view answers 404 from then on.
        page.setDeleted(true);
        return describe(page);
    }

    @GET
    @Path("content/{id}")
    @Produces(MediaType.TEXT_HTML)
    @AnonymousSiteAccess
    public String view(@PathParam("id") long id) throws MacroExecutionException {
        AbstractPage page = page(id);
        if (page.isDeleted()) {
            throw new NotFoundException();
        }
        // The result is the bare rendered body inside a minimal HTML shell, without the page
        // layout and theme that Confluence wraps around a page.
        return "<html><head><title>" + page.getTitle() + "</title></head><body>" + renderer.render(page.getBodyAsString()) + "</body></html>";
    }

    @POST
    @Path("content/{id}/attachments")
    @Consumes(MediaType.WILDCARD)
    public Map<String, Object> upload(@PathParam("id") long id, @QueryParam("name") String fileName,
                                      @HeaderParam("Content-Type") String mediaType, byte[] data) throws IOException {
        return describe(content.upload(page(id), fileName, mediaType, data));
    }

    @GET
    @Path("content/{id}/attachments")
    public List<Map<String, Object>> attachments(@PathParam("id") long id) {
        return page(id).getAttachments().stream().map(HostResource::describe).collect(Collectors.toList());
    }

    @GET
    @Path("tasks/{id}")
    public Map<String, Object> task(@PathParam("id") String id) {
        ConfluenceAbstractLongRunningTask task = services.getTask(id);
        if (task == null) {
            throw new NotFoundException();
        }
        Map<String, Object> status = new LinkedHashMap<>();
        status.put("name", task.getName());
        status.put("percentage", task.getProgressMeter().getPercentageComplete());
        status.put("status", task.getProgressMeter().getStatus());
        status.put("finished", task.isComplete());
        status.put("successful", task.isComplete() && task.getProgressMeter().isCompletedSuccessfully());
        return status;
    }

    @POST
    @Path("forgot-password")
    @AnonymousSiteAccess
    public void forgotPassword(@QueryParam("username") String username) {
        users.forgotPassword(username);
    }

    private AbstractPage page(long id) {
        AbstractPage page = content.getAbstractPage(id);
        if (page == null) {
            throw new NotFoundException();
        }
        return page;
    }

    /**
     * Stores title, body and draft state; unless the content is a draft, publishes its create or
     * update event.
     */
    private Map<String, Object> save(AbstractPage page, ContentRequest request, boolean created) {
        page.setTitle(request.title);
        page.setBodyAsString(request.body);
        page.setDraft(request.draft);
        if (!page.isDraft()) {
            if (page instanceof BlogPost) {
                services.publish(created ? new BlogPostCreateEvent((BlogPost) page) : new BlogPostUpdateEvent((BlogPost) page));
            } else {
                services.publish(created ? new PageCreateEvent((Page) page) : new PageUpdateEvent((Page) page));
            }
        }
        return describe(page);
    }

    private static Map<String, Object> describe(ContentEntityObject entity) {
        Map<String, Object> description = new LinkedHashMap<>();
        description.put("id", entity.getId());
        description.put("title", entity.getTitle());
        if (entity instanceof Attachment) {
            Attachment attachment = (Attachment) entity;
            description.put("fileSize", attachment.getFileSize());
            description.put("versionComment", attachment.getVersionComment());
            description.put("labels", attachment.getLabels().stream().map(Label::getDisplayTitle).collect(Collectors.toList()));
            description.put("hidden", attachment.getProperties().getLongProperty("HIDDEN", 0) == 1);
            description.put("downloadPath", attachment.getDownloadPath());
        } else {
            description.put("type", entity instanceof BlogPost ? "blogpost" : "page");
            description.put("draft", entity.isDraft());
            description.put("deleted", entity.isDeleted());
            description.put("urlPath", entity.getUrlPath());
        }
        return description;
    }
}
