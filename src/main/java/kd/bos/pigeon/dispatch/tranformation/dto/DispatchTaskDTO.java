/*
 * An immutable task made of id, queue name and payload, sent by RPC to a receiving node; the
 * payload must itself be serializable. The receiver queues tasks by id, so a second task with a
 * waiting id counts as taken and is dropped.
 */
package kd.bos.pigeon.dispatch.tranformation.dto;

import java.io.Serializable;

/**
 * 分发任务，经RPC传到接收节点
 */
public class DispatchTaskDTO<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long id;

    /** 任务所属队列*/
    private final String queueName;

    private final T data;

    public DispatchTaskDTO(long id, String queueName, T data) {
        this.id = id;
        this.queueName = queueName;
        this.data = data;
    }

    public long getId() {
        return id;
    }

    public String getQueueName() {
        return queueName;
    }

    public T getData() {
        return data;
    }

    @Override
    public String toString() {
        return "id=" + id + ",queue=" + queueName + ",data=" + data;
    }
}
