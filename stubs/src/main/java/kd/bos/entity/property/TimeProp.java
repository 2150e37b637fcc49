// Stand-in for the platform's TimeProp: a time-of-day field.
package kd.bos.entity.property;

import java.text.SimpleDateFormat;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class TimeProp extends DynamicProperty {
    public TimeProp(String name, String alias, String kind, String refEntity, DynamicObjectType itemType) {
        super(name, alias, kind, refEntity, itemType);
    }

    public SimpleDateFormat getDateFormat() {
        return new SimpleDateFormat("HH:mm:ss");
    }
}
