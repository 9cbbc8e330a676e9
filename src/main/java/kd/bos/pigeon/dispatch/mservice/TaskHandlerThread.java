package kd.bos.pigeon.dispatch.mservice;

import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.pigeon.PigeonQueueManager;
import kd.bos.pigeon.dispatch.tranformation.dto.DispatchTaskDTO;

/**
 * 任务处理线程<br/>
 * Takes the tasks of one bizType in order and runs each on a small worker pool, which hands it to
 * the consumer of its queue on this node. A task is taken only when a worker is free, so the rest
 * wait in the queue.
 */
public class TaskHandlerThread extends Thread {

    private static final Log LOGGER = LogFactory.getLog(TaskHandlerThread.class);

    /** 工作线程数*/
    private static final int WORKER_SIZE = 4;

    private final HashQueue<String, DispatchTaskDTOWrapper> taskQueue;

    private final ThreadPoolExecutor workerPool = (ThreadPoolExecutor) Executors.newFixedThreadPool(WORKER_SIZE);

    /** 空闲工作线程许可*/
    private final Semaphore freeWorker = new Semaphore(WORKER_SIZE);

    public TaskHandlerThread(String bizType, HashQueue<String, DispatchTaskDTOWrapper> taskQueue) {
        super("dispatchTaskHandler_" + bizType);
        this.taskQueue = taskQueue;
    }

    @Override
    public void run() {
        while (true) {
            try {
                freeWorker.acquire();
                DispatchTaskDTO<?> tempTaskDTO = taskQueue.take().getDispatchTaskDTO();
                workerPool.execute(() -> {
                    try {
                        PigeonQueueManager.getConsumer(tempTaskDTO.getQueueName()).accept(tempTaskDTO);
                    } catch (Exception e) {
                        LOGGER.error("taskHandleError,{}", tempTaskDTO, e);
                    } finally {
                        freeWorker.release();
                    }
                });
            } catch (InterruptedException e) {
                LOGGER.info("taskHandlerThreadStop,{}", getName());
                return;
            }
        }
    }

    /** The number of workers busy now. */
    public int getActiveThreadCount() {
        return workerPool.getActiveCount();
    }
}
