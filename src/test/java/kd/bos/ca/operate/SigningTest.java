/*
 * Scripted end-to-end tests of signing for the payment-bill form: each test drives Scenarios.run
 * commands (login, sql, list, select, op, close) and checks the printed transcript, the signature
 * table and the sign-message log. seed resets every table the tests touch and creates one scheme,
 * controlled at org 200, that signs billno and amount on submit and verifies on audit. It adds
 * certificates for users 100 and 102, the second disabled, and four bills, three in org 200 and
 * one in org 300. settings clears the system properties the tests set.
 */
package kd.bos.ca.operate;

import static kd.bos.standin.Scenarios.column;
import static kd.bos.standin.Scenarios.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.ca.SignService;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ClientCallback.SignClientType;
import kd.bos.form.operate.SignOperateCallback;
import kd.bos.param.ParameterWriter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Screen;

/** The signature gate of 付款单, and signing behind the licence check: the client's signatures are saved, then verified. */
class SigningTest {
    /** The public key of the signing client's test key pair. */
    private static final String KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCleqrbmzUegwzDv7f6s+rReTE0bzcKQleJPqNRkIhKBPmOtdN6MpfDf5waFPRDgkyX"
            + "WpOl5aSyp60XC4+eGuEsQYQtaYu/9glEJ6cv4rCTVM72MZZWw/ryUJKT+9N/RE9UzmuQPtsWBc+7ZNQVN5uDwWdTxMYnK4PjPPEonLlaLQIDAQAB";
    /** The bills' signature table, its key of the given column type. */
    private static final String SN_TABLE = "sql create table t_ca_paymentbill_SN (FID %s NOT NULL PRIMARY KEY, FCLEARTEXT NCLOB NOT NULL, "
            + "FSIGNTEXT NCLOB NOT NULL, FUSERID VARCHAR(20) NOT NULL, FORGID BIGINT NOT NULL, FSIGNFIELD VARCHAR(2000))";

    /**
     * Runs before each test so every test starts from the same rows; the signature table is
     * dropped and recreated with a BIGINT key because one test replaces it.
     */
    @BeforeEach
    void seed() {
        run("login 100 200", "sql delete from T_BD_SIGNSCHEME", "sql delete from t_bd_signschemeorg", "sql delete from t_bd_signschemefilter", "sql delete from t_ca_paymentbill",
                "sql delete from t_bd_usercredentials", "sql delete from t_bd_userandcertrelation", "sql delete from t_bd_signmessagelog",
                "sql delete from T_BAS_CUSTOMPARAM", "sql delete from t_bd_caconfiglicense", "sql delete from t_ORG_ORG where FID in (200, 201, 300)",
                "sql drop table if exists t_ca_paymentbill_SN", String.format(SN_TABLE, "BIGINT"), "sql insert into t_ORG_ORG (FID, FNUMBER, FNAME) values (200, 'E', 'East'), (300, 'S', 'South')",
                "sql insert into T_BD_SIGNSCHEME (FID, FFORMNUMBER, FORGID, FSIGNFIELD, FSIGNOPERATE, FVERIFYOPERATE, FBIZAPPID) values (10, "
                        + "'ca_payment_bill', 0, '[{\"Id\":\"billno\",\"ParentId\":\"billno\"},{\"Id\":\"amount\",\"ParentId\":\"amount\"}]', "
                        + "'[{\"OpCode\":\"submit\",\"ClearPin\":false}]', 'audit', 'cas')",
                "sql insert into t_bd_signschemeorg (FENTRYID, FID, FSEQ, FORGID, FISINCLUDESUBORG) values (1, 10, 1, 200, '0')",
                "sql insert into t_bd_usercredentials (FID, FNUMBER, FPUBLICKEY, FENABLE) values (9001, '5A01', '" + KEY + "', '1'), (9002, '5A02', '"
                        + KEY + "', '0')",
                "sql insert into t_bd_userandcertrelation (FID, FUSERID, FCERTID) values (9101, 100, 9001), (9102, 102, 9002)",
                "sql insert into t_ca_paymentbill (FID, FBILLNO, FORG, FAMOUNT) values (1001, 'FK-001', 200, 500.00), (1002, 'FK-002', 200, 1200.50), "
                        + "(1003, 'FK-003', 200, 800), (1004, 'FK-004', 300, 300)");
        // Sets the form's isenablesignorg bill parameter to true before every test.
        ParameterWriter.saveBillParameter("ca_payment_bill", Collections.singletonMap("isenablesignorg", true));
    }

    @AfterEach
    void settings() {
        // Both properties are set by tests and would otherwise carry over into later tests in the
        // same JVM.
        System.clearProperty("bos.ca.provider");
        System.clearProperty("bos.product.version");
    }

    @Test
    void theGateStopsUnsignedAndUncontrolledBillsAndTheLicenceStopsSigning() {
        // Auditing 1004 alone passes, auditing 1001 with 1004 reports 1001 unsigned and 1004
        // outside the controlled orgs, and submitting 1002 fails on the missing CP_IDA licence.
        String out = run("list ca_payment_bill", "select 1004", "op audit", "select 1001 1004", "op audit", "select 1002", "op submit");
        assertTrue(out.contains("> op audit\n  operation audit done"), out);
        assertTrue(out.contains("单据【FK-001】 该单据还未进行签名。") && out.contains("单据【FK-004】 所在组织不在受控范围。"), out);
        assertTrue(out.contains("message: 没有许可“CP_IDA”，无法使用该功能，请联系管理员。\n  operation submit failed"), out);
        // A filter row of amount >= 1000 narrows the scheme, so of 1001 and 1002 only 1002
        // (1200.50) is still reported unsigned.
        out = run("sql insert into t_bd_signschemefilter (FENTRYID, FID, FSEQ, FENABLE, FFILTERCONDITION, FFILTERTYPE) values (1, 10, 1, '1', "
                + "'{\"filterRow\": [{\"fieldName\": \"amount\", \"compareType\": \">=\", \"value\": 1000}]}', '1')", "select 1001 1002", "op audit");
        assertTrue(out.contains("message: 单据【FK-002】 该单据还未进行签名。   \n"), out);

        // With this version set and a licence row for the form, submit asks for CP_PAY instead,
        // and nothing reaches the signature table.
        System.setProperty("bos.product.version", "4.0");
        out = run("sql insert into t_bd_caconfiglicense (FID, FNUMBER, FENABLE, FLICENSECODE) values (1, 'ca_payment_bill', '1', 'CP_PAY')",
                "op submit", "close");
        assertTrue(out.contains("没有许可“CP_PAY”"), out);
        assertTrue(column("select FID from t_ca_paymentbill_SN").isEmpty());
    }

    @Test
    void theClientsSignaturesAreSavedAndVerifiedUntilABillChanges() {
        // A database that gives the keys back as decimals
        run("sql drop table t_ca_paymentbill_SN", String.format(SN_TABLE, "DECIMAL(19)"), "list ca_payment_bill", "select 1002 1003");
        // These options travel with the re-run of submit, as the transcript check below shows.
        OperateOption option = OperateOption.create();
        option.setVariableValue("sign", "true");
        option.setVariableValue("operateName", "提交");
        // afterSignOperation returns false, while the client is asked to sign 1002 and 1003 with
        // user 100's certificate 5A01 and submit then runs.
        assertFalse(new SignOperateService().afterSignOperation(Screen.current(), "submit", toSign(1002L, 1003L), option));
        String out = String.join("\n", Screen.drain());

        assertTrue(out.contains("client action setPageLoading: {\"pageId\""), out);
        assertTrue(out.matches("(?s).*client sign: \\{\"clearPin\":true,\"serialNumber\":\"5A01\",\"signText\":\\{\"1002\":.*\"1003\":.*"
                + "\\}, then \\[submit\\] with \\{operateName=提交, sign=true\\}\noperation submit done.*"), out);
        // Each saved signature row holds the bill id, the signing user 100 and the logged-in org
        // 200; even with the DECIMAL(19) key the ids read 1002 and 1003.
        assertEquals(Arrays.asList("1002:100:200", "1003:100:200"), column("select FID || ':' || FUSERID || ':' || FORGID from t_ca_paymentbill_SN order by FID"));
        // One sign-message log row per bill records its signer.
        assertEquals(Arrays.asList("1002:100", "1003:100"), column("select FBUSINESSID || ':' || FSIGNER from t_bd_signmessagelog order by FBUSINESSID"));

        // The bills are verified with the fields they were signed with, not with those of the edited scheme
        out = run("op audit", "sql update T_BD_SIGNSCHEME set FSIGNFIELD = '[{\"Id\":\"billno\",\"ParentId\":\"billno\"}]'", "op audit",
                "sql update t_ca_paymentbill set FAMOUNT = 800.5 where FID = 1003", "op audit",
                "call java.lang.System setProperty \"bos.ca.provider\" \"1\"", "op audit", "close");
        assertTrue(out.contains("> op audit\n  operation audit done"), out);
        // Splitting with limit -1 counts the occurrences: FK-003 fails once its amount changes and
        // again under provider 1, while the scheme edit alone changes nothing.
        assertEquals(2, out.split("message: 单据【FK-003】 验签不通过，请检查签名字符串是否被篡改。", -1).length - 1, out);
        // FK-002 was never altered, so no message names it.
        assertFalse(out.contains("FK-002】"), out);
    }

    @Test
    void theSignCallbackCapsTheBatchAndTakesTheClearPinFromTheScheme() {
        // A batch limit of 1 in the custom parameter table makes two selected bills too many.
        run("sql insert into T_BAS_CUSTOMPARAM (FID, FPARAMKEY, FPARAMVALUE) values ('1', 'CA_BATCH_SIGN_MAX_SIZE', '1')", "list ca_payment_bill",
                "select 1002 1003");
        OperationResult result = toSign(1002L, 1003L);
        assertEquals("批量签名的数据已超过1条，请分批操作。", callback().sign(result).getMessage());

        // Raising it to 2 lets both bills be signed; clearPin false comes from the scheme's submit
        // entry, and both signatures are saved.
        run("sql update T_BAS_CUSTOMPARAM set FPARAMVALUE = '2'");
        assertFalse(callback().sign(toSign(1002L, 1003L)).isShowMessage());
        String out = String.join("\n", Screen.drain());
        assertTrue(out.contains("client sign: {\"clearPin\":false,\"serialNumber\":\"5A01\""), out);
        assertEquals(Arrays.asList("1002", "1003"), column("select FID from t_ca_paymentbill_SN order by FID"));

        // An empty result has no clear text to sign.
        assertEquals("签名信息为空，请检查", callback().sign(new OperationResult()).getMessage());
        // A clear text that cannot be digested stops signing and shows why
        OperationResult broken = new OperationResult();
        // A null in place of a digest cannot be signed, so a message is shown and the client is
        // never asked.
        broken.setClearText("{\"1002\": null}");
        assertTrue(callback().sign(broken).isShowMessage());
        assertFalse(String.join("\n", Screen.drain()).contains("client sign"));
        run("close");
    }

    @Test
    void aUserWithNoOrADisabledCertificateIsNotAskedToSign() {
        // User 101 has no certificate relation in the seed rows; user 102's certificate 9002 is
        // disabled.
        run("list ca_payment_bill", "select 1002", "login 101 200");
        assertEquals("当前用户没有绑定证书！", callback().sign(toSign(1002L)).getMessage());
        new SignOperateService().sign(Screen.current(), "submit", toSign(1002L), OperateOption.create());
        String out = String.join("\n", Screen.drain());
        run("login 102 200");
        assertEquals("当前用户证书已被禁用！", callback().sign(toSign(1002L)).getMessage());
        new SignOperateService().sign(Screen.current(), "submit", toSign(1002L), OperateOption.create());
        // The callback returns its message, while the service writes it to the screen as an error
        // ending with a full stop; out holds the first user's lines.
        assertEquals("error: 当前用户没有绑定证书。\nerror: 当前用户证书已被禁用。", out + "\n" + String.join("\n", Screen.drain()));
        run("close");
    }

    @Test
    void theSignFieldsOfASubOrgComeFromTheSchemeEntryThatIncludesIt() {
        // Org 201 is a child of 200, so it gets the scheme's two fields only once the entry
        // includes sub-orgs; org 300 never does.
        run("sql insert into t_ORG_ORG (FID, FNUMBER, FNAME, FPARENT) values (201, 'E1', 'East 1', 200)");
        assertTrue(SignService.getSignField("ca_payment_bill", 201L).isEmpty());
        run("sql update t_bd_signschemeorg set FISINCLUDESUBORG = '1'");
        assertEquals(2, SignService.getSignField("ca_payment_bill", 201L).size());
        assertTrue(SignService.getSignField("ca_payment_bill", 300L).isEmpty());
    }

    /** What the gate gives when the licence lets a bill be signed: the clear texts of the bills. */
    private static OperationResult toSign(Object... pks) {
        DynamicObjectCollection bills = new DynamicObjectCollection();
        bills.addAll(Arrays.asList(BusinessDataServiceHelper.load(pks, EntityMetadataCache.getDataEntityType("ca_payment_bill"))));
        OperationResult result = new OperationResult();
        // Insertion order keeps the bill numbers in the order the bills were loaded.
        Map<Object, String> billNos = new LinkedHashMap<>();
        bills.forEach(bill -> billNos.put(bill.getPkValue(), bill.getString("billno")));
        result.setBillNos(billNos);
        result.setNeedSign(true);
        // The clear text is the JSON of the digests, one per bill, which the client's sign text
        // later keys by id.
        result.setClearText(SerializationUtils.toJsonString(SignService.computeDigests("ca_payment_bill", bills)));
        return result;
    }

    /**
     * Builds a standard-client callback for submit on the form; beforeSign runs on the current
     * screen before any sign call, and the operate key is then set directly as well.
     */
    private static SignOperateCallback callback() {
        OperateOption option = OperateOption.create();
        option.setVariableValue(SignOperateCallback.FORM_ID, "ca_payment_bill");
        option.setVariableValue(SignOperateCallback.OPERATE_KEY, "submit");
        SignOperateCallback callback = new SignOperateCallback();
        callback.beforeSign(Screen.current(), null, option, SignClientType.Standard, null);
        callback.setOperateKey("submit");
        return callback;
    }
}
