/*
 * Holds one capture point: a fixed world position, a radius, an editable capture time, and mutable
 * ownership, capturing team, progress and contest state. The full constructor and the setters
 * normalize input so the fields stay in range: radius positive and finite, capture time at least
 * 1, progress within 0..1 and state never null. Separate last-announced fields record what was
 * most recently reported, so callers can compare them against the live state to detect changes.
 */
package ua.brabetro.capturepoints.model;

/**
 * Capture point model with geometry, ownership, contest state and progress.
 */
public class CapturePoint {
    private final String name;
    private final String worldName;
    private final double x;
    private final double y;
    private final double z;
    private double radius;
    private int captureTimeSeconds;

    private String ownerTeam;
    private String capturingTeam;
    private double progress;
    private CaptureState state;

    /**
     * Marked transient and never written by the YAML storage, so after every load these start from
     * resetAnnouncementTrackers rather than from saved values.
     */
    private transient CaptureState lastAnnouncedState;
    private transient String lastAnnouncedTeam;

    public enum CaptureState {
        UNCONTESTED,
        NEUTRALIZING,
        CONTESTED
    }

    public CapturePoint(String name, String worldName, double x, double y, double z, double radius, int captureTimeSeconds) {
        // New points start unowned, with no capturing team, zero progress and UNCONTESTED.
        this(name, worldName, x, y, z, radius, captureTimeSeconds, null, null, 0.0d, CaptureState.UNCONTESTED);
    }

    public CapturePoint(
            String name,
            String worldName,
            double x,
            double y,
            double z,
            double radius,
            int captureTimeSeconds,
            String ownerTeam,
            String capturingTeam,
            double progress,
            CaptureState state
    ) {
        this.name = name;
        this.worldName = worldName;
        this.x = x;
        this.y = y;
        this.z = z;
        // A zero, negative, NaN or infinite radius falls back to 1.0, so -3 and NaN both become
        // 1.0.
        this.radius = radius > 0 && Double.isFinite(radius) ? radius : 1.0d;
        this.captureTimeSeconds = Math.max(1, captureTimeSeconds);
        this.ownerTeam = ownerTeam;
        this.capturingTeam = capturingTeam;
        this.progress = clampProgress(progress);
        this.state = (state == null ? CaptureState.UNCONTESTED : state);
        // Must run last, because it reads the already-normalized state and owner fields.
        resetAnnouncementTrackers();
    }

    /**
     * NaN and infinities map to 0 rather than to an edge; finite values are clamped, so 1.5
     * becomes 1.0 and -0.2 becomes 0.0.
     */
    private static double clampProgress(double value) {
        if (!Double.isFinite(value)) {
            return 0.0d;
        }
        return Math.max(0.0d, Math.min(1.0d, value));
    }

    public void resetAnnouncementTrackers() {
        this.lastAnnouncedState = (state == null ? CaptureState.UNCONTESTED : state);
        // The owner takes precedence; the capturing team is used only when the point has no owner.
        this.lastAnnouncedTeam = (ownerTeam != null ? ownerTeam : capturingTeam);
    }

    public String getName() {
        return name;
    }

    public String getWorldName() {
        return worldName;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public double getRadius() {
        return radius;
    }

    public void setRadius(double radius) {
        // Invalid values are ignored and the previous radius is kept, unlike the constructor,
        // which substitutes 1.0.
        if (radius > 0 && Double.isFinite(radius)) {
            this.radius = radius;
        }
    }

    public int getCaptureTimeSeconds() {
        return captureTimeSeconds;
    }

    public void setCaptureTimeSeconds(int captureTimeSeconds) {
        this.captureTimeSeconds = Math.max(1, captureTimeSeconds);
    }

    public String getOwnerTeam() {
        return ownerTeam;
    }

    public void setOwnerTeam(String ownerTeam) {
        this.ownerTeam = ownerTeam;
    }

    public String getCapturingTeam() {
        return capturingTeam;
    }

    public void setCapturingTeam(String capturingTeam) {
        this.capturingTeam = capturingTeam;
    }

    public double getProgress() {
        return progress;
    }

    public void setProgress(double progress) {
        this.progress = clampProgress(progress);
    }

    public CaptureState getState() {
        return state;
    }

    public void setState(CaptureState state) {
        // A null argument maps to UNCONTESTED so getState never returns null;
        // setLastAnnouncedState has no such guard.
        this.state = (state == null ? CaptureState.UNCONTESTED : state);
    }

    public CaptureState getLastAnnouncedState() {
        return lastAnnouncedState;
    }

    public void setLastAnnouncedState(CaptureState lastAnnouncedState) {
        this.lastAnnouncedState = lastAnnouncedState;
    }

    public String getLastAnnouncedTeam() {
        return lastAnnouncedTeam;
    }

    public void setLastAnnouncedTeam(String lastAnnouncedTeam) {
        this.lastAnnouncedTeam = lastAnnouncedTeam;
    }
}
