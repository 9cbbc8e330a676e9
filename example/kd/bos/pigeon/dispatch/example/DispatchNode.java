/*
 * Starts an example pigeon node from its arguments: it listens for RPC on the given port, declares
 * each local queue with a consumer that prints what it consumes, and registers the listed peer
 * instances. When a tasks file is given, it also acts as a sender. It registers one account and a
 * bizType environment whose source class is FileSource, then runs the environment manager once for
 * that account. FileSource reads the static tasksFile and broadcastSize, which main sets before
 * that run.
 */
package kd.bos.pigeon.dispatch.example;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.mq.pigeon.PigeonQueueManager;
import kd.bos.pigeon.core.support.instance.ServiceInfo;
import kd.bos.pigeon.core.support.instance.ServiceInfoManager;
import kd.bos.pigeon.dispatch.source.DispatchDataStream;
import kd.bos.pigeon.dispatch.source.DispatchSourceFunction;
import kd.bos.pigeon.dispatch.support.DispatchExecutionEnvironment;
import kd.bos.pigeon.dispatch.support.DispatchExecutionEnvironmentManager;
import kd.bos.pigeon.dispatch.support.DispatchJobResult;
import kd.bos.pigeon.dispatch.support.DispatchTaskResultVO;
import kd.bos.pigeon.dispatch.tranformation.dto.DispatchTaskDTO;
import kd.bos.service.invoke.endpoint.EndPointInvokeServiceHelper;

/**
 * Example node: does the host's part and no more.
 * Arguments: {@code <port> <queues> <instances> [<tasks file> [<broadcast size>]]}, where queues are
 * {@code name[:seq],...}, instances {@code instanceId@host:port,...} and the tasks file has one
 * {@code id,queue,data} a line. Runs until stopped.
 */
public class DispatchNode {

    /**
     * Set by main before the environment runs; FileSource reads it because only the source class
     * is handed over, not a configured instance.
     */
    private static String tasksFile;

    /** null: collection, else broadcastCollection with this size*/
    private static Integer broadcastSize;

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        EndPointInvokeServiceHelper.listen(port);
        for (String tempQueue : args[1].split(",")) {
            // "q1:seq" declares a sequential queue; "q1" alone or any other suffix such as "q1:x"
            // gives a non-sequential one.
            String[] nameSeq = tempQueue.split(":");
            PigeonQueueManager.declareQueue(nameSeq[0], nameSeq.length > 1 && "seq".equals(nameSeq[1]), task ->
                    System.out.println("port=" + port + ",consumed " + task));
        }
        for (String tempInstance : args[2].split(",")) {
            // Splits on either @ or :, so "i1@h1:9001" gives id i1, host h1 and port 9001.
            String[] idHostPort = tempInstance.split("[@:]");
            ServiceInfoManager.addServiceInfo(new ServiceInfo(idHostPort[0], idHostPort[1], Integer.parseInt(idHostPort[2])));
        }
        if (args.length > 3) {
            tasksFile = args[3];
            // With no fifth argument the size stays null and FileSource dispatches with collection
            // instead of broadcastCollection.
            broadcastSize = args.length > 4 ? Integer.valueOf(args[4]) : null;
            Account account = new Account("exampleAccount", "exampleTenant");
            AccountUtils.registAccount(account);
            DispatchExecutionEnvironment<String> env = new DispatchExecutionEnvironment<>("example");
            env.setSourceFunctionClass(FileSource.class);
            env.regist();
            // Runs the periodic job once, for the single account registered above.
            DispatchExecutionEnvironmentManager.execute(Collections.singletonList(account));
        }
    }

    /** Reads the tasks file once, dispatches it and prints the result. */
    public static class FileSource implements DispatchSourceFunction<String> {

        @Override
        public void init(String bizType, Account account) {
        }

        @Override
        public void run(DispatchDataStream<String> dispatchDataStream) {
            List<DispatchTaskDTO<String>> taskList = new ArrayList<>();
            try {
                for (String tempLine : Files.readAllLines(Paths.get(tasksFile))) {
                    // The limit of 3 keeps commas inside the data: "5,q1,a,b" gives id 5, queue q1
                    // and data "a,b"; a line with fewer than two commas throws
                    // ArrayIndexOutOfBoundsException.
                    String[] idQueueData = tempLine.split(",", 3);
                    taskList.add(new DispatchTaskDTO<>(Long.parseLong(idQueueData[0]), idQueueData[1], idQueueData[2]));
                }
            } catch (IOException e) {
                // run declares no checked exception, so the read failure is rethrown unchecked.
                throw new UncheckedIOException(e);
            }
            DispatchJobResult<String> result = broadcastSize == null ? dispatchDataStream.collection(taskList)
                    : dispatchDataStream.broadcastCollection(taskList, broadcastSize);
            System.out.println("jobResultType=" + result.getJobResultType());
            for (DispatchTaskResultVO<String> tempResultVO : result.getResultList()) {
                System.out.println("id=" + tempResultVO.getDispatchTaskDTO().getId() + ",success=" + tempResultVO.isSuccess()
                        + ",failTranformation=" + tempResultVO.getFailTranformation() + ",msg=" + tempResultVO.getMsg());
            }
        }

        /**
         * run reads the file once and returns, so there is no loop for cancel to end.
         */
        @Override
        public void cancel() {
        }
    }
}
