// Stand-in of the host platform: the thread pools; a task is run at once on the caller's thread.
package kd.bos.threads;

public class ThreadPools {
    public static void executeOnce(String name, Runnable task) {
        task.run();
    }
}
