// Stand-in for the operation engine's part in signing: before an operation of a bill it asks the registered
// ISignFormOperateService to verify the bills' signatures (it may stop the operation, or break in for the client to
// sign); after a successful operation it saves the signatures the client returned when the option "sign" is true.
package kd.bos.standin;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.ca.ISignFormOperateService;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;

final class OperationSigning {
    private OperationSigning() {
    }

    /** Whether the operation goes on; when it stops, the result's message is shown. */
    static boolean before(FormView view, String operateKey, OperationResult result, OperateOption option) {
        BillEntityType type = billType(view);
        ISignFormOperateService service = service();
        if (type == null || service == null) {
            return true;
        }
        DynamicObject[] bills = view.operationData();
        Map<Object, String> billNos = new LinkedHashMap<>();
        for (DynamicObject bill : bills) {
            billNos.put(bill.getPkValue(), type.getProperty("billno") == null ? null : bill.getString("billno"));
        }
        result.setBillNos(billNos);
        if (service.signVerify(operateKey, type, result, option, bills)) {
            return true;
        }
        result.setSuccess(false);
        if (result.isShowMessage() && result.getMessage() != null) {
            Screen.show("message: " + result.getMessage());
        }
        service.afterSignOperation(view, operateKey, result, option);
        return false;
    }

    static void after(FormView view, OperationResult result, OperateOption option) {
        BillEntityType type = billType(view);
        ISignFormOperateService service = service();
        if (type != null && service != null && result.isSuccess() && Boolean.parseBoolean(option.getVariableValue("sign", "false"))) {
            service.saveSignInfo(type, option, view.operationData());
        }
    }

    private static BillEntityType billType(FormView view) {
        Object type = EntityMetadataCache.getDataEntityType(view.entityNumber());
        return type instanceof BillEntityType ? (BillEntityType) type : null;
    }

    private static ISignFormOperateService service() {
        return (ISignFormOperateService) Registry.lookup(ISignFormOperateService.class.getName());
    }
}
