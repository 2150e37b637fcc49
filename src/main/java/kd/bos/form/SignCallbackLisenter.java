package kd.bos.form;

/**
 * 签名结果回调：客户端签名完成后由平台通知，签名操作只负责传递它。
 */
public interface SignCallbackLisenter {
}
