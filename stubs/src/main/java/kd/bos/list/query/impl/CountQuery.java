// Stand-in for the platform's CountQuery: how many rows a list query finds.
package kd.bos.list.query.impl;

import kd.bos.entity.list.QueryBuilder;
import kd.bos.orm.ORM;

public class CountQuery {
    public static int getCount(QueryBuilder qb) {
        return ORM.create().count(CountQuery.class.getName(), qb.getEntityName(), qb.getFilters());
    }

    /** The stand-in's lists show one line a row, so the rows are the bills. */
    public static int getBillDataCount(QueryBuilder qb) {
        return getCount(qb);
    }
}
