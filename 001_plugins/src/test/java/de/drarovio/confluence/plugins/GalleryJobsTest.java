/*
 * Starts one HostClient for the whole class and closes it at the end. Each test creates its own
 * pages and gives its galleries names no other test uses. Helpers build gallery JSON, save and
 * read galleries over the plugin's REST paths, upload PNG attachments and find them by title.
 * Scaling runs in the background, so tests that scale poll with await until the stored gallery or
 * task shows the expected state before asserting. The last test calls ThumbnailResizer directly,
 * on local files and on a download from the host.
 */
package de.drarovio.confluence.plugins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static stubs.host.HostClient.await;
import static stubs.host.HostClient.macro;
import static stubs.host.HostClient.png;
import static stubs.host.HostClient.tree;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.drarovio.confluence.plugins.util.ThumbnailResizer;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.host.HostClient;

/**
 * The gallery plugin's jobs, driven over HTTP against the host that loads the plugin.
 */
class GalleryJobsTest {
    /**
     * Base path of the plugin's REST resources; every plugin call below is built on it.
     */
    private static final String REST = "/rest/xalt-gallery/1.0";
    /**
     * This user agent contains words that MobileUtils' case-insensitive pattern matches, so pages
     * fetched with it are treated as mobile.
     */
    private static final String MOBILE = "Mozilla/5.0 (iPhone; CPU iPhone OS 17_0 like Mac OS X) Mobile/15E148";
    private static HostClient client;

    @BeforeAll
    static void startHost() throws Exception {
        client = new HostClient();
    }

    @AfterAll
    static void stopHost() throws Exception {
        client.close();
    }

    /**
     * Builds a gallery's JSON with pageId as a string and one picture per file, whose id and
     * fileName are the file name. For example, gallery("g", 7, "small", "a.png") gives one picture
     * linking to /download/attachments/7/a.png. The display type is always slideshow.
     */
    private static String gallery(String name, long pageId, String size, String... files) {
        ObjectNode gallery = HostClient.JSON.createObjectNode().put("name", name).put("pageId", String.valueOf(pageId))
                .put("gallerySize", size).put("displayType", "slideshow");
        ArrayNode pictures = gallery.putArray("pictures");
        for (String file : files) {
            pictures.addObject().put("id", file).put("fileName", file).put("linkDownload", "/download/attachments/" + pageId + "/" + file);
        }
        return gallery.toString();
    }

    /**
     * An empty path with POST creates a gallery; "/name" with PUT updates the gallery of that
     * name. Saves always go as admin.
     */
    private static HttpResponse<String> save(String method, String path, String json) throws Exception {
        return client.json(method, REST + "/xalt-gallery" + path, "admin", json);
    }

    /**
     * pageId is an Object so a test can pass "none". A null user reads without signing in, which
     * the 401 checks rely on.
     */
    private static JsonNode read(String name, Object pageId, String user) throws Exception {
        return tree(client.get(REST + "/xalt-gallery/" + name + "?pageId=" + pageId, user));
    }

    /**
     * The status is asserted here so a failed upload stops the test before any gallery refers to
     * the file.
     */
    private static void upload(long page, String name, byte[] image) throws Exception {
        assertEquals(200, client.send("POST", "/host/content/" + page + "/attachments?name=" + name, "admin", "image/png", image).statusCode());
    }

    /**
     * Scans the page's attachments for an exact title match and returns null when none matches,
     * which the check for an unscaled picture uses.
     */
    private static JsonNode attachment(long page, String title) throws Exception {
        for (JsonNode attachment : tree(client.get("/host/content/" + page + "/attachments", "admin"))) {
            if (attachment.get("title").asText().equals(title)) {
                return attachment;
            }
        }
        return null;
    }

    private static BufferedImage image(byte[] data) throws IOException {
        // ImageIO.read gives null for data it cannot decode, so a later getWidth would fail with a
        // NullPointerException.
        return ImageIO.read(new ByteArrayInputStream(data));
    }

    private static void awaitScaled(String name, long page) throws InterruptedException {
        awaitGallery(name, page, gallery -> gallery.get("imagesScaled").asBoolean());
    }

    /**
     * Reads the gallery without signing in on each poll. read's checked exceptions are rethrown
     * unchecked, so the lambda declares none.
     */
    private static void awaitGallery(String name, long page, Predicate<JsonNode> condition) throws InterruptedException {
        await(() -> {
            try {
                return condition.test(read(name, page, null));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    @Test
    void createGalleryStoresItWithNormalisedSizeAndRefusesItsNameTwice() throws Exception {
        long page = client.createContent("page", "<p>gallery</p>");
        // Saving as medium stores width 900 and height 600 as strings, and a new gallery starts
        // unscaled.
        assertEquals(200, save("POST", "", gallery("created", page, "medium")).statusCode());

        JsonNode stored = read("created", page, null);
        assertEquals("900", stored.get("galleryWidth").asText());
        assertEquals("600", stored.get("galleryHeight").asText());
        assertFalse(stored.get("imagesScaled").asBoolean());
        // A second create under a taken name is refused with 400, whatever its size.
        assertEquals(400, save("POST", "", gallery("created", page, "small")).statusCode());
        // Without a name the save fails with 500, not with a 400.
        assertEquals(500, save("POST", "", "{\"pageId\":\"" + page + "\",\"gallerySize\":\"small\",\"pictures\":[]}").statusCode(), "a failed save");
    }

    @Test
    void readGalleryChecksNameAndPermission() throws Exception {
        long page = client.createContent("page", "<p>gallery</p>");
        save("POST", "", gallery("readable", page, "small"));

        // A name of one space (%20) is blank and refused with 400.
        assertEquals(400, client.get(REST + "/xalt-gallery/%20?pageId=" + page, null).statusCode());
        // An unknown name still answers, with a null name, rather than with an error status.
        assertTrue(read("unknown", page, null).get("name").isNull());
        JsonNode stored = read("readable", page, null);
        assertEquals("readable", stored.get("name").asText());
        assertFalse(stored.get("isSourceGalleryDeleted").asBoolean());
        // While the gallery's page stands, its permission counts, not that of the page named.
        long other = client.createContent("page", "<p>other</p>");
        client.send("DELETE", "/host/content/" + other, "admin", null, null);
        assertEquals(200, client.get(REST + "/xalt-gallery/readable?pageId=" + other, null).statusCode());
        // A gallery tied to no page asks for the application: signed-in users only.
        save("POST", "", ((ObjectNode) HostClient.JSON.readTree(gallery("loose", page, "small"))).put("pageId", "none").toString());
        // Only pageId was switched to "none", so this gallery is tied to no page while its
        // pictures stay the same; a read without signing in gets 401.
        assertEquals(401, client.get(REST + "/xalt-gallery/loose?pageId=" + page, null).statusCode());
        // A signed-in user can read it, flagged as having lost its source page.
        assertTrue(read("loose", page, "user").get("isSourceGalleryDeleted").asBoolean());

        client.send("DELETE", "/host/content/" + page, "admin", null, null);
        // Once the gallery's own page is gone, reads without signing in are refused with 401. A
        // signed-in read with pageId none shows the source as deleted.
        assertEquals(401, client.get(REST + "/xalt-gallery/readable?pageId=" + page, null).statusCode());
        assertTrue(read("readable", "none", "user").get("isSourceGalleryDeleted").asBoolean());
    }

    @Test
    void updateGalleryKeepsOrRenamesIt() throws Exception {
        long page = client.createContent("page", "<p>gallery</p>");
        save("POST", "", gallery("before", page, "small"));
        save("POST", "", gallery("taken", page, "small"));

        // Updating under the same name applies the new size: large gives width 1200.
        assertEquals(200, save("PUT", "/before", gallery("before", page, "large")).statusCode());
        assertEquals("1200", read("before", page, null).get("galleryWidth").asText());
        // A body naming a different gallery than the path renames it, and the old name then reads
        // as unknown.
        assertEquals(200, save("PUT", "/before", gallery("after", page, "large")).statusCode());
        assertEquals("after", read("after", page, null).get("name").asText());
        assertTrue(read("before", page, null).get("name").isNull());
        // Renaming onto a name already taken in the context is refused with 400.
        assertEquals(400, save("PUT", "/after", gallery("taken", page, "large")).statusCode());
        // As on create, a body without a name fails with 500.
        assertEquals(500, save("PUT", "/after", "{\"pageId\":\"" + page + "\",\"gallerySize\":\"small\",\"pictures\":[]}").statusCode(), "a failed save");
    }

    @Test
    void galleryMacroRendersTheViewOnDesktopAndPlainHtmlOnMobile() throws Exception {
        // The page holds an xalt-gallery macro naming the gallery saved next.
        long page = client.createContent("page", macro("xalt-gallery", "galleryName", "macro", null));
        save("POST", "", gallery("macro", page, "small", "a&b.png"));

        // A desktop user agent gets the full view's div carrying the gallery name.
        String desktop = client.get("/host/content/" + page, null, "User-Agent", "Mozilla/5.0 (X11; Linux x86_64) Firefox/120.0").body();
        assertTrue(desktop.contains("<div class=\"xalt-gallery\" data-gallery-name=\"macro\""), desktop);
        String mobile = client.get("/host/content/" + page, null, "User-Agent", MOBILE).body();
        // The mobile agent gets MobileService's plain HTML. With no scaled copy, the download link
        // is the source, and the & is escaped in both attributes.
        assertTrue(mobile.contains("<img src=\"/download/attachments/" + page + "/a&amp;b.png\" alt=\"a&amp;b.png\"/>"), mobile);
    }

    @Test
    void masonryMacroRendersTheViewForMobileClientsToo() throws Exception {
        // No gallery named masonry is saved, yet the masonry macro still renders its view div for
        // a mobile agent.
        long page = client.createContent("page", macro("xalt-gallery-masonry", "galleryName", "masonry", null));

        String mobile = client.get("/host/content/" + page, null, "User-Agent", MOBILE).body();
        assertTrue(mobile.contains("<div class=\"xalt-gallery\" data-gallery-name=\"masonry\""), mobile);
    }

    @Test
    void macroEditorFormShowsGalleryPageReferenceMessageAndLicence() throws Exception {
        long page = client.createContent("page", "<p>gallery</p>");
        save("POST", "", gallery("editor", page, "small", "pic.png"));
        // The message holds markup that sanitising keeps, so the form must show it unchanged.
        client.json("POST", REST + "/admin-config/update-reference-config", "admin", "{\"referenceMessage\":\"Photos: <i>ACME</i>\"}");

        // The editor form is fetched by a signed-in user who is not admin, with space, page,
        // gallery and type in the query.
        HttpResponse<String> form = client.get(REST + "/xalt-gallery-macro/getmacro?spaceKey=S&pageId=" + page + "&galleryName=editor&galleryType=masonry", "user");
        assertEquals(200, form.statusCode());
        // The form carries the requested type, each picture's file name, a link to the gallery's
        // page, the reference message and a licence notice.
        assertTrue(form.body().contains("data-gallery-type=\"masonry\""), form.body());
        assertTrue(form.body().contains("data-file-name=\"pic.png\""), form.body());
        assertTrue(form.body().contains("href=\"/host/content/" + page + "\""), form.body());
        assertTrue(form.body().contains("Photos: <i>ACME</i>"), form.body());
        assertTrue(form.body().contains("no valid licence"), form.body());
    }

    @Test
    void referenceMessageIsSanitisedAndForSystemAdministratorsOnly() throws Exception {
        String request = "{\"referenceMessage\":\"<b>Credit</b><script>alert(1)</script>\"}";
        // A plain user can neither set nor read the message.
        assertEquals(401, client.json("POST", REST + "/admin-config/update-reference-config", "user", request).statusCode());
        assertEquals(401, client.get(REST + "/admin-config/get-reference-config", "user").statusCode());

        HttpResponse<String> update = client.json("POST", REST + "/admin-config/update-reference-config", "admin", request);
        // The script element is dropped and the bold markup kept, both in the answer and in a
        // later read.
        assertEquals("<b>Credit</b>", tree(update).get("referenceMessage").asText());
        assertEquals("<b>Credit</b>", tree(client.get(REST + "/admin-config/get-reference-config", "admin")).get("referenceMessage").asText());
    }

    @Test
    void rescaleTaskScalesEveryGalleryAndCompletes() throws Exception {
        long page = client.createContent("page", "<p>gallery</p>");
        // 1600×1000 is wider than the medium width of 900, so the task has something to scale.
        upload(page, "wide.png", png(1600, 1000));
        save("POST", "", gallery("rescaled", page, "medium", "wide.png"));

        // Starting the task needs an administrator; the admin's answer carries the task id under
        // taskID.id.
        assertEquals(401, client.json("PUT", REST + "/admin-config/rescale", "user", null).statusCode());
        String taskId = tree(client.json("PUT", REST + "/admin-config/rescale", "admin", null)).get("taskID").get("id").asText();
        // Polls the host's task record until it reports finished.
        await(() -> {
            try {
                return tree(client.get("/host/tasks/" + taskId, "admin")).get("finished").asBoolean();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        JsonNode task = tree(client.get("/host/tasks/" + taskId, "admin"));
        assertEquals(100, task.get("percentage").asInt());
        // The status is compared with the plugin's message key for a completed run, not with
        // translated text.
        assertEquals("xalt-advanced-gallery-configuration.re-scale.task.progress.completed", task.get("status").asText());
        assertTrue(task.get("successful").asBoolean());
        // The scaled link is URL-encoded: the spaces in the copy's title appear as %20.
        assertTrue(read("rescaled", page, null).get("pictures").get(0).get("scaledImageURL").asText().contains("scaled%20gallery%20image"));
    }

    @Test
    void scaleGalleryMakesHiddenLabelledCopiesOfPicturesThatDoNotFit() throws Exception {
        long page = client.createContent("page", "<p>gallery</p>");
        // These three pictures go into a medium gallery (900×600): a wide one, a tall one and one
        // that already fits.
        upload(page, "wide.png", png(2000, 1500));
        upload(page, "tall.png", png(1000, 1600));
        upload(page, "small.png", png(300, 200));
        save("POST", "", gallery("scaled", page, "medium", "wide.png", "tall.png", "small.png"));

        // An empty gallery name is refused with 400.
        assertEquals(400, client.send("POST", REST + "/scale-image/gallery?galleryName=", "admin", null, null).statusCode());
        assertEquals(200, client.send("POST", REST + "/scale-image/gallery?galleryName=scaled", "admin", null, null).statusCode());
        // Scaling goes on after the 200 answer, so the test waits for imagesScaled.
        awaitScaled("scaled", page);

        // Copies are hidden attachments labelled xalt-gallery-scale and named after the original
        // plus a size suffix.
        JsonNode half = attachment(page, "wide.png scaled gallery image (half-size).png");
        assertTrue(half.get("hidden").asBoolean());
        assertEquals("xalt-gallery-scale", half.get("labels").get(0).asText());
        // 600 is what fitting 2000×1500 into 900×600 gives: the smaller factor, min(0.45, 0.4) =
        // 0.4, yields 800×600. The 2x copy has twice that height, 1200.
        assertEquals(600, image(client.download(half.get("downloadPath").asText())).getHeight());
        assertEquals(1200, image(client.download(attachment(page, "wide.png scaled gallery image (half-2x-size).png").get("downloadPath").asText())).getHeight());
        // The tall picture gets a portrait copy of height 900 instead.
        assertEquals(900, image(client.download(attachment(page, "tall.png scaled gallery image (half-portrait-size).png").get("downloadPath").asText())).getHeight());

        JsonNode stored = read("scaled", page, null);
        JsonNode wide = stored.get("pictures").get(0);
        // The stored picture points at the half-size copy and keeps the original's size.
        assertEquals(half.get("downloadPath").asText(), wide.get("scaledImageURL").asText());
        assertEquals(2000, wide.get("originalWidth").asInt());
        assertEquals(1500, wide.get("originalHeight").asInt());
        JsonNode small = stored.get("pictures").get(2);
        // The 300×200 picture fits, so it gets no copy and no scaled link, though its size is
        // still recorded.
        assertTrue(small.get("scaledImageURL").isNull());
        assertEquals(300, small.get("originalWidth").asInt());
        assertNull(attachment(page, "small.png scaled gallery image (half-size).png"));
        // scalingImages is back to false once the run ends.
        assertFalse(stored.get("scalingImages").asBoolean());
    }

    @Test
    void staleScaledCopyIsMadeAgainWhenTheOriginalChanges() throws Exception {
        long page = client.createContent("page", "<p>gallery</p>");
        upload(page, "photo.png", png(2000, 1500));
        save("POST", "", gallery("stale", page, "medium", "photo.png"));
        client.send("POST", REST + "/scale-image/gallery?galleryName=stale", "admin", null, null);
        awaitScaled("stale", page);

        byte[] changed = png(2400, 1200);
        // Uploading under the same name changes the original to 2400×1200.
        upload(page, "photo.png", changed);
        save("PUT", "/stale", gallery("stale", page, "medium", "photo.png"));
        client.send("POST", REST + "/scale-image/gallery?galleryName=stale", "admin", null, null);
        awaitScaled("stale", page);

        JsonNode half = attachment(page, "photo.png scaled gallery image (half-size).png");
        // The half-size copy was made again. Its version comment names the new original's byte
        // count, and fitting 2400×1200 into 900×600, with factor min(0.375, 0.5) = 0.375, gives
        // the 900×450 checked below.
        assertTrue(half.get("versionComment").asText().contains("(" + changed.length + " bytes)"), half.toString());
        BufferedImage copy = image(client.download(half.get("downloadPath").asText()));
        assertEquals(900, copy.getWidth());
        assertEquals(450, copy.getHeight());
    }

    @Test
    void cropOnTheServerKeepsTheRegionAndScalesThePictureAgain() throws Exception {
        long page = client.createContent("page", "<p>gallery</p>");
        upload(page, "crop.png", png(2000, 1500));
        save("POST", "", gallery("cropped", page, "medium", "crop.png"));

        // The region starts left of the picture (x = -40), yet the result below is the full
        // 1000×800.
        String region = "{\"x\":-40,\"y\":100,\"width\":1000,\"height\":800}";
        HttpResponse<String> response = client.json("POST", REST + "/scale-image/crop?attachmentName=crop.png&pageId=" + page + "&galleryName=cropped", "admin", region);
        // The answer names the cropped attachment and its page.
        assertEquals("crop.png", tree(response).get("forTitle").asText());
        assertEquals(page, tree(response).get("forContentId").asLong());
        BufferedImage cropped = image(client.download("/download/attachments/" + page + "/crop.png"));
        assertEquals(1000, cropped.getWidth());
        assertEquals(800, cropped.getHeight());
        // After the crop the gallery gets a half-size copy, which shows the picture was scaled
        // again.
        awaitGallery("cropped", page, gallery -> gallery.get("pictures").get(0).get("scaledImageURL").asText().contains("half-size"));

        // An unknown attachment gets 200 with an empty body, not an error status.
        HttpResponse<String> unknown = client.json("POST", REST + "/scale-image/crop?attachmentName=none.png&pageId=" + page, "admin", region);
        assertEquals(200, unknown.statusCode());
        assertEquals("", unknown.body());

        // No image writer for the extension: the original stays as it was.
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A JPEG is written and uploaded under the .jfif extension.
        ImageIO.write(image(png(1200, 900)), "jpg", jpeg);
        upload(page, "photo.jfif", jpeg.toByteArray());
        HttpResponse<String> unwritable = client.json("POST", REST + "/scale-image/crop?attachmentName=photo.jfif&pageId=" + page, "admin", region);
        assertEquals("", unwritable.body());
        assertEquals(1200, image(client.download("/download/attachments/" + page + "/photo.jfif")).getWidth());
    }

    @Test
    void croppedUploadReplacesTheAttachmentAndScalesThePictureAgain() throws Exception {
        long page = client.createContent("page", "<p>gallery</p>");
        upload(page, "edit.png", png(400, 300));
        save("POST", "", gallery("edited", page, "medium", "edit.png"));

        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The multipart body is built by hand: boundary "part", one croppedImage field holding a
        // PNG file, CRLF line ends as the format needs, and a closing --part-- line.
        body.write(("--part\r\nContent-Disposition: form-data; name=\"croppedImage\"; filename=\"edit.png\"\r\n"
                + "Content-Type: image/png\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(png(1200, 1000));
        body.write("\r\n--part--\r\n".getBytes(StandardCharsets.UTF_8));
        // Unlike crop, crop-v2 takes the finished image rather than a region.
        HttpResponse<String> response = client.send("POST", REST + "/scale-image/crop-v2?attachmentName=edit.png&pageId=" + page + "&galleryName=edited",
                "admin", "multipart/form-data; boundary=part", body.toByteArray());

        assertEquals("edit.png", tree(response).get("forTitle").asText());
        // The 400×300 attachment now downloads as the uploaded 1200×1000 image.
        assertEquals(1200, image(client.download("/download/attachments/" + page + "/edit.png")).getWidth());
        awaitGallery("edited", page, gallery -> gallery.get("pictures").get(0).get("scaledImageURL").asText().contains("half-size"));
    }

    @Test
    void publishMovesTheGalleryOnlyOnceItsOwnerIsGone() throws Exception {
        String body = macro("xalt-gallery", "galleryName", "moving", null);
        long owner = client.createContent("page", body);
        ObjectNode request = (ObjectNode) HostClient.JSON.readTree(gallery("moving", owner, "medium", "move.png"));
        // The gallery is saved as coming from a draft and is tied to the owner page.
        save("POST", "", request.put("savedFromDraft", true).toString());

        long post = client.createContent("blogpost", body);
        // A blog post holding the same macro does not take the gallery while its owner page
        // exists.
        assertEquals(String.valueOf(owner), read("moving", owner, null).get("pageId").asText());

        // The picture exists only on the post, where the moved gallery's links and scaled copy
        // must point.
        upload(post, "move.png", png(2000, 1500));
        client.send("DELETE", "/host/content/" + owner, "admin", null, null);
        // Updating the post after the owner is deleted moves the gallery to it; scaling then runs
        // in the background.
        client.json("PUT", "/host/content/" + post, "admin", HostClient.JSON.createObjectNode().put("type", "blogpost").put("body", body).toString());
        awaitScaled("moving", post);

        JsonNode moved = read("moving", post, null);
        assertEquals(String.valueOf(post), moved.get("pageId").asText());
        // After the move the draft flag is cleared, and the picture's link, content id and scaled
        // copy all point at the post.
        assertFalse(moved.get("savedFromDraft").asBoolean());
        JsonNode picture = moved.get("pictures").get(0);
        assertEquals("/download/attachments/" + post + "/move.png", picture.get("linkDownload").asText());
        assertEquals(String.valueOf(post), picture.get("contentId").asText());
        assertTrue(picture.get("scaledImageURL").asText().startsWith("/download/attachments/" + post + "/move.png%20scaled"));
    }

    @Test
    void adminScreensShowTheirViews() throws Exception {
        // Both admin screens render their headings for an administrator.
        HttpResponse<String> configuration = client.get("/admin/plugins/xalt-gallery/configuration.action", "admin");
        assertEquals(200, configuration.statusCode());
        assertTrue(configuration.body().contains("<h1>Advanced Image Gallery configuration</h1>"));
        HttpResponse<String> reference = client.get("/admin/plugins/xalt-gallery/reference-configuration.action", "admin");
        assertTrue(reference.body().contains("<h1>Advanced Image Gallery reference message</h1>"));
    }

    @Test
    void thumbnailResizerResizesFilesAndDownloads() throws Exception {
        Path file = Files.createTempFile("thumbnail", ".png");
        Files.write(file, png(400, 300));
        // Resizes the file in place to exactly 40×20, not keeping the 4:3 ratio of 400×300.
        ThumbnailResizer.resize(file.toString(), 40, 20);
        BufferedImage resized = ImageIO.read(file.toFile());
        assertEquals(40, resized.getWidth());
        assertEquals(20, resized.getHeight());

        // A grey PNG with alpha decodes to a custom image type.
        ComponentColorModel greyAlpha = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY), true, false, Transparency.TRANSLUCENT, DataBuffer.TYPE_BYTE);
        ImageIO.write(new BufferedImage(greyAlpha, greyAlpha.createCompatibleWritableRaster(400, 300), false, null), "png", file.toFile());
        // Resizing must cope with this image type as well as the plain one.
        ThumbnailResizer.resize(file.toString(), 40, 20);
        assertEquals(40, ImageIO.read(file.toFile()).getWidth());

        long page = client.createContent("page", "<p>pictures</p>");
        upload(page, "remote.png", png(400, 300));
        File out = Files.createTempFile("downloaded", ".png").toFile();
        // Downloads from the host over HTTP and writes the result to another file; a factor of
        // 0.25 turns 400×300 into 100×75.
        ThumbnailResizer.resize("http://127.0.0.1:" + client.host.getPort() + "/download/attachments/" + page + "/remote.png", out.getPath(), 0.25, "test", "session");
        BufferedImage downloaded = ImageIO.read(out);
        assertEquals(100, downloaded.getWidth());
        assertEquals(75, downloaded.getHeight());
    }
}
