// Stand-in for Confluence's own type: only what the plugins of this project call.
package com.atlassian.plugins.rest.api.multipart;

import java.io.IOException;
import java.io.InputStream;

public interface FilePart {
    InputStream getInputStream() throws IOException;
}
