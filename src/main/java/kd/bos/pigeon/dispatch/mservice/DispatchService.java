/*
 * Runs on the receiving node for one bizType. Each task of an incoming batch is checked against
 * the queues this node consumes, then offered to the bounded HashQueue under its id. The response
 * marks each sender index as received or rejected. It also reports the queue length afterwards and
 * whether the sender's cached queue count equals this node's.
 */
package kd.bos.pigeon.dispatch.mservice;

import java.util.List;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.pigeon.PigeonQueueManager;
import kd.bos.pigeon.dispatch.support.DispatchTaskResultVO.DispatchTaskFailTranformation;
import kd.bos.pigeon.dispatch.tranformation.dto.DispatchTaskDTO;

/**
 * 调度服务<br/>
 * Takes the tasks of one bizType into its queue, keyed by task id.
 */
public class DispatchService {

    private static final Log LOGGER = LogFactory.getLog(DispatchService.class);

    private final String bizType;

    /** 业务类型的处理队列*/
    private final HashQueue<String, DispatchTaskDTOWrapper> taskQueue;

    public DispatchService(String bizType, HashQueue<String, DispatchTaskDTOWrapper> taskQueue) {
        this.bizType = bizType;
        this.taskQueue = taskQueue;
    }

    /**
     * A task whose queue this node does not consume is rejected with ROUTE_NOCONSUMER, one that
     * finds the task queue full with TASKQUEUE_FULL.
     */
    public DispatchMServiceResponse dispatch(List<DispatchTaskDTO<?>> taskList, List<Integer> indexList, int cachedQueueSize) {
        DispatchMServiceResponse response = new DispatchMServiceResponse();
        // Fetched once per batch and used for both the per-task queue check and the cache-size
        // check.
        Set<String> queueNameSet = PigeonQueueManager.mserviceGetQueueNameSet();
        for (int i = 0; i < taskList.size(); i++) {
            DispatchTaskDTO<?> tempTaskDTO = taskList.get(i);
            if (!queueNameSet.contains(tempTaskDTO.getQueueName())) {
                response.reject(indexList.get(i), DispatchTaskFailTranformation.ROUTE_NOCONSUMER);
            } else if (!taskQueue.offer(String.valueOf(tempTaskDTO.getId()), new DispatchTaskDTOWrapper(tempTaskDTO))) {
                response.reject(indexList.get(i), DispatchTaskFailTranformation.TASKQUEUE_FULL);
            } else {
                response.getReceivedIndexList().add(indexList.get(i));
            }
        }
        // Read after every offer of the batch, so it includes this batch's additions less anything
        // already taken.
        response.setTaskQueueSize(taskQueue.size());
        // Compares counts only: a sender caching the same number of different queue names still
        // counts as a match.
        response.setCacheQueueSizeMatch(cachedQueueSize == queueNameSet.size());
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("dispatch,bizType={},receivedIndexList={},rejectIndexList={}", bizType, response.getReceivedIndexList(), response.getRejectIndexList());
        }
        return response;
    }
}
