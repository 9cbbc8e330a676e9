package kd.bos.tenant.listener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.dc.api.model.Account;

/**
 * Stand-in for the platform's tenant listener registry. The host tells every listener that
 * accounts were added or removed.
 */
public class TenantListenerManager {

    private static final List<TenantListener> LISTENER_LIST = new CopyOnWriteArrayList<>();

    public static void addTenantListener(TenantListener tenantListener) {
        LISTENER_LIST.add(tenantListener);
    }

    /** Called by the host. */
    public static void fireAccountsChanged(List<Account> accountList, boolean added) {
        TenantListenerInfo tenantListenerInfo = new TenantListenerInfo(accountList);
        for (TenantListener tempListener : LISTENER_LIST) {
            if (added) {
                tempListener.onTenantAccountsAdded(tenantListenerInfo);
            } else {
                tempListener.onTenantAccountsRemoved(tenantListenerInfo);
            }
        }
    }
}
