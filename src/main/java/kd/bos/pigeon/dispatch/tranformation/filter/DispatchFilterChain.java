package kd.bos.pigeon.dispatch.tranformation.filter;

import kd.bos.pigeon.dispatch.support.DispatchTaskResultVO;
import kd.bos.pigeon.dispatch.tranformation.dto.DispatchTaskDTO;
import kd.bos.util.StringUtils;

/**
 * 分发过滤链<br/>
 * Records in the result's filter part whether the task may be dispatched: one with no queue name
 * may not.
 */
public class DispatchFilterChain {

    public void doFilter(DispatchTaskDTO<?> taskDTO, DispatchTaskResultVO<?> resultVO) {
        if (StringUtils.isNotEmpty(taskDTO.getQueueName())) {
            resultVO.getFilterResultVO().setResult(true, null);
        } else {
            resultVO.getFilterResultVO().setResult(false, "queueName is empty,id=" + taskDTO.getId());
        }
    }

    public static class Builder {

        public DispatchFilterChain build(String bizType) {
            return new DispatchFilterChain();
        }
    }
}
