// Stand-in for Confluence's own type: only what the plugins of this project call.
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.SaveContext;

import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;

public interface AttachmentManager {
    InputStream getAttachmentData(Attachment attachment);

    void saveAttachment(Attachment attachment, Attachment previousVersion, InputStream data, SaveContext saveContext) throws IOException;

    void removeAttachmentWithoutNotifications(Attachment attachment);

    Optional<Attachment> findAttachmentForDownloadPath(String downloadPath);
}
