/*
 * Chooses how candidates are ranked. Non-sequential queues favour the instance that last reported
 * the shortest task queue. Sequential queues keep one stable instance in front for each queue
 * name.
 */
package kd.bos.pigeon.dispatch.tranformation.lb;

import java.util.Collections;
import java.util.Comparator;

import kd.bos.pigeon.core.support.instance.ServiceInfo;

/**
 * 分发负载均衡工厂
 */
public class DispatchLoadbalanceFactory {

    /** 非顺序队列：任务队列最短的服务优先*/
    private static final DispatchLoadbalance LEAST_TASK_QUEUE = (mserviceInfoList, taskDTO) -> mserviceInfoList.sort(Comparator.comparingInt(ServiceInfo::getLastTaskQueueSize));

    /** 顺序队列：同一组服务中，同一队列总是排在同一服务上*/
    private static final DispatchLoadbalance QUEUE_HASH = (mserviceInfoList, taskDTO) -> {
        mserviceInfoList.sort(Comparator.comparing(ServiceInfo::getInstanceId));
        // Sorting by id first makes the order independent of set iteration. Rotating left by
        // floorMod(hash, n) moves id-sorted entry hash mod n to the front; for example, hash 7
        // with 3 instances puts entry 1 first. floorMod keeps negative hashes within 0..n-1.
        Collections.rotate(mserviceInfoList, -Math.floorMod(taskDTO.getQueueName().hashCode(), mserviceInfoList.size()));
    };

    public static DispatchLoadbalance getDispatchLoadbalance(String bizType, boolean isSequential) {
        return isSequential ? QUEUE_HASH : LEAST_TASK_QUEUE;
    }
}
