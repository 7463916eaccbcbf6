/*
 * Returns a new EBServiceFacadeImpl on every call; no instance is kept.
 */
package kd.tmc.cdm.business.ebservice.api;

/**
 * 银行电票服务门面工厂
 */
public class EBServiceFacadeFactory {

    public static IEBServiceFacade getBankService() {
        return new EBServiceFacadeImpl();
    }
}
