/*
 * Finds the candidate instances for a task by checking each known instance's queue names, taken
 * from a local cache or fetched by RPC on a miss. It records success or the failing reason in the
 * task's result. It returns the candidates for the load balancer to rank.
 */
package kd.bos.pigeon.dispatch.tranformation.route;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.pigeon.PigeonQueueManager;
import kd.bos.pigeon.core.support.instance.ServiceInfo;
import kd.bos.pigeon.core.support.instance.ServiceInfoManager;
import kd.bos.pigeon.dispatch.support.DispatchTaskResultVO;
import kd.bos.pigeon.dispatch.support.DispatchTaskResultVO.DispatchTaskFailTranformation;
import kd.bos.pigeon.dispatch.tranformation.dto.DispatchTaskDTO;
import kd.bos.service.invoke.endpoint.EndPointInvokeServiceHelper;

/**
 * 分发路由<br/>
 * The candidates of a task are the known instances that consume its queue. On failure the route
 * records the reason in the result itself.
 */
public class DispatchRoute {

    private static final Log LOGGER = LogFactory.getLog(DispatchRoute.class);

    /**
     * Returns a new mutable list, empty when routing fails.
     */
    public List<ServiceInfo> route(DispatchTaskDTO<?> taskDTO, DispatchTaskResultVO<?> resultVO) {
        List<ServiceInfo> mserviceInfoList = new ArrayList<>();
        // A copy, so instances added or removed while the loop runs do not disturb it.
        Set<ServiceInfo> allServiceInfoSet = ServiceInfoManager.getCopyAllServiceInfoSet();
        for (ServiceInfo tempServiceInfo : allServiceInfoSet) {
            Set<String> tempQueueNameSet = getQueueNameSet(tempServiceInfo);
            // An instance whose queue names could not be fetched is skipped rather than failing
            // the route.
            if (tempQueueNameSet != null && tempQueueNameSet.contains(taskDTO.getQueueName())) {
                mserviceInfoList.add(tempServiceInfo);
            }
        }
        // Checked before the candidates: no known instance at all gives ROUTE_NOSERVICE. Instances
        // that exist but don't consume the queue, or couldn't be asked, give ROUTE_NOCONSUMER.
        if (allServiceInfoSet.isEmpty()) {
            fail(resultVO, DispatchTaskFailTranformation.ROUTE_NOSERVICE, "no service instance");
        } else if (mserviceInfoList.isEmpty()) {
            fail(resultVO, DispatchTaskFailTranformation.ROUTE_NOCONSUMER, "no service consumes queue:" + taskDTO.getQueueName());
        } else {
            resultVO.getRouteResultVO().setResult(true, null);
        }
        return mserviceInfoList;
    }

    private void fail(DispatchTaskResultVO<?> resultVO, DispatchTaskFailTranformation failTranformation, String msg) {
        resultVO.getRouteResultVO().setResult(false, msg);
        resultVO.setFailTranformation(failTranformation);
        resultVO.setMsg(msg);
    }

    /**
     * Reads the cache and asks the instance once on a miss. An instance that can't be asked gives
     * null and is no candidate.
     */
    @SuppressWarnings("unchecked")
    private Set<String> getQueueNameSet(ServiceInfo serviceInfo) {
        Set<String> queueNameSet = PigeonQueueManager.getQueueNameSet(serviceInfo.getInstanceId());
        if (queueNameSet == null) {
            try {
                // Calls mserviceGetQueueNameSet by class name on the instance's host and port, and
                // caches the answer under that instance so later routes skip the call.
                queueNameSet = (Set<String>) EndPointInvokeServiceHelper.invoke(serviceInfo.getIp(), serviceInfo.getRpcPort(), "kd.bos.mq.pigeon.PigeonQueueManager", "mserviceGetQueueNameSet", new Object[] {});
                PigeonQueueManager.cacheQueueNameSet(serviceInfo, queueNameSet);
            } catch (Exception e) {
                // Nothing is cached on failure and null is returned, so a later route tries the
                // call again.
                LOGGER.error("getQueueNameSetError,instanceId:{}", serviceInfo.getInstanceId(), e);
            }
        }
        return queueNameSet;
    }
}
