package kd.tmc.cdm.business.validate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import host.Engine;
import host.HostRunner;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;

class EleDraftValidatorTest {
    @Test
    void signInRefusedWithoutAgreementWhenParameterAsksForIt() {
        HostRunner.setUp(JSON.parseObject("{\"params\":{\"checksignnotice\":true},\"data\":{\"cdm_electronicbill\":["
                + "{\"id\":1,\"company\":{\"id\":10},\"signopinion\":\"SU00\"},"
                + "{\"id\":2,\"company\":{\"id\":10},\"signopinion\":\"SU01\"},"
                + "{\"id\":3,\"company\":{\"id\":10},\"signopinion\":\"SU00\",\"tradetype\":\"notesignin\",\"ebstatus\":\"BANK_SUCCESS\"}]}}"));
        OperationResult result = Engine.execute("signin", "cdm_electronic_sign_deal", new Object[]{1L, 2L, 3L}, OperateOption.create());
        assertEquals(1, result.getSuccessPkIds().size());
        assertEquals(1L, result.getSuccessPkIds().get(0));
        assertEquals(2, result.getAllErrorInfo().size());
        assertTrue(result.getAllErrorInfo().get(0).getMessage().contains("同意签收"));
        assertTrue(result.getAllErrorInfo().get(1).getMessage().contains("不能操作签收或拒收"));
    }
}
