/*
 * Carries the key of one application's parameters as a plain bean. Each constructor with arguments
 * fills the cloud, app, view and book ids. The first addresses a single org and the second a list
 * of orgs, and the org field the chosen constructor does not set stays null. paramId is filled
 * only through its setter.
 */
package kd.bos.entity.param;

import java.util.List;

/**
 * The address of an application's parameters: cloud, application, org view, org (or orgs), account book and
 * accounting book, and the id of the published parameter form. Both book ids are 0 unless set.
 */
public class AppParam {
    private String cloudId;
    private String appId;
    private String viewType;
    private Long orgId;
    private List<Long> orgIds;
    /**
     * These 0L defaults survive only with the no-argument constructor; both other constructors
     * overwrite them, with null if null is passed.
     */
    private Long actBookId = 0L;
    private Long acctingBookId = 0L;
    private String paramId;

    public AppParam() {
    }

    /**
     * The primitive orgId is boxed into the Long field, so this form never leaves orgId null;
     * orgIds stays null.
     */
    public AppParam(String cloudId, String appId, String viewType, long orgId, Long actBookId, Long acctingBookId) {
        this.cloudId = cloudId;
        this.appId = appId;
        this.viewType = viewType;
        this.orgId = orgId;
        this.actBookId = actBookId;
        this.acctingBookId = acctingBookId;
    }

    /**
     * orgId stays null here, and the list is stored as passed in.
     */
    public AppParam(String cloudId, String appId, String viewType, List<Long> orgIds, Long actBookId, Long acctingBookId) {
        this.cloudId = cloudId;
        this.appId = appId;
        this.viewType = viewType;
        this.orgIds = orgIds;
        this.actBookId = actBookId;
        this.acctingBookId = acctingBookId;
    }

    public String getCloudId() {
        return cloudId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getViewType() {
        return viewType;
    }

    public void setViewType(String viewType) {
        this.viewType = viewType;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public List<Long> getOrgIds() {
        return orgIds;
    }

    public Long getActBookId() {
        return actBookId;
    }

    public void setActBookId(Long actBookId) {
        this.actBookId = actBookId;
    }

    public Long getAcctingBookId() {
        return acctingBookId;
    }

    public void setAcctingBookId(Long acctingBookId) {
        this.acctingBookId = acctingBookId;
    }

    public String getParamId() {
        return paramId;
    }

    public void setParamId(String paramId) {
        this.paramId = paramId;
    }
}
