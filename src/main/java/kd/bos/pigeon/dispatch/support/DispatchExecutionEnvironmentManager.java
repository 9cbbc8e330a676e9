package kd.bos.pigeon.dispatch.support;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dc.api.model.Account;

/**
 * 分发环境管理<br/>
 * 按业务类型维护分发环境，由宿主的周期作业驱动
 */
public class DispatchExecutionEnvironmentManager {

    /** 业务类型和分发环境映射关系*/
    private static final Map<String, DispatchExecutionEnvironment<?>> BIZTYPE_ENV_MAP = new ConcurrentHashMap<>();

    public static void registEnv(String bizType, DispatchExecutionEnvironment<?> env) {
        BIZTYPE_ENV_MAP.put(bizType, env);
    }

    /**
     * The host's periodic job: an environment with local execution enabled runs its sources for
     * the current accounts, a disabled one is stopped.
     */
    public static void execute(List<Account> accountList) {
        for (DispatchExecutionEnvironment<?> tempEnv : BIZTYPE_ENV_MAP.values()) {
            if (tempEnv.isLocalExecuteEnable()) {
                tempEnv.execute(accountList);
            } else {
                tempEnv.stop();
            }
        }
    }
}
