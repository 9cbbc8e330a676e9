/*
 * Collects what happens to one task as it is dispatched. The filter and route steps each record
 * their own success and message, and the load balancer stores its ranked candidates here. The
 * overall outcome is kept as a success flag, the failed step and a message. On a route failure,
 * DispatchRoute sets failTranformation and msg together with its route result.
 */
package kd.bos.pigeon.dispatch.support;

import java.util.List;

import kd.bos.pigeon.core.support.instance.ServiceInfo;
import kd.bos.pigeon.dispatch.tranformation.dto.DispatchTaskDTO;

/**
 * 单个任务的分发结果
 */
public class DispatchTaskResultVO<T> {

    private final DispatchTaskDTO<T> dispatchTaskDTO;

    /** 是否分发成功*/
    private boolean success;

    /** 失败环节*/
    private DispatchTaskFailTranformation failTranformation;

    /**
     * Text of the failure; DispatchRoute sets it to the same message it puts in the route result.
     */
    private String msg;

    /** 过滤结果*/
    private final TranformationResultVO filterResultVO = new TranformationResultVO();

    /** 路由结果*/
    private final TranformationResultVO routeResultVO = new TranformationResultVO();

    /** 负载均衡排序后的候选服务，null直到负载均衡设置*/
    private List<ServiceInfo> sortedMserviceInfoList;

    /** 接收任务的服务*/
    private ServiceInfo targetServiceInfo;

    /**
     * success starts false and failTranformation null until some step sets them.
     */
    public DispatchTaskResultVO(DispatchTaskDTO<T> dispatchTaskDTO) {
        this.dispatchTaskDTO = dispatchTaskDTO;
    }

    public DispatchTaskDTO<T> getDispatchTaskDTO() {
        return dispatchTaskDTO;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public DispatchTaskFailTranformation getFailTranformation() {
        return failTranformation;
    }

    public void setFailTranformation(DispatchTaskFailTranformation failTranformation) {
        this.failTranformation = failTranformation;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public TranformationResultVO getFilterResultVO() {
        return filterResultVO;
    }

    public TranformationResultVO getRouteResultVO() {
        return routeResultVO;
    }

    public List<ServiceInfo> getSortedMserviceInfoList() {
        return sortedMserviceInfoList;
    }

    /**
     * Stores the list itself, which DispatchLoadbalance.select has already sorted in place.
     */
    public void setSortedMserviceInfoList(List<ServiceInfo> sortedMserviceInfoList) {
        this.sortedMserviceInfoList = sortedMserviceInfoList;
    }

    public void setTargetServiceInfo(ServiceInfo targetServiceInfo) {
        this.targetServiceInfo = targetServiceInfo;
    }

    /**
     * 分发失败环节
     */
    public enum DispatchTaskFailTranformation {
        FILTER("filter failed"),
        ROUTE_NOSERVICE("route failed: no service instance"),
        /**
         * Set on the sender by DispatchRoute, and also by DispatchService when the receiving node
         * does not consume the task's queue.
         */
        ROUTE_NOCONSUMER("route failed: no service consumes the queue"),
        RPC("rpc failed"),
        /**
         * Set by DispatchService when HashQueue.offer returns false.
         */
        TASKQUEUE_FULL("task queue of the service is full");

        private final String desc;

        DispatchTaskFailTranformation(String desc) {
            this.desc = desc;
        }

        public String getDesc() {
            return desc;
        }
    }

    /**
     * 过滤或路由环节的结果
     */
    public static class TranformationResultVO {

        /**
         * false until setResult is called, so a step that never ran reads as failed.
         */
        private boolean success;

        private String msg;

        public boolean isSuccess() {
            return success;
        }

        public String getMsg() {
            return msg;
        }

        /** Records the outcome; msg says why it failed. */
        public void setResult(boolean success, String msg) {
            // Overwrites any earlier result; DispatchFilterChain and DispatchRoute pass a null msg
            // on success.
            this.success = success;
            this.msg = msg;
        }
    }
}
