// Stand-in for the platform's IDataModel: the data of an open form.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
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

    /** A field of a row of the entry that holds the field. */
    Object getValue(String name, int rowIndex);

    int getEntryRowCount(String entryKey);

    /** The row of the entry the user works on, -1 when none. */
    int getEntryCurrentRowIndex(String entryKey);

    void deleteEntryRows(String entryKey, int[] rowIndexes);

    void deleteEntryData(String entryKey);

    void beginInit();

    void endInit();

    /** Adds rows to an entry and gives their indexes. */
    int[] batchCreateNewEntryRow(String entryKey, int count);
}
