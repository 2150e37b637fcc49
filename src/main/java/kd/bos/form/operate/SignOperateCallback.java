/*
 * Drives certificate signing for a form operation. An instance is configured through the
 * constructor or beforeSign, plus setters for the operate key, plugins and custom parameters;
 * sign(opResult) then chooses whether the PIN is cleared and delegates to sign(opResult,
 * clearPin). That method enforces a batch limit, parses the result's clear-text map and computes
 * sign texts from it. It checks the current user's certificate, caches the clear text in the page
 * cache and asks the view to run the client method "sign" with a listener that carries the
 * callback, the option variables and the listeners.
 */
package kd.bos.form.operate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.ca.ISignOperateCallback;
import kd.bos.ca.KSign;
import kd.bos.ca.SignService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ca.CertInfo;
import kd.bos.entity.ca.SignScheme;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.param.CustomParam;
import kd.bos.form.ClientCallback;
import kd.bos.form.ClientCallback.SignClientType;
import kd.bos.form.ClientCallbackListener;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.SignCallbackLisenter;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.svc.ca.CAModule;

public class SignOperateCallback implements ISignOperateCallback {

	private static final String BOS_FORM_CORE = "bos-form-core";
	private IFormView view;
	private String entityId;
	private OperateOption option;
	private String key;
	private boolean firstSave;
	private SignClientType type = SignClientType.Standard;
	private SignCallbackLisenter invoker;
	private String plugins;
	private String callbackId;
	private Map<String, String> customParameter = new HashMap<>();

	public SignOperateCallback(){

	}

	/**
	 * 创建签名操作回调与表单交互对象
	 *
	 * @param view
	 *            表单视图
	 * @param invoker
	 *            签名结果回调对象，如果当前操作没有签名结果回调，可以为null
	 * @param option
	 *            操作参数选项
	 * @param type
	 *            签名端类型
	 * @param callbackId
	 *            签名成功后，异步回调打开的客户端业务界面的参数ID，如果当前操作没有客户端的回调，可以为null
	 *
	 */
	public SignOperateCallback(IFormView view, SignCallbackLisenter invoker,
			OperateOption option, SignClientType type, String callbackId) {
		this.view = view;
		this.invoker = invoker;
		this.option = option;
		this.callbackId = callbackId;
		this.type = type;
	}

	/**
	 * Sets the same five fields as the full constructor and returns this for chaining; key,
	 * plugins and customParameter keep their values.
	 */
	@Override
	public ISignOperateCallback beforeSign(IFormView view, SignCallbackLisenter invoker, OperateOption option, SignClientType type, String callbackId) {
		this.view =  view;
		this.invoker = invoker;
		this.option = option;
		this.callbackId = callbackId;
		this.type = type;
		return this;
	}

	// 表单处理
	/**
	 * @param opResult
	 *            签名操作结果
	 *
	 * @return 操作结果
	 */
	@Override
	public OperationResult sign(OperationResult opResult) {
		// The PIN is cleared unless a configured operation or an explicit "clearPin" variable says
		// otherwise.
		boolean clearPin = true;
		if (getOption() == null) {
			return sign(opResult, clearPin);
		}
		String formId = option.getVariableValue(FORM_ID, "");
		String operateKey = option.getVariableValue(OPERATE_KEY, "");

		// The scheme lookup needs both the form id and operate key variables; only when one of
		// them is missing does the plain "clearPin" variable apply, so a found scheme with no
		// matching operation keeps the default true.
		if (StringUtils.isNotBlank(formId) && StringUtils.isNotBlank(operateKey)) {
			SignScheme signScheme = SignService.getSignScheme(formId);

			if (signScheme != null) {
				String signOperate = signScheme.getSignOperate();
				List<Map<String, Object>> signOperateList = SerializationUtils.fromJsonString(signOperate,
						List.class);
				// The first entry whose OpCode equals the operate key decides the result; if that
				// entry has no ClearPin, String.valueOf gives "null", which parses to false.
				for (Map<String, Object> map : signOperateList) {
					if (StringUtils.equals(String.valueOf(map.get("OpCode")), operateKey)) {
						clearPin = Boolean.parseBoolean(String.valueOf(map.get("ClearPin")));
						break;
					}
				}
			}

		} else if (getOption().containsVariable("clearPin")) {
			String clearPinStr = option.getVariableValue("clearPin");
			clearPin = Boolean.parseBoolean(clearPinStr);
		}
		return sign(opResult, clearPin);
	}

	/**
	 * @param opResult
	 *            签名操作结果
	 * @param clearPin
	 *            签名结束后是否清除用户密码
	 *
	 * @return 操作结果
	 */
	@Override
	public OperationResult sign(OperationResult opResult, boolean clearPin) {

		CustomParam customParam = new CustomParam();
		// This local map shadows the customParameter field; the field, not these system
		// parameters, is what goes to the client callback.
		Map<String, String> customParameter = SystemParamServiceHelper.loadCustomParameterFromCache(customParam);
		String maxSize = customParameter.get("CA_BATCH_SIGN_MAX_SIZE");
		// Defaults to 500, and a non-numeric setting is ignored and leaves 500; with a setting of
		// "200", 250 bills fail with a message citing 200, while exactly 200 passes.
		int maxBatchSize = 500;
		if (maxSize != null) {
			try {
			maxBatchSize = Integer.parseInt(maxSize);
			}catch (NumberFormatException e){

			}
		}

		int size = opResult.getBillCount();
		if (size > maxBatchSize) {
			opResult.setSuccess(false);
			opResult.setShowMessage(true);
			opResult.setMessage(String.format(ResManager.loadKDString("批量签名的数据已超过%s条，请分批操作。",
					"SignFormOperateFacade_0", CAModule.getModuleName()), maxBatchSize));
			return opResult;
		}

		// The clear text is a JSON object; when it is null or empty the else branch only sets a
		// message and leaves the success flag unchanged.
		Map<Object,Object> clearTexts = SerializationUtils.fromJsonString(opResult.getClearText(), Map.class);
		if(clearTexts != null && !clearTexts.isEmpty()) {

			IPageCache pageCache = getView().getService(IPageCache.class);
			Map<String, Object> args = new HashMap<>();

			// A non-blank "hasUnSignData" entry is returned as the failure message before any sign
			// text is computed.
			if (StringUtils.isNotBlank(clearTexts.get("hasUnSignData"))){
				opResult.setSuccess(false);
				opResult.setMessage((String) clearTexts.get("hasUnSignData"));
				return opResult;
			}

			Map<Object,Object> signText = null;
			try {
				// Any exception while computing sign texts becomes a failed result that carries
				// the exception's message.
				signText = KSign.calculateSignTexts(clearTexts);
			} catch (Exception e) {
				opResult.setSuccess(false);
				opResult.setMessage(String.format(ResManager.loadKDString("签名数据计算加密失败%s",
						"SignOperateCallback_1", BOS_FORM_CORE), e.getMessage()));
				return opResult;
			}
			// The certificate of the current request's user must be bound (non-null serial number)
			// and enabled (enable not 0) before the client is asked to sign.
			CertInfo info = SignService.getCertInfo(RequestContext.get().getUserId());

			if (info.getSerialNumber() == null) {
				opResult.setSuccess(false);
				opResult.setMessage(ResManager.loadKDString("当前用户没有绑定证书！",
						"SignOperateCallback_2", BOS_FORM_CORE));
				return opResult;
			}
			if (info.getEnable() == 0) {
				opResult.setSuccess(false);
				opResult.setMessage(ResManager.loadKDString("当前用户证书已被禁用！",
						"SignOperateCallback_3", BOS_FORM_CORE));
				return opResult;
			}

			// These arguments are what the client-side "sign" method receives.
			args.put("signText", signText);
			args.put("serialNumber", info.getSerialNumber());
			args.put("issue", info.getCertIssuer());
			args.put("clearPin", clearPin);
			// Keeps the raw clear-text JSON in the page cache under "clearText", alongside the
			// copy placed on the callback.
			pageCache.put("clearText", opResult.getClearText());

			ClientCallbackListener listener = new ClientCallbackListener();
			List<ClientCallback> list = new ArrayList<ClientCallback>();
			// The callback is keyed by the key field, the same one that getKey and getOperateKey
			// return.
			ClientCallback callback = new ClientCallback(getOperateKey());
			callback.setClearText(opResult.getClearText());
			callback.setCustomParameter(getCustomParameter());
			callback.setType(type);
			callback.setCallbackId(callbackId);

			list.add(callback);

			if (getOption() != null) {
				Map<String, String> variables = getOption().getVariables();
				// Works on a copy, so removing "bos_skip_op_batch" leaves the option's own
				// variables untouched.
				Map<String, String> newVariables = new HashMap<>(variables);
				newVariables.remove("bos_skip_op_batch");
				listener.setOptionVariables(newVariables);
			}

			listener.setListCallBack(list);

			// The invoker is registered before the plugin listeners named by the plugins string.
			if (invoker != null) {
				listener.addSignCallbackLisenter(invoker);
			}
			// 添加插件处理
			if (!StringUtils.isBlank(plugins)) {
				listener.addSignCallbackLisenter(plugins);
			}

			// The signing outcome arrives later through the listener; the result returned here
			// only has its message display turned off.
			getView().executeClientMethodCallback("sign", args, listener);
			opResult.setShowMessage(false);
			return opResult;
		}else {
			opResult.setMessage(ResManager.loadKDString("签名信息为空，请检查",
					"SignOperateCallback_0", BOS_FORM_CORE));
			return opResult;
		}
	}

	public IFormView getView() {
		return view;
	}

	public void setView(IFormView view) {
		this.view = view;
	}

	public String getEntityId() {
		return entityId;
	}

	public void setEntityId(String entityId) {
		this.entityId = entityId;
	}

	public OperateOption getOption() {
		return option;
	}

	public void setOption(OperateOption option) {
		this.option = option;
	}

	public String getOperateKey() {
		return key;
	}

	public void setOperateKey(String key) {
		this.key = key;
	}

	public boolean isFirstSave() {
		return firstSave;
	}

	public void setFirstSave(boolean isFirstSave) {
		this.firstSave = isFirstSave;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public SignClientType getType() {
		return type;
	}

	public void setType(SignClientType type) {
		this.type = type;
	}

	public SignCallbackLisenter getInvoker() {
		return invoker;
	}

	public void setInvoker(SignCallbackLisenter invoker) {
		this.invoker = invoker;
	}

	public String getCallbackId() {
		return callbackId;
	}

	public void setCallbackId(String callbackId) {
		this.callbackId = callbackId;
	}

	public Map<String, String> getCustomParameter() {
		return customParameter;
	}

	public void setCustomParameter(Map<String, String> customParameter) {
		this.customParameter = customParameter;
	}

	public String getPlugins() {
		return plugins;
	}

	public void setPlugins(String plugins) {
		this.plugins = plugins;
	}

	public static final String SignCallbackPlugin = "SignCallbackPlugin";

	public static final String SigncallbackId = "SigncallbackId";

	/**
	 * Option variable names that sign(opResult) reads to find the form's sign scheme and the
	 * matching operation.
	 */
	public static final String FORM_ID = "SignOperateFormId";

	public static final String OPERATE_KEY = "SignOperateOperateKey";
}
