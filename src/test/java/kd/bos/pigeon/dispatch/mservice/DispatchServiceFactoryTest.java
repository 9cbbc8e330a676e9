/*
 * Exercises the receiving side: the facade passing a batch to its bizType's service, and
 * DispatchService's rejections and duplicate handling on a one-slot HashQueue. It also checks the
 * factory's monitoring counts while consumers block. Queues are declared on the static
 * PigeonQueueManager, so each test uses its own queue and bizType names.
 */
package kd.bos.pigeon.dispatch.mservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import kd.bos.mq.pigeon.PigeonQueueManager;
import kd.bos.pigeon.dispatch.support.DispatchTaskResultVO.DispatchTaskFailTranformation;
import kd.bos.pigeon.dispatch.tranformation.dto.DispatchTaskDTO;

/**
 * Receiving node: the facade, the bizType's queue and its handler thread.
 */
public class DispatchServiceFactoryTest {

    private static List<DispatchTaskDTO<?>> tasks(String queueName, long... ids) {
        List<DispatchTaskDTO<?>> taskList = new ArrayList<>();
        for (long tempId : ids) {
            taskList.add(new DispatchTaskDTO<>(tempId, queueName, "data"));
        }
        return taskList;
    }

    @Test
    public void facadeQueuesTasksForConsumerAndRejectsUnknownQueue() throws Exception {
        BlockingQueue<DispatchTaskDTO<?>> consumed = new LinkedBlockingQueue<>();
        PigeonQueueManager.declareQueue("qr", false, consumed::add);
        List<DispatchTaskDTO<?>> taskList = tasks("qr", 1);
        taskList.addAll(tasks("qunknown", 2));
        // Passing this node's own queue count makes isCacheQueueSizeMatch true.
        int queueSize = PigeonQueueManager.mserviceGetQueueNameSet().size();
        // The indexes 7 and 9 are sender indexes, not positions; the response echoes 7 for the qr
        // task and 9 for the unknown queue.
        DispatchMServiceResponse response = new DispatchServiceFacade().dispatch("bizR", taskList, Arrays.asList(7, 9), queueSize);
        assertEquals(Collections.singletonList(7), response.getReceivedIndexList());
        assertEquals(Collections.singletonList(9), response.getRejectIndexList());
        assertEquals(Collections.singletonList(DispatchTaskFailTranformation.ROUTE_NOCONSUMER), response.getRejectReasonList());
        assertTrue(response.isCacheQueueSizeMatch());
        // The consumer runs on another thread, so poll waits up to five seconds for task 1 to
        // arrive.
        assertEquals(1L, consumed.poll(5, TimeUnit.SECONDS).getId());
    }

    @Test
    public void fullQueueRejectsAndWaitingKeyIsTakenOnce() {
        PigeonQueueManager.declareQueue("qfull", false, task -> { });
        HashQueue<String, DispatchTaskDTOWrapper> taskQueue = new HashQueue<>(1);
        // Ids 1, 2, 1 into a one-slot queue: 1 is queued, 2 finds it full, and the second 1 is
        // already waiting so it counts as received; nothing takes from this queue, so its length
        // stays 1.
        DispatchMServiceResponse response = new DispatchService("bizFull", taskQueue).dispatch(tasks("qfull", 1, 2, 1), Arrays.asList(0, 1, 2), 0);
        assertEquals(Arrays.asList(0, 2), response.getReceivedIndexList());
        assertEquals(Collections.singletonList(DispatchTaskFailTranformation.TASKQUEUE_FULL), response.getRejectReasonList());
        assertFalse(response.isAllReceive());
        assertEquals(1, response.getTaskQueueSize());
    }

    @Test
    public void monitoringReportsWaitingTasksAndBusyWorkers() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        // Each consumer blocks until release, which keeps its worker busy.
        PigeonQueueManager.declareQueue("qblock", false, task -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        DispatchServiceFactory.getDispatchService("bizM").dispatch(tasks("qblock", 1, 2, 3, 4, 5, 6), Arrays.asList(0, 1, 2, 3, 4, 5), 0);
        long deadline = System.currentTimeMillis() + 5000;
        // Polls every 20 ms, for up to five seconds, until four workers are busy.
        while (DispatchServiceFactory.getActiveThreadCount("bizM") < 4 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertEquals(4, DispatchServiceFactory.getActiveThreadCount("bizM"));
        // The assertions expect six tasks to split into four held by busy workers and two left
        // waiting, since a task is taken only once a worker is free.
        assertEquals(2, DispatchServiceFactory.getTaskQueueSize("bizM"));
        // A bizType with no service reports zero for both counts.
        assertEquals(0, DispatchServiceFactory.getActiveThreadCount("bizUnknown"));
        assertEquals(0, DispatchServiceFactory.getTaskQueueSize("bizUnknown"));
        // Unblocks the workers so they do not stay blocked after the test.
        release.countDown();
    }
}
