// Stand-in for the platform's IndexInfo: an index of a table and its fields.
package kd.bos.db;

import java.util.ArrayList;
import java.util.List;

public class IndexInfo {
    private final String name;
    private final List<IndexFieldInfo> fields = new ArrayList<>();

    public IndexInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<IndexFieldInfo> getIndexFieldInfo() {
        return fields;
    }

    public static class IndexFieldInfo {
        private final String fieldName;

        public IndexFieldInfo(String fieldName) {
            this.fieldName = fieldName;
        }

        public String getFieldName() {
            return fieldName;
        }
    }
}
