/*
 * Publishes application log records through a "base"/"log_service" queue publisher. addLog sends
 * operation logs (type 3) on their own as single objects and routes every other record through
 * addBatchLog. addBatchLog fills missing user, org, time, client and IP values from the current
 * request context, then publishes the records in lists of up to 1000.
 */
package kd.bos.log.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.util.StringUtils;

/**
 * 日志服务
 */
public class LogServiceImpl implements ILogService {
    private static final int BATCH_SIZE = 1000;

    @Override
    public void addLog(AppLogInfo appLogInfo) {
        if (appLogInfo == null) {
            return;
        }

        // Type 3 records skip the context defaults below and are published as a single AppLogInfo,
        // not as a list.
        if (appLogInfo.getLogType() == 3) {
            addOpLog(appLogInfo);
            return;
        }

        List<AppLogInfo> appLogInfoList = new ArrayList<>(1);
        appLogInfoList.add(appLogInfo);
        addBatchLog(appLogInfoList);
    }

    // 操作日志直接入mq
    private void addOpLog(AppLogInfo appLogInfo) {
        MessagePublisher pub = MQFactory.get().createSimplePublisher("base", "log_service");
        try {
            // A publish failure is caught and the method returns normally; the publisher is closed
            // in finally either way.
            pub.publish(appLogInfo);
        } catch (Exception e) {
            return;
        } finally {
            pub.close();
        }
    }

    @Override
    public void addBatchLog(List<AppLogInfo> appLogInfoList) {
        if (appLogInfoList == null || appLogInfoList.isEmpty()) {
            return;
        }

        MessagePublisher pub = MQFactory.get().createSimplePublisher("base", "log_service");
        try {
            // The defaults stay 0, 0, empty and empty when there is no request context.
            Long loginUser = 0L;
            Long loginOrgId = 0L;
            String loginClient = "";
            String loginClientIP = "";

            if (RequestContext.get() != null) {
                if (StringUtils.isNotEmpty(RequestContext.get().getUserId())) {
                    // A non-numeric user ID throws NumberFormatException here; finally still
                    // closes the publisher.
                    loginUser = Long.parseLong(RequestContext.get().getUserId());
                }
                loginOrgId = RequestContext.get().getOrgId();
                if (StringUtils.isNotEmpty(RequestContext.get().getClient())) {
                    // The client value serves as the default for both the client type and the
                    // client name.
                    loginClient = RequestContext.get().getClient();
                }

                if (StringUtils.isNotEmpty(RequestContext.get().getLoginIP())) {
                    loginClientIP = RequestContext.get().getLoginIP();
                }
            }

            Date currentTime = new Date();
            List<AppLogInfo> messageBuffer = new ArrayList<>(BATCH_SIZE);
            for (AppLogInfo appLogInfo : appLogInfoList) {
                // 用户ID
                Long userId = appLogInfo.getUserID();
                // Defaults are written into the caller's AppLogInfo objects in place; fields
                // already set are kept.
                appLogInfo.setUserID(userId == null ? loginUser : userId);
                // 组织ID
                Long orgId = appLogInfo.getOrgID();
                appLogInfo.setOrgID(orgId == null ? loginOrgId : orgId);
                // 操作时间
                Date opTime = appLogInfo.getOpTime();
                // All records in one call share the same default time.
                appLogInfo.setOpTime(opTime == null ? currentTime : opTime);
                //  客户端类型
                String clientType = appLogInfo.getClientType();
                appLogInfo.setClientType(StringUtils.isEmpty(clientType) ? loginClient : clientType);
                // 客户端IP
                String clientIP = appLogInfo.getClientIP();
                appLogInfo.setClientIP(StringUtils.isEmpty(clientIP) ? loginClientIP : clientIP);
                // 登录名
                String clientName = appLogInfo.getClientName();
                appLogInfo.setClientName(StringUtils.isEmpty(clientName) ? loginClient : clientName);
                messageBuffer.add(appLogInfo);
                // For example, 2500 records are published as lists of 1000, 1000 and 500.
                if (messageBuffer.size() >= BATCH_SIZE) {
                    pub.publish(messageBuffer);
                    messageBuffer.clear();
                }
            }

            if (!messageBuffer.isEmpty()) {
                pub.publish(messageBuffer);
                messageBuffer.clear();
            }
        } finally {
            pub.close();
        }

    }
}
