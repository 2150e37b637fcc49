// Stand-in for the platform's Field: a field of an entity's design metadata, with its key, id, caption and default.
package kd.bos.metadata.entity.commonfield;

import kd.bos.dataentity.entity.LocaleString;

public class Field<T> {
    private final String key;
    private final String id;
    private final LocaleString name;
    private final Object defValue;

    public Field(String key, String id, LocaleString name, Object defValue) {
        this.key = key;
        this.id = id;
        this.name = name;
        this.defValue = defValue;
    }

    public String getKey() {
        return key;
    }

    public String getId() {
        return id;
    }

    public LocaleString getName() {
        return name;
    }

    /** The value a new data entity gets, or null when the file gives none. */
    public Object getDefValue() {
        return defValue;
    }
}
