/*
 * A plain serializable bean with getters and setters and no logic; LogSaveService.saveAuthOpLog
 * copies each of its fields into one bos_log_authop record.
 */
package kd.bos.login.utils.log;

import java.io.Serializable;
import java.util.Date;

/**
 * 操作确认日志: a user confirmed an authorised operation; it travels as a message of the log queue.
 */
public class OperateConfirmLog implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long userID;
    /**
     * Null is saved as the time of saving.
     */
    private Date opTime;
    private String clientIP;
    private String opName;
    /**
     * Only the first 255 characters are saved.
     */
    private String opDescription;

    public Long getUserID() {
        return userID;
    }

    public void setUserID(Long userID) {
        this.userID = userID;
    }

    public Date getOpTime() {
        return opTime;
    }

    public void setOpTime(Date opTime) {
        this.opTime = opTime;
    }

    public String getClientIP() {
        return clientIP;
    }

    public void setClientIP(String clientIP) {
        this.clientIP = clientIP;
    }

    public String getOpName() {
        return opName;
    }

    public void setOpName(String opName) {
        this.opName = opName;
    }

    public String getOpDescription() {
        return opDescription;
    }

    public void setOpDescription(String opDescription) {
        this.opDescription = opDescription;
    }
}
