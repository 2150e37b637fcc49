/*
 * Runs CA signing and signature checks around a form operation. Before the operation, signVerify
 * narrows the operated rows by the sign scheme, asks SignService whether this operation signs
 * and/or verifies, and checks stored signatures. When signing is required, it checks the license
 * and writes the bill digests into the OperationResult, then returns false so the operation stops.
 * afterSignOperation sees that result on the form and calls sign, which passes the digests to the
 * client "sign" method with a callback that carries the same operation key. saveSignInfo later
 * stores the signature and clear-text maps taken from the "signResult" and "clearResult" option
 * variables.
 */
package kd.bos.ca.operate;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.ca.CaConfigService;
import kd.bos.ca.ISignFormOperateService;
import kd.bos.ca.KSign;
import kd.bos.ca.SignService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.LoadingType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ca.CertInfo;
import kd.bos.entity.ca.SignField;
import kd.bos.entity.ca.VerifySignInfo;
import kd.bos.entity.operate.OperateLog;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.VarcharProp;
import kd.bos.form.ClientCallback;
import kd.bos.form.ClientCallbackListener;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.param.ParameterReader;
import kd.bos.service.filter.SignSchemeFilterService;
import kd.bos.servicehelper.license.LicenseServiceHelper;

public class SignOperateService implements ISignFormOperateService {

    private static Log log = LogFactory.getLog(SignOperateService.class);

    private static final String SIGN_VERIFY = "signVerify()";
    private static final String SIGN_CALLBACK_FLAG = "signCallbackFlag";
    private static final String BILL_PARAM_OP_EXECUTE_LOG = "opexecutelog";

    /**
     * Built lazily by getOperateLog from the first formId it receives; later calls on the same
     * instance reuse it whatever formId they pass.
     */
    private OperateLog operateLog;

    private OperateLog getOperateLog(String formId) {
        if (operateLog == null) {
            // 是否打印日志
            DynamicObject billParamObj = ParameterReader.getBillParameter(formId);
            boolean opExecuteLog = false;
            // Bill types whose parameter object has no opexecutelog property keep the default of
            // false instead of failing on getBoolean.
            if (billParamObj != null && billParamObj.getDataEntityType().getProperties().containsKey(BILL_PARAM_OP_EXECUTE_LOG)) {
                opExecuteLog = billParamObj.getBoolean(BILL_PARAM_OP_EXECUTE_LOG);
            }
            operateLog = OperateLog.get(opExecuteLog);
        }
        return operateLog;
    }

    public List<String> getFilterFields(MainEntityType mainEntityType) {
        return SignSchemeFilterService.getFilterFields(mainEntityType);
    }

    public List<SignField> getSignField(String formId, long orgId) {
        return SignService.getSignField(formId, orgId);
    }

    public List<SignField> getSignFieldFromSignTable(String formId, List<Object> pkIds) {

        Map<Object, List<SignField>> pk2SignFields = SignService.querySignFieldFromSignTable(formId, pkIds);

        // Flattens the per-primary-key lists into one list, so callers lose which signature fields
        // belong to which key.
        return pk2SignFields.values().stream().flatMap(Collection::stream).collect(Collectors.toList());
    }

    @Override
    public boolean afterSignOperation(IFormView view, String opKey, OperationResult opResult, OperateOption operateOption) {
        // An absent variable parses as false, so only an explicit "true" marks the callback round.
        boolean signCallbackFlag = Boolean.parseBoolean(operateOption.getVariables().get(SIGN_CALLBACK_FLAG));
        // Only a failed result flagged needSign, outside the callback round, starts client
        // signing; false tells the caller that the operation has been handed to the client.
        if (opResult != null && !opResult.isSuccess() && opResult.isNeedSign() && !signCallbackFlag) {
            sign(view, opKey, opResult, operateOption);
            return false;
        }

        return true;
    }

    @Override
    public void sign(IFormView view, String opKey, OperationResult opResult, OperateOption operateOption) {


        // The clear text is the JSON map written by signBillData; a non-blank "hasUnSignData"
        // entry is treated as an error message and stops signing before any encryption.
        Map<Object, Object> clearTexts = (Map<Object, Object>) SerializationUtils.fromJsonString(opResult.getClearText(), Map.class);
        IPageCache cache = view.getService(IPageCache.class);
        Map<String, Object> args = new HashMap<>();
        if (StringUtils.isNotBlank(clearTexts.get("hasUnSignData"))) {
            opResult.setSuccess(false);
            view.showErrorNotification((String) clearTexts.get("hasUnSignData"));
            return;
        }
        Map<Object, Object> signText = null;
        try{
            // Any exception from KSign becomes an error notification that includes its message,
            // and the result stays failed.
            signText = KSign.calculateSignTexts(clearTexts);
        }catch (Exception e){
            opResult.setSuccess(false);
            view.showErrorNotification(String.format(ResManager.loadKDString("签名数据计算加密失败%s", "SignOperateService_3", "bos-ca")
                    , e.getMessage() ));
            return;
        }

        //查询证书ID
        CertInfo info = SignService.getCertInfo(RequestContext.get().getUserId());
        //在查询到证书ID后进行判空。
        if(info.getSerialNumber() == null){
            opResult.setSuccess(false);
            view.showErrorNotification(ResManager.loadKDString("当前用户没有绑定证书。", "SignOperateService_4", "bos-ca"));
            return;
        }
        //判断证书是否被禁用。
        if(info.getEnable() == 0){
            // An enable value of 0 counts as disabled; every other value lets signing continue.
            opResult.setSuccess(false);
            view.showErrorNotification(ResManager.loadKDString("当前用户证书已被禁用。", "SignOperateService_6", "bos-ca"));
            return;
        }

        // The client receives the texts to sign plus the serial number and issuer, which identify
        // the user's bound certificate.
        args.put("signText", signText);
        args.put("serialNumber",info.getSerialNumber());
        args.put("issue",info.getCertIssuer());

        // Defaults to "true" when the variable is absent; signVerify normally sets it from the
        // sign-service result.
        String clearPin = operateOption.getVariableValue("clearPin","true");
        args.put("clearPin", Boolean.parseBoolean(clearPin));


        // The raw clear-text JSON, not the computed sign texts, goes into the page cache under
        // "clearText" before the client call.
        cache.put("clearText", opResult.getClearText());
        ClientCallbackListener listener = new ClientCallbackListener();
        List<ClientCallback> list = new ArrayList<>();
        // The callback is named after opKey, so the client reply targets the same operation.
        list.add(new ClientCallback(opKey));
        // 回调时携带的操作参数，去掉批量跳过标记
        Map<String, String> variables = operateOption.getVariables();
        // Copies the variables so that removing the key does not change the caller's
        // OperateOption.
        Map<String, String> newVariables = new HashMap<>(variables);
        newVariables.remove("bos_skip_op_batch");
        listener.setOptionVariables(newVariables);
        listener.setListCallBack(list);
        // needShowLoading always returns true, so the loading mask is shown on every sign call.
        if (needShowLoading()) {
            String msg = ResManager.loadKDString("%s操作执行中", "SignOperateService_0", "bos-ca");
            msg = String.format(msg, operateOption.getVariableValue("operateName"));
            showLoading(view, msg, true);
        }
        // Sends the call to the client; the listener holds the callback list and the reduced
        // variables set just above.
        view.executeClientMethodCallback("sign", args, listener);
        // The operation's own message is hidden, since the client signing step and the loading
        // mask take over the page.
        opResult.setShowMessage(false);
    }


    @Override
    public Map<String, Object> getCaConfig() {
        return CaConfigService.getCaConfig();
    }

    private boolean needShowLoading() {
        return true;
    }

    /**
     * Queues a "setPageLoading" client action for this page's pageId; the same method can hide the
     * mask by passing visible = false.
     */
    private void showLoading(IFormView view, String msg, boolean visible) {
        Map<String, Object> paraMap = new HashMap<>();
        paraMap.put("text", msg);
        paraMap.put("type", LoadingType.Default.getType());
        paraMap.put("visible", visible);
        paraMap.put("pageId", view.getPageId());
        IClientViewProxy proxy = view.getService(IClientViewProxy.class);
        proxy.addAction("setPageLoading", paraMap);
    }

    /**
     * Returning true lets the operation continue; returning false halts it because verification
     * failed, the license is missing, or client signing is still pending.
     */
    public boolean signVerify(String operationKey, MainEntityType mainEntityType, OperationResult operationResult, OperateOption operateOption, DynamicObject[] outSuccessObjs) {

        OperateLog operateLog = getOperateLog(mainEntityType.getName());
        operateLog.beginMothed(SIGN_VERIFY, null);

        // When both standard flags are cancelled, the method turns off signing and returns at
        // once, before any filtering or verification.
        boolean cancleCaSign = Boolean.parseBoolean(operateOption.getVariables().get("cancle_standard_caSign"));
        boolean cancleCaVerify = Boolean.parseBoolean(operateOption.getVariables().get("cancle_standard_caVerify"));
        if(cancleCaSign && cancleCaVerify){
            operateOption.setVariableValue("sign", "false");
            return true;
        }
        // Counts the rows before filtering, only for the log message below.
        int length = outSuccessObjs == null ? 0 : outSuccessObjs.length;
        // If the sign-scheme filter leaves no rows, there is nothing to sign or verify, so the
        // operation proceeds with sign set to false.
        DynamicObject[] successObjs = SignSchemeFilterService.getDataBySignFilter(mainEntityType, operationKey, outSuccessObjs);
        if(successObjs == null || successObjs.length <= 0){
            operateOption.setVariableValue("sign", "false");
            operateLog.endMothed(SIGN_VERIFY, String.format(ResManager.loadKDString("实体:%1$s，操作key:%2$s，当前操作数据包：%3$s条，符合签名条件的操作实体数据包为空不签名验签", "SignOperateService_1", "bos-ca"), mainEntityType.getName(),
                    operationKey, length));
            return true;
        }


        // 组合数据
        DynamicObjectCollection col = new DynamicObjectCollection();
        col.addAll(Arrays.asList(successObjs));
        // Primary keys are collected in row order for the signature check in verifySign.
        List<Object> ids = new ArrayList<>(successObjs.length);
        for (DynamicObject successObj : successObjs) {
            ids.add(successObj.getPkValue());
        }

        // "sign" and "verifySign" are unboxed directly, so the returned map must contain both
        // keys; "clearPin" defaults to true when absent.
        Map<String, Boolean> signFlag = SignService.getOpSignResult(mainEntityType.getName(), operationKey, col);
        boolean sign = signFlag.get("sign");
        boolean clearPin = signFlag.getOrDefault("clearPin", true);
        boolean verifySign = signFlag.get("verifySign");
        // Both values are stored on the option so the later sign call can read "clearPin".
        operateOption.setVariableValue("sign", String.valueOf(sign));
        operateOption.setVariableValue("clearPin", String.valueOf(clearPin));
        // Verification comes before signing; any failed bill ends the method here and leaves the
        // error text in operationResult.
        if (!cancleCaVerify && verifySign) {
            if (!verifySign(mainEntityType, ids, operationResult, operateLog)){
                operateLog.endMothed(SIGN_VERIFY, null);
                return false;
            }
        }

        //判断标准CA扩展方式
        if (!cancleCaSign && sign && !Boolean.parseBoolean(operateOption.getVariables().get(SIGN_CALLBACK_FLAG))) {

            // 鉴权
            String formId = mainEntityType.getName();
            // The license code depends on both the form and the installed product version; without
            // a license, the result carries the license check message.
            String productVersion = LicenseServiceHelper.getProductVersion();
            String licenseCode = SignService.getCaLicneseCode(formId, productVersion);
            LicenseCheckResult result = LicenseServiceHelper.checkPerformGroup(licenseCode);
            if (!result.getHasLicense()) {
                // 无权限不执行
                operationResult.setSuccess(false);
                operationResult.setShowMessage(true);
                operationResult.setMessage(result.getMsg());
                operateLog.endMothed(SIGN_VERIFY, null);
                return false;
            }
            // 中断操作，去签名
            try {
                // On success, signBillData leaves the result failed with needSign set, which is
                // the state afterSignOperation looks for. A digest error instead replaces the
                // message with the exception text.
                signBillData(mainEntityType, operationResult, successObjs, operateLog);
            } catch (Exception e2) {
                operationResult.setSuccess(false);
                operationResult.setShowMessage(true);
                operationResult.setMessage(e2.getMessage());
            }
            operateLog.endMothed(SIGN_VERIFY, null);
            // Returns false in both cases, so the operation never completes in this round when
            // signing is required.
            return false;
        }
        operateLog.endMothed(SIGN_VERIFY, null);
        return true;

    }

    /**
     * Both option variables hold JSON maps whose keys are bill keys as strings, matched against
     * the saved rows below.
     */
    public void saveSignInfo(MainEntityType entityType, OperateOption operateOption, DynamicObject[] successObjs) {
        OperateLog operateLog = getOperateLog(entityType.getName());
        operateLog.beginMothed("saveSignInfo()", null);
        Map<Object, Object> signTexts = new HashMap<>();
        Map<Object, Object> clearTexts = new HashMap<>();

        Map<Object, Object> signResult = (Map<Object, Object>) SerializationUtils.fromJsonString(operateOption.getVariableValue("signResult"), Map.class);
        Map<Object, Object> clearResult = (Map<Object, Object>) SerializationUtils.fromJsonString(operateOption.getVariableValue("clearResult"), Map.class);

        String formId = entityType.getName();
        // An absent "signFirstSave" variable parses as false, which selects the multi-bill branch.
        boolean firstSave = Boolean.parseBoolean(operateOption.getVariableValue("signFirstSave"));

        // 首次签名-仍然是一张单据
        if (firstSave) {
            // A first save covers a single bill whose client-side key is "0", or "" when the
            // primary key is a VarcharProp. For example, signResult {"0":"s"} with pk 1001 becomes
            // signTexts {1001:"s"}.
            Object entryKey = "0";
            ISimpleProperty pkProp = entityType.getPrimaryKey();
            if(pkProp instanceof VarcharProp){
                 entryKey = "";
            }
            entityType.getPrimaryKey().getDbType();
            // Only successObjs[0] is used, so this branch requires at least one row.
            Object pkId = successObjs[0].getPkValue();
            signTexts.put(pkId, signResult.get(entryKey));
            clearTexts.put(pkId, clearResult.get(entryKey));
        }
        else {
            signTexts.putAll(signResult);
            clearTexts.putAll(clearResult);
            // Keys are compared as strings because JSON map keys are strings. For example, pks
            // 1001 and 1002 against signResult {"1001":a, "1003":b} keep only "1001".
            List<String> pkIdList = Stream.of(successObjs).map(m -> String.valueOf(m.getPkValue())).collect(Collectors.toList());
            // 只保留本次操作数据的签名与明文
            signTexts = signTexts.entrySet().stream().filter( f -> f != null && f.getKey() instanceof String &&  pkIdList.contains(f.getKey())).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
            clearTexts = clearTexts.entrySet().stream().filter( f -> f != null && f.getKey() instanceof String &&  pkIdList.contains(f.getKey())).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        }
        // 入库 -签名、明文 批量写入
        SignService.saveSignMessage(formId, signTexts, clearTexts);
        // writeLog runs inside a TX.notSupported scope that try-with-resources closes after the
        // call, while saveSignMessage runs in the caller's context.
        try(TXHandle h = TX.notSupported()){
            SignService.writeLog(formId, signTexts, clearTexts);
        }
        operateLog.endMothed("saveSignInfo()", null);
    }

    /**
     * 计算单据摘要并中断操作，由客户端完成签名。
     *
     * @param mainEntityType 实体元素数据包
     * @param operationResult 返回值，标记为需要签名并写入待签名的明文
     * @param successObjs 签名操作实体数据包
     * @param operateLog 日志对象
     * @throws NoSuchAlgorithmException
     * @throws UnsupportedEncodingException
     */
    private void signBillData(MainEntityType mainEntityType, OperationResult operationResult, DynamicObject[] successObjs, OperateLog operateLog) throws NoSuchAlgorithmException, UnsupportedEncodingException {

        operateLog.beginMothed("signBillData", null);
        String entityId = mainEntityType.getName();
        // 组成DO
        DynamicObjectCollection successDocs = new DynamicObjectCollection(successObjs[0].getDynamicObjectType(),null);
        for (int i =0 ;i<successObjs.length;i++) {
            successDocs.add(successObjs[i]);
        }
        Map<Object, Object> clearTexts = SignService.computeDigests(entityId, successDocs);

        // Marking the result failed and needSign stops the operation and signals
        // afterSignOperation to start client signing with this clear text.
        operationResult.setSuccess(false);
        operationResult.setNeedSign(true);
        operationResult.setShowMessage(true);
        operationResult.setClearText(SerializationUtils.toJsonString(clearTexts));
        operationResult.setMessage(ResManager.loadKDString("请在客户端签名认证", "SignOperateService_5", "bos-ca"));
        operateLog.endMothed("signBillData", null);
    }

    /**
     * 对单据验签，失败信息写入 result。
     *
     * @param mainEntityType  单据实体数据包
     * @param ids             单据主键集合
     * @param result          返回验签结果与错误信息的对象
     * @param operateLog      日志对象
     * @return true 验签通过，false 验签失败
     */
    private boolean verifySign(MainEntityType mainEntityType, List<Object> ids, OperationResult result,  OperateLog operateLog) {
        operateLog.beginMothed("verifySign(ids, result)", null);
        String formId = mainEntityType.getName();
        Map<Object,VerifySignInfo> verifySignInfos = SignService.verifySignByIds(formId, ids);
        boolean success = true;
        StringBuilder message = new StringBuilder();
        // Checks every entry and appends one message per failed bill instead of stopping at the
        // first failure.
        for (Map.Entry<Object, VerifySignInfo> info : verifySignInfos.entrySet()) {
            if (!info.getValue().isSuccess()) {
                success = false;
                Object pkId = info.getKey();
                // Uses the bill number from the result when one is known, and otherwise falls back
                // to the primary key text.
                String billNo = result.getBillNos().get(pkId) == null ? String.valueOf(pkId) : result.getBillNos().get(pkId);
                message.append(String.format(ResManager.loadKDString("单据【%s】 ", "SignOperateService_2", "bos-ca"), billNo)).append(info.getValue().getMessage()).append("   ");
            }
        }
        // An empty verification map leaves success true, so bills with nothing to verify pass.
        result.setSuccess(success);
        if (!success) {
            result.setShowMessage(true);
        }
        log.info(String.format("单据：%s, 验签结果：%s，详细信息：%s", formId, success, message.toString()));
        // The message is set even on success, where it is an empty string.
        result.setMessage(message.toString());
        operateLog.endMothed("verifySign(ids, result)", null);
        return success;
    }


}
