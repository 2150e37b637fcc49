/*
 * Declares reading, checking for and updating the stored log configuration, exchanged as a
 * LogSetting.
 */
package kd.bos.log.service;

import kd.bos.log.service.dto.LogSetting;

public interface LogSettingService {

    /**
     * 获取日志配置信息
     */
    LogSetting getLogSetting();

    /**
     * 是否配置
     */
    boolean hasSetting();

    /**
     * 更新日志配置
     */
    void updateLogSetting(LogSetting request);
}
