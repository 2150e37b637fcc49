/*
 * Records, for one code-rule operation, where the operation came from and, for each data object,
 * four statuses: data, bill number, result and number recycling. It also holds the code rules
 * whose old numbers must be recycled and the code rule groups to update. initDataOperateProcess
 * must register the data objects first. The tag methods ignore objects that were never registered,
 * and the per-object getters return DEFAULT for them. toString prints the source status followed
 * by one line per registered object, for logging.
 */
package kd.bos.business.plugin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

/**
 * 记录单次操作的来源状态，以及各条数据的处理状态：数据状态、单据编号状态、操作结果、编号回收状态
 * 记录处理过程中需要的对象内容：需要回收的编码规则、需要更新的编码规则分组
 * 可以用于状态的判断，也可以通过 toString 输出到日志
 */
public class CodeRuleOpStatusRecord {

    /**
     * 国际化资源所属的项目
     */
    private static final String BOS_CODERULE = "bos-coderule";

    /**
     * 操作来源状态
     */
    enum OperateSourceStatus {
        /**
         * The constructor sets DEFAULT, and it stays until tagOperateSourceStatus is called.
         */
        DEFAULT("未开始操作"),
        WEBAPI_BATCH_GENERATE("WebApi批量处理多条数据"),
        IMPORT_BATCH_GENERATE("引入批量处理多条数据"),
        ISC_BATCH_GENERATE("集成批量处理多条数据"),
        PUSH_GENERATE_NUMBERS("列表或全部下推批量处理多条数据"),
        BILL_GENERATE_NUMBER("表单或列表仅处理一条数据");

        private String desc;

        public String getDesc() {
            return desc;
        }

        OperateSourceStatus(String desc) {
            this.desc = desc;
        }
    }

    /**
     * Never null after construction unless null is tagged in. toString calls getDesc on it, so a
     * null value would make toString throw.
     */
    private OperateSourceStatus sourceStatus;

    public OperateSourceStatus getOperateSourceStatus() {
        return sourceStatus;
    }

    /**
     * Overwrites any earlier source, so the last call wins.
     */
    public void tagOperateSourceStatus(OperateSourceStatus sourceStatus) {
        this.sourceStatus = sourceStatus;
    }

    /**
     * 操作数据状态
     */
    enum DataStatus {
        /**
         * 未进行判断的情况
         */
        DEFAULT("未进入数据状态判断"),
        BATCH_GENERATE("当前为批量生成"),
        DATA_NEW("当前为新增"),
        DATA_UPDATE("当前为更新");

        private String desc;

        public String getDesc() {
            return desc;
        }

        DataStatus(String desc) {
            this.desc = desc;
        }
    }

    /**
     * 单据编号状态
     */
    enum BillNoStatus {
        /**
         * 未进行判断的情况
         */
        DEFAULT("未获取单据编号状态"),
        EMPTY("单据编号为空"),
        NOT_EMPTY("单据编号有值"),
        FORMAT_MISMATCH("单据编号格式不一致判断当前场景是单元测试"),
        IS_USER_INPUT("编号是用户传入"),
        IS_EXCEL_INPUT("编号是Excel中填写");

        private String desc;

        public String getDesc() {
            return desc;
        }

        BillNoStatus(String desc) {
            this.desc = desc;
        }
    }

    /**
     * 操作结果状态
     */
    enum ResultStatus {
        /**
         * 未进行判断的情况
         */
        DEFAULT("未获取操作结果"),
        NO_NUMBER_GENERATE("未生成编号"),
        NOT_MATCH_RULE("未匹配到编码规则"),
        NEW_NUMBER_CACHE("由页面缓存生成编号"),
        NEW_NUMBER_UNIQUE("由唯一性校验生成编号"),
        NEW_NUMBER("生成编号"),
        UPDATE_NUMBER("更新编号");

        private String desc;

        public String getDesc() {
            return desc;
        }

        ResultStatus(String desc) {
            this.desc = desc;
        }
    }

    /**
     * 旧编号回收状态
     */
    enum RecycleStatus {
        /**
         * 无需回收旧编号
         */
        DEFAULT("无需回收编号"),
        /**
         * 用户传入了新编号，旧编号需要回收
         */
        USER_INPUT_RECYCLE_OLD("用户传入新编号旧编号需要回收"),
        /**
         * 重新编号，旧编号需要回收
         */
        GENERATE_NEW_RECYCLE_OLD("重新编号旧编号需要回收");

        private String desc;

        public String getDesc() {
            return desc;
        }

        RecycleStatus(String desc) {
            this.desc = desc;
        }
    }

    /**
     * Per-object status holder. All four statuses start at DEFAULT, so an object that is
     * registered but never tagged still prints a full line.
     */
    static class OperateProcess {
        /**
         * 数据状态
         */
        private DataStatus dataStatus = DataStatus.DEFAULT;
        /**
         * 单号状态
         */
        private BillNoStatus billNoStatus = BillNoStatus.DEFAULT;
        /**
         * 结果状态
         */
        private ResultStatus resultStatus = ResultStatus.DEFAULT;
        /**
         * 编号回收状态
         */
        private RecycleStatus recycleStatus = RecycleStatus.DEFAULT;

        public DataStatus getDataStatus() {
            return dataStatus;
        }

        public void setDataStatus(DataStatus dataStatus) {
            this.dataStatus = dataStatus;
        }

        public BillNoStatus getBillNoStatus() {
            return billNoStatus;
        }

        public void setBillNoStatus(BillNoStatus billNoStatus) {
            this.billNoStatus = billNoStatus;
        }

        public ResultStatus getResultStatus() {
            return resultStatus;
        }

        public void setResultStatus(ResultStatus resultStatus) {
            this.resultStatus = resultStatus;
        }

        public RecycleStatus getRecycleStatus() {
            return recycleStatus;
        }

        public void setRecycleStatus(RecycleStatus recycleStatus) {
            this.recycleStatus = recycleStatus;
        }

        /**
         * Joins four localized labels, each followed by its status description, with ASCII commas.
         * The result looks like label1 desc1,label2 desc2,label3 desc3,label4 desc4, with no
         * trailing comma.
         */
        public String processToString() {
            char comma = ',';
            return ResManager.loadKDString("当前数据状态：", "CodeRuleOpStatusRecord_0", BOS_CODERULE) + dataStatus.getDesc() + comma +
                    ResManager.loadKDString("单据编号状态：", "CodeRuleOpStatusRecord_1", BOS_CODERULE) + billNoStatus.getDesc() + comma +
                    ResManager.loadKDString("操作结果状态：", "CodeRuleOpStatusRecord_2", BOS_CODERULE) + resultStatus.getDesc() + comma +
                    ResManager.loadKDString("编号回收状态：", "CodeRuleOpStatusRecord_3", BOS_CODERULE) + recycleStatus.getDesc();
        }
    }

    /**
     * Keyed by the objects passed to initDataOperateProcess. Because it is a HashMap, toString
     * lists entries in hash order, not in registration order.
     */
    private Map<DynamicObject, OperateProcess> dataOperateProcess;

    /**
     * 需要回收的编号
     */
    private Map<DynamicObject, CodeRuleInfo> needRecycleCodeRule;

    /**
     * 需要更新的编码规则分组
     */
    private Map<DynamicObject, CodeRuleGroup> updateCodeRuleGroup;

    /**
     * updateCodeRuleGroup is not created here and stays null until setUpdateCodeRuleGroup is
     * called. getUpdateCodeRuleGroup returns null before that.
     */
    CodeRuleOpStatusRecord() {
        this.sourceStatus = OperateSourceStatus.DEFAULT;
        this.dataOperateProcess = new HashMap<>(16);
        this.needRecycleCodeRule = new HashMap<>(2);
    }

    /**
     * Must run before any tag call for these objects. Registering an object again replaces its
     * statuses with fresh DEFAULT values.
     */
    public void initDataOperateProcess(DynamicObject[] allData) {
        for (DynamicObject data : allData) {
            this.dataOperateProcess.put(data, new OperateProcess());
        }
    }

    /**
     * 标记单条数据的数据状态
     */
    public void tagDataStatus(DynamicObject data, DataStatus dataStatus) {
        // An object missing from the map is skipped silently, so tags on unregistered data are
        // lost.
        OperateProcess operateProcess = this.dataOperateProcess.get(data);
        if (operateProcess != null) {
            operateProcess.setDataStatus(dataStatus);
        }
    }

    /**
     * 批量标记数据状态
     */
    public void batchTagDataStatus(DynamicObject[] allData, DataStatus dataStatus) {
        // Same lookup-and-skip rule as tagDataStatus, applied to each element of the array.
        for (DynamicObject data : allData) {
            OperateProcess operateProcess = this.dataOperateProcess.get(data);
            if (operateProcess != null) {
                operateProcess.setDataStatus(dataStatus);
            }
        }
    }

    /**
     * Same skip rule as tagDataStatus: unregistered objects are ignored.
     */
    public void tagBillNoStatus(DynamicObject data, BillNoStatus billNoStatus) {
        OperateProcess operateProcess = this.dataOperateProcess.get(data);
        if (operateProcess != null) {
            operateProcess.setBillNoStatus(billNoStatus);
        }
    }

    public void tagResultStatus(DynamicObject data, ResultStatus resultStatus) {
        OperateProcess operateProcess = this.dataOperateProcess.get(data);
        if (operateProcess != null) {
            operateProcess.setResultStatus(resultStatus);
        }
    }

    public void tagRecycleStatus(DynamicObject data, RecycleStatus recycleStatus) {
        OperateProcess operateProcess = this.dataOperateProcess.get(data);
        if (operateProcess != null) {
            operateProcess.setRecycleStatus(recycleStatus);
        }
    }

    /**
     * Unregistered objects report DEFAULT, meaning no old number to recycle.
     */
    public RecycleStatus getDataRecycleStatus(DynamicObject data) {
        OperateProcess operateProcess = this.dataOperateProcess.get(data);
        if (operateProcess != null) {
            return operateProcess.getRecycleStatus();
        }
        return RecycleStatus.DEFAULT;
    }

    /**
     * Unregistered objects report ResultStatus.DEFAULT rather than null.
     */
    public ResultStatus getDataResultStatus(DynamicObject data) {
        OperateProcess operateProcess = this.dataOperateProcess.get(data);
        if (operateProcess != null) {
            return operateProcess.getResultStatus();
        }
        return ResultStatus.DEFAULT;
    }

    public BillNoStatus getBillNoStatus(DynamicObject data) {
        OperateProcess operateProcess = this.dataOperateProcess.get(data);
        if (operateProcess != null) {
            return operateProcess.getBillNoStatus();
        }
        return BillNoStatus.DEFAULT;
    }

    /**
     * Returns the live map, so changes made by callers alter this record directly.
     */
    public Map<DynamicObject, OperateProcess> getDataOperateProcess() {
        return dataOperateProcess;
    }

    /**
     * Returns null when no rule was stored for this object.
     */
    public CodeRuleInfo getNeedRecycleCodeRule(DynamicObject data) {
        return this.needRecycleCodeRule.get(data);
    }

    /**
     * A second call for the same object replaces the earlier rule.
     */
    public void setNeedRecycleCodeRule(DynamicObject data, CodeRuleInfo codeRuleInfo) {
        this.needRecycleCodeRule.put(data, codeRuleInfo);
    }

    public Map<DynamicObject, CodeRuleGroup> getUpdateCodeRuleGroup() {
        return updateCodeRuleGroup;
    }

    /**
     * Keeps the given map reference as is, so later changes to that map show through the getter.
     */
    public void setUpdateCodeRuleGroup(Map<DynamicObject, CodeRuleGroup> updateCodeRuleGroup) {
        this.updateCodeRuleGroup = updateCodeRuleGroup;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // The first log line holds the operation source. Each data object then gets its own line,
        // ended by the platform line separator.
        sb.append(ResManager.loadKDString("操作来源状态：", "CodeRuleOpStatusRecord_4", BOS_CODERULE)).append(this.sourceStatus.getDesc()).append(System.lineSeparator());
        for (Map.Entry<DynamicObject, OperateProcess> processEntry : this.dataOperateProcess.entrySet()) {
            // The primary key and the process text are separated by a full-width comma.
            sb.append(ResManager.loadKDString("内码：", "CodeRuleOpStatusRecord_5", BOS_CODERULE)).append(processEntry.getKey().getPkValue()).append('，');
            sb.append(processEntry.getValue().processToString()).append(System.lineSeparator());
        }
        return sb.toString();
    }
}
