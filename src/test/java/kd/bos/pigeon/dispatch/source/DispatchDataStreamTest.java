/*
 * Tests how a DispatchDataStream hands tasks to nodes that all run in this JVM. node() registers a
 * ServiceInfo for each node: a live one has an open loopback listener, and a dead one has a closed
 * port plus a cached queue list. declare() puts a queue in the static registry that every listener
 * serves, with CONSUMED::add as its consumer. Each test calls collection or broadcastCollection,
 * then checks the job result type, the result for each task and which ids reach CONSUMED. Queue
 * names and instance ids differ between tests because ServiceInfoManager and the
 * PigeonQueueManager caches are static and are not cleared.
 */
package kd.bos.pigeon.dispatch.source;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

import kd.bos.mq.pigeon.PigeonQueueManager;
import kd.bos.pigeon.core.support.instance.ServiceInfo;
import kd.bos.pigeon.core.support.instance.ServiceInfoManager;
import kd.bos.pigeon.dispatch.support.DispatchExecutionEnvironment;
import kd.bos.pigeon.dispatch.support.DispatchJobResult;
import kd.bos.pigeon.dispatch.support.DispatchJobResultType;
import kd.bos.pigeon.dispatch.support.DispatchTaskResultVO;
import kd.bos.pigeon.dispatch.support.DispatchTaskResultVO.DispatchTaskFailTranformation;
import kd.bos.pigeon.dispatch.tranformation.dto.DispatchTaskDTO;
import kd.bos.pigeon.dispatch.tranformation.lb.DispatchLoadbalanceFactory;
import kd.bos.service.invoke.endpoint.EndPointInvokeServiceHelper;

/**
 * Sending node against receiving nodes in this JVM: each node is an RPC listener on a loopback
 * port; all of them consume the queues declared here.
 */
public class DispatchDataStreamTest {

    /**
     * Static because declareQueue keeps each consumer in a static map that outlives the test
     * instance. Delivery passes through listener threads, so tests poll with a timeout instead of
     * reading at once.
     */
    private static final BlockingQueue<DispatchTaskDTO<?>> CONSUMED = new LinkedBlockingQueue<>();

    /**
     * Nodes this test registered, so forgetNodes can remove them before the next test picks its
     * candidates.
     */
    private final List<ServiceInfo> nodeList = new ArrayList<>();

    /**
     * Every listener this test opened, including closed ones of dead nodes, since closing a
     * ServerSocket twice has no effect.
     */
    private final List<ServerSocket> listenerList = new ArrayList<>();

    @After
    public void forgetNodes() throws IOException {
        nodeList.forEach(ServiceInfoManager::removeServiceInfo);
        for (ServerSocket tempListener : listenerList) {
            tempListener.close();
        }
        // Clearing stops a late delivery from this test from answering a poll in a later test.
        CONSUMED.clear();
    }

    /** A known instance; a dead one refuses connections and is taken to consume the queues given. */
    private ServiceInfo node(String instanceId, boolean live, String... cachedQueueNames) throws IOException {
        // Port 0 takes any free port, and the listener binds to loopback, which is why the address
        // given is 127.0.0.1.
        ServerSocket listener = EndPointInvokeServiceHelper.listen(0);
        listenerList.add(listener);
        ServiceInfo serviceInfo = new ServiceInfo(instanceId, "127.0.0.1", listener.getLocalPort());
        // A dead node's port is closed before it is registered, so every connection to it is
        // refused. Its queue names go straight into the sending-side cache because it can't be
        // asked for them.
        if (!live) {
            listener.close();
            PigeonQueueManager.cacheQueueNameSet(serviceInfo, new HashSet<>(Arrays.asList(cachedQueueNames)));
        }
        ServiceInfoManager.addServiceInfo(serviceInfo);
        nodeList.add(serviceInfo);
        return serviceInfo;
    }

    private static void declare(String queueName, boolean sequential) {
        PigeonQueueManager.declareQueue(queueName, sequential, CONSUMED::add);
    }

    private static DispatchDataStream<String> stream(String bizType) {
        return new DispatchDataStream<>(new DispatchExecutionEnvironment<String>(bizType));
    }

    private static List<DispatchTaskDTO<String>> tasks(long id, String... queueNames) {
        List<DispatchTaskDTO<String>> taskList = new ArrayList<>();
        for (String tempQueueName : queueNames) {
            // The post-increment gives the data the next id: tasks(1, "qc", "") builds (1, "qc",
            // "data2") and (2, "", "data3").
            taskList.add(new DispatchTaskDTO<>(id++, tempQueueName, "data" + id));
        }
        return taskList;
    }

    /**
     * The tests take index i as the result of the i-th task they passed in.
     */
    private static DispatchTaskResultVO<String> result(DispatchJobResult<String> jobResult, int index) {
        return jobResult.getResultList().get(index);
    }

    @Test
    public void collectionDeliversToConsumerAndReportsEachTask() throws Exception {
        declare("qc", false);
        node("c-1", true);
        // The second task has an empty queue name, so only the first can be accepted.
        DispatchJobResult<String> jobResult = stream("bizC").collection(tasks(1, "qc", ""));
        // MORETHANONE is expected when some tasks are accepted and others fail.
        assertEquals(DispatchJobResultType.MORETHANONE, jobResult.getJobResultType());
        assertTrue(result(jobResult, 0).isSuccess());
        assertEquals(DispatchTaskFailTranformation.FILTER, result(jobResult, 1).getFailTranformation());
        assertEquals("queueName is empty,id=2", result(jobResult, 1).getMsg());
        assertEquals(1L, CONSUMED.poll(5, TimeUnit.SECONDS).getId());
    }

    @Test
    public void failoverRetriesOnSecondCandidateUnlessDisabled() throws Exception {
        declare("qf", false);
        // Caching the flag means the stream needn't ask a node whether qf is sequential.
        PigeonQueueManager.cacheQueueSequential("qf", false);
        ServiceInfo live = node("f-live", true);
        node("f-dead", false, "qf");
        // The load balancer prefers the smallest last queue size, so 100 ranks the dead node
        // first. The first try fails and failover has to reach the live node.
        live.setLastTaskQueueSize(100);
        DispatchJobResult<String> jobResult = stream("bizF").collection(tasks(10, "qf"));
        assertEquals(DispatchJobResultType.ALL, jobResult.getJobResultType());
        assertEquals(10L, CONSUMED.poll(5, TimeUnit.SECONDS).getId());

        // Set again because the earlier delivery updated the live node's reported size.
        live.setLastTaskQueueSize(100);
        // With failover off, no second candidate is tried, so the one task fails with RPC and the
        // job gives NONE.
        System.setProperty("mq.pigeon.dispatch.failover.enable", "false");
        try {
            jobResult = stream("bizF").collection(tasks(11, "qf"));
        } finally {
            System.clearProperty("mq.pigeon.dispatch.failover.enable");
        }
        assertEquals(DispatchJobResultType.NONE, jobResult.getJobResultType());
        assertEquals(DispatchTaskFailTranformation.RPC, result(jobResult, 0).getFailTranformation());
    }

    @Test
    public void broadcastAcceptsOnceAndSendsSequentialToOneNode() throws Exception {
        declare("qb", false);
        // No sequential flag is cached for qbs, so the stream must ask a live node for it.
        declare("qbs", true);
        PigeonQueueManager.cacheQueueSequential("qb", false);
        ServiceInfo live = node("b-live", true);
        node("b-dead", false, "qb");
        DispatchJobResult<String> jobResult = stream("bizB").broadcastCollection(tasks(20, "qb"), 2);
        assertEquals(DispatchJobResultType.ALL, jobResult.getJobResultType());
        assertEquals(20L, CONSUMED.poll(5, TimeUnit.SECONDS).getId());
        // No second copy arrives within 300 ms, so the broadcast task was consumed only once.
        assertNull(CONSUMED.poll(300, TimeUnit.MILLISECONDS));

        ServiceInfo other = node("b-other", true);
        // -1 marks "not reported", so after the call a non-negative size shows which node received
        // the task.
        live.setLastTaskQueueSize(-1);
        other.setLastTaskQueueSize(-1);
        jobResult = stream("bizB").broadcastCollection(tasks(21, "qbs"), 2);
        assertEquals(DispatchJobResultType.ALL, jobResult.getJobResultType());
        // Only the node that was sent the task reports its queue size.
        assertEquals(1, (live.getLastTaskQueueSize() < 0 ? 0 : 1) + (other.getLastTaskQueueSize() < 0 ? 0 : 1));
    }

    @Test
    public void broadcastToTwoUnreachableNodesFailsOnce() throws Exception {
        // No node can be reached, so the flag is cached to let routing go ahead to the send
        // attempt.
        PigeonQueueManager.cacheQueueSequential("qd", false);
        node("d-1", false, "qd");
        node("d-2", false, "qd");
        DispatchJobResult<String> jobResult = stream("bizD").broadcastCollection(tasks(30, "qd"), 2);
        assertEquals(DispatchJobResultType.NONE, jobResult.getJobResultType());
        // One entry for the one task, not one for each unreachable node.
        assertEquals(1, jobResult.getFailList().size());
    }

    @Test
    public void queueConfigIsCachedAndRefreshedOnMismatch() throws Exception {
        declare("qs", false);
        declare("qs2", false);
        ServiceInfo serviceInfo = node("s-1", true);
        // The first run caches qs as non-sequential after asking s-1.
        stream("bizS").collection(tasks(40, "qs"));
        declare("qs", true);
        stream("bizS").collection(tasks(41, "qs"));
        // The flag cached by the first run is kept even though the node now declares qs
        // sequential.
        assertEquals(Boolean.FALSE, PigeonQueueManager.getQueueSequential("qs"));

        // Shrinking s-1's cached set to {qs} makes it differ from what the node declares.
        PigeonQueueManager.cacheQueueNameSet(serviceInfo, Collections.singleton("qs"));
        assertEquals(DispatchJobResultType.ALL, stream("bizS").collection(tasks(42, "qs")).getJobResultType());
        // After the run the cache holds the node's full declared set. In this JVM that includes
        // queues declared by earlier tests, so it is compared with mserviceGetQueueNameSet rather
        // than a literal.
        assertEquals(PigeonQueueManager.mserviceGetQueueNameSet(), PigeonQueueManager.getQueueNameSet("s-1"));

        // With app split the refresh also asks s-2, which is down: the delivered task stays accepted.
        node("s-2", false);
        PigeonQueueManager.cacheQueueNameSet(serviceInfo, Collections.singleton("qs"));
        // In the Instance stub, app split follows this property, and s-1 and s-2 share the app
        // name "s".
        System.setProperty("appSplit", "true");
        try {
            assertEquals(DispatchJobResultType.ALL, stream("bizS").collection(tasks(43, "qs")).getJobResultType());
        } finally {
            System.clearProperty("appSplit");
        }
    }

    @Test
    public void queueUnknownToAskedNodeFailsOnlyItsTask() throws Exception {
        declare("qk", false);
        ServiceInfo serviceInfo = node("k-1", true);
        for (int i = 0; i < 2; i++) {
            // A stale cache still lists qgone, which the node does not know.
            PigeonQueueManager.cacheQueueNameSet(serviceInfo, new HashSet<>(Arrays.asList("qk", "qgone")));
            // The ids are 70 and 71 in the first round and 72 and 73 in the second.
            DispatchJobResult<String> jobResult = i == 0 ? stream("bizK").collection(tasks(70, "qk", "qgone"))
                    : stream("bizK").broadcastCollection(tasks(72, "qk", "qgone"), 2);
            assertEquals(DispatchJobResultType.MORETHANONE, jobResult.getJobResultType());
            assertTrue(result(jobResult, 0).isSuccess());
            // qgone is routed to k-1 from the cache, but k-1 has no consumer for it, so only that
            // task fails.
            assertEquals(DispatchTaskFailTranformation.ROUTE_NOCONSUMER, result(jobResult, 1).getFailTranformation());
        }
    }

    @Test
    public void failuresBeforeAnyAcceptanceGiveNone() throws Exception {
        // An empty task list gives NONE.
        assertEquals(DispatchJobResultType.NONE, stream("bizN").collection(new ArrayList<>()).getJobResultType());
        // forgetNodes has removed every earlier node, so no service is known for qn.
        DispatchJobResult<String> jobResult = stream("bizN").collection(tasks(50, "qn"));
        assertEquals(DispatchJobResultType.NONE, jobResult.getJobResultType());
        assertEquals(DispatchTaskFailTranformation.ROUTE_NOSERVICE, result(jobResult, 0).getFailTranformation());

        node("n-1", true);
        // n-1 is live but nothing declares qnobody.
        jobResult = stream("bizN").collection(tasks(51, "qnobody"));
        assertEquals(DispatchTaskFailTranformation.ROUTE_NOCONSUMER, result(jobResult, 0).getFailTranformation());

        // The sequential flag can't be asked of an unreachable node: the pipeline throws.
        node("n-dead", false, "qunasked");
        // qunasked has no cached sequential flag, and the only node that lists it is dead.
        jobResult = stream("bizN").collection(tasks(52, "qunasked"));
        assertEquals(DispatchJobResultType.NONE, jobResult.getJobResultType());
        // The exception yields no per-task results at all.
        assertTrue(jobResult.getResultList().isEmpty());
    }

    @Test
    public void loadbalancersRankCandidates() {
        // Ports 1 to 3 are never contacted: select only ranks the given instances.
        ServiceInfo a = new ServiceInfo("a-1", "127.0.0.1", 1);
        ServiceInfo b = new ServiceInfo("b-1", "127.0.0.1", 2);
        ServiceInfo c = new ServiceInfo("c-1", "127.0.0.1", 3);
        a.setLastTaskQueueSize(5);
        b.setLastTaskQueueSize(1);
        c.setLastTaskQueueSize(3);
        DispatchTaskResultVO<String> resultVO = new DispatchTaskResultVO<>(tasks(60, "q").get(0));
        // The non-sequential balancer picks the smallest last queue size: b (1) ahead of c (3) and
        // a (5). It records that order on the result.
        assertEquals(b, DispatchLoadbalanceFactory.getDispatchLoadbalance("biz", false).select(new ArrayList<>(Arrays.asList(a, b, c)), resultVO.getDispatchTaskDTO(), resultVO));
        assertEquals(Arrays.asList(b, c, a), resultVO.getSortedMserviceInfoList());

        for (String tempQueueName : Arrays.asList("q1", "q2", "q3")) {
            DispatchTaskDTO<String> taskDTO = tasks(61, tempQueueName).get(0);
            // For each queue name the sequential balancer picks the same node whatever order the
            // candidates come in.
            ServiceInfo first = DispatchLoadbalanceFactory.getDispatchLoadbalance("biz", true).select(new ArrayList<>(Arrays.asList(a, b, c)), taskDTO, resultVO);
            assertEquals(first, DispatchLoadbalanceFactory.getDispatchLoadbalance("biz", true).select(new ArrayList<>(Arrays.asList(c, a, b)), taskDTO, resultVO));
        }
    }
}
