// Stand-in of the maker's treasury base module: runs an electronic-banking service.
package kd.tmc.fbp.service.ebservice.service;

public interface IEBServiceExecutor {
    <T> T execute(IEBService<T> service);
}
