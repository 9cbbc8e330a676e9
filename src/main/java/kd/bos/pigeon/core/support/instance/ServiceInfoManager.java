package kd.bos.pigeon.core.support.instance;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The service instances this node knows; the host adds them as they join and removes them as
 * they leave.
 */
public class ServiceInfoManager {

    /** 已知的服务实例*/
    private static final Set<ServiceInfo> SERVICEINFO_SET = ConcurrentHashMap.newKeySet();

    public static void addServiceInfo(ServiceInfo serviceInfo) {
        SERVICEINFO_SET.add(serviceInfo);
    }

    public static void removeServiceInfo(ServiceInfo serviceInfo) {
        SERVICEINFO_SET.remove(serviceInfo);
    }

    /** A new set holding the same ServiceInfo objects, so queue sizes set on them stay. */
    public static Set<ServiceInfo> getCopyAllServiceInfoSet() {
        return new HashSet<>(SERVICEINFO_SET);
    }
}
