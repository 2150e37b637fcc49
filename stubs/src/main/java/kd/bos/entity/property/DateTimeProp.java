// Stand-in for the platform's DateTimeProp: a date and time field.
package kd.bos.entity.property;

import java.util.TimeZone;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.service.InteTimeZone;

public class DateTimeProp extends DynamicProperty {
    public DateTimeProp(String name, String alias, String kind, String refEntity, DynamicObjectType itemType) {
        super(name, alias, kind, refEntity, itemType);
    }

    /** The time zone the value is shown in; the stand-in's server has one, the JVM's. */
    public InteTimeZone getTimeZone(long orgId) {
        return new InteTimeZone(TimeZone.getDefault());
    }

    public java.text.SimpleDateFormat getDateFormat() {
        return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }
}
