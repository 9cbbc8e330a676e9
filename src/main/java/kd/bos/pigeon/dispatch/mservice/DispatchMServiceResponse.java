/*
 * Built by the receiving DispatchService for one RPC call and serialized back to the sender.
 * DispatchService puts each task's sender index in exactly one of the received or reject lists. A
 * rejection keeps its index and reason at the same position in their two lists. The response also
 * carries the queue length after the batch and whether the sender's cached queue count matched.
 */
package kd.bos.pigeon.dispatch.mservice;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.pigeon.dispatch.support.DispatchTaskResultVO.DispatchTaskFailTranformation;

/**
 * 调度服务的应答，经RPC返回发送节点<br/>
 * Indexes are the sender's; reject indexes and reasons are parallel lists.
 */
public class DispatchMServiceResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 接收的任务下标*/
    private final List<Integer> receivedIndexList = new ArrayList<>();

    /** 拒绝的任务下标*/
    private final List<Integer> rejectIndexList = new ArrayList<>();

    /** 拒绝原因，与拒绝下标一一对应*/
    private final List<DispatchTaskFailTranformation> rejectReasonList = new ArrayList<>();

    /** 应答时的任务队列长度*/
    private int taskQueueSize;

    /** 发送节点缓存的队列数是否与本节点消费的一致*/
    private boolean cacheQueueSizeMatch;

    /**
     * True whenever the reject list is empty, which includes an empty batch.
     */
    public boolean isAllReceive() {
        return rejectIndexList.isEmpty();
    }

    public List<Integer> getReceivedIndexList() {
        return receivedIndexList;
    }

    public List<Integer> getRejectIndexList() {
        return rejectIndexList;
    }

    public List<DispatchTaskFailTranformation> getRejectReasonList() {
        return rejectReasonList;
    }

    /**
     * Adds to both lists together so an index and its reason stay at the same position.
     */
    public void reject(Integer index, DispatchTaskFailTranformation reason) {
        rejectIndexList.add(index);
        rejectReasonList.add(reason);
    }

    public int getTaskQueueSize() {
        return taskQueueSize;
    }

    public void setTaskQueueSize(int taskQueueSize) {
        this.taskQueueSize = taskQueueSize;
    }

    public boolean isCacheQueueSizeMatch() {
        return cacheQueueSizeMatch;
    }

    public void setCacheQueueSizeMatch(boolean cacheQueueSizeMatch) {
        this.cacheQueueSizeMatch = cacheQueueSizeMatch;
    }
}
