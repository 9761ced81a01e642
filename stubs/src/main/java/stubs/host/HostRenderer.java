// Stand-in for Confluence's storage-format handling: finds the macros of a body and renders a
// page with the macro modules of the loaded plugins.
package stubs.host;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.MacroDefinitionHandler;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.renderer.RenderContext;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.TextNode;
import org.jsoup.parser.Parser;

public class HostRenderer implements XhtmlContent {
    private static final String MACRO = "ac|structured-macro";
    private final Map<String, Macro> macros = new ConcurrentHashMap<>();

    public void addMacro(String name, Macro macro) {
        macros.put(name, macro);
    }

    @Override
    public void handleMacroDefinitions(String storageFormat, ConversionContext context, MacroDefinitionHandler handler) {
        // Nested macros are reported here too, since the selector matches at any depth, and each
        // definition carries only its name and parameters; the context argument is not used.
        for (Element macro : parse(storageFormat).select(MACRO)) {
            handler.handle(new MacroDefinition(macro.attr("ac:name"), parameters(macro)));
        }
    }

    /**
     * Renders a storage-format body: each macro by the module of its name, its rich-text body
     * rendered first. A macro that no plugin offers renders as nothing.
     */
    public String render(String storageFormat) throws MacroExecutionException {
        Document document = parse(storageFormat);
        List<String> outputs = new ArrayList<>();
        for (Element element : document.select(MACRO)) {
            if (element.parents().is(MACRO)) {
                continue;
            }
            Element body = element.children().stream().filter(child -> child.tagName().equals("ac:rich-text-body")).findFirst().orElse(null);
            String renderedBody = body == null ? "" : render(body.html());
            Macro macro = macros.get(element.attr("ac:name"));
            // Each macro gets a fresh context tied to no page, where Confluence passes the
            // conversion context of the page being rendered.
            String output = macro == null ? "" : macro.execute(parameters(element), renderedBody, new DefaultConversionContext(new RenderContext()));
            element.replaceWith(new TextNode("\uE000" + outputs.size() + "\uE001"));
            outputs.add(output);
        }
        String html = document.html();
        for (int i = 0; i < outputs.size(); i++) {
            html = html.replace("\uE000" + i + "\uE001", outputs.get(i));
        }
        return html;
    }

    private static Document parse(String storageFormat) {
        Document document = Jsoup.parse(storageFormat == null ? "" : storageFormat, "", Parser.xmlParser());
        document.outputSettings().prettyPrint(false);
        return document;
    }

    private static Map<String, String> parameters(Element macro) {
        Map<String, String> parameters = new LinkedHashMap<>();
        for (Element child : macro.children()) {
            if (child.tagName().equals("ac:parameter")) {
                parameters.put(child.attr("ac:name"), child.text());
            }
        }
        return parameters;
    }
}
