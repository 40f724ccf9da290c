/* Stand-in for the platform's request context: the current user and the org the user works in, set by the runner. */
package kd.bos.context;

public class RequestContext {

    /**
     * One instance serves the whole JVM and every thread shares it, unlike the platform, where
     * each request thread has its own context.
     */
    private static final RequestContext CURRENT = new RequestContext();

    private long currUserId;

    private long orgId;

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }
}
