// Stand-in for Confluence's own type: only what the plugins of this project call.
package com.atlassian.confluence.util.longrunning;

import com.atlassian.core.util.ProgressMeter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A RuntimeException from runInternal is logged and marks progress failed; isComplete turns true
 * either way.
 */
public abstract class ConfluenceAbstractLongRunningTask implements Runnable {
    private static final Logger log = LoggerFactory.getLogger(ConfluenceAbstractLongRunningTask.class);
    protected final ProgressMeter progress = new ProgressMeter();
    private volatile boolean finished;

    public abstract String getName();

    protected abstract void runInternal();

    @Override
    public void run() {
        try {
            runInternal();
        } catch (RuntimeException e) {
            log.error("Task failed: " + getName(), e);
            progress.setCompletedSuccessfully(false);
        } finally {
            finished = true;
        }
    }

    public ProgressMeter getProgressMeter() {
        return progress;
    }

    public boolean isComplete() {
        return finished;
    }
}
