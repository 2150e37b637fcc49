/*
 * An unchangeable pair of ids naming one field to sign; both are set once in the constructor.
 */
package kd.bos.entity.ca;

/**
 * 签名字段：Id 等于 ParentId 为表头字段，否则 ParentId 为分录路径加字段，如 entryentity.amount。
 */
public class SignField {
    private final String id;
    private final String parentId;

    public SignField(String id, String parentId) {
        this.id = id;
        this.parentId = parentId;
    }

    public String getId() {
        return id;
    }

    public String getParentId() {
        return parentId;
    }
}
