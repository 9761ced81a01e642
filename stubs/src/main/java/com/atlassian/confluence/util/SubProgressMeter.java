// Stand-in for Confluence's own type: only what the plugins of this project call.
package com.atlassian.confluence.util;

import com.atlassian.core.util.ProgressMeter;

/**
 * Covers the share "weight" of its parent's progress, starting where the parent stood when it
 * was made.
 */
public class SubProgressMeter extends ProgressMeter {
    private final ProgressMeter parent;
    private final float weight;
    private final int parentStart;

    public SubProgressMeter(ProgressMeter parent, float weight, int totalObjects) {
        this.parent = parent;
        this.weight = weight;
        this.parentStart = parent.getPercentageComplete();
        setTotalObjects(totalObjects);
    }

    @Override
    public void setPercentage(int percentage) {
        super.setPercentage(percentage);
        parent.setPercentage(parentStart + Math.round(percentage * weight));
    }

    @Override
    public void setStatus(String status) {
        super.setStatus(status);
        parent.setStatus(status);
    }

    @Override
    public void setCompletedSuccessfully(boolean completedSuccessfully) {
        super.setCompletedSuccessfully(completedSuccessfully);
        parent.setCompletedSuccessfully(completedSuccessfully);
    }
}
