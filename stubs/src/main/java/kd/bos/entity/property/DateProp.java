// Stand-in for the platform's DateProp: a date field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DateProp extends DateTimeProp {
    public DateProp(String name, String alias, String kind, String refEntity, DynamicObjectType itemType) {
        super(name, alias, kind, refEntity, itemType);
    }

    @Override
    public java.text.SimpleDateFormat getDateFormat() {
        return new java.text.SimpleDateFormat("yyyy-MM-dd");
    }
}
