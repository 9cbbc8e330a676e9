package kd.bos.mq.pigeon;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import kd.bos.pigeon.core.data.PigeonSequentialDTO;
import kd.bos.pigeon.core.support.instance.ServiceInfo;
import kd.bos.pigeon.dispatch.tranformation.dto.DispatchTaskDTO;

/**
 * Stand-in for the message-queue module's queue registry.
 * Sending side: the queue names cached per service instance, and the sequential flag per queue.
 * Node side: the queues this node consumes, each with its sequential flag and its consumer, as the
 * host declares them; other nodes ask for them by RPC (the mservice methods).
 */
public class PigeonQueueManager {

    /** 实例id和其消费的队列名缓存*/
    private static final Map<String, Set<String>> INSTANCE_QUEUENAME_MAP = new ConcurrentHashMap<>();

    /** 队列名和是否顺序缓存*/
    private static final Map<String, Boolean> QUEUE_SEQUENTIAL_MAP = new ConcurrentHashMap<>();

    /** 本节点消费的队列名和是否顺序*/
    private static final Map<String, Boolean> LOCAL_QUEUE_SEQUENTIAL_MAP = new ConcurrentHashMap<>();

    /** 本节点消费的队列名和消费者*/
    private static final Map<String, Consumer<DispatchTaskDTO<?>>> LOCAL_QUEUE_CONSUMER_MAP = new ConcurrentHashMap<>();

    public static void cacheQueueNameSet(ServiceInfo serviceInfo, Set<String> queueNameSet) {
        INSTANCE_QUEUENAME_MAP.put(serviceInfo.getInstanceId(), queueNameSet);
    }

    /** Null when nothing is cached for the instance. */
    public static Set<String> getQueueNameSet(String instanceId) {
        return INSTANCE_QUEUENAME_MAP.get(instanceId);
    }

    public static int getQueueSize(String instanceId) {
        Set<String> queueNameSet = INSTANCE_QUEUENAME_MAP.get(instanceId);
        return queueNameSet == null ? 0 : queueNameSet.size();
    }

    public static Boolean getQueueSequential(String queueName) {
        return QUEUE_SEQUENTIAL_MAP.get(queueName);
    }

    public static void cacheQueueSequential(String queueName, Boolean sequential) {
        QUEUE_SEQUENTIAL_MAP.put(queueName, sequential);
    }

    /** Called by the host: this node consumes the queue. */
    public static void declareQueue(String queueName, boolean sequential, Consumer<DispatchTaskDTO<?>> consumer) {
        LOCAL_QUEUE_SEQUENTIAL_MAP.put(queueName, sequential);
        LOCAL_QUEUE_CONSUMER_MAP.put(queueName, consumer);
    }

    public static Consumer<DispatchTaskDTO<?>> getConsumer(String queueName) {
        return LOCAL_QUEUE_CONSUMER_MAP.get(queueName);
    }

    public static Set<String> mserviceGetQueueNameSet() {
        return new HashSet<>(LOCAL_QUEUE_SEQUENTIAL_MAP.keySet());
    }

    public static PigeonSequentialDTO mserviceGetQueueSequential(String queueName) {
        Boolean sequential = LOCAL_QUEUE_SEQUENTIAL_MAP.get(queueName);
        return new PigeonSequentialDTO(sequential != null, sequential);
    }
}
