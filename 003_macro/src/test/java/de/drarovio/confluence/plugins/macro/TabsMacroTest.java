/*
 * Renders advanced-tabs pages through the stub host and checks the produced HTML for the given or
 * default display, width and name, the tab body and the licence notice.
 */
package de.drarovio.confluence.plugins.macro;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import stubs.host.HostClient;

class TabsMacroTest {

    @Test
    void tabsRenderTheirParametersDefaultsBodyAndLicenceNotice() throws Exception {
        try (HostClient client = new HostClient()) {
            String tab = HostClient.macro("tab", "tabName", "a", "<p>first tab</p>");
            // The tabs name is passed already escaped and must come out as the same &amp; text,
            // not escaped a second time.
            long page = client.createContent("page", HostClient.macro("advanced-tabs", "tabsName", "Tabs &amp; more", tab));
            String html = client.get("/host/content/" + page, null).body();

            assertTrue(html.contains("id=\"tab-97\" data-tab-name=\"a\"><p>first tab</p></div>"), html);
            assertTrue(html.contains("advanced-tabs-horizontal\" data-tabs-name=\"Tabs &amp; more\" style=\"width: 100%\"><div"), html);
            assertTrue(html.contains("no valid licence"), html);
        }
    }

    @Test
    void givenDisplayAndWidthReplaceTheDefaults() throws Exception {
        try (HostClient client = new HostClient()) {
            // No tabsName is given here, so the name attribute comes out empty while vertical
            // display and 50% width replace the defaults.
            String tabs = "<ac:structured-macro ac:name=\"advanced-tabs\"><ac:parameter ac:name=\"tabDisplay\">vertical</ac:parameter>"
                    + "<ac:parameter ac:name=\"tabContentWidth\">50%</ac:parameter></ac:structured-macro>";
            String html = client.get("/host/content/" + client.createContent("page", tabs), null).body();

            assertTrue(html.contains("advanced-tabs-vertical\" data-tabs-name=\"\" style=\"width: 50%\">"), html);
        }
    }
}
