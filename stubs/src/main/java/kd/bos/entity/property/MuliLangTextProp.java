// Stand-in for the platform's MuliLangTextProp: a multi-language text field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MuliLangTextProp extends TextProp {
    public MuliLangTextProp(String name, String alias, String kind, String refEntity, DynamicObjectType itemType) {
        super(name, alias, kind, refEntity, itemType);
    }
}
