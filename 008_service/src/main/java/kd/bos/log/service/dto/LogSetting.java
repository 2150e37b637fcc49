package kd.bos.log.service.dto;

import java.io.Serializable;

/**
 * 日志配置: the archive log settings that LogSettingService reads and updates.
 */
public class LogSetting implements Serializable {
    private static final long serialVersionUID = 1L;
}
