/*
 * Static helpers that resolve an entity's signing-scheme filter through SignService: one lists the
 * fields the filter reads, the other keeps only the data packages the filter selects for an
 * operation.
 */
package kd.bos.service.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.ca.SignService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.orm.query.QFilter;

/**
 * 签名方案的适用范围：方案启用的过滤条件。
 */
public class SignSchemeFilterService {

    /**
     * Not instantiable; every member is static.
     */
    private SignSchemeFilterService() {
    }

    /** 过滤条件用到的字段，操作需加载它们。 */
    public static List<String> getFilterFields(MainEntityType mainEntityType) {
        List<String> fields = new ArrayList<>();
        FilterBuilder filterBuilder = SignService.getSignSchemeFilter(mainEntityType.getName());
        if (filterBuilder == null) {
            return fields;
        }
        // The filter must be built before getQFilter can return it.
        filterBuilder.buildFilter(true);
        QFilter filter = filterBuilder.getQFilter();
        if (filter == null) {
            return fields;
        }
        // The top filter's field comes first, then each nested filter's field once, in order, so
        // conditions on amount, billno and billno again yield [amount, billno].
        fields.add(filter.getProperty());
        for (QFilter.QFilterNest nest : filter.getNests(true)) {
            if (!fields.contains(nest.getFilter().getProperty())) {
                fields.add(nest.getFilter().getProperty());
            }
        }
        return fields;
    }

    /** 符合方案过滤条件、需要签名或验签的数据包。 */
    public static DynamicObject[] getDataBySignFilter(MainEntityType mainEntityType, String opKey, DynamicObject[] objs) {
        return SignService.buildDataEntityByFilter(mainEntityType.getName(), opKey, objs);
    }
}
