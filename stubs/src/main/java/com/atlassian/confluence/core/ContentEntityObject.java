// Stand-in for Confluence's own type: only what the plugins of this project call.
package com.atlassian.confluence.core;

import com.atlassian.confluence.content.ContentProperties;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.user.ConfluenceUser;

import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class ContentEntityObject {
    private long id;
    private String title;
    private String bodyAsString = "";
    private boolean deleted;
    private boolean draft;
    private ConfluenceUser creator;
    private final Date creationDate = new Date();
    private Date lastModificationDate = creationDate;
    private boolean minorEdit;
    private final ContentProperties properties = new ContentProperties();
    private final List<Attachment> attachments = new CopyOnWriteArrayList<>();
    private final List<Label> labels = new CopyOnWriteArrayList<>();

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getIdAsString() {
        return String.valueOf(id);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBodyAsString() {
        return bodyAsString;
    }

    public void setBodyAsString(String bodyAsString) {
        this.bodyAsString = bodyAsString;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public boolean isDraft() {
        return draft;
    }

    public void setDraft(boolean draft) {
        this.draft = draft;
    }

    /**
     * Gives /host/content/ plus the id for every kind of content, the route the test host serves,
     * whereas Confluence gives pages, blog posts and attachments their own view paths.
     */
    public String getUrlPath() {
        return "/host/content/" + id;
    }

    public ConfluenceUser getCreator() {
        return creator;
    }

    public void setCreator(ConfluenceUser creator) {
        this.creator = creator;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setLastModificationDate(Date lastModificationDate) {
        this.lastModificationDate = lastModificationDate;
    }

    public void setMinorEdit(boolean minorEdit) {
        this.minorEdit = minorEdit;
    }

    public ContentProperties getProperties() {
        return properties;
    }

    public List<Label> getLabels() {
        return labels;
    }

    /**
     * The attachments in the order they were added; the list is live.
     */
    public List<Attachment> getAttachments() {
        return attachments;
    }

    public Attachment getAttachmentNamed(String fileName) {
        return attachments.stream().filter(a -> a.getFileName().equals(fileName)).findFirst().orElse(null);
    }

    public void addAttachment(Attachment attachment) {
        attachment.setContainer(this);
        attachments.add(attachment);
    }
}
