// Stand-in for the platform's MainOrgProp: the main org field of a bill (the metadata file's "mainorg").
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainOrgProp extends BasedataProp {
    private final String orgFunc;

    public MainOrgProp(String name, String alias, String kind, String refEntity, DynamicObjectType itemType, String orgFunc) {
        super(name, alias, kind, refEntity, itemType);
        this.orgFunc = orgFunc;
    }

    /** The org function of the field, or null when the metadata gives none. */
    public String getOrgFunc() {
        return orgFunc;
    }
}
