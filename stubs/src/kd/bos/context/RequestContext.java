// Stand-in of the host platform: the request context of the current user (set by host.HostRunner).
package kd.bos.context;

public class RequestContext {
    private static RequestContext current = new RequestContext();
    private String tenantId = "";
    private String accountId = "";
    private long currUserId;

    public static RequestContext get() {
        return current;
    }

    public static void set(String tenantId, String accountId, long userId) {
        RequestContext ctx = new RequestContext();
        ctx.tenantId = tenantId;
        ctx.accountId = accountId;
        ctx.currUserId = userId;
        current = ctx;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public long getCurrUserId() {
        return currUserId;
    }
}
