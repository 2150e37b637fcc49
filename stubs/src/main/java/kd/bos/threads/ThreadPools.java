// Stand-in for the platform's ThreadPools: the task runs at once on the caller's thread, in the caller's context.
package kd.bos.threads;

public class ThreadPools {
    public static void executeOnce(String name, Runnable task) {
        task.run();
    }
}
