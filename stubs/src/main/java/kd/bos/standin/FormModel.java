// Stand-in for the platform's data model: the data entity of an open form.
package kd.bos.standin;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public class FormModel implements IDataModel {
    private final FormView view;
    private final DynamicObject dataEntity;
    private boolean dataChanged;

    FormModel(FormView view, DynamicObject dataEntity) {
        this.view = view;
        this.dataEntity = dataEntity;
    }

    @Override
    public Object getValue(String name) {
        return dataEntity.get(name);
    }

    @Override
    public void setValue(String name, Object value) {
        DynamicProperty property = dataEntity.getDataEntityType().getProperty(name);
        if (property == null) {
            throw new IllegalArgumentException("no field " + name + " on " + dataEntity.getDataEntityType().getName());
        }
        Object old = dataEntity.get(name);
        dataEntity.set(name, value);
        Object now = dataEntity.get(name);
        if (!Objects.equals(old, now)) {
            dataChanged = true;
            view.propertyChanged(new PropertyChangedArgs(property, new ChangeData[] {new ChangeData(old, now)}));
        }
    }

    @Override
    public void setValue(String name, Object value, int rowIndex) {
        for (IDataEntityProperty p : dataEntity.getDataEntityType().getProperties()) {
            DynamicProperty entry = (DynamicProperty) p;
            if (entry.isEntry() && entry.getItemType().getProperty(name) != null) {
                dataEntity.getDynamicObjectCollection(entry.getName()).get(rowIndex).set(name, value);
                dataChanged = true;
                return;
            }
        }
        throw new IllegalArgumentException("no entry field " + name + " on " + dataEntity.getDataEntityType().getName());
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicProperty entry = dataEntity.getDataEntityType().getProperty(entryKey);
        DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection(entryKey);
        rows.add(new DynamicObject(entry.getItemType()));
        return rows.size() - 1;
    }

    @Override
    public String getChangeDesc() {
        return dataChanged ? "changed" : "";
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return (MainEntityType) dataEntity.getDataEntityType();
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean dataChanged) {
        this.dataChanged = dataChanged;
    }

    private final java.util.Map<String, Integer> currentRows = new java.util.HashMap<>();

    /** The entry property that holds a field. */
    private DynamicProperty entryOf(String name) {
        for (IDataEntityProperty p : dataEntity.getDataEntityType().getProperties()) {
            DynamicProperty entry = (DynamicProperty) p;
            if (entry.isEntry() && entry.getItemType().getProperty(name) != null) {
                return entry;
            }
        }
        throw new IllegalArgumentException("no entry field " + name + " on " + dataEntity.getDataEntityType().getName());
    }

    @Override
    public Object getValue(String name, int rowIndex) {
        return dataEntity.getDynamicObjectCollection(entryOf(name).getName()).get(rowIndex).get(name);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey.toLowerCase(), -1);
    }

    public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
        currentRows.put(entryKey.toLowerCase(), rowIndex);
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rowIndexes) {
        DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection(entryKey);
        int[] sorted = rowIndexes.clone();
        java.util.Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            rows.remove(sorted[i]);
        }
        currentRows.remove(entryKey.toLowerCase());
    }

    @Override
    public void deleteEntryData(String entryKey) {
        dataEntity.getDynamicObjectCollection(entryKey).clear();
        currentRows.remove(entryKey.toLowerCase());
    }

    /** The stand-in fires no events while entry rows are made, so there is nothing to hold back. */
    @Override
    public void beginInit() {
    }

    @Override
    public void endInit() {
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }
}
