/*
 * Turns query results into ordered business objects. cacheDataSet first runs dsToRows, which
 * persists each row, adds it to the summary totals and appends a seq column. It then runs
 * getDynObjByPks, which reloads the matching records by key from the entity and from
 * bos_log_archive. That method keeps only rows whose key is among the inputs, sorts them into
 * input order and restores each input row's seq before mapping them to DynamicObjects. rowAddField
 * and rowMetaAddField build the widened rows and metas that both steps use.
 */
package kd.bos.log.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algo.RowUtil;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.algo.dataset.RowFactory;
import kd.bos.algo.util.ArrayKey;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.list.SummaryResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.LongProp;
import kd.bos.list.query.Mapper;
import kd.bos.list.query.QueryUtils;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;

public class LogOperactionListutils  {

	/**
	 * The seq column is appended as the last column. With more than one key field and merged rows,
	 * consecutive rows with the same entity primary key share a number, so keys A, A, B give 1, 1,
	 * 2. Otherwise each row takes the next number, giving 1, 2, 3.
	 */
	public static List<Row> dsToRows(String pageId, DataSet ds, QueryBuilder qb) {
		

		// Each summary result is keyed by its list field key with dots replaced by underscores, so
		// "a.b" becomes "a_b", and it starts from zero.
		Map<String, SummaryResult> sumResultsMap = new HashMap<>(16);
		boolean isSum = !qb.getSumFields().isEmpty();
		if(isSum) {
			for(ListField sumField:qb.getSumFields()) {
				SummaryResult summaryResult=new SummaryResult(sumField.getListFieldKey().replace('.','_'), BigDecimal.ZERO,sumField.getSummary());
				sumResultsMap.put(sumField.getListFieldKey().replace('.','_'),summaryResult);
			}
		}
		int pkSize = qb.getPkFields().size();

		List<Row> dealRows=new ArrayList<Row>();
		Object prePK=null;
		int seqIndex=1;
		RowMeta dsRowMeta = ds.getRowMeta();
		QueryUtils queryUtils = new QueryUtils(qb);
		int n=  dsRowMeta.getFieldCount();
		// Maps each lower-cased column name that the return entity type knows to its column index
		// and property. Base data columns map to their reference id property, so the stored id is
		// what gets read.
		Map<String, Mapper> mappers = new HashMap<>();
		for(int i=0;i<n;i++) {
			DynamicProperty property = qb.getReturnEntityType().getProperty(dsRowMeta.getField(i).getName());
			if(property!=null) {
				Mapper mapper = new Mapper();
				mapper.index = i;
				if(property instanceof BasedataProp){
					mapper.property = ((BasedataProp)property).getRefIdProp();
				} else {
					mapper.property = property;
				}
				mappers.put(dsRowMeta.getField(i).getName().toLowerCase(),mapper);
			}
		}
		for(Row row:ds) {
			// The row is persisted before anything reads or widens it, so it stays valid after the
			// data set moves on.
			Row perRow = RowUtil.persist(row);
			if(isSum){
				queryUtils.addRowSummaryResult(perRow, mappers, sumResultsMap);
			}
			Row seqRow=null;
			String seqField = qb.getSeqField();
			// With no seq field, the persisted row is kept unchanged.
			if(StringUtils.isEmpty(seqField)) {
				seqRow=perRow;
			}else if(pkSize>1&&qb.isMergeRow()) {
				String pkStr = qb.getEntityType().getPrimaryKey().getName();
				Object curPK=perRow.get(pkStr);
				// Only a change of key advances the number, so the first row keeps 1.
				if(prePK!=null&&!curPK.equals(prePK)) {
					seqIndex++;
				}
				prePK=curPK;
				seqRow=rowAddField(perRow, qb.getSeqField(), DataType.IntegerType, seqIndex);
			}else {
				seqRow=rowAddField(perRow, qb.getSeqField(), DataType.IntegerType, seqIndex);
				seqIndex++;
			}
			dealRows.add(seqRow);
		}
		return dealRows;
	}
	
	/**
	 * Runs dsToRows, then reloads those rows from storage through getDynObjByPks in the same
	 * order.
	 */
	public static DynamicObjectCollection cacheDataSet(String algoKey,String pageId, QueryBuilder queryBuilder, DataSet ds) {
		List<Row> dsLs = dsToRows(pageId,ds, queryBuilder);
		return getDynObjByPks(algoKey,queryBuilder, dsLs);
	}
	
	/**
	 * The cast requires an AbstractRow. The old values are copied in order and fieldValue becomes
	 * the extra last value, under the meta from rowMetaAddField, so the input row itself is not
	 * changed.
	 */
	public static Row rowAddField(Row row, String fieldName, DataType fieldType, Object fieldValue) {
		RowMeta rowMeta = ((AbstractRow) row).getRowMeta();
		RowMeta newRowMeta = rowMetaAddField(rowMeta, fieldName, fieldType);
		Object[] rowValues = RowUtil.toArray(row);
		int len = rowValues.length;
		Object[] newValues = new Object[len + 1];
		System.arraycopy(rowValues, 0, newValues, 0, len);
		newValues[len] = fieldValue;
		return RowFactory.createRow(newRowMeta, newValues);
	}
	
	/**
	 * Copies every field name and type in order and appends the new pair, so (id, name) plus seq
	 * gives (id, name, seq).
	 */
	public static RowMeta rowMetaAddField(RowMeta rowMeta, String fieldName, DataType fieldType) {
		int count = rowMeta.getFieldCount();
		String[] fieldNames = new String[count + 1];
		DataType[] dataTypes = new DataType[count + 1];
		List<DataType> dsDataType = rowMeta.getTypes();
		for (int i = 0; i < count; i++) {
			fieldNames[i] = rowMeta.getFieldName(i);
			dataTypes[i] = dsDataType.get(i);
		}
		fieldNames[count] = fieldName;
		dataTypes[count] = fieldType;
		return RowMetaFactory.createRowMeta(fieldNames, dataTypes);
	}

	/**
	 * Lets another thread run cacheRows under the caller's request context, because run installs
	 * rc before doing the work.
	 */
	class IdRunner implements Runnable {
		private String pageId;
		private QueryBuilder qb;
		private List<Row> rows;
		private RequestContext rc;

		public IdRunner(String pageId, QueryBuilder qb, List<Row> rows,RequestContext rc) {
			this.pageId = pageId;
			this.qb = qb;
			this.rows = rows;
			this.rc = rc;
		}

		@Override
		public void run() {
			RequestContext.set(rc);
			cacheRows(pageId, qb, rows);
		}
	}
	
	/**
	 * Returns at once when there are no sum fields. Otherwise it builds one id row per input row
	 * from the key field values, typed long for long source properties and string for all others.
	 */
	private void cacheRows(String pageId, QueryBuilder qb, List<Row> rows) {
		if (qb.getSumFields().isEmpty()) {
			return;
		}
		List<ListField> pkFields = qb.getPkFields();
		int pkSize = pkFields.size();
		String seqField = qb.getSeqField(); 
		boolean seqIsEntity = StringUtils.isEmpty(seqField);
		String[] fieldNames = new String[pkSize];
		DataType[] dataTypes = new DataType[pkSize];
		for (int i = 0; i < pkSize; i++) {
			fieldNames[i] = pkFields.get(i).getFieldName();
			if (pkFields.get(i).getSrcFieldProp() instanceof LongProp) {
				dataTypes[i] = DataType.LongType;
			} else {
				dataTypes[i] = DataType.StringType;
			}
		}
		RowMeta idRowMeta = RowMetaFactory.createRowMeta(fieldNames, dataTypes); 
		for(Row row : rows) {
			Object[] values = new Object[pkSize];
			for(int i = 0;i < pkSize;i ++) {
				values[i] = row.get(pkFields.get(i).getFieldName());
			}
			Row idRow = RowFactory.createRow(idRowMeta,values);
			if(!seqIsEntity) {
				rowAddField(idRow, seqField, DataType.IntegerType, row.get(seqField));
			} 
		}
	}
	
	/**
	 * ID集合查询，按传入行的顺序排序
	 * @param algoKey
	 * @param qb
	 * @param rows
	 * @return
	 */
	public static DynamicObjectCollection getDynObjByPks(String algoKey,QueryBuilder qb, List<Row> rows) {
		List<ListField> pkFields = qb.getPkFields();
		int pkSize = pkFields.size();
		int rowSize = rows.size();
		QFilter[] filters = new QFilter[pkSize];
		int index = 0;
		// Builds one filter per key field. Each filter is an "in" over that field's values in all
		// input rows. Null values and values whose text is "0" are left out of the list and
		// matched instead by an added is-null alternative, so 5, 0, 7 gives "in (5, 7) or is
		// null".
		for (ListField field : pkFields) {
			boolean entryHaveNull = false;
			List<Object> pkObjValues = new ArrayList<>(rowSize);
			String filterPk = field.getFieldName();
			for (int i = 0; i < rowSize; i++) {
				Object pkObj = rows.get(i).get(filterPk);
				if (pkObj != null && !"0".equals(pkObj + "")) {
					pkObjValues.add(rows.get(i).get(filterPk));
				} else {
					entryHaveNull = true;
				}
			}
			filters[index] = new QFilter(filterPk, "in", pkObjValues);
			if (entryHaveNull) {
				filters[index] = filters[index].or(QFilter.isNull(filterPk));
			}
			index++;
		}
		List<Row> dsLs = null;
		RowMeta dsRowMeta = null;
		ORM orm = ORM.create();
		orm.setDataEntityType(qb.getEntityName(), qb.getEntityType());
		// The same fields and filters are queried from the entity and from bos_log_archive, and
		// the two results are unioned. The row meta is taken from the entity query, and
		// try-with-resources closes all three data sets.
		try (DataSet ds = orm.queryDataSet(algoKey, qb.getEntityName(), qb.getSelectFields(), filters, null)) {
			dsRowMeta = ds.getRowMeta();
			try (DataSet dsArchive = orm.queryDataSet(algoKey, "bos_log_archive", qb.getSelectFields(), filters, null)) {
				try (DataSet unionDs = ds.union(dsArchive)) {
					dsLs = dsToRows(unionDs);
				}
			}
		}

		String seqField = qb.getSeqField();
		// Positions start at 1 in input order. A key that repeats among the inputs keeps its last
		// position.
		final Map<ArrayKey, Integer> sortMap = new HashMap<>(rows.size());
		int sortIndex = 0;
		for (Row row : rows) {
			sortIndex++;
			Object[] keyValues = getPksValue(pkFields, row);
			ArrayKey ak = new ArrayKey(keyValues);
			sortMap.put(ak, sortIndex);
		}
		if (dsLs == null)
			return null;
		// With several key fields a stored row can match each field's filter with values of
		// different input rows; such a row is not one of the inputs and is left out.
		dsLs.removeIf(row -> !sortMap.containsKey(new ArrayKey(getPksValue(pkFields, row))));
		// Orders loaded rows by their key's position in the input rows.
		dsLs.sort(new Comparator<Row>() {

			@Override
			public int compare(Row row1, Row row2) {
				Object[] row1KeyValues = getPksValue(pkFields, row1);
				Object[] row2KeyValues = getPksValue(pkFields, row2);
				ArrayKey row1Ak = new ArrayKey(row1KeyValues);
				ArrayKey row2Ak = new ArrayKey(row2KeyValues);
				// sortMap.get is only safe here because the removeIf above has dropped every row
				// whose key has no entry.
				return sortMap.get(row1Ak).compareTo(sortMap.get(row2Ak));
			}

		});
		if (StringUtils.isEmpty(seqField)) {
			return toDynamicObjectCollection(qb.getReturnEntityType(), dsLs.iterator(), dsRowMeta);
		} else {//这段代码的目的是将处理的结果集的seq替换成查询select中设置的seq
			// Maps each input key to its seq value. The cast requires the seq column to hold
			// Integer values.
			Map<ArrayKey, Integer> seqMap = new HashMap<>(rows.size());
			for (Row row : rows) {
				Object[] keyValues = getPksValue(pkFields, row);
				ArrayKey ak = new ArrayKey(keyValues);
				seqMap.put(ak, (Integer) row.get(seqField));
			}
			List<Row> seqRows = new ArrayList<>(dsLs.size());
			for (Row row : dsLs) {
				Object[] rowKeyValues = getPksValue(pkFields, row);
				ArrayKey rowAk = new ArrayKey(rowKeyValues);
				// Each loaded row takes the seq of the input row with the same key.
				int seqIndex = seqMap.get(rowAk);
				seqRows.add(rowAddField(row, seqField, DataType.IntegerType, seqIndex));
			}
			// The seq field goes at the end of the entity meta, matching where rowAddField placed
			// the value in each row.
			if (dsRowMeta != null) {
				RowMeta seqRowMeta = rowMetaAddField(dsRowMeta, seqField, DataType.IntegerType);
				return toDynamicObjectCollection(qb.getReturnEntityType(), seqRows.iterator(), seqRowMeta);
			}
		}
		return null;
	}

	/**
	 * Columns are matched to properties of dt by name, and columns without a property are ignored.
	 * Base data columns are written into their reference id property. After all objects are
	 * filled, loadRefence loads their referenced data in one call.
	 */
	private static DynamicObjectCollection toDynamicObjectCollection(DynamicObjectType dt, Iterator<Row> iter,
			RowMeta rowMeta) {
		DynamicObjectCollection ret = new DynamicObjectCollection(dt, null);
		int n = rowMeta.getFieldCount();
		List<Mapper> mappers = new ArrayList<Mapper>(n);
		for (int i = 0; i < n; i++) {
			DynamicProperty property = dt.getProperty(rowMeta.getField(i).getName());
			if (property != null) {
				Mapper mapper = new Mapper();
				mapper.index = i;
				if (property instanceof BasedataProp) {
					mapper.property = ((BasedataProp) property).getRefIdProp();
				} else {
					mapper.property = property;
				}
				mappers.add(mapper);
			}
		}

		while (iter.hasNext()) {
			DynamicObject obj = new DynamicObject(dt);
			Row row = iter.next();
			for (Mapper mp : mappers) {
				mp.property.setValueFast(obj, row.get(mp.index));
			}
			ret.add(obj);
		}
		BusinessDataReader.loadRefence(ret.toArray(new DynamicObject[ret.size()]), ret.getDynamicObjectType());
		return ret;
	}

	/**
	 * Collects the key field values in field order, skipping null and values whose text is "0". So
	 * (10, 0, 3) gives [10, 3], and a skipped value makes the key shorter.
	 */
	public static Object[] getPksValue(List<ListField> pkFields, Row row) {
		List<Object> pkValues = new ArrayList<>();
		for (ListField field : pkFields) {
			String pk = field.getFieldName();
			Object pkObj = row.get(pk);
			if (pkObj != null && !"0".equals(pkObj + "")) {
				pkValues.add(pkObj);
			}
		}
		return pkValues.toArray();
	}

	/**
	 * Persists each row so the list stays usable after the data set is closed.
	 */
	private static List<Row> dsToRows(DataSet ds) {
		List<Row> dsLs = new ArrayList<>();
		for (Row row : ds) {
			dsLs.add(RowUtil.persist(row));
		}
		return dsLs;
	}
	
	/**
	 * Skips begin rows, then copies at most limit rows. hasNext counts every call, so it must be
	 * called exactly once per next, as the loop below does. With begin 2 and limit 3 over ten
	 * rows, the result is the rows at indexes 2 to 4.
	 */
	private static List<Row> getLimitRows(List<Row> rows, int begin, int limit){
		Iterator<Row> iter = rows.iterator();
		for (int i = 0; i < begin && iter.hasNext(); i++) {
			iter.next();
		}
		
		Iterator<Row> limitIter = new Iterator<Row>() {
			private int i = 0;
			@Override
			public Row next() {
				return iter.next();
			}
			
			@Override
			public boolean hasNext() {
				if (++i > limit) {
					return false;
				}
				return iter.hasNext();
			}
			
		};
		List<Row> limitRows = new ArrayList<>();
		while(limitIter.hasNext()){
			limitRows.add(limitIter.next());
		}
		return limitRows;
	}
}
