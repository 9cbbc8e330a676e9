package kd.bos.pigeon.dispatch.tranformation.lb;

import java.util.List;

import kd.bos.pigeon.core.support.instance.ServiceInfo;
import kd.bos.pigeon.dispatch.support.DispatchTaskResultVO;
import kd.bos.pigeon.dispatch.tranformation.dto.DispatchTaskDTO;

/**
 * 分发负载均衡
 */
public interface DispatchLoadbalance {

    /** Puts the candidates in order of preference. */
    void rank(List<ServiceInfo> mserviceInfoList, DispatchTaskDTO<?> taskDTO);

    /**
     * Keeps the ranked candidates in the result, for the failover to retry entry 1, and returns
     * entry 0.
     */
    default ServiceInfo select(List<ServiceInfo> mserviceInfoList, DispatchTaskDTO<?> taskDTO, DispatchTaskResultVO<?> resultVO) {
        rank(mserviceInfoList, taskDTO);
        resultVO.setSortedMserviceInfoList(mserviceInfoList);
        return mserviceInfoList.get(0);
    }
}
