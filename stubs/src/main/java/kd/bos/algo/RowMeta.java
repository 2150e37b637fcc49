// Stand-in for the platform's RowMeta: the fields of the rows of a DataSet, found by name ignoring case.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class RowMeta {
    private final List<Field> fields = new ArrayList<>();

    public RowMeta(String[] names, DataType[] types) {
        for (int i = 0; i < names.length; i++) {
            fields.add(new Field(names[i], types == null ? null : types[i]));
        }
    }

    public int getFieldCount() {
        return fields.size();
    }

    public Field getField(int index) {
        return fields.get(index);
    }

    public String getFieldName(int index) {
        return fields.get(index).getName();
    }

    public List<DataType> getTypes() {
        List<DataType> types = new ArrayList<>();
        for (Field f : fields) {
            types.add(f.getDataType());
        }
        return types;
    }

    /** The position of a field, or -1. */
    public int indexOf(String name) {
        for (int i = 0; i < fields.size(); i++) {
            if (fields.get(i).getName().equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }
}
