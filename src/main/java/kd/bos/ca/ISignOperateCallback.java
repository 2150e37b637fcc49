/*
 * Hands clear text to a client for signing: beforeSign takes the view, listener, option, client
 * type and callback id and returns a callback, on which sign is then called with the operation
 * result.
 */
package kd.bos.ca;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ClientCallback.SignClientType;
import kd.bos.form.IFormView;
import kd.bos.form.SignCallbackLisenter;

/**
 * 签名操作回调：把待签名的明文交给客户端签名。
 */
public interface ISignOperateCallback {

    ISignOperateCallback beforeSign(IFormView view, SignCallbackLisenter invoker, OperateOption option,
            SignClientType type, String callbackId);

    OperationResult sign(OperationResult opResult);

    OperationResult sign(OperationResult opResult, boolean clearPin);
}
