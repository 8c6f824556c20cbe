// Stand-in for the host SDK (space.sdk.core): a service of the host or of a plug-in.
package space.sdk.core.service;

public interface Service<T> {

    void init();

    String getName();

    void register(T obj);

    LogServiceOld getLogger();
}
