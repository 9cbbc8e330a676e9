package kd.bos.tenant.listener;

import java.util.List;

import kd.bos.dc.api.model.Account;

/**
 * Stand-in for the platform's tenant event: the accounts it concerns.
 */
public class TenantListenerInfo {

    private final List<Account> accountList;

    public TenantListenerInfo(List<Account> accountList) {
        this.accountList = accountList;
    }

    public List<Account> getAccountList() {
        return accountList;
    }
}
