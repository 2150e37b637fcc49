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
            if (initializing) {
                return;
            }
            view.propertyChanged(new PropertyChangedArgs(property, new ChangeData[] {new ChangeData(dataEntity, old, now)}));
        }
    }

    @Override
    public void setValue(String name, Object value, int rowIndex) {
        for (IDataEntityProperty p : dataEntity.getDataEntityType().getProperties()) {
            DynamicProperty entry = (DynamicProperty) p;
            if (entry.isEntry() && entry.getItemType().getProperty(name) != null) {
                DynamicObject row = dataEntity.getDynamicObjectCollection(entry.getName()).get(rowIndex);
                Object old = row.get(name);
                row.set(name, value);
                dataChanged = true;
                if (!initializing && !Objects.equals(old, row.get(name))) {
                    view.propertyChanged(new PropertyChangedArgs(entry.getItemType().getProperty(name),
                            new ChangeData[] {new ChangeData(old, row.get(name), rowIndex)}));
                }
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

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey.toLowerCase(), -1);
    }

    public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
        currentRows.put(entryKey.toLowerCase(), rowIndex);
    }

    private boolean initializing;

    @Override
    public void beginInit() {
        initializing = true;
    }

    @Override
    public void endInit() {
        initializing = false;
    }
}
