// Stand-in for the platform's RequestContext: the current user, org, tenant and client, from settings.
package kd.bos.context;

public class RequestContext {
    private static volatile RequestContext current;

    private String userId = System.getProperty("bos.user.id", "");
    private long orgId = Long.getLong("bos.org.id", 0L);
    private String tenantId = System.getProperty("bos.tenant.id", "");
    private String accountId = System.getProperty("bos.account.id", "");
    private String client = System.getProperty("bos.client", "web");
    private String loginIP = System.getProperty("bos.login.ip", "");

    public static RequestContext get() {
        if (current == null) {
            current = new RequestContext();
        }
        return current;
    }

    public String getUserId() {
        return userId;
    }

    public long getCurrUserId() {
        return userId.isEmpty() ? 0L : Long.parseLong(userId);
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getClient() {
        return client;
    }

    public String getLoginIP() {
        return loginIP;
    }

    public kd.bos.lang.Lang getLang() {
        return kd.bos.lang.Lang.get();
    }

    /** The name of the current user, from the user's row (bos_user); empty when there is none. */
    public String getUserName() {
        kd.bos.dataentity.entity.DynamicObject user = userId.isEmpty() ? null : kd.bos.servicehelper.QueryServiceHelper.queryOne(
                "bos_user", "name", new kd.bos.orm.query.QFilter[] {new kd.bos.orm.query.QFilter("id", "=", getCurrUserId())});
        return user == null ? "" : user.getString("name");
    }
}
