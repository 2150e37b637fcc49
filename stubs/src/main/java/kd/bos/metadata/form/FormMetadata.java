// Stand-in for the platform's FormMetadata: a form's design metadata from its file; each field of the form's
// entity has a FieldAp of the same key.
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.control.FieldAp;

public class FormMetadata {
    private final List<ControlAp<?>> items = new ArrayList<>();

    public FormMetadata(String key, JSONObject file) {
        for (Field<?> f : new EntityMetadata(key, file).getFields()) {
            items.add(new FieldAp(f.getKey(), f.getName(), f.getId()));
        }
    }

    /** The stand-in's items are found by a scan, so there is no index to build. */
    public void createIndex() {
    }

    public List<ControlAp<?>> getItems() {
        return items;
    }
}
