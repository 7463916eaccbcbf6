/*
 * Holds the positional arguments a transaction branch reads by index.
 */
package kd.tmc.cdm.business.service.param;

/**
 * 分布式事务服务参数
 */
public class TxServiceParam {
    private Object[] params;

    public Object[] getParams() {
        return params;
    }

    public void setParams(Object[] params) {
        this.params = params;
    }
}
