package kd.bos.log.service.rabbitmq;

import com.alibaba.fastjson.JSON;

import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;

/**
 * Publishes a stored log message again on the log queue (base/log_service), through the platform's MQ, as
 * LogServiceImpl publishes it.
 */
public class MQPublishService {
    private static final MQPublishService INSTANCE = new MQPublishService();
    private static final Log logger = LogFactory.getLog(MQPublishService.class);

    public static MQPublishService getInstance() {
        return INSTANCE;
    }

    /** The message is the JSON of a log or of a list of logs; the answer is whether the queue took it. */
    public boolean sendForResult(String message) {
        // After trimming, a message starting with '[' is parsed as a list of logs and anything
        // else as one log. The queue gets the parsed objects, not the text.
        Object body = message.trim().startsWith("[") ? JSON.parseArray(message, AppLogInfo.class)
                : JSON.parseObject(message, AppLogInfo.class);
        // A publisher is created for each message and is always closed in finally.
        MessagePublisher publisher = MQFactory.get().createSimplePublisher("base", "log_service");
        try {
            publisher.publish(body);
            return true;
        } catch (RuntimeException e) {
            logger.error("操作日志重发失败", e);
            return false;
        } finally {
            publisher.close();
        }
    }
}
