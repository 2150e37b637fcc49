// Stand-in for the platform's ComboProp: a drop-down field; its items and their captions come from the metadata file.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ValueMapItem;

public class ComboProp extends DynamicProperty {
    public ComboProp(String name, String alias, String kind, String refEntity, DynamicObjectType itemType) {
        super(name, alias, kind, refEntity, itemType);
    }

    public String getItemByName(String value) {
        return value;
    }

    private List<ValueMapItem> comboItems = new ArrayList<>();

    /** The items the metadata file gives the field ("items": value to caption). */
    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ValueMapItem> comboItems) {
        this.comboItems = comboItems;
    }
}
