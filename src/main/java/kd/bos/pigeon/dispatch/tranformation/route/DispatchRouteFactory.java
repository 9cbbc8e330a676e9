package kd.bos.pigeon.dispatch.tranformation.route;

/**
 * 分发路由工厂
 */
public class DispatchRouteFactory {

    private static final DispatchRoute DISPATCH_ROUTE = new DispatchRoute();

    /** Every bizType routes by queue name. */
    public static DispatchRoute getDispatchRoute(String bizType) {
        return DISPATCH_ROUTE;
    }
}
