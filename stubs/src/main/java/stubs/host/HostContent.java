// Stand-in for Confluence's content store: pages, blog posts, drafts and their attachments,
// kept in memory.
package stubs.host;

import com.atlassian.confluence.core.ContentEntityManager;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.SaveContext;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.PageManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class HostContent implements ContentEntityManager, PageManager, AttachmentManager, LabelManager {
    private static final String DOWNLOAD_PREFIX = "/download/attachments/";
    private final AtomicLong ids = new AtomicLong(1000);
    /**
     * Pages, attachments and their bytes are held only in these maps and are lost when the process
     * ends, unlike Confluence, which keeps content in its database.
     */
    private final Map<Long, AbstractPage> pages = new ConcurrentHashMap<>();
    private final Map<Long, byte[]> data = new ConcurrentHashMap<>();

    public AbstractPage add(AbstractPage page) {
        page.setId(ids.incrementAndGet());
        pages.put(page.getId(), page);
        return page;
    }

    @Override
    public ContentEntityObject getById(long id) {
        return pages.get(id);
    }

    @Override
    public AbstractPage getAbstractPage(long id) {
        return pages.get(id);
    }

    /**
     * Uploads a file to a page: a new attachment, or new content for the one of that name.
     */
    public Attachment upload(ContentEntityObject page, String fileName, String mediaType, byte[] content) throws IOException {
        Attachment attachment = page.getAttachmentNamed(fileName);
        if (attachment == null) {
            attachment = new Attachment(fileName, mediaType, content.length, "");
            page.addAttachment(attachment);
        }
        saveAttachment(attachment, null, new ByteArrayInputStream(content), null);
        return attachment;
    }

    public byte[] getData(Attachment attachment) {
        return data.get(attachment.getId());
    }

    @Override
    public InputStream getAttachmentData(Attachment attachment) {
        return new ByteArrayInputStream(getData(attachment));
    }

    @Override
    public void saveAttachment(Attachment attachment, Attachment previousVersion, InputStream content, SaveContext saveContext) throws IOException {
        if (attachment.getId() == 0) {
            attachment.setId(ids.incrementAndGet());
        }
        // previousVersion and saveContext are ignored here: the new bytes replace the stored ones
        // under the same id and no earlier version is kept, unlike Confluence, which keeps the
        // earlier content as an older version of the attachment.
        byte[] bytes = content.readAllBytes();
        attachment.setFileSize(bytes.length);
        data.put(attachment.getId(), bytes);
    }

    @Override
    public void removeAttachmentWithoutNotifications(Attachment attachment) {
        attachment.getContainer().getAttachments().remove(attachment);
        data.remove(attachment.getId());
    }

    /**
     * Takes a path of the form /download/attachments/page id/file name, with or without the
     * context path before it and a query after it.
     */
    @Override
    public Optional<Attachment> findAttachmentForDownloadPath(String downloadPath) {
        int start = downloadPath == null ? -1 : downloadPath.indexOf(DOWNLOAD_PREFIX);
        if (start < 0) {
            return Optional.empty();
        }
        String[] parts = downloadPath.substring(start + DOWNLOAD_PREFIX.length()).split("[?]")[0].split("/", 2);
        ContentEntityObject page = parts.length == 2 && parts[0].matches("[0-9]+") ? pages.get(Long.valueOf(parts[0])) : null;
        return Optional.ofNullable(page == null ? null : page.getAttachmentNamed(URLDecoder.decode(parts[1].replace("+", "%2B"), StandardCharsets.UTF_8)));
    }

    @Override
    public void addLabel(ContentEntityObject content, Label label) {
        content.getLabels().add(label);
    }
}
