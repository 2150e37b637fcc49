package kd.bos.log.service.dto;

import java.io.Serializable;

/**
 * 日志配置: the archive log settings that LogSettingService reads and updates: whether archiving is on ("true" or
 * "false"), after how many days a log is archived, and the archive table.
 */
public class LogSetting implements Serializable {
    private static final long serialVersionUID = 1L;
    private String status;
    private Integer day;
    private String tableName;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * True only for "true" in any letter case. Null or any other text gives false.
     */
    public boolean getStatusBoolean() {
        return Boolean.parseBoolean(status);
    }

    public Integer getDay() {
        return day;
    }

    public void setDay(Integer day) {
        this.day = day;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }
}
