package calvalix.lion.onscreen.app;

/**
 * App-wide state: whether the lion overlay service runs.
 */
public enum AppEnvironment {
    /**
     * The flag lives only in memory, so a new process starts with false.
     */
    INSTANCE;

    private boolean mOverlayServiceRunning;

    public boolean isOverlayServiceRunning() {
        return mOverlayServiceRunning;
    }

    public void setOverlayServiceRunning(boolean overlayServiceRunning) {
        mOverlayServiceRunning = overlayServiceRunning;
    }
}
