// Stand-in for the platform's bill-number uniqueness check on save: it asks UniqueBillno whether the configured
// unique fields cover the bill number, then looks for another row that its filters find.
package kd.bos.business.plugin;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Screen;
import kd.bos.standin.Store;

public class UniqueBillnoCheck {
    /** Whether saving the row pk of the entity with this number in field fld clashes with another row. */
    public static boolean check(String entity, Object pk, String fld, String number, List<Map<String, Object>> fields) {
        DynamicObject data = Store.loadSingle(entity, pk);
        UniqueBillno unique = new UniqueBillno();
        if (!unique.validateField(fld, fields, data)) {
            Screen.show("no unique check covers " + fld);
            return false;
        }
        QFilter[] filters = unique.buildQFilter(fld, number, data);
        Screen.show("filters " + Arrays.toString(filters));
        for (DynamicObject other : Store.load(entity, filters)) {
            if (!String.valueOf(other.getPkValue()).equals(String.valueOf(pk))) {
                Screen.show(number + " is taken by " + entity + " row " + other.getPkValue());
                return true;
            }
        }
        return false;
    }
}
