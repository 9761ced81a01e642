// Stand-in for Confluence's own type: only what the plugins of this project call.
package com.atlassian.core.util;

/**
 * Plain holder of task progress; success starts true, and setPercentage(3, 4) stores 75, while a
 * zero total stores 100.
 */
public class ProgressMeter {
    private String status;
    private int percentage;
    private int totalObjects;
    private int currentCount;
    private boolean completedSuccessfully = true;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getPercentageComplete() {
        return percentage;
    }

    public void setPercentage(int percentage) {
        this.percentage = percentage;
    }

    public void setPercentage(int currentCount, int totalObjects) {
        setPercentage(totalObjects == 0 ? 100 : currentCount * 100 / totalObjects);
    }

    public int getTotalObjects() {
        return totalObjects;
    }

    public void setTotalObjects(int totalObjects) {
        this.totalObjects = totalObjects;
    }

    public int getCurrentCount() {
        return currentCount;
    }

    public void setCurrentCount(int currentCount) {
        this.currentCount = currentCount;
    }

    public boolean isCompletedSuccessfully() {
        return completedSuccessfully;
    }

    public void setCompletedSuccessfully(boolean completedSuccessfully) {
        this.completedSuccessfully = completedSuccessfully;
    }
}
