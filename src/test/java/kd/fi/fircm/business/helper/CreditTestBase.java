/*
 * The data every test starts from, saved through the platform's API: a company with a user, the
 * credit levels C [0, 60), B [60, 80), the default, and A [80, 100), a credit parameter for one
 * bill type and a score limit of 5 points a bill.
 */
package kd.fi.fircm.business.helper;

import static kd.fi.fircm.example.CreditPointsExample.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.data.MemoryStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ssc.task.workflow.dto.CreditPointDTO;

/**
 * JUnit gives each test a new instance and saveCommonData refills these fields, so one test's
 * changes, such as unsetting levelB's default, don't reach the next.
 */
abstract class CreditTestBase {

    /**
     * The only bill type given an audited credit parameter here.
     */
    static final String BILL_TYPE = "er_dailyreimbursebill";

    DynamicObject company;
    DynamicObject levelC;
    DynamicObject levelB;
    DynamicObject levelA;
    long userId;

    @BeforeEach
    void saveCommonData() {
        // Emptying the store first keeps counts such as modifyLogs().size() to this test's own
        // rows.
        MemoryStore.clear();
        company = save("bos_org", "name", "Head office", "iscompany", true);
        userId = newUser();
        levelC = save("task_creditlevel", "name", "C", "minvalue", 0, "maxvalue", 60, "defaultvalue", 50, "enable", "1");
        levelB = save("task_creditlevel", "name", "B", "minvalue", 60, "maxvalue", 80, "defaultvalue", 70,
                "defaultlevel", "1", "enable", "1");
        levelA = save("task_creditlevel", "name", "A", "minvalue", 80, "maxvalue", 100, "defaultvalue", 90, "enable", "1");
        save("fircm_creditarg", "bizbill", save("bos_entityobject", "id", BILL_TYPE, "number", BILL_TYPE),
                "appobj", "applier", "status", "C", "enable", "1");
        // This 5-point limit is the bill bonus the tests trace, such as 78 to 83.
        save("task_creditscorelimit", "addscoreper", 5, "enable", "1");
    }

    long newUser() {
        // Each user's main org is company, so created files get it as dept and company.
        return (Long) save("bos_user", "mainorg", company).getPkValue();
    }

    static void saveCreditFile(long userId, int score, DynamicObject level) {
        save("task_creditfiles", "user", userId, "creditlevel", level, "creditvalue", score, "status", "A", "enable", "1");
    }

    CreditPointDTO dto(String billNo) {
        // Every dto carries bill id 1001 and BILL_TYPE, so bills differ only by number.
        return new CreditPointDTO("1001", BILL_TYPE, billNo, userId);
    }

    /**
     * @param expected the score and the level's name, such as "83 A"
     */
    static void assertCreditFile(long userId, String expected) {
        DynamicObject creditFile = CreditPlusAndMinusPointsHelper.getCreditRecordByUserId(userId);
        // stripTrailingZeros then toPlainString prints 83.00 as 83 and 100 as 100 rather than
        // 1E+2.
        assertEquals(expected, creditFile.getBigDecimal("creditvalue").stripTrailingZeros().toPlainString()
                + " " + creditFile.getString("creditlevel.name"));
    }

    static List<DynamicObject> modifyLogs() {
        // An empty filter array returns every log row.
        return QueryServiceHelper.query("task_creditmodifylog", "*", new QFilter[0]);
    }

    static List<String> modifyLogDescriptions() {
        return modifyLogs().stream().map(modifyLog -> modifyLog.getString("description")).collect(Collectors.toList());
    }
}
