/*
 * Runs one source-function instance per account for a business type, each on its own one-off pool
 * thread that feeds a DispatchDataStream bound to this environment. Two paths keep the account set
 * current: execute compares a supplied account list with the accounts already running, and a
 * tenant listener registered in the constructor starts or stops sources as accounts are added or
 * removed. Every change to the account map happens in a method synchronized on this instance, so
 * these paths and stop take turns. setSourceFunctionClass must be called before any account is
 * added, because sources are created by reflection from that class.
 */
package kd.bos.pigeon.dispatch.support;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.pigeon.dispatch.source.DispatchDataStream;
import kd.bos.pigeon.dispatch.source.DispatchSourceFunction;
import kd.bos.tenant.listener.TenantListener;
import kd.bos.tenant.listener.TenantListenerInfo;
import kd.bos.tenant.listener.TenantListenerManager;
import kd.bos.threads.ThreadPools;

/**
 * 业务分发快作业拉取数据后，分发环境<br/>
 * 维护本地分发能力，比如账套开启了，关闭了等等
 * @param <T> 分发数据类型
 */
public class DispatchExecutionEnvironment<T> {

    private final static Log LOGGER = LogFactory.getLog(DispatchExecutionEnvironment.class);
    /** 分发快作业业务类型*/
    private String bizType;
    /** 是否启用本地调度，默认启用*/
    private boolean localExecuteEnable = true;
    /** 数据源拉取方法类*/
    private Class<? extends DispatchSourceFunction<T>> sourceFunctionClass;
    /** 维护账套和数据源拉取方法类映射关系*/
    private Map<String, DispatchSourceFunction<T>> accountId2sourceMap = new HashMap<>();

    /**
     * Each constructed environment registers its own listener, so account events reach it from
     * construction on, even before regist is called.
     */
    public DispatchExecutionEnvironment(String bizType) {
        this.bizType = bizType;
        // 注册一个租户监听器，用于监听被分发的账套信息
        TenantListenerManager.addTenantListener(new TenantListener() {
            @Override
            public void onTenantAccountsAdded(TenantListenerInfo tenantListenerInfo) {
                // 数据源，账套新增后，后启动新的数据源即可
                for (Account tempAccount : tenantListenerInfo.getAccountList()) {
                    // An account that already has a source is skipped by the containsKey guard, so
                    // a repeated event does not start a second source.
                    doAddAccountDispatchSourceFunction(tempAccount.getAccountId());
                }
            }

            @Override
            public void onTenantAccountsRemoved(TenantListenerInfo tenantListenerInfo) {
                // 数据源，账套删除后，后停止数据源即可
                for (Account tempAccount : tenantListenerInfo.getAccountList()) {
                    doRemoveAccountDispatchSourceFunction(tempAccount.getAccountId());
                }
            }

            @Override
            public void onTenantChanged(TenantListenerInfo tenantListenerInfo) {

            }
        });
    }

    public String getBizType() {
        return bizType;
    }

    public void setBizType(String bizType) {
        this.bizType = bizType;
    }

    public boolean isLocalExecuteEnable() {
        return localExecuteEnable;
    }

    public void setLocalExecuteEnable(boolean localExecuteEnable) {
        this.localExecuteEnable = localExecuteEnable;
    }

    public void setSourceFunctionClass(Class<? extends DispatchSourceFunction<T>> sourceFunctionClass) {
        this.sourceFunctionClass = sourceFunctionClass;
    }

    /**
     * Registers under the bizType value held at the time of the call.
     */
    public void regist(){
        DispatchExecutionEnvironmentManager.registEnv(bizType, this);
    }


    /**
     * Example: with sources running for A and B and a list of [B, C], A is cancelled, C is started
     * and B keeps its running source untouched.
     */
    public synchronized void execute(List<Account> accountList){
        // 当前的账套
        Set<String> currAccountIdSet = accountList.stream().map(Account::getAccountId).collect(Collectors.toCollection(HashSet::new));
        // keySet is a live view of the map, not a copy, which is why the ids to remove are
        // collected into a new set before the loop below changes the map.
        Set<String> lastAccountIdSet = accountId2sourceMap.keySet();
        // 计算出要删除的账套
        Set<String> toRemoveAccountIdSet = lastAccountIdSet.stream().filter(e -> !currAccountIdSet.contains(e)).collect(Collectors.toCollection(HashSet::new));
        if (toRemoveAccountIdSet.size() > 0) {
            // 执行删除账套对应的作业
            for (String tempRemoveAccountId : toRemoveAccountIdSet) {
                doRemoveAccountDispatchSourceFunction(tempRemoveAccountId);
            }
        }
        // 计算出要增加的账套
        Set<String> toAddAccountIdSet = currAccountIdSet.stream().filter(e -> !lastAccountIdSet.contains(e)).collect(Collectors.toCollection(HashSet::new));
        // The view has already shrunk by the removed ids, but those ids are absent from the
        // current list anyway, so the ids to add come out the same.
        if (toAddAccountIdSet.size() > 0) {
            // 执行新增
            for (String tempAddAccountId : toAddAccountIdSet) {
                doAddAccountDispatchSourceFunction(tempAddAccountId);
            }
        }

    }

    /**
     * Synchronized and reentrant: execute calls this while already holding the lock, while
     * listener callbacks acquire it here.
     */
    private synchronized void doAddAccountDispatchSourceFunction(String accountId) {
        // An account that already has a source keeps it, as in execute.
        if (accountId2sourceMap.containsKey(accountId)) {
            return;
        }
        try {
            // Needs a no-argument constructor; a null class, a missing constructor or a failing
            // one ends in the catch below, and the account is left without a source.
            DispatchSourceFunction<T> tempSourceFunction = sourceFunctionClass.getDeclaredConstructor().newInstance();
            // Stored before the task starts, so a second add for the same account returns early
            // instead of starting another source.
            accountId2sourceMap.put(accountId, tempSourceFunction);
            // 启动数据源任务
            LOGGER.info("start dispatch source,accountId:{}", accountId);
            // init and run execute on the pool thread, so exceptions they throw are not caught
            // here, and the map entry stays in place.
            ThreadPools.executeOnce("dispatchSourceTask_" + bizType + "_" + accountId, ()->{
                tempSourceFunction.init(bizType, AccountUtils.getAccountById(accountId));
                DispatchDataStream<T> dispatchDataStream = new DispatchDataStream<>(this);
                tempSourceFunction.run(dispatchDataStream);
            });
        } catch (Exception e) {
            LOGGER.error("DispatchSourceFunctionInitError", e);
        }
    }

    private synchronized void doRemoveAccountDispatchSourceFunction(String accountId) {
        // The entry is removed before cancel, so even if cancel fails the account is gone from the
        // map and a later add builds a fresh source.
        DispatchSourceFunction<T> toRemoveSource = accountId2sourceMap.remove(accountId);
        try {
            LOGGER.info("stop dispatch source,accountId:{}", accountId);
            toRemoveSource.cancel();
        } catch (Throwable t) {
            LOGGER.error("stop dispatch source error,accountId:{}", accountId, t);
        }
    }


    /**
     * Cancels every source, carrying on past individual failures, then empties the map, so a
     * following execute treats all accounts as new; the listener stays registered and can still
     * start sources.
     */
    public synchronized void stop() {
        for (Map.Entry<String, DispatchSourceFunction<T>> tempEntry : accountId2sourceMap.entrySet()) {
            try {
                String tempAddAccountId = tempEntry.getKey();
                // The lookup serves only the log line; when the account is not found, the tenant
                // id is logged as null.
                Account tempAccount = AccountUtils.getAccountById(tempAddAccountId);
                LOGGER.info("stop dispatch job,tenantId:{},accountId:{}", tempAccount == null ? null : tempAccount.getTenantId(), tempAddAccountId);
                tempEntry.getValue().cancel();
            } catch (Throwable t) {
                LOGGER.error("DispatchSourceFunctionStopError", t);
            }
        }
        accountId2sourceMap.clear();
    }


}
