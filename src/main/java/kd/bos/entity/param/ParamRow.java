package kd.bos.entity.param;

/**
 * What an org holds itself for one parameter: its value (null when it keeps none) and whether it locks it for the
 * orgs below (null when never set).
 */
public class ParamRow {
    private final ParamKey key;
    private final Object value;
    /**
     * Only the lock can change after construction. Key and value are fixed.
     */
    private Boolean lock;

    public ParamRow(ParamKey key, Object value, Boolean lock) {
        this.key = key;
        this.value = value;
        this.lock = lock;
    }

    public ParamKey getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }

    /**
     * The boxed flag is returned as stored, so callers get null when the lock was never set.
     */
    public Boolean isLock() {
        return lock;
    }

    public void setLock(Boolean lock) {
        this.lock = lock;
    }
}
