/*
 * Renders the tab-container macro in view format. It reads three macro parameters and fills blank
 * ones with defaults. It then places them, a license flag and the macro body in a default Velocity
 * context and renders advanced-tab-view.vm with it. The license flag is worked out again on each
 * execution from the injected license manager. The legacy BaseMacro entry point returns null, so
 * output comes only from the ConversionContext variant.
 */
package de.drarovio.confluence.plugins.macro;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.macro.annotation.Format;
import com.atlassian.confluence.content.render.xhtml.macro.annotation.RequiresFormat;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.BaseMacro;
import com.atlassian.renderer.v2.macro.MacroException;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;

import java.util.Map;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;

public class AdvancedTabs extends BaseMacro implements Macro {

    /**
     * Used when tabDisplay is missing or empty.
     */
    private static final String DEFAULT_TAB_DISPLAY = "horizontal";

    /**
     * Used when tabContentWidth is missing or empty; passed on as the literal string "100%".
     */
    private static final String DEFAULT_VALUE_TAB_WIDTH = "100%";

    @ComponentImport
    private final PluginLicenseManager pluginLicenseManager;

    /**
     * The license manager is supplied by the container through constructor injection and held for
     * the macro's lifetime.
     */
    @Inject
    public AdvancedTabs(final PluginLicenseManager pluginLicenseManager) {
        this.pluginLicenseManager = pluginLicenseManager;
    }

    @Override
    @RequiresFormat(Format.View)
    public String execute(Map<String, String> parameters, String body, ConversionContext context) throws MacroExecutionException {
        final Map<String, Object> contextMap = MacroUtils.defaultVelocityContext();

        // tabsName gets no default, so the template receives null when the parameter is absent.
        final String tabsName = parameters.get("tabsName");
        String tabDisplay = parameters.get("tabDisplay");
        String tabContentWidth = parameters.get("tabContentWidth");

        // isEmpty is true for both null and "", so an omitted or empty value falls back to the
        // default; a value of spaces such as " " is kept as given.
        if(StringUtils.isEmpty(tabDisplay)) {
            tabDisplay = DEFAULT_TAB_DISPLAY;
        }
        if(StringUtils.isEmpty(tabContentWidth)) {
            tabContentWidth = DEFAULT_VALUE_TAB_WIDTH;
        }

        // Computed on every render rather than cached, so the template always sees the license
        // state current at execution time.
        contextMap.put("isLicenseOk", isLicenseOk());
        contextMap.put("tabsName", tabsName);
        contextMap.put("tabDisplay", tabDisplay);
        contextMap.put("tabContentWidth", tabContentWidth);
        contextMap.put("body", body);

        return VelocityUtils.getRenderedTemplate("advanced-tab-view.vm", contextMap);
    }

    /**
     * True only when a license is present and reports no error; with no license at all the method
     * returns false.
     */
    private boolean isLicenseOk() {
        if(pluginLicenseManager.getLicense().isDefined()) {
            final PluginLicense pluginLicense = pluginLicenseManager.getLicense().get();
            return !pluginLicense.getError().isDefined();
        }

        return false;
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
