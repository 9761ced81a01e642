/*
 * Lists the stages a thumbnail regeneration task reports; each stage carries a message key that
 * getI18n returns.
 */
package de.drarovio.confluence.plugins.util;

/**
 * This class represents different statuses while generating the thumbnails
 */
public enum ReScaleTaskStatus
{
    RESCALING( "xalt-advanced-gallery-configuration.re-scale.task.progress.rescaling"),
    FAILED("xalt-advanced-gallery-configuration.re-scale.task.progress.failed"),
    COMPLETED("xalt-advanced-gallery-configuration.re-scale.task.progress.completed");

    private final String i18n;

    ReScaleTaskStatus(String i18n)
    {
        this.i18n = i18n;
    }

    public String getI18n()
    {
        return i18n;
    }
}
