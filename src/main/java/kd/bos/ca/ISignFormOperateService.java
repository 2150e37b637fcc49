/*
 * Declares the hooks by which signing wraps a bill operation: signVerify runs before it and can
 * stop it, saveSignInfo keeps the signatures once it succeeds, and afterSignOperation decides on
 * the form whether a client signature is still needed.
 */
package kd.bos.ca;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;

/**
 * 签名操作服务：操作引擎在执行单据操作前验签、中断去签名，操作成功后保存签名。
 */
public interface ISignFormOperateService {

    /** 操作执行前：返回 false 时中断操作，结果已写入 operationResult。 */
    boolean signVerify(String operationKey, MainEntityType mainEntityType, OperationResult operationResult,
            OperateOption operateOption, DynamicObject[] outSuccessObjs);

    /** 操作成功后：保存客户端返回的签名。 */
    void saveSignInfo(MainEntityType entityType, OperateOption operateOption, DynamicObject[] successObjs);

    /** 操作返回后：需要签名时发起客户端签名，返回 false。 */
    boolean afterSignOperation(IFormView view, String opKey, OperationResult opResult, OperateOption operateOption);

    void sign(IFormView view, String opKey, OperationResult opResult, OperateOption operateOption);

    Map<String, Object> getCaConfig();
}
