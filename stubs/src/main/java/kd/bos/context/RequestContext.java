// Stand-in for the host's request context: current user, trace id and language per thread.
package kd.bos.context;

import java.util.UUID;

public class RequestContext {

    private static final ThreadLocal<RequestContext> CURRENT = ThreadLocal.withInitial(RequestContext::new);

    private long currUserId;
    private String traceId = UUID.randomUUID().toString().replace("-", "");
    private String lang = "zh_CN";

    public static RequestContext get() {
        return CURRENT.get();
    }

    public static void set(RequestContext context) {
        CURRENT.set(context);
    }

    public RequestContext copy() {
        RequestContext context = new RequestContext();
        context.currUserId = currUserId;
        context.traceId = traceId;
        context.lang = lang;
        return context;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public String getTraceId() {
        return traceId;
    }

    public String getLang() {
        return lang;
    }
}
