/*
 * Renders one tab macro in view format. It reads tabName, derives a numeric id from that name, and
 * renders tab-view.vm with the name, the id and the body. The same name always yields the same id,
 * so two tabs with equal names get equal ids. The legacy BaseMacro execute returns null.
 */
package de.drarovio.confluence.plugins.macro;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.macro.annotation.Format;
import com.atlassian.confluence.content.render.xhtml.macro.annotation.RequiresFormat;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.BaseMacro;
import com.atlassian.renderer.v2.macro.MacroException;

import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;

public class Tab extends BaseMacro implements Macro{

    @Override
    @RequiresFormat(Format.View)
    public String execute(Map<String, String> parameters, String body, ConversionContext context) throws MacroExecutionException {
        Map<String, Object> contextMap = MacroUtils.defaultVelocityContext();

        final String tabName = parameters.get("tabName");
        // A missing tabName is null here and makes generateTabId throw a NullPointerException.
        final String tabId = generateTabId(tabName);

        contextMap.put("tabName", tabName);
        contextMap.put("tabId", tabId);
        contextMap.put("body", body);
        return VelocityUtils.getRenderedTemplate("tab-view.vm", contextMap);
    }

    /**
     * The id is the decimal String.hashCode of the name, so "a" gives "97". Negative hashes keep
     * their leading minus sign. Escaping such a string of digits and a sign leaves it unchanged.
     */
    private String generateTabId(String tabName) {
        String tabId = Integer.toString(tabName.hashCode());
        return StringEscapeUtils.escapeHtml4(tabId);
    }

    @Override
    public BodyType getBodyType() {
        return BodyType.RICH_TEXT;
    }

    @Override
    public OutputType getOutputType() {
        return OutputType.BLOCK;
    }

    @Override
    public boolean hasBody() {
        return false;
    }

    @Override
    public RenderMode getBodyRenderMode() {
        return null;
    }

    @Override
    public String execute(Map map, String s, RenderContext renderContext) throws MacroException {
        return null;
    }
}
