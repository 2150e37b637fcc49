// Stand-in for the platform's MetadataDao: the metadata of a form or entity; its id is its number (its file name).
package kd.bos.metadata.dao;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Metadata;

public class MetadataDao {
    /** The id of a number's metadata, or null when there is none. */
    public static String getIdByNumber(String number, MetaCategory category) {
        return Metadata.read(number) == null ? null : number;
    }

    /** The application of a form, from bos_objecttype; null when the form is not there. */
    public static String getAppIdByFormId(String formId) {
        DynamicObject form = formId == null ? null : BusinessDataServiceHelper.loadSingle(formId, "bos_objecttype");
        return form == null ? null : (String) form.getRaw("bizappid");
    }

    public static Object readMeta(String id, MetaCategory category) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(id);
        return type == null ? null : new EntityMetadata(type);
    }
}
