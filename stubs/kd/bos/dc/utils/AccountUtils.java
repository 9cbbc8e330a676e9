package kd.bos.dc.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dc.api.model.Account;

/**
 * Stand-in for the platform's account registry: it knows the accounts that the host registered.
 */
public class AccountUtils {

    private static final Map<String, Account> ACCOUNT_MAP = new ConcurrentHashMap<>();

    /** Called by the host. */
    public static void registAccount(Account account) {
        ACCOUNT_MAP.put(account.getAccountId(), account);
    }

    public static Account getAccountById(String accountId) {
        return ACCOUNT_MAP.get(accountId);
    }
}
