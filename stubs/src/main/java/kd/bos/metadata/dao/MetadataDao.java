// Stand-in for the platform's MetadataDao: design metadata read from the metadata files; a file's id is its number.
package kd.bos.metadata.dao;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Metadata;

public class MetadataDao {
    public static String getIdByNumber(String number, MetaCategory category) {
        return Metadata.read(number) == null ? null : number;
    }

    public static Object readRuntimeMeta(String id, MetaCategory category) {
        return readMeta(id, category);
    }

    public static Object readMeta(String id, MetaCategory category) {
        JSONObject file = Metadata.read(id);
        if (file == null) {
            throw new IllegalArgumentException("no metadata " + id);
        }
        return category == MetaCategory.Entity ? new EntityMetadata(id, file) : new FormMetadata(id, file);
    }

    /** The application of a form, from bos_objecttype; null when the form is not there. */
    public static String getAppIdByFormId(String formId) {
        DynamicObject form = formId == null ? null : BusinessDataServiceHelper.loadSingle(formId, "bos_objecttype");
        return form == null ? null : (String) form.getRaw("bizappid");
    }
}
