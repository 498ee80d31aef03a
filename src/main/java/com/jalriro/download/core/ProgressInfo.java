package com.jalriro.download.core;

/**
 * Progress of a running task, written by its threads and read by the service's ticker.
 */
public class ProgressInfo {
    private volatile int progress;
    private volatile String progressText;
    /** bytes per second */
    private volatile long speed;

    public void setProgress(int progress, String progressText) {
        this.progress = progress;
        this.progressText = progressText;
    }

    public void setSpeed(long speed) {
        this.speed = speed;
    }

    public int getProgress() {
        return progress;
    }

    public String getProgressText() {
        return progressText;
    }

    public long getSpeed() {
        return speed;
    }
}
