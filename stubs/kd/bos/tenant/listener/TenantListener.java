/*
 * Three callbacks taking tenant events.
 */
package kd.bos.tenant.listener;

/**
 * Stand-in for the platform's tenant listener.
 */
public interface TenantListener {

    void onTenantAccountsAdded(TenantListenerInfo tenantListenerInfo);

    void onTenantAccountsRemoved(TenantListenerInfo tenantListenerInfo);

    void onTenantChanged(TenantListenerInfo tenantListenerInfo);
}
