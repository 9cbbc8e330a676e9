/*
 * Holds one peer instance's id, host and RPC port, plus the task queue size it last reported.
 * Equality and hash use the id alone. A ServiceInfo with a known id but a new address therefore
 * leaves the existing entry in a set unchanged, yet still removes it. The volatile size can be
 * updated from any thread without touching the key.
 */
package kd.bos.pigeon.core.support.instance;

import kd.bos.instance.Instance;

/**
 * A known service instance. Equal by instance id alone, since it is a map key while its last
 * reported task queue size changes.
 */
public class ServiceInfo {

    /** 实例id*/
    private final String instanceId;

    private final String ip;

    private final int rpcPort;

    /** 实例最近一次返回的任务队列长度*/
    private volatile int lastTaskQueueSize;

    public ServiceInfo(String instanceId, String ip, int rpcPort) {
        this.instanceId = instanceId;
        this.ip = ip;
        this.rpcPort = rpcPort;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public String getIp() {
        return ip;
    }

    public int getRpcPort() {
        return rpcPort;
    }

    public String getAppName() {
        // Derives the app name from the instance id through Instance; ip and port play no part.
        return Instance.getAppNameFromInstanceId(instanceId);
    }

    public int getLastTaskQueueSize() {
        return lastTaskQueueSize;
    }

    public void setLastTaskQueueSize(int lastTaskQueueSize) {
        this.lastTaskQueueSize = lastTaskQueueSize;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ServiceInfo && instanceId.equals(((ServiceInfo) obj).instanceId);
    }

    @Override
    public int hashCode() {
        return instanceId.hashCode();
    }

    @Override
    public String toString() {
        return instanceId + "@" + ip + ":" + rpcPort + "(lastTaskQueueSize=" + lastTaskQueueSize + ")";
    }
}
