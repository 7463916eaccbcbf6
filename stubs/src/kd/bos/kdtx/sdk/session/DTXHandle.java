// Stand-in of the host platform: a distributed transaction handle. A registered branch service
// runs at once: the service class named kd.tmc.<app>.business.service.tx.<service> is looked up
// and its execute(param) called, as the platform would when the transaction commits; a service
// that is missing or fails makes register throw.
package kd.bos.kdtx.sdk.session;

public class DTXHandle implements AutoCloseable {
    public void markRollback() {
    }

    public void register(String cloud, String app, String service, Object param, String group, String businessKey) {
        try {
            Class<?> type = Class.forName("kd.tmc." + app + ".business.service.tx." + service);
            type.getMethod("execute", param.getClass()).invoke(type.getDeclaredConstructor().newInstance(), param);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void close() {
    }
}
