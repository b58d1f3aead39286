/*
 * Drives the points helper through bill bonuses, overdue-image penalties, the monthly bonus and
 * appeals. Each test starts from the base class's levels C [0, 60), B [60, 80) and A [80, 100) and
 * its 5-point bill limit. Each check reads the user's file back as score and level name and, where
 * it matters, the change logs written on the way. The monthly tests put bill logs on the tenth of
 * chosen months and call the monthly analysis, once or twice, to show when it pays.
 */
package kd.fi.fircm.business.helper;

import static kd.fi.fircm.example.CreditPointsExample.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.fircm.enums.ModifyTypeEnum;
import kd.sdk.fi.fircm.extpoint.common.enums.ModifySourceEnum;
import kd.ssc.task.workflow.dto.CreditPointDTO;

class CreditPlusAndMinusPointsHelperTest extends CreditTestBase {

    @Test
    void approvedBillAddsTheBonusAndLogsTheBill() {
        // 78 plus the 5-point limit is 83, which lies in A [80, 100), so the file should rise a
        // level as well.
        saveCreditFile(userId, 78, levelB);
        CreditPlusAndMinusPointsHelper.addCreditPointsByPerBill(dto("BX-1"));

        assertCreditFile(userId, "83 A");
        DynamicObject modifyLog = modifyLogs().get(0);
        // The log takes bill type, id and number from the dto, is typed UP_GRADE because the level
        // rose, and has source AUDIT.
        assertEquals(Arrays.asList(BILL_TYPE, "1001", "BX-1", ModifyTypeEnum.UP_GRADE.getValue(), ModifySourceEnum.AUDIT.getValue()),
                Arrays.asList(modifyLog.getString("billentity"), modifyLog.getString("billid"), modifyLog.getString("billno"),
                        modifyLog.getString("modifytype"), modifyLog.getString("modifysource")));
        assertEquals("单据审批通过，信用等级从B升至A，信用分从78.0提升到83.0。", modifyLog.getString("description"));
    }

    @Test
    void approvedBillBonusIsHeldAtTheTopAndStoppedByAPluginOrAFileWithoutLevel() {
        // 98 + 5 = 103 passes A's maxvalue of 100, the top of the whole range, so the score is
        // expected to stop at 100.
        saveCreditFile(userId, 98, levelA);
        CreditPlusAndMinusPointsHelper.addCreditPointsByPerBill(dto("BX-1"));
        // 100 lies outside A, so the file keeps its level
        assertCreditFile(userId, "100 A");

        saveCreditFile(userId, 78, levelB);
        // BillCheckPlugin vetoes the bill number VETOED, so no bonus and no log come of this call.
        CreditPlusAndMinusPointsHelper.addCreditPointsByPerBill(dto("VETOED"));
        long withoutLevel = newUser();
        // A file saved without creditlevel; the bonus is expected to skip it.
        save("task_creditfiles", "user", withoutLevel, "creditvalue", 70, "status", "A", "enable", "1");
        CreditPlusAndMinusPointsHelper.addCreditPointsByPerBill(new CreditPointDTO("1002", BILL_TYPE, "BX-2", withoutLevel));
        // Only the first, capped bonus writes a log; the vetoed bill and the file without level
        // add none.
        assertEquals(1, modifyLogs().size());
    }

    @Test
    void overdueImagePenaltyTakesTheLargestReachedRuleOncePerBill() {
        saveCreditFile(userId, 78, levelB);
        for (int[] rule : new int[][]{{10, 5}, {60, 80}, {30, 15}}) {
            save("task_creditbyimagenew", "outdatenum", rule[0], "subscore", rule[1], "enable", "1");
        }
        String dtoJson = JSONObject.toJSONString(dto("BX-1"));
        // 45 days reaches the 10- and 30-day rules; only the larger one's 15 points are taken, not
        // 5 + 15, so 78 - 15 = 63 and B is kept.
        CreditPlusAndMinusPointsHelper.minusCreditPoints(dtoJson, 45);
        assertCreditFile(userId, "63 B");
        // A second penalty on the same bill, and a 0-day bill that reaches no rule, both leave 63
        // B.
        CreditPlusAndMinusPointsHelper.minusCreditPoints(dtoJson, 45);
        CreditPlusAndMinusPointsHelper.minusCreditPoints(JSONObject.toJSONString(dto("BX-2")), 0);
        assertCreditFile(userId, "63 B");

        Map<String, String> param = new HashMap<>();
        param.put("billId", "1003");
        param.put("billNumber", BILL_TYPE);
        param.put("billNo", "BX-3");
        param.put("userId", String.valueOf(userId));
        // The map form of the call: 90 days reaches the 60-day rule, 63 - 80 = -17 is held at 0,
        // and 0 falls in C.
        CreditPlusAndMinusPointsHelper.minusCreditPoints(param, 90);
        assertCreditFile(userId, "0 C");
        // Two penalties that took points count as two unqualified bills.
        assertEquals(2, CreditPlusAndMinusPointsHelper.getCreditRecordByUserId(userId).getInt("unqualifiedtotalnum"));
        assertEquals(Arrays.asList("超过30天未上传影像，信用分数扣15.0分。", "超过60天未上传影像，信用等级从B降至C，信用分数扣80.0分。"),
                modifyLogDescriptions());
    }

    @Test
    void monthlyBonusGoesOnceAMonthToUsersWithEnoughBillsAndNoDeduction() {
        // Two bills in the window are needed for the 6-point bonus.
        saveCommonRule(false, 2);
        long deducted = newUser();
        long recent = newUser();
        for (long user : new long[]{userId, deducted, recent}) {
            saveCreditFile(user, 70, levelB);
            saveBillLog(user, ModifyTypeEnum.PLUS_POINTS, 1);
        }
        // userId now has bills one and two months back, two in all, so it qualifies.
        saveBillLog(userId, ModifyTypeEnum.PLUS_POINTS, 2);
        saveBillLog(deducted, ModifyTypeEnum.PLUS_POINTS, 2);
        // deducted also has two bills, but a DOWN_GRADE log in the window bars it.
        saveBillLog(deducted, ModifyTypeEnum.DOWN_GRADE, 2);
        // this month lies outside the window
        saveBillLog(recent, ModifyTypeEnum.PLUS_POINTS, 0);

        // Run twice in one month: the bonus must land once, 70 + 6 = 76 rather than 82, and
        // bonuspointnum counts one.
        CreditPlusAndMinusPointsHelper.analysisCreditModifyLog();
        CreditPlusAndMinusPointsHelper.analysisCreditModifyLog();
        assertCreditFile(userId, "76 B");
        assertEquals(1, CreditPlusAndMinusPointsHelper.getCreditRecordByUserId(userId).getInt("bonuspointnum"));
        assertCreditFile(deducted, "70 B");
        // recent has only one bill in the window, below the two needed.
        assertCreditFile(recent, "70 B");
        assertEquals("连续3个月无差错，信用分数加6.0。", modifyLogs().get(modifyLogs().size() - 1).getString("description"));
    }

    @Test
    void monthlyBonusWithFlagJumpsToTheTargetLevelForTheGivenUser() {
        // With flag set and one bill needed, a qualifying B file jumps to A at A's defaultvalue 90
        // instead of adding 6.
        saveCommonRule(true, 1);
        long other = newUser();
        for (long user : new long[]{userId, other}) {
            saveCreditFile(user, 65, levelB);
            saveBillLog(user, ModifyTypeEnum.PLUS_POINTS, 1);
        }
        // Passing a user limits the run to that user, so other keeps 65 B though it qualifies just
        // as well.
        CreditPlusAndMinusPointsHelper.analysisCreditModifyLog(userId);
        assertCreditFile(userId, "90 A");
        assertCreditFile(other, "65 B");
    }

    @Test
    void monthlyBonusIsSkippedWhenTheTaskParameterMarksThisMonth() {
        // This month as yyyy-MM under creditExcuteRecord marks the run as done, so the qualifying
        // user below gets nothing.
        save("task_paramcontrol", "key", "creditExcuteRecord", "value", LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy-MM")));
        saveCommonRule(false, 1);
        saveCreditFile(userId, 70, levelB);
        saveBillLog(userId, ModifyTypeEnum.PLUS_POINTS, 1);
        CreditPlusAndMinusPointsHelper.analysisCreditModifyLog();
        assertCreditFile(userId, "70 B");
    }

    @Test
    void appealRaisesScoreAndLevelAndNamesAppliedAndGrantedPoints() {
        saveCreditFile(userId, 78, levelB);
        Map<String, Object> param = new HashMap<>();
        param.put("userid", userId);
        param.put("auditscore", new BigDecimal(5));
        param.put("applyscore", new BigDecimal(8));
        // The applied 8 points appear only in the log; the score rises by the granted 5, 78 to 83,
        // which crosses into A.
        CreditPlusAndMinusPointsHelper.creditAppealPoints(param);

        assertCreditFile(userId, "83 A");
        assertEquals("信用申诉加8.0分，核定加5.0分，信用分从78提升到83.0，信用等级从B升至A。", modifyLogDescriptions().get(0));
    }

    @Test
    void levelByScoreLeavesMaxvalueOutsideItsLevel() {
        // Levels are half-open [minvalue, maxvalue): 79.9 is B, 80 starts A, and 100 matches none
        // since no level starts there.
        assertEquals("B", CreditPlusAndMinusPointsHelper.getCreditLevelByScore(new BigDecimal("79.9")).getString("name"));
        assertEquals("A", CreditPlusAndMinusPointsHelper.getCreditLevelByScore(new BigDecimal(80)).getString("name"));
        assertNull(CreditPlusAndMinusPointsHelper.getCreditLevelByScore(new BigDecimal(100)));
    }

    /**
     * A rule over three months that adds 6 points, or with flag set moves B to A.
     */
    private void saveCommonRule(boolean flag, int approveNum) {
        // approveNum sets how many bill logs the window must hold for a user to qualify.
        save("task_credit_commonrule", "correctmonth", 3, "approvenum", approveNum, "addscore", 6, "flag", flag,
                "levelstart", levelB, "levelend", levelA, "enable", "1");
    }

    /**
     * Logs a bill of the user on the tenth of the month that lies monthsAgo months back.
     */
    private static void saveBillLog(long user, ModifyTypeEnum modifyType, int monthsAgo) {
        // Day 10 exists in every month, so minusMonths never clamps the date and each log lands in
        // the month meant; bill id and source are always 1001 and AUDIT.
        save("task_creditmodifylog", "raiser", user, "modifytype", modifyType.getValue(), "modifysource", ModifySourceEnum.AUDIT.getValue(),
                "modifydate", Date.from(LocalDate.now().withDayOfMonth(10).minusMonths(monthsAgo).atStartOfDay(ZoneId.systemDefault()).toInstant()), "billid", "1001", "enable", "1");
    }
}
