// Stand-in for the platform's IDataModel: the data of an open form.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;

public interface IDataModel {
    Object getValue(String name);

    /** Changes a field as a user would: the plug-ins hear propertyChanged when the value changes. */
    void setValue(String name, Object value);

    DynamicObject getDataEntity();

    MainEntityType getDataEntityType();

    boolean getDataChanged();

    void setDataChanged(boolean dataChanged);
}
