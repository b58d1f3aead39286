/*
 * Exercises the service helper's deductions by rule, finding or creating credit files, rule and
 * parameter queries, credit settings by org, workflow configuration and the applicant of a bill.
 * Deductions pass through BillCheckPlugin, which drops any rule named Waived before the rules are
 * summed. Each test builds on the base class's levels, user and credit parameter for BILL_TYPE and
 * adds its own rules, bills and settings through save.
 */
package kd.fi.fircm.business.helper;

import static kd.fi.fircm.example.CreditPointsExample.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.fi.fircm.extpoint.common.enums.ModifySourceEnum;
import kd.ssc.task.workflow.dto.CreditPointDTO;

class CreditServiceHelperTest extends CreditTestBase {

    private static final String SOURCE = ModifySourceEnum.SSC_QUALITY_TASK.getValue();

    @Test
    void deductionDropsToTheRuleLevelThenSubtractsTheScoreRules() {
        // Fraud is a level rule to C, Late and Wrong are score rules, and Waived's 20 points are
        // removed by the plugin.
        saveCreditFile(userId, 78, levelB);
        List<Long> ruleIds = Arrays.asList(saveRule("Fraud", true, levelC, 0, "1"), saveRule("Late", false, null, 8, "1"),
                saveRule("Wrong", false, null, 4, "1"), saveRule("Waived", false, null, 20, "1"));
        // The level rule goes first: 78 drops to C's defaultvalue 50, logged as 28 points, then 50
        // - 8 - 4 = 38.
        CreditServiceHelper.deductCreditPoints(ruleIds, SOURCE, JSONObject.toJSONString(dto("BX-1")), "Check");

        assertCreditFile(userId, "38 C");
        // One deduction call counts once, though it writes three logs.
        assertEquals(1, CreditPlusAndMinusPointsHelper.getCreditRecordByUserId(userId).getInt("unqualifiedtotalnum"));
        assertEquals(Arrays.asList("Check，扣分项：Fraud，信用等级降至C，信用分数扣28分", "Check，扣分项：Late，信用分数扣8分",
                "Check，扣分项：Wrong，信用分数扣4分"), modifyLogDescriptions());

        // a score rule saved before the level rule
        long other = newUser();
        saveCreditFile(other, 78, levelB);
        // Late comes first in the list, yet the drop still comes first: 78 to 50, then 50 - 8 =
        // 42, not 70 dropped to 50.
        CreditServiceHelper.deductCreditPoints(Arrays.asList(saveRule("Late", false, null, 8, "1"), saveRule("Fraud", true, levelC, 0, "1")), SOURCE,
                JSONObject.toJSONString(new CreditPointDTO("1002", BILL_TYPE, "BX-2", other)), "Check");
        assertCreditFile(other, "42 C");
    }

    @Test
    void deductionIsHeldAtTheMinimumScore() {
        saveCreditFile(userId, 78, levelB);
        // 78 - 90 would go below C's minvalue 0, so the score stops at 0 and the log names the 78
        // points actually taken.
        CreditServiceHelper.deductCreditPoints(Collections.singletonList(saveRule("Fraud", false, null, 90, "1")), SOURCE,
                JSONObject.toJSONString(dto("BX-1")), "Check");
        assertCreditFile(userId, "0 C");
        assertEquals(Collections.singletonList("Check，扣分项：Fraud，信用等级降至C，信用分数扣78分"), modifyLogDescriptions());
    }

    @Test
    void deductionWithoutPointsWritesOnlyAZeroLog() {
        saveCreditFile(userId, 78, levelB);
        long disabled = saveRule("Old", false, null, 5, "0");
        long zero = saveRule("Warning", false, null, 0, "1");
        // Only a disabled rule: one log of 0 points naming no rule, and no change.
        CreditServiceHelper.deductCreditPoints(Collections.singletonList(disabled), SOURCE, JSONObject.toJSONString(dto("BX-1")), "Check");
        // The disabled rule is ignored; the zero-point rule is named in a 0-point log.
        CreditServiceHelper.deductCreditPoints(Arrays.asList(zero, disabled), SOURCE, JSONObject.toJSONString(dto("BX-2")), "Check");
        CreditPointDTO unconfigured = new CreditPointDTO("1003", "ar_finarbill", "AR-1", userId);
        // ar_finarbill has no credit parameter here, so this call writes no log; two logs in all.
        CreditServiceHelper.deductCreditPoints(Collections.singletonList(zero), SOURCE, JSONObject.toJSONString(unconfigured), "Check");

        assertCreditFile(userId, "78 B");
        assertEquals(Arrays.asList("Check，信用分数扣0分", "Check，扣分项：Warning，信用分数扣0分"), modifyLogDescriptions());
    }

    @Test
    void creditFileIsFoundOrCreatedAtTheDefaultLevel() {
        saveCreditFile(userId, 78, levelB);
        // An existing file is returned as it is.
        assertEquals(78, CreditServiceHelper.queryCreditFileByBillInfo(userId).getInt("creditvalue"));
        long newcomer = newUser();
        // A user with no file gets one; its company is derived from the main org, here the company
        // itself, and its score is B's defaultvalue 70.
        assertEquals(company.getPkValue(), CreditServiceHelper.queryCreditFileByBillInfo(newcomer).get("company"));
        assertCreditFile(newcomer, "70 B");
        long another = newUser();
        // queryCreditLevelByUserId creates the file too; its dept is the user's main org.
        assertEquals(company.getPkValue(), CreditServiceHelper.queryCreditLevelByUserId(another).get("dept"));
        assertCreditFile(another, "70 B");

        // With no level marked default, a user without a file gets null.
        levelB.set("defaultlevel", "0");
        SaveServiceHelper.update(levelB);
        assertNull(CreditServiceHelper.queryCreditLevelByUserId(newUser()));
    }

    @Test
    void ruleIdsOfABillAreItsEnabledLinkedRulesOfTheType() {
        // A rule typed with the comma list 1,2 counts for type 1.
        long wanted = saveTypedRule("1,2", "1");
        // Linked rules: the wanted one, one of type 2 only, and one disabled; only the first
        // passes.
        for (long ruleId : new long[]{wanted, saveTypedRule("2", "1"), saveTypedRule("1", "0")}) {
            save("fircm_subscoredisquery", "taskbillid", BILL_TYPE, "subscoreruleid", ruleId, "enable", "1");
        }
        // Enabled and of type 1 but not linked to the bill type, so it is left out.
        saveTypedRule("1", "1");
        assertEquals(Collections.singletonList(wanted), CreditServiceHelper.querySubScoreRuleIdsByBillNumAndType(BILL_TYPE, "1"));
        // A bill type with no links gives an empty list, not null.
        assertEquals(Collections.emptyList(), CreditServiceHelper.querySubScoreRuleIdsByBillNumAndType("ar_finarbill", "1"));
    }

    @Test
    void creditParameterChecksNeedAnEnabledParameterOfTheBillType() {
        // One parameter with status A and enabled, one with status C and disabled.
        saveCreditArg("ar_finarbill", "A", "1");
        saveCreditArg("ap_finapbill", "C", "0");
        // BILL_TYPE's parameter from the base class is audited and enabled, so both checks pass.
        assertTrue(CreditPlusAndMinusPointsHelper.validateCreditParameter(BILL_TYPE));
        assertTrue(CreditServiceHelper.isConfigCreditArg(BILL_TYPE));
        // saved but not audited
        assertTrue(CreditPlusAndMinusPointsHelper.validateCreditParameter("ar_finarbill"));
        // isConfigCreditArg also needs status C, while validateCreditParameter accepts any enabled
        // row.
        assertFalse(CreditServiceHelper.isConfigCreditArg("ar_finarbill"));
        assertFalse(CreditPlusAndMinusPointsHelper.validateCreditParameter("ap_finapbill"));
        assertFalse(CreditServiceHelper.isConfigCreditArg("ap_finapbill"));
    }

    @Test
    void creditSettingOfAnOrgIsItsOwnElseTheNewestShared() {
        DynamicObject dept = save("bos_org", "name", "Finance", "parent", company);
        // Neither the dept nor its parent has a setting yet, so null.
        assertNull(CreditServiceHelper.queryCreditSettingByOrgId((Long) dept.getPkValue()));
        save("my_creditsetting", "createorg", company, "ctrlstrategy", "5", "createtime", new Date(1000L), "enable", "1");
        // Of the parent's enabled rows the latest created wins; the later, disabled row is
        // skipped.
        DynamicObject newest = save("my_creditsetting", "createorg", company, "ctrlstrategy", "5", "createtime", new Date(2000L), "enable", "1");
        save("my_creditsetting", "createorg", company, "ctrlstrategy", "5", "createtime", new Date(3000L), "enable", "0");
        assertEquals(newest.getPkValue(), CreditServiceHelper.queryCreditSettingByOrgId((Long) dept.getPkValue()).getPkValue());
        // A row with ctrlstrategy 1 is picked over the newer rows with 5, so the strategy decides
        // before createtime.
        DynamicObject older = save("my_creditsetting", "createorg", company, "ctrlstrategy", "1", "createtime", new Date(500L), "enable", "1");
        assertEquals(older.getPkValue(), CreditServiceHelper.queryCreditSettingByOrgId((Long) dept.getPkValue()).getPkValue());

        // The dept's own row wins over all its parent's, though it is the oldest.
        DynamicObject own = save("my_creditsetting", "createorg", dept, "ctrlstrategy", "7", "createtime", new Date(0L), "enable", "1");
        assertEquals(own.getPkValue(), CreditServiceHelper.queryCreditSettingByOrgId((Long) dept.getPkValue()).getPkValue());
    }

    @Test
    void workflowConfigurationGetsTheFormsAppOnce() {
        save("bos_formmeta", "number", "fircm_appeal", "bizappnumber", "fircm");
        // No wf_confcenter row yet, so 0 and nothing is written.
        assertEquals(0, CreditServiceHelper.updateWfCConfByFormNum("fircm_appeal"));
        DynamicObject conf = save("wf_confcenter", "type", "global", "key", "extraApprovalPlugins",
                "value", "{\"creditcontrol\":{\"appids\":\"ssc\"}}");
        // fircm is appended to appids, giving 1; the repeat finds it listed and gives 2 without
        // adding it again.
        assertEquals(1, CreditServiceHelper.updateWfCConfByFormNum("fircm_appeal"));
        assertEquals(2, CreditServiceHelper.updateWfCConfByFormNum("fircm_appeal"));
        save("bos_formmeta", "number", "sc_form", "bizappnumber", "sc");
        // A second form's app is appended after the others.
        assertEquals(1, CreditServiceHelper.updateWfCConfByFormNum("sc_form"));
        assertEquals("{\"creditcontrol\":{\"appids\":\"ssc,fircm,sc\"}}",
                BusinessDataServiceHelper.loadSingle(conf.getPkValue(), "wf_confcenter").getString("value"));
    }

    @Test
    void creditArgAppObjIsTheUserOnTheBill() {
        DynamicObject bill = save(BILL_TYPE, "applier", BusinessDataServiceHelper.loadSingle(userId, "bos_user"));
        // The credit parameter names applier as appobj, so the bill's applier id comes back.
        assertEquals(userId, CreditServiceHelper.queryCreditArgAppObj(BILL_TYPE, bill.getPkValue().toString()));
        // No credit parameter for ar_finarbill gives null.
        assertNull(CreditServiceHelper.queryCreditArgAppObj("ar_finarbill", bill.getPkValue().toString()));
        // An id that matches no bill gives -1.
        assertEquals(-1L, CreditServiceHelper.queryCreditArgAppObj(BILL_TYPE, "BX-1"));
    }

    private static long saveRule(String name, boolean flag, DynamicObject subLevel, int subscore, String enable) {
        // flag true marks a level rule whose sublevel the file drops to; with flag false the rule
        // deducts subscore.
        return (Long) save("fircm_subscorerule", "name", name, "flag", flag, "sublevel", subLevel, "subscore", subscore,
                "enable", enable).getPkValue();
    }

    private static long saveTypedRule(String type, String enable) {
        return (Long) save("fircm_subscorerule", "type", type, "enable", enable).getPkValue();
    }

    private static void saveCreditArg(String billType, String status, String enable) {
        // Status C is the audited state isConfigCreditArg requires; the entity object row supplies
        // bizbill's id and number.
        save("fircm_creditarg", "bizbill", save("bos_entityobject", "id", billType, "number", billType), "appobj", "applier",
                "status", status, "enable", enable);
    }
}
