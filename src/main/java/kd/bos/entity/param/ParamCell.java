package kd.bos.entity.param;

/**
 * The value an org gets for one parameter once group control is applied, whether it is locked, and whether the
 * lock and the value are the org's own or come from a superior.
 */
public class ParamCell {
    private final ParamKey key;
    private final Object value;
    private final boolean lock;
    /**
     * True when the lock is set on this org itself, and also when nothing is locked. False only
     * when a superior's lock applies.
     */
    private final boolean ownLock;
    /**
     * True only when the value comes from the org itself, not from a superior.
     */
    private final boolean ownValue;

    public ParamCell(ParamKey key, Object value, boolean lock, boolean ownLock, boolean ownValue) {
        this.key = key;
        this.value = value;
        this.lock = lock;
        this.ownLock = ownLock;
        this.ownValue = ownValue;
    }

    public ParamKey getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }

    public boolean isLock() {
        return lock;
    }

    public boolean isOwnLock() {
        return ownLock;
    }

    public boolean isOwnValue() {
        return ownValue;
    }
}
