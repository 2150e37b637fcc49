/*
 * Saves the parameter form that is open in the current view. It serializes the model's data entity
 * to JSON and hands the text to the store that matches the entity's parameter type. Bill-type and
 * public parameters are serialized against a freshly built default object as a baseline; the other
 * types use no baseline. Afterwards the view is closed unless the form was opened with a non-blank
 * "notNeedClose" custom parameter. The "bill" branch is the exception: it shows a success notice
 * and returns early.
 */
package kd.bos.form.operate.formop;

import java.util.HashMap;

import kd.bos.context.RequestContext;
import kd.bos.data.ParameterHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.DynamicObjectSerializationBinder;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.entity.ParameterEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.operate.DefaultDynamicFormOperate;
import kd.bos.mvc.parameter.ParameterModel;
import kd.bos.param.ParameterUtils;
import kd.bos.param.ParameterWriter;
import kd.bos.param.constant.UserParaType;

/**
 *@desc 参数设置-保存规则
 */
public class ParameterSave extends DefaultDynamicFormOperate {

    @Override
    public OperationResult invokeOperation() {
        //数据对象
        ParameterModel model = (ParameterModel)this.getView().getModel();
        ParameterEntityType entityType = (ParameterEntityType)model.getDataEntityType();
        DynamicObject dataEntity = model.getDataEntity(true);
        // One binder and one serializer are built up front and shared by every branch of the
        // switch below.
        DynamicObjectSerializationBinder binder = new DynamicObjectSerializationBinder(dataEntity.getDynamicObjectType());
        binder.setOnlyDbProperty(false);
        binder.setSerializeDefaultValue(true);
        DcJsonSerializer jser = new DcJsonSerializer(binder);
        // A throwaway model with a fresh Uuid16 page id and an empty map. Only the "public" branch
        // reads it, to create its new-data baseline.
        IDataModel defaultModel = new ParameterModel(this.getEntityId(), Uuid16.create().toString(), new HashMap(), model.getBindFormId());
        String jsonString = null;
        // Any non-blank value keeps the view open, for example "1" or "false" alike.
        boolean notNeedClose = StringUtils.isNotBlank((CharSequence)this.getView().getFormShowParameter().getCustomParam("notNeedClose"));
        // Long.parseLong throws NumberFormatException if the context user id is not numeric,
        // before anything is saved.
        long userId = Long.parseLong(RequestContext.get().getUserId());
        switch (entityType.getParameterType()) {
            case "billtype":
                // 业务单据类型参数
                DynamicObject defaultDataEntity = (DynamicObject)entityType.createInstance();
                // 取一份默认值作为序列化的比较基准，序列化时不触发创建回调
                ParameterUtils.createDefaultEntity(entityType, defaultDataEntity);
                jser.setCallUpdateFuncWhenCreated(false);
                jsonString = jser.serializeToString(dataEntity, defaultDataEntity);
                ParameterWriter.saveBillTypeParameter(model.getBindFormId(), model.getBindBillTypeId(), jsonString);
                break;
            case "bill":
                // 业务单据参数
                jsonString = jser.serializeToString(dataEntity, null);
                // Passing null as the baseline means there is no default object to compare
                // against.
                ParameterWriter.saveBillParameter(model.getBindFormId(), jsonString);
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "ParameterSave_0", "bos-parameter"));
                // Returning here skips the close below, so a saved bill parameter leaves the form
                // open.
                return null;
            case "option":
                // 用户选项参数
                jsonString = jser.serializeToString(dataEntity, null);
                ParameterHelper.saveUserOption(userId, model.getBindFormId(), model.getExtend(), jsonString);
                break;
            case "listoption":
                // 列表参数
                jsonString = jser.serializeToString(dataEntity, null);
                ParameterHelper.saveListOption(userId, model.getBindFormId(), model.getExtend(), jsonString);
                break;
            case "gridoption":
                jsonString = jser.serializeToString(dataEntity, null);
                ParameterWriter.saveUserOptionParameter(userId, model.getBindFormId(), model.getExtend(), UserParaType.GRID, jsonString);
                break;
            // Cloud and application types write nothing but still fall through to the close.
            case "cloud":
                break;
            case "application":
                break;
            case "public":
                // The baseline is a new data object from the throwaway model built above, rather
                // than from ParameterUtils.
                jsonString = jser.serializeToString(dataEntity, defaultModel.createNewData());
                // 系统选项参数
                ParameterWriter.saveSystemParameter(null, null, "0", 0L, 0L, jsonString);
        }

        if (!notNeedClose) {
            this.getView().close();
        }

        return null;
    }
}
