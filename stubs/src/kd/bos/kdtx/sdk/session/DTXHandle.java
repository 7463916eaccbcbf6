// Stand-in of the host platform: a distributed transaction handle.
package kd.bos.kdtx.sdk.session;

public class DTXHandle implements AutoCloseable {
    public void markRollback() {
    }

    @Override
    public void close() {
    }
}
