// Stand-in for the platform's QueryBuilder: what a list query reads.
package kd.bos.entity.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListField;
import kd.bos.orm.query.QFilter;

public class QueryBuilder {
    private List<ListField> decimalFields = new ArrayList<>();
    private List<ListField> sumFields = new ArrayList<>();
    private List<ListField> pkFields = new ArrayList<>();
    private String entityName;
    private MainEntityType entityType;
    private String selectFields;
    private String seqField;
    private DynamicObjectType returnEntityType;
    private int start;
    private int limit;
    private QFilter[] filters;
    private String orderBys;
    private boolean mergeRow;

    public void setDecimalFields(List<ListField> decimalFields) {
        this.decimalFields = decimalFields;
    }

    public List<ListField> getSumFields() {
        return sumFields;
    }

    public void setSumFields(List<ListField> sumFields) {
        this.sumFields = sumFields;
    }

    public List<ListField> getPkFields() {
        return pkFields;
    }

    public void setPkFields(List<ListField> pkFields) {
        this.pkFields = pkFields;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public void setEntityType(MainEntityType entityType) {
        this.entityType = entityType;
    }

    public String getSelectFields() {
        return selectFields;
    }

    public void setSelectFields(String selectFields) {
        this.selectFields = selectFields;
    }

    public String getSeqField() {
        return seqField;
    }

    public void setSeqField(String seqField) {
        this.seqField = seqField;
    }

    public DynamicObjectType getReturnEntityType() {
        return returnEntityType;
    }

    public void setReturnEntityType(DynamicObjectType returnEntityType) {
        this.returnEntityType = returnEntityType;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public QFilter[] getFilters() {
        return filters;
    }

    public void setFilters(QFilter[] filters) {
        this.filters = filters;
    }

    public void setOrderBys(String orderBys) {
        this.orderBys = orderBys;
    }

    public boolean isMergeRow() {
        return mergeRow;
    }

    public void setMergeRow(boolean mergeRow) {
        this.mergeRow = mergeRow;
    }
}
