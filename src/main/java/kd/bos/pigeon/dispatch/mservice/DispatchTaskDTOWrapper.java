/*
 * Wraps a received task as the value type of the receiving node's HashQueue, keyed by task id, and
 * hands the same task back to whoever takes it.
 */
package kd.bos.pigeon.dispatch.mservice;

import kd.bos.pigeon.dispatch.tranformation.dto.DispatchTaskDTO;

/**
 * 处理队列中的任务：本节点接收到的任务
 */
public class DispatchTaskDTOWrapper {

    private final DispatchTaskDTO<?> dispatchTaskDTO;

    public DispatchTaskDTOWrapper(DispatchTaskDTO<?> dispatchTaskDTO) {
        this.dispatchTaskDTO = dispatchTaskDTO;
    }

    public DispatchTaskDTO<?> getDispatchTaskDTO() {
        return dispatchTaskDTO;
    }
}
