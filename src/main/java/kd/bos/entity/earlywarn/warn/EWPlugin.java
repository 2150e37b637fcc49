package kd.bos.entity.earlywarn.warn;

/**
 * A plug-in registered on an early-warn object: its class and whether it is enabled.
 */
public class EWPlugin {
    private String className;
    /**
     * A plug-in is enabled by default, so JSON without "enabled" reads as enabled.
     */
    private boolean enabled = true;
    private String description;

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
