// Stand-in for the platform's IDataModel: the data of an open form.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;

public interface IDataModel {
    Object getValue(String name);

    /** Changes a field as a user would: the plug-ins hear propertyChanged when the value changes. */
    void setValue(String name, Object value);

    /** Sets a field of a row of the entry that holds the field. */
    void setValue(String name, Object value, int rowIndex);

    /** Adds a row to an entry and gives its index. */
    int createNewEntryRow(String entryKey);

    /** A description of the changes the user made. */
    String getChangeDesc();

    DynamicObject getDataEntity();

    MainEntityType getDataEntityType();

    boolean getDataChanged();

    void setDataChanged(boolean dataChanged);

    /** The data entity; the stand-in's is always whole, so include-entries asks nothing more. */
    default DynamicObject getDataEntity(boolean includeEntryData) {
        return getDataEntity();
    }

    /** A new data entity of the model's type, with its default values. */
    default Object createNewData() {
        return new DynamicObject(getDataEntityType());
    }

    /** The value of a field of the entry row. */
    default Object getValue(String name, int rowIndex) {
        for (IDataEntityProperty p : getDataEntityType().getProperties()) {
            DynamicProperty entry = (DynamicProperty) p;
            if (entry.isEntry() && entry.getItemType().getProperty(name) != null) {
                return getEntryEntity(entry.getName()).get(rowIndex).get(name);
            }
        }
        throw new IllegalArgumentException("no entry field " + name + " on " + getDataEntityType().getName());
    }

    default DynamicObjectCollection getEntryEntity(String entryKey) {
        return getDataEntity().getDynamicObjectCollection(entryKey);
    }

    default void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
    }

    default void batchCreateNewEntryRow(String entryKey, int count) {
        for (int i = 0; i < count; i++) {
            createNewEntryRow(entryKey);
        }
    }

    /** Until endInit, values set raise no propertyChanged. */
    default void beginInit() {
    }

    default void endInit() {
    }

    default int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    /** The row of the entry the user works on, -1 when none. */
    default int getEntryCurrentRowIndex(String entryKey) {
        return -1;
    }

    default void deleteEntryRows(String entryKey, int[] rowIndexes) {
        int[] sorted = rowIndexes.clone();
        java.util.Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            getEntryEntity(entryKey).remove(sorted[i]);
        }
    }
}
