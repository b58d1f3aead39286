/*
 * Keeps each user's credit score, credit level and the matching change-log entries up to date. It
 * does this for four kinds of event: a direct bonus when a bill is approved, a monthly bonus for a
 * clean record, a penalty for an overdue image upload, and an appeal. Every path first loads the
 * user's credit file and checks it has a level. It then computes a new score clamped to the
 * configured range, picks the level that score falls in, and builds a log entry by comparing
 * against the stored file. Last, it saves the log and the file together in a new transaction. The
 * monthly job also reads and writes a year-month marker in an app parameter, so it runs at most
 * once per calendar month.
 */
package kd.fi.fircm.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.param.AppParam;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.fircm.business.factory.credit.CreditLevelSerivceFactory;
import kd.fi.fircm.dto.CreditFilesSaveOption;
import kd.fi.fircm.enums.ModifyTypeEnum;
import kd.fi.fircm.task.util.TaskParamControlUtil;
import kd.fi.fircm.utils.DateSpanUtils;
import kd.sdk.fi.fircm.extpoint.IAddCreditPoints;
import kd.sdk.fi.fircm.extpoint.common.enums.ModifySourceEnum;
import kd.ssc.task.workflow.dto.CreditPointDTO;

public class CreditPlusAndMinusPointsHelper {
    private static final Log log = LogFactory.getLog(CreditPlusAndMinusPointsHelper.class);

    /**
     * Used as the algorithm key when the monthly job queries the modify-log table as a DataSet.
     */
    private static final String ALGO_KEY = CreditPlusAndMinusPointsHelper.class.getName();
    private static final String SYSTEM_TYPE = "fi-fircm-business";

    /**
     * 参数配置
     */
    private static final String METADATA_NUMBER_CREDIT_PARAMETER = "fircm_creditarg";
    /**
     * 信用等级
     */
    private static final String METADATA_NUMBER_CREDIT_LEVEL = "task_creditlevel";
    /**
     * 信用档案
     */
    private static final String METADATA_NUMBER_CREDIT_RECORD = "task_creditfiles";
    /**
     * 信用定期规则
     */
    private static final String METADATA_NUMBER_CREDIT_RULE_COMMON = "task_credit_commonrule";
    /**
     * 信用分数限制设置
     */
    private static final String METADATA_NUMBER_CREDIT_SCORE_LIMIT = "task_creditscorelimit";

    /**
     * 信用记录
     */
    private static final String METADATA_NUMBER_CREDIT_LOG_MODIFY = "task_creditmodifylog";

    /**
     * 信用影像单据定期规则
     */
    private static final String METADATA_NUMBER_CREDIT_IMAGE = "task_creditbyimagenew";
    /**
     * Scenario codes passed as the type argument; they pick the log source, the description
     * template, the score sign and which counter on the credit file is raised.
     */
    public static final int TYPE_PLUS_POINTS_DIRECT = 0;
    public static final int TYPE_PLUS_POINTS_CONDITION = 1;
    public static final int TYPE_MINUS_POINTS_IMAGE = 2;
    public static final int TYPE_PLUS_POINTS_APPEAL = 3;

    /**
     * @return 获取参数配置中的单据编码
     */
    public static List<String> getCreditParameterCols() {
        // Reads only enabled, non-deleted parameter rows and keeps the bill-type number of each,
        // so a bill type counts as configured only while its row is enabled.
        Map<Object, DynamicObject> creditParameterMap = BusinessDataServiceHelper.loadFromCache(METADATA_NUMBER_CREDIT_PARAMETER,
                "bizbill.number", new QFilter[]{getCommonFilter(), getEnableFilter()});

        return creditParameterMap.values().stream()
                .map(dy -> dy.getString("bizbill.number"))
                .collect(Collectors.toList());
    }

    /**
     * 校验 该单据类型在参数配置中是否有配置
     */
    public static boolean validateCreditParameter(String number) {

        // Reloads the whole configured list on every call and does an exact string match, so a
        // null or differently cased number is treated as not configured.
        return getCreditParameterCols().contains(number);
    }

    /**
     * 是否是空档案
     */
    public static boolean isEmptyOfCreditRecord(DynamicObject record) {
        // A file with no level name counts as empty, so every scoring path refuses users whose
        // file exists but has no level assigned yet.
        boolean res = false;
        if (record == null
                || record.getLong("id") == 0
                || StringUtils.isEmpty(record.getString("creditlevel.name"))) {
            res = true;
        }
        return res;
    }

    /**
     * 获取按单直接加分的分值
     */
    public static DynamicObject getCreditBonusPointOfSingleBill() {
        // Returns the single enabled score-limit row; its addscoreper value is the bonus added for
        // each approved bill.
        return QueryServiceHelper.queryOne(METADATA_NUMBER_CREDIT_SCORE_LIMIT, "addscoreper", new QFilter[]{getCommonFilter(), getEnableFilter()});
    }

    /**
     * @param dy   信用档案
     * @param rule 信用规则（定期、按单、影像）
     * @param dto  countPoint 参数
     * @param type 场景
     *             信用加分逻辑处理 ,修改道点数的时候才对这个表进行处理
     */
    public static void updateCreditModifyLog(DynamicObject dy, DynamicObject rule, CreditPointDTO dto, int type) {

        log.info(String.format("start to call updateCreditModifyLog, creditRecord:%s, creditRule:%s", dy, rule));

        // 创建记录操作日志
        DynamicObject modifyLog = createModifyLog(dy, rule, type);

        modifyLog.set("billentity", dto.getBillNumber());
        modifyLog.set("billid", dto.getBillId());
        // billno is optional here; billentity and billid are always copied from the DTO.
        if (StringUtils.isNotEmpty(dto.getBillNo())) {
            modifyLog.set("billno", dto.getBillNo());
        }

        // 保存
        OperationServiceHelper.executeOperate("save", METADATA_NUMBER_CREDIT_LOG_MODIFY, new DynamicObject[]{modifyLog}, null);

        log.info(String.format("call updateCreditModifyLog is successful, creditModifyLog:%s", modifyLog));
    }

    /**
     * Returns true when the monthly job should run. The system app parameter is checked first, and
     * the task parameter table is consulted only when that value is empty. An unparsable stored
     * value makes the job run rather than be skipped.
     */
    private static boolean needToExecuteCreditTask() {
        boolean beExcuted = false;
        //查询参数控制表
        AppParam param = new AppParam("1ZH12M=M8H7O", "15", OrgUnitServiceHelper.getRootOrgId(), 0L);
        String dateForm = (String) SystemParamServiceHelper.loadAppParameterFromCache(param, "creditexcuterecord");     //系统参数控制
        if (StringUtils.isEmpty(dateForm)) {
            log.error("system parameter \"creditexcuterecord\" not exist or is empty");
            return queryExcuteRecordFromTask();
        } else {
            try {
                // The stored value carries only year and month, so it parses to the first day of
                // that month.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM");
                Date dateRecord = dateFormat.parse(dateForm);
                beExcuted = compareWithToday(dateRecord);
            } catch (ParseException e) {
                log.error("system parameter \"creditexcuterecord\" parse error", e);
                return true;
            }
        }
        return beExcuted;
    }

    private static boolean queryExcuteRecordFromTask() {
        boolean beExcuted = false;
        //查询参数控制表
        String creditExcuteRecord = TaskParamControlUtil.querySscParam("creditExcuteRecord");
        // With no record in either place the job is treated as never run and proceeds.
        if (StringUtils.isEmpty(creditExcuteRecord)) {
            log.error("task parameter \"creditexcuterecord\" not exist or is empty");
            return true;
        }

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM");
        try {
            Date dateRecord = dateFormat.parse(creditExcuteRecord);
            beExcuted = compareWithToday(dateRecord);
        } catch (ParseException e) {
            log.error("task parameter \"creditexcuterecord\" parse error", e);
            return true;
        }
        return beExcuted;
    }

    /**
     * Compares only year and month. It returns true when today is in a later month than otherDay:
     * a stored value from the current month gives false, a previous month or an earlier year gives
     * true, and a future month gives false.
     */
    private static boolean compareWithToday(Date otherDay) {
        boolean beExcuted = false;
        Calendar todayCalendar = Calendar.getInstance();

        Calendar hisCalendar = Calendar.getInstance();
        hisCalendar.setTime(otherDay);

        if (todayCalendar.get(Calendar.YEAR) > hisCalendar.get(Calendar.YEAR)) {
            beExcuted = true;
        } else if (todayCalendar.get(Calendar.YEAR) == hisCalendar.get(Calendar.YEAR)) {
            if (todayCalendar.get(Calendar.MONTH) > hisCalendar.get(Calendar.MONTH)) {
                beExcuted = true;
            }
        }

        return beExcuted;
    }

    /**
     * Writes the current year-month as the marker. needToExecuteCreditTask reads it, so later
     * calls in the same month skip the job. It is called inside the job's transaction, so the
     * marker is only kept when the saves there succeed.
     */
    public static void updateParamControl() {
        //更新参数控制表
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM");
        String dateStr = dateFormat.format(new Date());

        Map<String, Object> params = new HashMap<>(2);
        params.put("creditexcuterecord", dateStr);

        SystemParamServiceHelper.saveAppParameter("1ZH12M=M8H7O", "15", OrgUnitServiceHelper.getRootOrgId(), 0L, params);
    }

    /**
     * 按普通定期规则分析信用记录并加分，每月仅执行一次
     */
    public static void analysisCreditModifyLog() {
        analysisCreditModifyLog(null);
    }

    /**
     * A null userId scores every user who raised a matching log entry; a non-null one limits the
     * same monthly analysis to that user. The run-once-per-month check applies either way.
     */
    public static void analysisCreditModifyLog(Long userId) {


        log.info("CreditPlusAndMinusPointsHelper start the scheduled task of credit");

        //判断是否要执行定时任务
        boolean isNeedExecute = needToExecuteCreditTask();
        if (!isNeedExecute) return;

        //获取普通定期规则
        List<DynamicObject> commonRules = getCreditRuleForCommon();
        log.info("The common credit rule is, " + commonRules);
        // processModifyLogData takes the last rule as the longest window, so an empty rule list
        // must stop here.
        if (commonRules.isEmpty()) {
            log.error("The common credit rule is empty");
            return;
        }

        List<DynamicObject> creditRecordList = new ArrayList<>(10);
        List<DynamicObject> modifyLogList = new ArrayList<>(10);

        // 获取根据日期+状态过滤出来的流水
        QFilter statusFilter = new QFilter("modifysource", "in", new String[]{ModifySourceEnum.AUDIT.getValue(),
                ModifySourceEnum.OVERDUE_IMAGE.getValue(), ModifySourceEnum.SSC_QUALITY_TASK.getValue()});
        if (userId != null) {
            statusFilter = statusFilter.and(new QFilter("raiser.id", "=", userId));
        }

        Map<Long, DynamicObject> modifyLogMap = processModifyLogData(commonRules, statusFilter);
        log.info("call processModifyLogData success, result:" + modifyLogMap);

        //处理档案数据(档案存在，并且有等级)
        Map<String, CreditFilesSaveOption> creditFilesSaveOptionMap = new HashMap<>(8);
        // Fills the two lists in step, one credit file and one log per rewarded user, plus a save
        // option per file id.
        fillCreditData(creditRecordList, modifyLogList, modifyLogMap, creditFilesSaveOptionMap);

        log.info("the credit record data to be updated ," + creditRecordList);
        log.info("the credit modify data to be inserted ," + modifyLogList);

        //保存档案数据
        try {
            //开启新事务
            try (TXHandle txHandle = TX.requiresNew()) {
                // The files, the logs and the month marker are written in one new transaction. A
                // failure marks it for rollback and is rethrown, then the outer catch only logs
                // it, so callers never see the error.
                try {
                    batchSaveCreditFiles(creditRecordList, creditFilesSaveOptionMap);
                    OperationServiceHelper.executeOperate("save", METADATA_NUMBER_CREDIT_LOG_MODIFY, modifyLogList.toArray(new DynamicObject[0]), null);
                    updateParamControl();
                } catch (Exception e) {
                    txHandle.markRollback();
                    throw new KDException(new ErrorCode("TXException", e.getMessage()));
                }
            }
        } catch (Exception e) {
            log.error(String.format("analysisCreditModifyLog occur an error, msg:{%s}", e.getMessage()));
        }
    }

    /**
     * The options map is keyed by the credit file id as a string and is turned into one
     * OperateOption for the whole batch save.
     */
    public static void batchSaveCreditFiles(List<DynamicObject> creditRecordList, Map<String, CreditFilesSaveOption> creditFilesSaveOptionMap) {
        OperateOption operateOption = CreditServiceHelper.batchBuildOperateOption(creditFilesSaveOptionMap);
        OperationResult result = OperationServiceHelper.executeOperate("save", METADATA_NUMBER_CREDIT_RECORD, creditRecordList.toArray(new DynamicObject[0]), operateOption);
        if (!result.isSuccess()) {
            throw new KDException(new ErrorCode("TXException", result.getMessage()));
        }
    }


    /**
     * @return 获取普通定期规则
     */
    private static List<DynamicObject> getCreditRuleForCommon() {

        String fields = "correctmonth,approvenum,addscore,levelstart,levelend,flag,enable";
        Map<Object, DynamicObject> result = BusinessDataServiceHelper.loadFromCache(METADATA_NUMBER_CREDIT_RULE_COMMON, fields, new QFilter[]{getEnableFilter(), getCommonFilter()});

        // Sorted ascending by correctmonth, then by approvenum. processModifyLogData depends on
        // this order: the last rule gives the widest window, and among rules a user satisfies the
        // later one wins.
        return result.values().stream().sorted(Comparator.comparing((DynamicObject dy) -> dy.getInt("correctmonth")).thenComparing(dy -> dy.getInt("approvenum")))
                .collect(Collectors.toList());
    }


    /**
     * 填充信用档案数据
     */
    public static void fillCreditData(List<DynamicObject> creditRecordList, List<DynamicObject> modifyLogList, Map<Long, DynamicObject> modifyLogMap, Map<String, CreditFilesSaveOption> creditFilesSaveOptionMap) {
        // The score range is read once and reused for every user in the loop.
        Map<String, Integer> creditLevelPoints = getCreditLevelPoints();
        for (Map.Entry<Long, DynamicObject> entry : modifyLogMap.entrySet()) {
            Long id = entry.getKey();
            DynamicObject rule = entry.getValue();
            // Users whose file is missing or has no level yield null and are skipped without a log
            // entry.
            DynamicObject creditRecord = processCreditRecordData(rule, id, creditLevelPoints, creditFilesSaveOptionMap);
            if (creditRecord == null) {
                continue;
            }
            // The log is built from the in-memory changed record against a fresh read of the
            // stored one, so it reflects the change before anything is saved.
            DynamicObject modifyLog = createModifyLog(creditRecord, rule, CreditPlusAndMinusPointsHelper.TYPE_PLUS_POINTS_CONDITION);

            creditRecordList.add(creditRecord);
            modifyLogList.add(modifyLog);
        }
    }


    /**
     * @return 过滤出规则以及信用点数
     */
    private static Map<Long, DynamicObject> processModifyLogData(List<DynamicObject> commonRules, QFilter statusFilter) {
        String selectFields = "id,raiser,changedscore,modifydate,modifytype,taskid,billid";
        Map<Long, DynamicObject> result = new HashMap<>();
        // Windows end at the first day of the current month; for a rule with correctmonth 3, the
        // window starts on the first day of the month three months earlier.
        LocalDate now = LocalDate.now().with(TemporalAdjusters.firstDayOfMonth());
        DynamicObject conditionRule = commonRules.get(commonRules.size() - 1);
        //取定期等级最大的日期
        LocalDate start = now.minusMonths(conditionRule.getInt("correctmonth"));
        //最大定期时间且状态有效的单据
        QFilter timeFilter = DateSpanUtils.timeSection("modifydate", start, now);
        /*考虑性能问题，以单据状态和日期分段为基准，提前过滤出来数据，减少数据量*/

        DataSet dataSet = QueryServiceHelper.queryDataSet(ALGO_KEY, METADATA_NUMBER_CREDIT_LOG_MODIFY, selectFields, new QFilter[]{statusFilter, timeFilter, getCommonFilter()}, null);
        //分情况处理"任务质量/审核/"
        for (int i = 0; i < commonRules.size(); i++) {
            DynamicObject rule = commonRules.get(i);
            int correctMonth = rule.getInt("correctmonth");
            LocalDate startDate = now.minusMonths(correctMonth);
            /* 任务质量和审核质量都过滤流水*/
            DataSet rows = DateSpanUtils.filterDataSet(dataSet.copy(), "modifydate", startDate, now);
            /* 需要根据条件，过滤出来做过减分的用户*/
            DataSet filterRows = rows.copy().filter("modifytype in ('2','4')").select("raiser").distinct();
            Set<Long> ids = StreamSupport.stream(Spliterators.spliteratorUnknownSize(filterRows, Spliterator.SORTED), false)
                    .map(row -> row.getLong("raiser")).collect(Collectors.toSet());
            filterRows.close();
            /* 多个加分规则只采取一种加分*/
            Map<Long, DynamicObject> map = StreamSupport.stream(Spliterators.spliteratorUnknownSize(rows, Spliterator.SORTED), false)
                    .filter(row -> !ids.contains(row.getLong("raiser")))
                    /*过滤任务ID或单据ID不为空的数据*/
                    .filter(row -> row.getLong("taskid") != 0 || StringUtils.isNotEmpty(row.getString("billid")))
                    .collect(Collectors.groupingBy(dy -> dy.getLong("raiser"), Collectors.collectingAndThen(Collectors.toList(), data -> validRules(rule, data))));
            rows.close();

            /*处理分组后符合条件的数据*/
            for (Map.Entry<Long, DynamicObject> entry : map.entrySet()) {
                DynamicObject val = entry.getValue();
                if (val != null) {
                    result.put(entry.getKey(), val);
                }
            }
        }
        dataSet.close();
        return result;
    }

    /**
     * 校验单据是否符合定期规则，
     */
    private static DynamicObject validRules(DynamicObject rule, List<Row> rows) {
        // 结束日期为本月第一天
        LocalDate endDate = LocalDate.now().withDayOfMonth(1);
        //起始月份
        int correctMonth = rule.getInt("correctmonth");
        //单据数量
        int approveNum = rule.getInt("approvenum");

        LocalDate startDate = endDate.minusMonths(correctMonth);

        long count = rows.stream().filter(row -> row.getDate("modifydate").toInstant()
                .atZone(ZoneId.systemDefault()).toLocalDate().isAfter(startDate) &&
                row.getDate("modifydate").toInstant().atZone(ZoneId.systemDefault()).toLocalDate().isBefore(endDate)).count();

        if (approveNum <= count) {
            return rule;
        }
        return null;
    }

    /**
     * @return 创建信用日志
     */
    public static DynamicObject createModifyLog(DynamicObject newCreditRecord, DynamicObject rule, int type) {
        // The new record must have user.id loaded; it drives the department, the company and the
        // reload of the stored file.
        long userId = newCreditRecord.getLong("user.id");

        DynamicObject modifyLog = BusinessDataServiceHelper.newDynamicObject(METADATA_NUMBER_CREDIT_LOG_MODIFY);
        Long orgID = UserServiceHelper.getUserMainOrgId(userId);
        Long companyId = (Long) OrgServiceHelper.getCompanyfromOrg(orgID).get("id");
        // The stored file is reloaded here as the before-state, so callers must pass a record they
        // changed in memory but have not yet saved.
        DynamicObject oldCreditRecord = getCreditRecordByUserId(userId);
        //保留一位小数
        BigDecimal oldScore = oldCreditRecord.getBigDecimal("creditvalue").setScale(1, RoundingMode.HALF_UP);
        BigDecimal newScore = newCreditRecord.getBigDecimal("creditvalue").setScale(1, RoundingMode.HALF_UP);
        String oldCreditLevel = oldCreditRecord.getString("creditlevel.name");
        String newCreditLevel = newCreditRecord.getString("creditlevel.name");
        BigDecimal changedScore = new BigDecimal(0);
        if (newScore != null) {
            changedScore = newScore.subtract(oldScore);
        }

        // For TYPE_PLUS_POINTS_APPEAL the description is empty, because buildLogDescription has no
        // branch for it; creditAppealPoints writes its own text afterwards.
        String logModifySource = getLogModifySource(type);
        String logModifyType = getLogModifyType(newCreditRecord, oldCreditRecord, newScore, oldScore);
        String logDescription = buildLogDescription(type, logModifyType, rule, oldCreditLevel, newCreditLevel, oldScore, newScore, changedScore);
        modifyLog.set("raiser", userId);
        modifyLog.set("dept", orgID);
        modifyLog.set("company", companyId);
        modifyLog.set("modifytype", logModifyType);
        modifyLog.set("modifysource", logModifySource);
        modifyLog.set("oldlevel", oldCreditLevel);
        modifyLog.set("newlevel", newCreditLevel);
        modifyLog.set("oldgrade", oldScore);
        modifyLog.set("newgrade", newScore);
        modifyLog.set("changedscore", changedScore);
        modifyLog.set("description", logDescription);
        modifyLog.set("modifydate", new Date());
        modifyLog.set("enable", "1");
        modifyLog.set("status", "C");

        return modifyLog;
    }

    /**
     * Which rule fields are read depends on type: correctmonth for the monthly bonus, outdatenum
     * and subscore for the image penalty, and none for the direct bonus or an appeal, so a null
     * rule is accepted only for those two.
     */
    private static String buildLogDescription(int type, String logModifyType, DynamicObject rule, String oldCreditLevel, String newCreditLevel, BigDecimal oldScore, BigDecimal newScore, BigDecimal changedScore) {

        StringBuilder sb = new StringBuilder(50);

        switch (type) {
            case TYPE_PLUS_POINTS_DIRECT://"单据审批通过，信用分从xx提升到xx"
                if (ModifyTypeEnum.UP_GRADE.getValue().equals(logModifyType)) {
                    // The upgrade wording is used only when the level id changed while the score
                    // rose; otherwise only the score change is reported.
                    sb.append(String.format(ResManager.loadKDString("单据审批通过，信用等级从%1$s升至%2$s，信用分从%3$s提升到%4$s。", "CreditPlusAndMinusPointsHelper_2", SYSTEM_TYPE), oldCreditLevel, newCreditLevel, oldScore, newScore));
                } else {
                    sb.append(String.format(ResManager.loadKDString("单据审批通过，信用分从%1$s提升到%2$s。", "CreditPlusAndMinusPointsHelper_14", SYSTEM_TYPE), oldScore, newScore));
                }
                break;
            case TYPE_PLUS_POINTS_CONDITION://"连续%s个月无差错，信用分数加%s"
                int correctMonth = rule.getInt("correctmonth");
                if (ModifyTypeEnum.UP_GRADE.getValue().equals(logModifyType)) {
                    sb.append(String.format(ResManager.loadKDString("连续%1$s个月无差错，信用等级从%2$s升至%3$s，信用分数加%4$s。", "CreditPlusAndMinusPointsHelper_13", SYSTEM_TYPE), correctMonth, oldCreditLevel, newCreditLevel, changedScore));
                } else {
                    sb.append(String.format(ResManager.loadKDString("连续%1$s个月无差错，信用分数加%2$s。", "CreditPlusAndMinusPointsHelper_5", SYSTEM_TYPE), correctMonth, changedScore));
                }
                break;
            case TYPE_MINUS_POINTS_IMAGE://超过%s天未上传影像，信用等级从%s降至%s，信用分数扣%s分。
                int date = rule.getInt("outdatenum");
                // The penalty shown is the rule's subscore rounded to one decimal, not the clamped
                // difference actually applied, so it can exceed the real drop when the score hits
                // the floor.
                BigDecimal subscore = rule.getBigDecimal("subscore").setScale(1, RoundingMode.HALF_UP);
                if (ModifyTypeEnum.DOWN_GRADE.getValue().equals(logModifyType)) {
                    sb.append(String.format(ResManager.loadKDString("超过%1$s天未上传影像，信用等级从%2$s降至%3$s，信用分数扣%4$s分。", "CreditPlusAndMinusPointsHelper_3", SYSTEM_TYPE), date, oldCreditLevel, newCreditLevel, subscore));
                } else {
                    sb.append(String.format(ResManager.loadKDString("超过%1$s天未上传影像，信用分数扣%2$s分。", "CreditPlusAndMinusPointsHelper_15", SYSTEM_TYPE), date, subscore));
                }

                break;
            default:
                break;
        }
        return sb.toString();
    }

    /**
     * Maps a scenario to the log's source value. Both bonus types share the audit source, which is
     * why the monthly job's status filter picks up direct-bonus logs too. An unknown type gives an
     * empty string.
     */
    private static String getLogModifySource(int type) {
        switch (type) {
            case TYPE_PLUS_POINTS_DIRECT:
            case TYPE_PLUS_POINTS_CONDITION:
                return ModifySourceEnum.AUDIT.getValue();
            case TYPE_MINUS_POINTS_IMAGE:
                return ModifySourceEnum.OVERDUE_IMAGE.getValue();
            case TYPE_PLUS_POINTS_APPEAL:
                return ModifySourceEnum.CREDIT_APPEAL.getValue();
            default:
                return "";
        }
    }

    /**
     * Score direction picks bonus or penalty, and whether the level id changed picks a points
     * change or a grade change. An unchanged score is always logged as PLUS_POINTS, and any null
     * argument gives an empty type.
     */
    private static String getLogModifyType(DynamicObject newCreditRecord, DynamicObject oldCreditRecord, BigDecimal newScore, BigDecimal oldScore) {
        if (newCreditRecord == null || oldCreditRecord == null || newScore == null || oldScore == null) {
            return "";
        }
        Long newLevelId = newCreditRecord.getLong("creditlevel.id");
        Long oldLevelId = oldCreditRecord.getLong("creditlevel.id");

        if (newScore.compareTo(oldScore) < 0) {
            return newLevelId.compareTo(oldLevelId) == 0 ? ModifyTypeEnum.MINUS_POINTS.getValue() : ModifyTypeEnum.DOWN_GRADE.getValue();
        } else if (newScore.compareTo(oldScore) > 0) {
            return newLevelId.compareTo(oldLevelId) == 0 ? ModifyTypeEnum.PLUS_POINTS.getValue() : ModifyTypeEnum.UP_GRADE.getValue();
        } else {
            return ModifyTypeEnum.PLUS_POINTS.getValue();
        }

    }

    /**
     * 验证不通过返回null
     *
     * @param rule                    规则
     * @param userId                  用户ID
     * @param creditLevelPoints       信用等级对应得分数
     * @param creditFilesSaveOptionMap 信用保存查询
     * @return 处理加分, creditFilesSaveOptionMap 里存了更新值
     */
    public static DynamicObject processCreditRecordData(DynamicObject rule, Long userId, Map<String, Integer> creditLevelPoints, Map<String, CreditFilesSaveOption> creditFilesSaveOptionMap) {
        // With flag false the rule's addscore is added and clamped to the score range. With flag
        // true the file jumps straight to the target level's default score when its current score
        // lies in [levelstart.minvalue, levelend.maxvalue). For example, with a range of 60 to 90
        // and a score of 75, the file moves to levelend with that level's defaultvalue. A score
        // outside the range leaves score and level unchanged, yet the record is still returned and
        // logged.
        boolean flag = rule.getBoolean("flag");
        BigDecimal score = rule.getBigDecimal("addscore");
        DynamicObject creditRecord = getCreditRecordByUserId(userId);

        if (isEmptyOfCreditRecord(creditRecord)) {
            log.error("credit record does not exist, userId:" + userId);
            return null;
        }
        String creditRecordId = creditRecord.getString("id");

        BigDecimal creditValue = creditRecord.getBigDecimal("creditvalue");
        //默认flag是直接加分
        if (!flag) {
            CreditFilesSaveOption creditFilesSaveOption = directPlusPoints(score, creditRecord, creditLevelPoints, TYPE_PLUS_POINTS_CONDITION);
            // The save option is stored under the file id so batchSaveCreditFiles can pass the old
            // and new score for each file.
            creditFilesSaveOptionMap.put(creditRecordId, creditFilesSaveOption);
        }
        //加分条件:flag 为是判断范围，获取等级然后加分
        else {
            BigDecimal minValue = rule.getBigDecimal("levelstart.minvalue");
            BigDecimal maxValue = rule.getBigDecimal("levelend.maxvalue");
            if (creditValue.compareTo(minValue) >= 0 && creditValue.compareTo(maxValue) < 0) {
                //调整档案的信用等级为新等级
                creditRecord.set("creditlevel", rule.getDynamicObject("levelend"));
                BigDecimal newScore = rule.getBigDecimal("levelend.defaultvalue");
                creditRecord.set("creditvalue", newScore);
                CreditFilesSaveOption creditFilesSaveOption = new CreditFilesSaveOption(false, creditValue, newScore);
                creditFilesSaveOptionMap.put(creditRecordId, creditFilesSaveOption);
            }
            creditRecord.set("bonuspointnum", creditRecord.getBigDecimal("bonuspointnum").add(BigDecimal.ONE));
        }

        return creditRecord;
    }


    /**
     * 获取原信用分数，当前分数
     *
     * @param score              当前加分分数
     * @param creditRecord       信用档案
     * @param creditLevelPoints  信用分数范围 struct : {"max":xx,"min":xx}
     * @param type               信用场景
     */
    private static CreditFilesSaveOption directPlusPoints(BigDecimal score, DynamicObject creditRecord, Map<String, Integer> creditLevelPoints, int type) {

        // Changes creditRecord in place and returns the old and new scores for the save operation;
        // the caller still has to save the record.
        BigDecimal creditValue = creditRecord.getBigDecimal("creditvalue");
        //加分并限制在分数范围内
        BigDecimal newCreditValue = addCreditValue(score, creditValue, creditLevelPoints);
        CreditFilesSaveOption option = new CreditFilesSaveOption();
        option.setOldScore(creditValue);
        option.setNewScore(newCreditValue);
        DynamicObject creditLevel = getCreditLevelByScore(newCreditValue);
        creditRecord.set("creditvalue", newCreditValue);
        // The bonus cases fall through into the appeal case's break, so they set the deduction
        // flag and bump bonuspointnum while an appeal touches neither. The image penalty marks a
        // deduction and raises unqualifiedtotalnum.
        switch (type) {
            case TYPE_PLUS_POINTS_DIRECT:
            case TYPE_PLUS_POINTS_CONDITION:
                option.setDeduction(false);
                creditRecord.set("bonuspointnum", creditRecord.getBigDecimal("bonuspointnum").add(BigDecimal.ONE));
            case TYPE_PLUS_POINTS_APPEAL:
                break;
            case TYPE_MINUS_POINTS_IMAGE:
                option.setDeduction(true);
                creditRecord.set("unqualifiedtotalnum", creditRecord.getBigDecimal("unqualifiedtotalnum").add(BigDecimal.ONE));
                break;
            default:
                break;
        }


        // When no level matches the new score, the file keeps its previous level while its score
        // changes.
        if (creditLevel != null) {
            creditRecord.set("creditlevel", creditLevel);
        }

        return option;
    }


    /**
     * 分数加和
     *
     * @param score             从上一步获得的加分
     * @param creditValue       加之前的档案分数
     * @param creditLevelPoints 加之后的起始信用分数和结束信用分数
     */
    private static BigDecimal addCreditValue(BigDecimal score, BigDecimal creditValue, Map<String, Integer> creditLevelPoints) {
        // Clamps the sum to the configured range. With max 100 and min 0, 98 plus 5 gives 100 and
        // 3 minus 5 gives 0. Both keys must be present, because a missing one fails when it is
        // unboxed.
        BigDecimal result = creditValue.add(score);
        Integer max = creditLevelPoints.get("max");
        Integer min = creditLevelPoints.get("min");
        if (result.compareTo(new BigDecimal(max)) > 0) {
            result = new BigDecimal(max);
        } else if (result.compareTo(new BigDecimal(min)) < 0) {
            result = new BigDecimal(min);
        }
        return result;
    }


    /**
     * @param userId 人员
     * @return 信用档案
     */
    public static DynamicObject getCreditRecordByUserId(Long userId) {
        // Only enabled, non-deleted files are read; callers pass the result through
        // isEmptyOfCreditRecord before using it.
        return BusinessDataServiceHelper.loadSingle(METADATA_NUMBER_CREDIT_RECORD,
                "id,creditlevel,creditvalue,bonuspointnum,unqualifiedtotalnum,user.id,modifytime"
                , new QFilter[]{new QFilter("user", "=", userId), getEnableFilter(), getCommonFilter()});
    }


    /**
     * 根据分数获取对应的信用等级
     */
    public static DynamicObject getCreditLevelByScore(BigDecimal score) {

        Map<Object, DynamicObject> creditLevelMap = BusinessDataServiceHelper.loadFromCache(METADATA_NUMBER_CREDIT_LEVEL,
                "id,number,minvalue,maxvalue,defaultvalue"
                , new QFilter[]{getEnableFilter(), getCommonFilter()});

        // A level matches when the score equals its defaultvalue or lies in [minvalue, maxvalue);
        // the upper bound is exclusive. When several levels match, the first one in the cached map
        // wins, and no match gives null.
        return creditLevelMap.values().stream()
                .filter(dy -> score.compareTo(dy.getBigDecimal("defaultvalue")) == 0 ||
                        (score.compareTo(dy.getBigDecimal("minvalue")) >= 0 && score.compareTo(dy.getBigDecimal("maxvalue")) < 0))
                .findFirst().orElse(null);
    }

    /**
     * 查询未删除的过滤器
     */
    private static QFilter getCommonFilter() {
        // Excludes rows whose status is D; every query in this class adds it.
        return new QFilter("status", "!=", 'D');
    }

    private static QFilter getEnableFilter() {
        // Keeps only rows whose enable field is 1.
        return new QFilter("enable", "=", '1');
    }

    /**
     * 过滤参数以及该单据是否有配置参数
     */
    public static boolean processCommonValidation(CreditPointDTO dto) {
        // Both checks must pass for any per-bill update: the bill type has an enabled parameter
        // row, and the DTO carries a non-zero user id.
        String billNumber = dto.getBillNumber();

        if (!validateCreditParameter(billNumber)) {
            log.error(ResManager.loadKDString(String.format("信用参数过滤未通过，请先为%1$s进行配置", billNumber), "CreditPlusAndMinusPointsHelper_4", SYSTEM_TYPE));
            return false;
        }
        if (dto.getUserId() == 0) {
            log.error("parameter verification failed, param:" + dto);
            return false;
        }

        return true;
    }


    /**
     * 按单直接加分
     */
    public static void addCreditPointsByPerBill(CreditPointDTO creditPointDTO) {
        log.info("invoke beforeAddScoreByPerBill(). dto = " + creditPointDTO);
        boolean validateReust = true;
        // Every registered IAddCreditPoints extension is asked to validate the bill. A single
        // false vetoes the bonus, while no extensions or an empty result lets it proceed.
        PluginProxy<IAddCreditPoints> pluginProxy =
                PluginProxy.create(IAddCreditPoints.class, "FI_FIRCM_ADD_CREDITPOINTS");
        List<Boolean> validateResultList =
                pluginProxy.callReplace(pluginObj -> pluginObj.validateAddScoreByPerBill(creditPointDTO, new HashMap<>(0)));
        if (!CollectionUtils.isEmpty(validateResultList)) {
            for (Boolean item : validateResultList) {
                if (!item) {
                    validateReust = false;
                }
            }
        }

        if (validateReust) {
            // The offset is passed as 0 because updateCreditPoints checks the offset only for the
            // image penalty.
            updateCreditPoints(creditPointDTO, CreditPlusAndMinusPointsHelper.TYPE_PLUS_POINTS_DIRECT, 0);
        } else {
            log.info("invoke validateAddScoreByPerBill(). validateReust is false. billNumber = {}, billid = {}, billNo = {}",
                    creditPointDTO.getBillNumber(), creditPointDTO.getBillId(), creditPointDTO.getBillNo());
        }
    }

    /**
     * @param param 申诉加分参数 userid,auditscore,applyscore,billentity,billid,billno
     */
    public static void creditAppealPoints(Map<String, Object> param) {
        // param must hold userid as a Long and auditscore and applyscore as BigDecimal; the casts
        // fail on any other type.
        Long userId = (Long) param.get("userid");
        DynamicObject creditRecord = getCreditRecordByUserId(userId);

        if (isEmptyOfCreditRecord(creditRecord)) {
            log.error("the credit record cannot be empty, userId:" + userId);
            return;
        }
        BigDecimal score = (BigDecimal) param.get("auditscore");
        /*对信用分数格式化*/
        score = score.setScale(1);
        BigDecimal applyAddScore = (BigDecimal) param.get("applyscore");
        /*对信用分数格式化*/
        applyAddScore = applyAddScore.setScale(1);
        Map<String, Integer> creditLevelPoints = getCreditLevelPoints();
        //加之前
        BigDecimal currCreditValue = creditRecord.getBigDecimal("creditvalue");
        // The level before the bonus is looked up from the score rather than read from the file,
        // and its name fills the upgrade message.
        DynamicObject currCreditLevel = getCreditLevelByScore(currCreditValue);
        //加分之后
        BigDecimal afterAddCreditValue = addCreditValue(score, currCreditValue, creditLevelPoints);
        DynamicObject afterAddCreditLevel = getCreditLevelByScore(afterAddCreditValue);
        // Only an appeal changes the score, the level and bonuspointnum directly here, without
        // directPlusPoints, so unqualifiedtotalnum and the deduction flag stay as they were.
        creditRecord.set("bonuspointnum", creditRecord.getBigDecimal("bonuspointnum").add(BigDecimal.ONE));
        creditRecord.set("creditvalue", afterAddCreditValue);
        if (afterAddCreditLevel != null) {
            creditRecord.set("creditlevel", afterAddCreditLevel);
        }
        // Built before the file is saved, so its type compares the raised score against the stored
        // one and decides which of the two messages below is used.
        DynamicObject modifyLog = createModifyLog(creditRecord, null, TYPE_PLUS_POINTS_APPEAL);
        StringBuilder sb = new StringBuilder();
        if (ModifyTypeEnum.UP_GRADE.getValue().equals(modifyLog.getString("modifytype"))) {
            String afterAddCreditLevelName = "";
            if(afterAddCreditLevel != null){
                afterAddCreditLevelName = afterAddCreditLevel.getString("name");
            }

            sb.append(String.format(ResManager.loadKDString("信用申诉加%1$s分，核定加%2$s分，信用分从%3$s提升到%4$s，信用等级从%5$s升至%6$s。", "CreditPlusAndMinusPointsHelper_6", SYSTEM_TYPE)
                    , applyAddScore, score, currCreditValue, afterAddCreditValue, currCreditLevel.getString("name"),afterAddCreditLevelName));
        } else {
            sb.append(String.format(ResManager.loadKDString("信用申诉加%1$s分，核定加%2$s分，信用分从%3$s提升到%4$s。", "CreditPlusAndMinusPointsHelper_12", SYSTEM_TYPE)
                    , applyAddScore, score, currCreditValue, afterAddCreditValue));

        }
        modifyLog.set("description", sb.toString());
        modifyLog.set("billentity", param.get("billentity"));
        modifyLog.set("billid", param.get("billid"));
        modifyLog.set("billno", param.get("billno"));
        //保存
        try {
            //开启新事务
            try (TXHandle txHandle = TX.requiresNew()) {
                // The log is saved before the file inside one new transaction; any failure rolls
                // both back, and the outer catch only logs it.
                try {
                    OperationServiceHelper.executeOperate("save", METADATA_NUMBER_CREDIT_LOG_MODIFY, new DynamicObject[]{modifyLog}, null);
                    log.info(String.format("call updateCreditModifyLog is successful, creditModifyLog:%s", modifyLog));
                    saveSingleCreditFile(creditRecord, currCreditValue, afterAddCreditValue);
                } catch (Exception e) {
                    txHandle.markRollback();
                    throw new KDException(new ErrorCode("TXException", e.getMessage()));
                }
            }

        } catch (Exception e) {
            log.error(String.format("updateCreditPoints occur an error, parameter:{%s}, msg:{%s}", param, e.getMessage()));
        }
    }

    /**
     * Always saves with the deduction flag false, so it fits bonus or appeal changes rather than
     * penalties.
     */
    public static void saveSingleCreditFile(DynamicObject creditRecord, BigDecimal currCreditValue, BigDecimal afterAddCreditValue) {
        CreditFilesSaveOption opt = new CreditFilesSaveOption(false, currCreditValue, afterAddCreditValue);
        OperateOption saveOpt = CreditServiceHelper.buildOperateOption(creditRecord.getPkValue() + "", opt);
        OperationResult result = OperationServiceHelper.executeOperate("save", METADATA_NUMBER_CREDIT_RECORD, new DynamicObject[]{creditRecord}, saveOpt);
        if (!result.isSuccess()) {
            throw new KDException(new ErrorCode("TXException", result.getMessage()));
        }
    }

    /**
     * @param creditPointDTOStr 影像逾期扣分参数（CreditPointDTO 的 JSON）
     */
    public static void minusCreditPoints(String creditPointDTOStr, int offset) {
        // The JSON string is turned into a CreditPointDTO, then goes through the same checks as
        // every per-bill update.
        updateCreditPoints(creditPointDTOStr, TYPE_MINUS_POINTS_IMAGE, offset);
    }

    public static void minusCreditPoints(Map<String, String> param, int offset) {
        String billId = param.get("billId");
        String billNumber = param.get("billNumber");
        String billNo = param.get("billNo");
        // userId must be a numeric string, since it is parsed before the blank checks below run.
        long userId = Long.parseLong(param.get("userId"));
        if (StringUtils.isBlank(billId) || StringUtils.isBlank(billNumber) || StringUtils.isBlank(billNo) || userId == 0) {
            log.error("minusCreditPoints parameter verification failed, param:" + param);
            return;
        }

        CreditPointDTO dto = new CreditPointDTO(billId, billNumber, billNo, userId);
        updateCreditPoints(dto, TYPE_MINUS_POINTS_IMAGE, offset);
    }

    /**
     * 更新信用分数
     */
    public static void updateCreditPoints(String creditPointDTOStr, int type, int offset) {
        CreditPointDTO dto = SerializationUtils.fromJsonString(creditPointDTOStr, CreditPointDTO.class);
        updateCreditPoints(dto, type, offset);
    }

    public static void updateCreditPoints(CreditPointDTO dto, int type, int offset) {
        log.info("the parameter before updateCreditPoints, " + dto);

        // An image penalty needs a positive number of overdue days, because processRuleUpdated
        // selects the rule by comparing thresholds against it.
        if ((type == TYPE_MINUS_POINTS_IMAGE && offset <= 0) || dto == null) {
            log.error(String.format("the parameter verification failure, dto:{%s}, offset:{%s}", dto, offset));
            return;
        }
        // Stops when this bill already produced a downgrade or minus-points log for this user, so
        // the same overdue bill is never penalised twice.
        if (validMinusPoints(dto, type)) return;

        if (!processCommonValidation(dto)) {
            return;
        }

        // 判断信用档案是否存在，存在的信用档案才可以进行信用分数计算, 同时需要判断有信用等级
        DynamicObject creditRecord = getCreditRecordByUserId(dto.getUserId());

        if (isEmptyOfCreditRecord(creditRecord)) {
            log.error("the credit record cannot be empty, dto:" + dto);
            return;
        }

        //获取规则
        DynamicObject rule = processRuleUpdated(type, offset);

        if (rule == null) {
            String msg = isPlusCreditPoints(type) ? ResManager.loadKDString("按单直接加分规则为空", "CreditPlusAndMinusPointsHelper_0", SYSTEM_TYPE) : ResManager.loadKDString("影像扣分规则为空", "CreditPlusAndMinusPointsHelper_1", SYSTEM_TYPE);
            log.error(msg);
            return;
        }
        //获取分数
        BigDecimal score = processScoreUpdated(type, rule);
        try {
            //开启新事务
            try (TXHandle txHandle = TX.requiresNew()) {
                try {
                    // These steps run in order inside the transaction: first the record is changed
                    // in memory, then the log is built against the stored copy and saved, and last
                    // the file is saved with the old and new score.
                    CreditFilesSaveOption creditFilesSaveOption = directPlusPoints(score, creditRecord, getCreditLevelPoints(), type);
                    updateCreditModifyLog(creditRecord, rule, dto, type);
                    OperateOption operateOption = CreditServiceHelper.buildOperateOption(creditRecord.getPkValue() + "", creditFilesSaveOption);
                    OperationResult result = OperationServiceHelper.executeOperate("save", METADATA_NUMBER_CREDIT_RECORD, new DynamicObject[]{creditRecord}, operateOption);
                    if (!result.isSuccess()) {
                        throw new KDException(new ErrorCode("TXException", result.getMessage()));
                    }
                } catch (Exception e) {
                    txHandle.markRollback();
                    throw new KDException(new ErrorCode("TXException", e.getMessage()));
                }
            }
        } catch (Exception e) {
            log.error(String.format("updateCreditPoints occur an error, parameter:{%s}, msg:{%s}", dto, e.getMessage()), e);
        }

    }

    private static boolean validMinusPoints(CreditPointDTO dto, int type) {
        // Matches logs by bill number, bill type and raiser. For the image penalty the source must
        // also be overdue image; for other types any source counts.
        QFilter filter = new QFilter("billno", "=", dto.getBillNo()).and(new QFilter("billentity", "=", dto.getBillNumber())).and(new QFilter("raiser.id", "=", dto.getUserId()));
        if (type == TYPE_MINUS_POINTS_IMAGE) {
            filter.and(new QFilter("modifysource", "=", ModifySourceEnum.OVERDUE_IMAGE.getValue()));
        }
        DynamicObjectCollection cols = QueryServiceHelper.query(METADATA_NUMBER_CREDIT_LOG_MODIFY, "modifytype", new QFilter[]{filter});
        long count = cols.stream().filter(dy -> ModifyTypeEnum.DOWN_GRADE.getValue().equals(dy.getString("modifytype")) || ModifyTypeEnum.MINUS_POINTS.getValue().equals(dy.getString("modifytype"))).count();
        if (count > 0) {
            log.error("exist the record of points deducted, dto:" + dto);
            return true;
        }
        return false;
    }

    /**
     * @param type 场景
     * @return 分数
     */
    private static BigDecimal processScoreUpdated(int type, DynamicObject rule) {
        // Bonus types use the score-limit addscoreper as a positive amount, and the penalty uses
        // the negated subscore. For example, subscore 2 becomes -2, which addCreditValue then adds
        // and clamps at the minimum.
        BigDecimal score = BigDecimal.ZERO;
        if (isPlusCreditPoints(type)) {
            //按单加分分值
            score = rule.getBigDecimal("addscoreper");
        } else {
            if (rule == null) return score;
            //影像扣分，取负数
            score = rule.getBigDecimal("subscore").negate();
        }
        return score;
    }

    /**
     * @param type   场景
     * @param offset 逾期时间（天）
     */
    private static DynamicObject processRuleUpdated(int type, int offset) {
        DynamicObject rule;
        if (isPlusCreditPoints(type)) {
            rule = getCreditBonusPointOfSingleBill();
        } else {
            String fields = "outdatenum,subscore";
            // Only rules whose overdue threshold has been reached are candidates, loaded in
            // ascending outdatenum order. For example, with rules at 10, 30 and 60 days and an
            // offset of 45, the 10- and 30-day rules qualify and the 30-day rule is chosen.
            QFilter businessFilter = new QFilter("outdatenum", "<=", offset);
            Map<Object, DynamicObject> result = BusinessDataServiceHelper.loadFromCache(METADATA_NUMBER_CREDIT_IMAGE, fields, new QFilter[]{getEnableFilter(), businessFilter, getCommonFilter()}, "outdatenum");
            if (result.isEmpty()) {
                return null;
            }
            ArrayList<DynamicObject> dys = new ArrayList<>(result.values());
            // 取最后一个规则（最大）
            rule = dys.get(dys.size() - 1);
        }
        return rule;
    }

    /**
     * 判断 场景处于加分还是扣分
     */
    private static boolean isPlusCreditPoints(int type) {
        // Only the direct and monthly bonus types count as bonuses; the appeal and image types
        // both give false, so in processRuleUpdated and processScoreUpdated they take the penalty
        // path.
        boolean flag = false;
        if (type == TYPE_PLUS_POINTS_DIRECT || type == TYPE_PLUS_POINTS_CONDITION) {
            flag = true;
        }
        return flag;
    }

    private static Map<String, Integer> getCreditLevelPoints() {
        // The returned map must hold "max" and "min", which addCreditValue uses as the clamp
        // bounds.
        return CreditLevelSerivceFactory.newInstance().getCreditScoreRange();
    }
}
