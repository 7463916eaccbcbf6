// Stand-in of the host platform: a transaction handle; markRollback undoes nothing.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    public void markRollback() {
    }

    @Override
    public void close() {
    }
}
