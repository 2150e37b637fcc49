// Stand-in for the platform's BasedataPropField: a field showing a property of a base-data field. No metadata file
// here declares one.
package kd.bos.metadata.entity.businessfield;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.commonfield.Field;

public class BasedataPropField extends Field<BasedataPropField> {
    private final String refBaseFieldId;

    public BasedataPropField(String key, String id, LocaleString name, String refBaseFieldId) {
        super(key, id, name, null);
        this.refBaseFieldId = refBaseFieldId;
    }

    public String getRefBaseFieldId() {
        return refBaseFieldId;
    }
}
