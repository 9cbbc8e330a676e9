/*
 * Tests that a DispatchExecutionEnvironment keeps exactly one running RecordingSource for each
 * current account of its bizType. Three routes are checked: execute with an account list, the
 * manager's static execute after regist, and tenant account events. Each starts sources for new
 * accounts and cancels those of accounts no longer present. A RecordingSource adds its
 * bizType/accountId key to RUNNING when run and removes itself when cancelled. awaitRunning polls
 * for up to five seconds, so sources may start on other threads. Each test uses its own bizType
 * because RUNNING and STARTED are static.
 */
package kd.bos.pigeon.dispatch.support;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.pigeon.dispatch.source.DispatchDataStream;
import kd.bos.pigeon.dispatch.source.DispatchSourceFunction;
import kd.bos.tenant.listener.TenantListenerManager;

/**
 * Sources started and stopped per account, through the environment and the manager's job.
 */
public class DispatchExecutionEnvironmentTest {

    /** Each source that runs and is not cancelled*/
    private static final Set<RecordingSource> RUNNING = ConcurrentHashMap.newKeySet();

    /**
     * Counts run calls across all tests, so checks compare against a value read before the step.
     */
    private static final AtomicInteger STARTED = new AtomicInteger();

    public static class RecordingSource implements DispatchSourceFunction<String> {

        private String key;

        @Override
        public void init(String bizType, Account account) {
            // The key that awaitRunning compares, for example "bizE/A".
            key = bizType + "/" + account.getAccountId();
        }

        @Override
        public void run(DispatchDataStream<String> dispatchDataStream) {
            STARTED.incrementAndGet();
            RUNNING.add(this);
        }

        @Override
        public void cancel() {
            RUNNING.remove(this);
        }
    }

    private static DispatchExecutionEnvironment<String> env(String bizType) {
        DispatchExecutionEnvironment<String> env = new DispatchExecutionEnvironment<>(bizType);
        env.setSourceFunctionClass(RecordingSource.class);
        return env;
    }

    private static List<Account> accounts(String... accountIds) {
        List<Account> accountList = new ArrayList<>();
        for (String tempAccountId : accountIds) {
            Account account = new Account(tempAccountId, "tenant");
            // Registered so that lookups by id through AccountUtils can find the account.
            AccountUtils.registAccount(account);
            accountList.add(account);
        }
        return accountList;
    }

    /** Waits until the sources of this bizType that run are those of the accounts given. */
    private static void awaitRunning(String bizType, String... accountIds) throws InterruptedException {
        Set<String> expected = new HashSet<>();
        for (String tempAccountId : accountIds) {
            expected.add(bizType + "/" + tempAccountId);
        }
        // Checks every 20 ms until the deadline, then asserts, so a timeout fails showing both
        // sets.
        long deadline = System.currentTimeMillis() + 5000;
        while (!running(bizType).equals(expected) && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertEquals(expected, running(bizType));
    }

    private static Set<String> running(String bizType) {
        // The prefix filter keeps out sources started by other tests for other bizTypes.
        return RUNNING.stream().map(source -> source.key).filter(key -> key.startsWith(bizType + "/")).collect(Collectors.toSet());
    }

    @Test
    public void executeReconcilesSourcesWithAccounts() throws Exception {
        DispatchExecutionEnvironment<String> env = env("bizE");
        env.execute(accounts("A", "B"));
        awaitRunning("bizE", "A", "B");
        int startedBefore = STARTED.get();
        env.execute(accounts("B", "C"));
        awaitRunning("bizE", "B", "C");
        // Only C is new: B keeps its source and A's is cancelled.
        assertEquals(startedBefore + 1, STARTED.get());
        // An empty list cancels every source of this environment.
        env.execute(accounts());
        awaitRunning("bizE");
    }

    @Test
    public void managerJobRunsEnabledAndStopsDisabledEnvironment() throws Exception {
        DispatchExecutionEnvironment<String> env = env("bizJ");
        // Registering puts the environment in the set that the manager's execute runs.
        env.regist();
        DispatchExecutionEnvironmentManager.execute(accounts("J1", "J2"));
        awaitRunning("bizJ", "J1", "J2");
        // With local execution disabled, the next manager run must stop this environment's
        // sources.
        env.setLocalExecuteEnable(false);
        DispatchExecutionEnvironmentManager.execute(accounts("J1", "J2"));
        awaitRunning("bizJ");
    }

    @Test
    public void tenantEventsStartAndStopSources() throws Exception {
        // The environment is only created and not kept; the test expects tenant events alone to
        // reach it.
        env("bizT");
        TenantListenerManager.fireAccountsChanged(accounts("T1"), true);
        // An account that already has a source keeps that one.
        TenantListenerManager.fireAccountsChanged(accounts("T1"), true);
        awaitRunning("bizT", "T1");
        // A removal event for T1 must cancel its source.
        TenantListenerManager.fireAccountsChanged(accounts("T1"), false);
        awaitRunning("bizT");
    }
}
