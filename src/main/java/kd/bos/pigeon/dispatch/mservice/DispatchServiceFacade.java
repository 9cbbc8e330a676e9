package kd.bos.pigeon.dispatch.mservice;

import java.util.List;

import kd.bos.pigeon.dispatch.tranformation.dto.DispatchTaskDTO;

/**
 * 调度服务门面<br/>
 * The sending node calls dispatch by RPC, by this class's name.
 */
public class DispatchServiceFacade {

    /**
     * indexList holds the sender's index of each task; cachedQueueSize is the number of this
     * node's queues that the sender has cached.
     */
    public DispatchMServiceResponse dispatch(String bizType, List<DispatchTaskDTO<?>> taskList, List<Integer> indexList, int cachedQueueSize) {
        return DispatchServiceFactory.getDispatchService(bizType).dispatch(taskList, indexList, cachedQueueSize);
    }
}
