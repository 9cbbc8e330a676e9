/*
 * Holds fixed account and tenant ids.
 */
package kd.bos.dc.api.model;

/**
 * Stand-in for the platform's account (data center) model.
 */
public class Account {

    private final String accountId;

    private final String tenantId;

    public Account(String accountId, String tenantId) {
        this.accountId = accountId;
        this.tenantId = tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getTenantId() {
        return tenantId;
    }
}
