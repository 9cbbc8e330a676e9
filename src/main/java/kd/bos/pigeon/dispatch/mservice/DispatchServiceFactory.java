/*
 * Keeps one DispatchService, one HashQueue and one started TaskHandlerThread per business type,
 * creating them on first request and handing the same service to every later caller for that type.
 * The service and the thread are built over the same queue instance, so they share that type's
 * tasks. The size and thread-count queries return 0 for a type that was never requested and create
 * nothing.
 */
package kd.bos.pigeon.dispatch.mservice;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 调度服务工厂<br/>
 * 基于业务类型隔离调度服务
 *
 */
public class DispatchServiceFactory {

    /** 队列长度上限*/
    private static final int QUEUE_MAX = 10000;

    /** 业务类型和调度服务映射关系*/
    private static final Map<String, DispatchService> BIZTYPE_DISPATCHSERVICE_MAP = new ConcurrentHashMap<>();

    /** 业务类型和处理队列映射关系*/
    private static final Map<String, HashQueue<String, DispatchTaskDTOWrapper>> BIZTYPE_TASKQUEUE_MAP = new ConcurrentHashMap<>();

    /** 业务类型和处理线程映射关系*/
    private static final Map<String, TaskHandlerThread> BIZTYPE_THREAD_MAP = new ConcurrentHashMap<>();

    public static DispatchService getDispatchService(String bizType) {
        // Queue and thread are built inside the service map's computeIfAbsent, and each has its
        // own computeIfAbsent as well, so a type gets at most one queue and one started thread.
        return BIZTYPE_DISPATCHSERVICE_MAP.computeIfAbsent(bizType, k -> {
            HashQueue<String, DispatchTaskDTOWrapper> taskQueue = BIZTYPE_TASKQUEUE_MAP.computeIfAbsent(bizType, key -> new HashQueue<String, DispatchTaskDTOWrapper>(QUEUE_MAX));
            BIZTYPE_THREAD_MAP.computeIfAbsent(bizType, key -> {
               TaskHandlerThread tempThread = new TaskHandlerThread(bizType, taskQueue);
               // The thread is started before the service is stored and returned, so it is already
               // running when any caller first gets the service.
               tempThread.start();
               return tempThread;
            });
            return new DispatchService(bizType, taskQueue);
        });

    }

    /**
     * Reads only; an unknown bizType yields 0 rather than creating a queue.
     */
    public static int getTaskQueueSize(String bizType) {
        if (BIZTYPE_TASKQUEUE_MAP.containsKey(bizType)) {
            return BIZTYPE_TASKQUEUE_MAP.get(bizType).size();
        }
        return 0;
    }

    public static int getActiveThreadCount(String bizType) {
        if (BIZTYPE_THREAD_MAP.containsKey(bizType)) {
            return BIZTYPE_THREAD_MAP.get(bizType).getActiveThreadCount();
        }
        return 0;
    }

}
