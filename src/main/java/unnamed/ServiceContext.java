/*
 * Base for components that need shared services: it takes a RequestLogger, passes that object's
 * context to the superclass, and forwards the clock, event store, task runner, storage, network
 * and config getters to the RequestLogger.
 */
package unnamed;

public abstract class ServiceContext extends BaseContext implements Lifecycle {
    public final RequestLogger services;

    public ServiceContext(RequestLogger requestLogger) {
        super(requestLogger.getContext());
        Preconditions.checkNotNull(requestLogger);
        this.services = requestLogger;
    }

    public ClockProvider getClock() {
        return this.services.getClock();
    }

    public EventStoreProvider getEventStore() {
        return this.services.getEventStore();
    }

    public TaskRunnerProvider getTaskRunner() {
        return this.services.getTaskRunner();
    }

    public StorageProvider getStorage() {
        return this.services.getStorage();
    }

    public NetworkProvider getNetwork() {
        return this.services.getNetwork();
    }

    public ConfigProvider getConfig() {
        return this.services.getConfig();
    }
}
