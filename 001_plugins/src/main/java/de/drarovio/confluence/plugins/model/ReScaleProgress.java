package de.drarovio.confluence.plugins.model;

import com.atlassian.core.util.ProgressMeter;

/**
 * The meter of a rescale task, shared by its per-picture transactions, and the image count it
 * runs to.
 */
public class ReScaleProgress {
    private final ProgressMeter progressMeter;
    private final int totalImages;

    public ReScaleProgress(ProgressMeter progressMeter, int totalImages) {
        this.progressMeter = progressMeter;
        this.totalImages = totalImages;
    }

    public ProgressMeter getProgressMeter() {
        return progressMeter;
    }

    public int getTotalImages() {
        return totalImages;
    }
}
