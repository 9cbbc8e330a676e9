package kd.bos.threads;

/**
 * Stand-in for the platform's thread pools: runs the task once on a new thread of that name.
 */
public class ThreadPools {

    public static void executeOnce(String name, Runnable runnable) {
        new Thread(runnable, name).start();
    }
}
