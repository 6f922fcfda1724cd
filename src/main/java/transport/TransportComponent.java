/*
 * Holds untyped javax.inject providers, one for each object of the transport runtime graph. It
 * does nothing itself, and each field stays null until assigned.
 */
package transport;

import javax.inject.Provider;

/**
 * The providers of the transport runtime's object graph, filled in by
 * AnalysisHelper.buildTransportComponent; runtime gives the TransportRuntime.
 */
@SuppressWarnings("rawtypes")
public final class TransportComponent {
    public Provider executor;
    public Provider context;
    public Provider metadataBackendRegistry;
    public Provider schemaManager;
    public Provider packageName;
    public Provider eventStore;
    public Provider workScheduler;
    public Provider defaultScheduler;
    public Provider uploader;
    public Provider workInitializer;
    public Provider runtime;
}
