package kd.bos.instance;

/**
 * Stand-in for the platform's instance information. App split is on with the system property
 * {@code appSplit=true}; an instance id is {@code <appName>-<rest>}, for example {@code mq-1}.
 */
public class Instance {

    public static boolean isAppSplit() {
        return Boolean.getBoolean("appSplit");
    }

    public static String getAppNameFromInstanceId(String instanceId) {
        int index = instanceId.indexOf('-');
        return index < 0 ? instanceId : instanceId.substring(0, index);
    }
}
