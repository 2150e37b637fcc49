/*
 * Form plugin that reads or removes one key in either a local memory cache or a distributed cache,
 * behind a one-time code. Every button first needs a configured per-tenant receiver. The "send"
 * button makes a six-digit code, sends it to the current user through the message center and keeps
 * it in the page cache. Every other button then requires that the receiver equals the current user
 * id, that the key is non-blank and that the entered code matches the cached one. Only after these
 * checks does the button's key pick the cache kind and the action.
 */
package kd.bos.form.plugin.param;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.session.SystemPropertyUtils;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/**
 * @desc: 缓存查询与清理工具
 */
public class CacheToolPlugin extends AbstractFormPlugin {


    /**
     * Builds the config on each call and asks the common factory to get or create the local cache.
     * The first argument is the key group and the second is the resource group.
     */
    private static LocalMemoryCache getLocalCache(String cacheKeyGroupName, String resourceKeyGroupName) {
        CacheConfigInfo cacheConfigInfo = new CacheConfigInfo();
        cacheConfigInfo.setTimeout(43200);
        cacheConfigInfo.setMaxMemSize(10000);
        return CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(cacheKeyGroupName, resourceKeyGroupName, cacheConfigInfo);
    }


    private static final String SYSTEM_PARAM = "SYSTEM_PARAMETER";

    private static final String BS_PARAMETER_REGION = "PARAMETER";


    @Override
    public void registerListener(EventObject e) {
        // The key "clearlrediscache" must match the comparison in click exactly, or that button
        // would pass all the checks and then do nothing.
        this.addClickListeners("send", "clearlocalcache", "clearlrediscache", "querylocalcache", "queryrediscache");
    }

    /**
     * Draws from 0 to 999999 and left-pads with zeros to six digits: 4273 becomes "000004273", and
     * its last six characters give "004273".
     */
    private String getAuthCore() {
        SecureRandom random = new SecureRandom();
        int code = random.nextInt(1000000);
        String codeStr = "00000" + String.valueOf(code);
        codeStr = codeStr.substring(codeStr.length() - 6);
        return codeStr;
    }

    /**
     * Returns the receiver configured for the current tenant. click compares it as a string with
     * the current user id.
     */
    private String getReceiver() {
        return SystemPropertyUtils.getProptyByTenant("CACHE_QUERY&QUERY_RECEIVER",
                RequestContext.get().getTenantId());
    }

    @Override
    public void click(EventObject evt) {
        IDataModel model = this.getModel();
        String cacheKey = (String) model.getValue("cachekey");
        String cacheType = (String) model.getValue("cachetype");
        String cacheRegion = (String) model.getValue("cacheregion");
        String msgAuthCore = (String) model.getValue("msgauthcore");
        Control ctl = (Control) evt.getSource();

        // The stored code is read before the branch below. On a send click it is simply replaced
        // by the new code.
        String mac = this.getPageCache().get("msgauthcore");

        if (StringUtils.isBlank(getReceiver())) {
            this.getView().showTipNotification("请前往配置接收人.");
            return;
        }
        if (ctl.getKey().equals("send")) {
            String codeStr = getAuthCore();
            MessageInfo messageInfo = new MessageInfo();
            messageInfo.setContent(String.format("验证码:%s，5分钟内有效.", codeStr));
            List<Long> userIds = new ArrayList<>();
            userIds.add(RequestContext.get().getCurrUserId());
            messageInfo.setUserIds(userIds);
            messageInfo.setType("message");
            MessageCenterServiceHelper.sendMessage(messageInfo);
            // Only the latest code is kept, because each send overwrites the previous one under
            // the same key.
            getPageCache().put("msgauthcore", codeStr);
            getView().showSuccessNotification("发送消息成功.");
        } else {

            // The receiver is known to be non-blank by this point. A receiver such as "1001"
            // admits only the user whose id is 1001.
            if (StringUtils.isNotBlank(getReceiver()) && !getReceiver().equals(String.valueOf(RequestContext.get().getCurrUserId()))) {
                this.getView().showTipNotification("您当前没有权限。");
                return;
            }

            if (StringUtils.isBlank(cacheKey)) {
                this.getView().showTipNotification("缓存key不能为空.");
                return;
            }
            if (StringUtils.isBlank(mac)) {
                this.getView().showTipNotification("请先发送短信验证码.");
                return;
            }
            // Exact string match: an entered "4273" fails against a stored "004273".
            if (!StringUtils.equals(mac, msgAuthCore)) {
                this.getView().showTipNotification("短信验证码不正确.");
                return;
            }
            // Every key containing "local" takes this path, and every other key goes to the
            // distributed cache.
            if (ctl.getKey().contains("local")) {
                if (StringUtils.isBlank(cacheType))
                    cacheType = SYSTEM_PARAM;

                if (StringUtils.isBlank(cacheRegion))
                    cacheRegion = CacheKeyUtil.getAcctId();

                LocalMemoryCache localCache = getLocalCache(cacheRegion, cacheType);

                if (ctl.getKey().equals("clearlocalcache")) {
                    localCache.remove(cacheKey);
                    this.getView().showSuccessNotification("清除成功.");
                }
                if (ctl.getKey().equals("querylocalcache")) {
                    this.getView().showMessage(SerializationUtils.toJsonString(localCache.get(cacheKey)));
                }

            } else {
                if (StringUtils.isBlank(cacheRegion))
                    cacheRegion = BS_PARAMETER_REGION;
                // The two true flags passed to the HA policy are carried over as they stand.
                DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(cacheRegion,
                        new DistributeCacheHAPolicy(true, true));

                // The distributed clear button is registered as "clearlrediscache".
                if (ctl.getKey().equals("clearlrediscache")) {
                    cache.remove(cacheKey);
                    this.getView().showSuccessNotification("清除成功.");
                }
                if (ctl.getKey().equals("queryrediscache")) {
                    // The cached value is shown as JSON. A missing key shows whatever JSON the
                    // serializer produces for null.
                    this.getView().showMessage(SerializationUtils.toJsonString(cache.get(cacheKey)));
                }
            }
        }
    }
}
