/*
 * Holds one application log entry as plain mutable properties with no checks or defaults beyond
 * Java's own. Because it is Serializable, the fixed serialVersionUID lets queued messages still be
 * read after the class is recompiled, as long as the fields stay compatible.
 */
package kd.bos.log.api;

import java.io.Serializable;
import java.util.Date;

/**
 * 应用操作日志: what a part records through ILogService; it also travels as the body of the log queue's messages.
 * Log type 0 is an ordinary log, 1 a login log and 3 an operation log.
 */
public class AppLogInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * A primitive int, so an unset type reads as 0, which is the ordinary log.
     */
    private int logType;
    /**
     * The user and org ids are boxed Longs, so an unset id stays null rather than 0.
     */
    private Long userID;
    private Long orgID;
    /**
     * The getter and setter hand out the same Date object, so changing that Date afterwards
     * changes the entry too.
     */
    private Date opTime;
    private String clientType;
    private String clientIP;
    private String clientName;
    /**
     * The application and object ids are kept as strings, unlike the numeric user and org ids.
     */
    private String bizAppID;
    private String bizObjID;
    private String opName;
    private String opDescription;
    private String modifyBillID;
    private String modifyBillNo;
    /**
     * Set apart from modifyFields; the two are stored and read independently.
     */
    private String modifyContentTag;
    private String modifyFields;

    public int getLogType() {
        return logType;
    }

    public void setLogType(int logType) {
        this.logType = logType;
    }

    public Long getUserID() {
        return userID;
    }

    public void setUserID(Long userID) {
        this.userID = userID;
    }

    public Long getOrgID() {
        return orgID;
    }

    public void setOrgID(Long orgID) {
        this.orgID = orgID;
    }

    public Date getOpTime() {
        return opTime;
    }

    public void setOpTime(Date opTime) {
        this.opTime = opTime;
    }

    public String getClientType() {
        return clientType;
    }

    public void setClientType(String clientType) {
        this.clientType = clientType;
    }

    public String getClientIP() {
        return clientIP;
    }

    public void setClientIP(String clientIP) {
        this.clientIP = clientIP;
    }

    public String getClientName() {
        return clientName;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public String getBizAppID() {
        return bizAppID;
    }

    public void setBizAppID(String bizAppID) {
        this.bizAppID = bizAppID;
    }

    public String getBizObjID() {
        return bizObjID;
    }

    public void setBizObjID(String bizObjID) {
        this.bizObjID = bizObjID;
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

    public String getModifyBillID() {
        return modifyBillID;
    }

    public void setModifyBillID(String modifyBillID) {
        this.modifyBillID = modifyBillID;
    }

    public String getModifyBillNo() {
        return modifyBillNo;
    }

    public void setModifyBillNo(String modifyBillNo) {
        this.modifyBillNo = modifyBillNo;
    }

    public String getModifyContentTag() {
        return modifyContentTag;
    }

    public void setModifyContentTag(String modifyContentTag) {
        this.modifyContentTag = modifyContentTag;
    }

    public String getModifyFields() {
        return modifyFields;
    }

    public void setModifyFields(String modifyFields) {
        this.modifyFields = modifyFields;
    }
}
