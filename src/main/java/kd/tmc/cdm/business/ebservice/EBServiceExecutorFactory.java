/*
 * Chooses which endpoint-service executor a caller gets: a mock executor when the current request
 * runs under one of a fixed set of tenant and account pairs and the mock data table exists,
 * otherwise the real executor. Each call builds a fresh instance. The check reads the tenant and
 * account from the current request context, so it must run where a RequestContext is set.
 */
package kd.tmc.cdm.business.ebservice;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.cdm.business.ebservice.mock.EBServiceMockExecutor;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.service.ebservice.service.IEBServiceExecutor;
import kd.tmc.fbp.service.ebservice.service.executor.EBServiceExecutor;

/**
 * 端点服务调用工厂
 *
 */
public class EBServiceExecutorFactory {

    private static Log logger = LogFactory.getLog(EBServiceExecutorFactory.class);

    /**
     * 获取端点服务执行入口类
     * @return 测试环境返回模拟执行类，否则返回正式执行类
     */
    public static IEBServiceExecutor getEBServiceExecutor() {

        // The environment check runs on every call, so the executor chosen can differ from one
        // request to the next.
        if (isTestEvn()) {
            return new EBServiceMockExecutor();
        }

        return new EBServiceExecutor();
    }

    /**
     * 判断当前环境是否为测试环境（- 本地环境
     *                        - SIT环境
     *                        - patch环境
     *                        - 基线环境
     *                        - 开发环境
     *                        - 其他指定测试环境）
     * 需同时存在模拟数据表 t_cdm_bank_mock
     *
     * @return true 测试环境 false 其他环境
     */
    private static boolean isTestEvn() {
        // Both conditions must hold. A matching tenant and account pair without the
        // t_cdm_bank_mock table in the TMC route still gives false, and the table on its own is
        // not enough.
        boolean existInterfaceInfo =  DB.exitsTable(DBRouteConst.TMC, "t_cdm_bank_mock");
        String tenantId = RequestContext.get().getTenantId();
        String accountId = RequestContext.get().getAccountId();
        // Each flag needs an exact match of both the tenant id and the account id. A matching
        // tenant with another account gives false, and so does a null id, because the literal is
        // the receiver of equals.
        boolean isLocalEvn = "tenant_devfi_dev".equals(tenantId) && "1150100171577623552".equals(accountId);
        boolean isSitEvn = "tenant_feature_sit_fi_test".equals(tenantId) && "1362153893307351040".equals(accountId);
        boolean isPatchEvn = "patchfi".equals(tenantId) && "1001444809426077696".equals(accountId);
        boolean isBaseLineEvn = "baseline_a".equals(tenantId) && "1173910536060928000".equals(accountId);
        boolean isDevEvn = "tenant_devfi_test".equals(tenantId) && "1163775238144526336".equals(accountId);
        boolean isPatchMysqlSmokeEvn = "tenant_patchfi_smoke".equals(tenantId) && "201912162149311205".equals(accountId);
        boolean isPatchPGSmokeEvn = "tenant_patchfi_smoke".equals(tenantId) && "1480562499366423552".equals(accountId);
        // 测试环境
        boolean isGuoMaoEvn = "pri-pkg-xmgm".equals(tenantId) && "1523889991590084608".equals(accountId);
        boolean isGuoMaoEvn2 = "cosmic-xmgm".equals(tenantId) && "679008189806542848".equals(accountId);
        //eme 测试
        boolean isEmeEvn = "eme_grayscole".equals(tenantId) && "1125344893896491008".equals(accountId);
        //eme 环境
        boolean isEmeProductEvn = "eme_product".equals(tenantId) && "1125348138022862848".equals(accountId);

        return existInterfaceInfo && (isLocalEvn || isSitEvn || isPatchEvn || isBaseLineEvn || isDevEvn || isGuoMaoEvn || isGuoMaoEvn2 || isPatchMysqlSmokeEvn || isPatchPGSmokeEvn || isEmeEvn || isEmeProductEvn);
    }

}
