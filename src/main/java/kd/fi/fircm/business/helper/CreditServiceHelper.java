/*
 * Records credit deductions for users whose bills trigger score-deduction rules, and keeps each
 * user's credit file and change log in step. deductCreditPoints is the main path: it parses a
 * CreditPointDTO from JSON, loads the enabled rules, lets an extension plugin see them, and folds
 * them into a level drop and a point total. It then computes the new score and level, and writes
 * one log row per step together with the updated credit file in one new transaction. When nothing
 * is deducted, the zero-log methods write a single row with unchanged score and level. The
 * remaining static methods resolve which rules apply to a bill, which credit setting applies to an
 * org, which user a bill's credit parameter points at, and add a form's app to the workflow config
 * center.
 */
package kd.fi.fircm.business.helper;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.FormMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.IBaseDataService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.fircm.business.factory.credit.CreditFilesServiceFactory;
import kd.fi.fircm.business.factory.credit.CreditLevelSerivceFactory;
import kd.fi.fircm.business.helper.pojo.SubScoreRulePojo;
import kd.fi.fircm.business.service.credit.CreditFilesService;
import kd.fi.fircm.business.service.credit.CreditLevelSerivce;
import kd.fi.fircm.dto.CreditFilesSaveOption;
import kd.fi.fircm.enums.ModifyTypeEnum;
import kd.sdk.fi.fircm.extpoint.IDeductCreditPoints;
import kd.sdk.fi.fircm.extpoint.common.enums.ModifySourceEnum;
import kd.ssc.task.workflow.dto.CreditPointDTO;

/**
 * Holds only static methods and keeps no state between calls apart from the logger, so every call
 * reads the platform data afresh.
 */
public class CreditServiceHelper {

    private static final Log log = LogFactory.getLog(CreditServiceHelper.class);

    /**
     * Unlike getUserCreditFile, this passes the default level to initCreditFile without a null
     * check, so what happens when no default level exists is left to initCreditFile.
     */
    public static DynamicObject queryCreditFileByBillInfo(long userId) {
        CreditFilesService cfService = CreditFilesServiceFactory.newInstance();
        // create the credit file with the default level when the user has none yet
        DynamicObject creditFile = cfService.getCreditFile(userId);
        if (creditFile == null) {
            CreditLevelSerivce clSerivce = CreditLevelSerivceFactory.newInstance();
            creditFile = cfService.initCreditFile(userId, clSerivce.getDefaultLevel());
        }
        return creditFile;
    }

    /**
     * Loads a credit file with a narrow field list, skipping rows whose status is 'D'. When none
     * exists, it builds and writes a new file itself instead of going through CreditFilesService.
     * It returns null when no default level is configured or when that write fails, because objs
     * then stays null and the method falls through to the null userArchive.
     */
    public static DynamicObject queryCreditLevelByUserId(Long userID) {
        String selectFields = "id, user, creditvalue, creditlevel, bonuspointnum, unqualifiedtotalnum";
        QFilter filter = new QFilter("user", "=", userID);
        QFilter  statusFilter  = new QFilter("status", "!=", 'D');
        DynamicObject userArchive = BusinessDataServiceHelper.loadSingle("task_creditfiles", selectFields, new QFilter[] { filter,statusFilter });
        // no credit file yet: create one from the default credit level
        if(userArchive == null){
            MainEntityType type = EntityMetadataCache.getDataEntityType("task_creditfiles");
            DynamicObject obj = null;
            Map map = getCreditlevel();
            if(map == null){
                log.info("\u6ca1\u6709\u914d\u7f6e\u4fe1\u7528\u7b49\u7ea7");
                return null;
            }
            // One Date instance feeds both createtime and modifytime, so the two values are
            // identical on a new file.
            Date date = new Date();

            obj = new DynamicObject(type);
            obj.set("user",userID);
            obj.set("creditlevel",map.get("id"));
            obj.set("creditvalue",map.get("defaultvalue"));
            obj.set("enable",1);
            obj.set("status","A");
            obj.set("createtime",date);
            obj.set("modifytime",date);
            // Dept is the user's main org, and company is the id of the company that org belongs
            // to, read from the map OrgServiceHelper returns.
            Long mainOrgID = UserServiceHelper.getUserMainOrgId(userID);
            obj.set("dept", mainOrgID);
            obj.set("company", OrgServiceHelper.getCompanyfromOrg(mainOrgID).get("id"));


            Object[] objs = null;
            // The write runs in a required transaction; an exception marks it for rollback and is
            // only logged, not rethrown, which leaves objs null.
            try (TXHandle h = TX.required()) {
                try {
                    objs = BusinessDataWriter.save(type, new Object[] { obj });
                } catch (Exception e) {
                    h.markRollback();
                    log.error("\u4efb\u52a1\u4fdd\u5b58\u5931\u8d25",e);
                }
            }

            if(objs != null){
                // Reloads the saved row by primary key so the caller gets every field, not only
                // the few set above.
                return BusinessDataServiceHelper.loadSingle(((DynamicObject)(objs[0])).getPkValue(), "task_creditfiles");
            }
        }
        return userArchive;
    }

    /**
     * Loads the id and default value of the default credit level.
     * @return null when no default level is configured
     */
    private static Map getCreditlevel(){
        QFilter filter = new QFilter("defaultlevel", "=", '1');
        QFilter[] filters = new QFilter[] { filter };
        DynamicObjectCollection collection = QueryServiceHelper.query("task_creditlevel","id,defaultvalue",filters);
        if(collection.size() == 0){
            return null;
        }
        Map<String,String> map = new HashMap<String, String>();
        map.put("id",collection.get(0).getString("id"));
        map.put("defaultvalue",collection.get(0).getString("defaultvalue"));
        return map;
    }

    /**
     * Deducts credit points according to the given score deduction rules.
     *
     * @param subScoreRuleIds
     * @param modifySource
     * @param creditPointDTOStr
     * @param description
     */
    public static void deductCreditPoints(List<Long> subScoreRuleIds, String modifySource, String creditPointDTOStr, String description) {
        log.info(String.format("deductCreditPoints, creditPointDTO:%s, subScoreRuleIds:%s", creditPointDTOStr, subScoreRuleIds));
        // The DTO names the user and the bill, and processCommonValidation gates everything. A
        // bill that fails it produces no log at all, while a bill whose rules are all disabled
        // still gets a zero-point log below.
        CreditPointDTO dto = SerializationUtils.fromJsonString(creditPointDTOStr, CreditPointDTO.class);
        if (!CreditPlusAndMinusPointsHelper.processCommonValidation(dto)) {
            log.error("bill not in fircm_creditarg");
            return;
        }
        // Null or empty means none of the given ids matched a rule, and the method stops without
        // writing anything.
        DynamicObject[] subScoreRule = getSubScoreRuleByIds(subScoreRuleIds);
        if (subScoreRule == null || subScoreRule.length == 0) {
            log.error("subScoreRuleIds is empty");
            return;
        }
        // only enabled rules take effect
        List<DynamicObject> enableSubScoreRuleDynList = Arrays.stream(subScoreRule).filter(rule -> rule.getBoolean("enable")).collect(Collectors.toList());
        if (enableSubScoreRuleDynList.size() == 0 ) {
            // This zero log carries no rule names, unlike the one written further down for enabled
            // rules that deduct nothing.
            insertCreditModLogOfZero(creditPointDTOStr, modifySource, description);
            return;
        }
        // Plugins registered under this name receive the DTO, the source and the enabled rule list
        // before aggregation. The list passed is the same one aggregated next, so any change a
        // plugin makes to it carries into the score.
        PluginProxy<IDeductCreditPoints> pluginProxy = PluginProxy.create(IDeductCreditPoints.class, "FI_FIRCM_DEDUCT_CREDITPOINTS");
        pluginProxy.callReplace(plugin -> {
            plugin.afterGotSubScoreRule(dto, ModifySourceEnum.getModifySource(modifySource), enableSubScoreRuleDynList, new HashMap<>(0));
            return null;
        });
        // Aggregation yields the lowest target level among flag rules and the sum of subscore over
        // the other rules.
        SubScoreRulePojo subScoreRuleInfo = getSubScoreRuleInfo(enableSubScoreRuleDynList);
        BigDecimal subScore = subScoreRuleInfo.getSubscore();
        DynamicObject subLevel = subScoreRuleInfo.getSubLevel();
        // Nothing to apply, for example enabled score rules that all have subscore 0: only a zero
        // log naming those rules is written, and the file is left untouched.
        if(subLevel == null && subScore.compareTo(BigDecimal.ZERO) == 0){
            insertCreditModLogWithRuleOfZero(creditPointDTOStr, modifySource, description, enableSubScoreRuleDynList);
            return;
        }
        // Fetches or creates the credit file; null comes back only when the user has no file and
        // no default level exists.
        DynamicObject userArchive = getUserCreditFile(dto.getUserId());
        if(userArchive == null){
            log.error("deductCreditPoints failed. defaultLevel is null");
            return;
        }
        BigDecimal curScore = userArchive.getBigDecimal("creditvalue");
        DynamicObject curLevel = userArchive.getDynamicObject("creditlevel");
        // Example: current score 80 at a level with maxvalue 100, a flag rule targeting a level
        // with maxvalue 60 and defaultvalue 55, and score rules totalling 10. This gives 55 - 10 =
        // 45, and newLevel is whatever level covers 45.
        BigDecimal newScore = getNewScore(curScore, curLevel, subLevel, subScore);
        DynamicObject newLevel = CreditLevelSerivceFactory.newInstance().getCreditLevel(newScore);
        // The log rows and the file save share one new transaction, so an exception in either
        // rolls both back. The exception is logged and swallowed, so the caller cannot tell that
        // the deduction failed.
        try (TXHandle h = TX.requiresNew("fi_fircm_credit_update")) {
            try {
                // Order matters: writeModifyLog reads the file's current creditvalue and
                // creditlevel, and updateUserCreditFiles overwrites them on the same object.
                // Swapping the calls would log the new values as the old ones.
                writeModifyLog(dto, modifySource, description, subLevel, userArchive, enableSubScoreRuleDynList);
                updateUserCreditFiles(userArchive, newScore, newLevel, curScore);
            } catch (Exception e) {
                h.markRollback();
                log.error("\u4fe1\u7528\u6263\u5206\u4fdd\u5b58\u4fe1\u7528\u6863\u6848\u3001\u5199\u5165\u4fe1\u7528\u53d8\u66f4\u65e5\u5fd7\u5931\u8d25", e);
            }
        }
    }

    /**
     * Loads the listed rules with just the fields the enable filter, the aggregation and the log
     * text read.
     */
    private static DynamicObject[] getSubScoreRuleByIds(List<Long> subScoreRuleIds) {
        String selFields = "flag,subscore,sublevel,name,enable";
        QFilter idFil = new QFilter("id", "in", subScoreRuleIds);
        return BusinessDataServiceHelper.load("fircm_subscorerule", selFields, new QFilter[] { idFil });
    }

    /**
     * A level rule counts only when its level has a lower maxvalue than the current level. In that
     * case the score restarts at that level's defaultvalue before the summed deduction is
     * subtracted. Without such a level the deduction comes off the current score, and when neither
     * applies the current score is returned unchanged.
     */
    private static BigDecimal getNewScore(BigDecimal curScore, DynamicObject curLevel,
                                          DynamicObject subLevel, BigDecimal subScore) {
        Map<String, Integer> scoreRange = CreditLevelSerivceFactory.newInstance().getCreditScoreRange();
        // The range map must hold a min entry; a missing key would unbox null here and throw.
        int min = scoreRange.get("min");
        BigDecimal newScore = null;
        // a downgrade to a lower level resets the score to that level's default value
        if (subLevel != null && curLevel.getInt("maxvalue") > subLevel.getInt("maxvalue")) {
            newScore = subLevel.getBigDecimal("defaultvalue");
        }
        if (subScore.compareTo(BigDecimal.ZERO) > 0) {
            newScore = newScore == null ? curScore.subtract(subScore) : newScore.subtract(subScore);
        }
        if (newScore == null) {
            return curScore;
        }
        // never go below the minimum score
        if (newScore.compareTo(BigDecimal.valueOf(min)) < 0) {
            return BigDecimal.valueOf(min);
        }
        return newScore;
    }

    /**
     * Levels are compared by maxvalue only. A new level with a smaller maxvalue is a downgrade;
     * the same or a higher level counts as a plain points deduction.
     */
    private static String getChangeType(DynamicObject curLevel, DynamicObject newLevel) {
        String changeType = ModifyTypeEnum.MINUS_POINTS.getValue();
        if (curLevel.getInt("maxvalue") > newLevel.getInt("maxvalue")) {
            changeType = ModifyTypeEnum.DOWN_GRADE.getValue();
        }
        return changeType;
    }

    private static String buildLogDescription(String changeType, String description, DynamicObject newLevel,
                                               BigDecimal curScore, BigDecimal newScore, List<String> subScoreRuleNameList) {
        // The deducted amount is curScore minus newScore with trailing zeros stripped, so 80 and
        // 72.50 give 7.5.
        String subScore = curScore.subtract(newScore).stripTrailingZeros().toPlainString();
        String subScoreRuleString = String.join(",", subScoreRuleNameList);
        // A downgrade uses template CreditServiceHelper_0, which also takes the new level's name;
        // every other change uses CreditServiceHelper_1.
        if (ModifyTypeEnum.DOWN_GRADE.getValue().equals(changeType)) {
            return String.format(ResManager.loadKDString("%1$s\uff0c\u6263\u5206\u9879\uff1a%2$s\uff0c\u4fe1\u7528\u7b49\u7ea7\u964d\u81f3%3$s\uff0c\u4fe1\u7528\u5206\u6570\u6263%4$s\u5206",
                    "CreditServiceHelper_0", "fi-fircm-business"), description, subScoreRuleString, newLevel.getString("name"), subScore);
        } else {
            return String.format(ResManager.loadKDString("%1$s\uff0c\u6263\u5206\u9879\uff1a%2$s\uff0c\u4fe1\u7528\u5206\u6570\u6263%3$s\u5206",
                    "CreditServiceHelper_1", "fi-fircm-business"), description, subScoreRuleString, subScore);
        }
    }

    /**
     * Saves the new score and level to the credit file and counts one more unqualified record.
     *
     * @param userArchive
     * @param newScore
     * @param newLevel
     * @param curScore
     */
    public static void updateUserCreditFiles(DynamicObject userArchive, BigDecimal newScore, DynamicObject newLevel, BigDecimal curScore) {
        userArchive.set("creditvalue", newScore);
        userArchive.set("creditlevel", newLevel);
        // unqualifiedtotalnum rises by one on every call, whatever the size of the deduction.
        int curUnqualTotalNum = userArchive.getInt("unqualifiedtotalnum");

        userArchive.set("unqualifiedtotalnum",curUnqualTotalNum + 1);
        // The option carries the old and new scores into the save operation as an operate variable
        // named by the file id in string form.
        CreditFilesSaveOption opt = new CreditFilesSaveOption(true, curScore, newScore);
        OperateOption operateOption = buildOperateOption(userArchive.getPkValue() + "", opt);
        // A failed result throws, so it reaches the rollback in deductCreditPoints.
        OperationResult result = OperationServiceHelper.executeOperate("save", "task_creditfiles", new DynamicObject[]{userArchive}, operateOption);
        if (!result.isSuccess()) {
            throw new KDBizException(new ErrorCode("fi.ssc.credit_1", result.getMessage()));
        }
    }

    public static OperateOption buildOperateOption(String creditFileId, CreditFilesSaveOption opt) {
        // the save option is passed keyed by the credit file id
        OperateOption option = OperateOption.create();
        // The variable value is the option serialized to JSON text with fastjson, not the object
        // itself.
        option.setVariableValue(creditFileId, JSONObject.toJSONString(opt));
        return option;
    }

    /**
     * Batch form of buildOperateOption for saving several files in one operation; an empty map
     * returns an option with no variables set.
     */
    public static OperateOption batchBuildOperateOption(Map<String, CreditFilesSaveOption> opts) {
        // one variable per credit file id
        OperateOption option = OperateOption.create();
        if (opts.isEmpty()) {
            return option;
        }
        for (Map.Entry<String, CreditFilesSaveOption> entry : opts.entrySet()) {
            String creditFileId = entry.getKey();
            option.setVariableValue(creditFileId, JSONObject.toJSONString(entry.getValue()));
        }
        return option;
    }

    /**
     * Returns the existing file, otherwise one initialised with the default level. Null comes back
     * only when the user has no file and no default level is configured, and every caller treats
     * that as a reason to stop.
     */
    private static DynamicObject getUserCreditFile(long userId) {
        CreditFilesService filesService = CreditFilesServiceFactory.newInstance();
        DynamicObject userArchive = filesService.getCreditFile(userId);
        if (userArchive != null) {
            return userArchive;
        }
        DynamicObject defaultLevel = CreditLevelSerivceFactory.newInstance().getDefaultLevel();
        if (defaultLevel == null) {
            return null;
        }
        return filesService.initCreditFile(userId, defaultLevel);
    }

    /**
     * Example: flag rules targeting levels with maxvalue 80 and 60, plus score rules of 5 and 3,
     * give the 60 level as subLevel and a subScore of 8. Every rule's name is collected whatever
     * its kind, in list order.
     */
    private static SubScoreRulePojo getSubScoreRuleInfo(List<DynamicObject> enableSubScoreRule) {
        BigDecimal subScore = BigDecimal.ZERO;
        DynamicObject subLevel = null;
        List<String> subScoreRuleNames = new ArrayList<>(10);
        for (DynamicObject subScoreRule : enableSubScoreRule) {
            // flag set: the rule lowers the level (lowest one wins), otherwise it deducts a score
            if (subScoreRule.getBoolean("flag")) {
                DynamicObject level = subScoreRule.getDynamicObject("sublevel");
                if (subLevel == null) {
                    subLevel = level;
                } else {
                    if (subLevel.getInt("maxvalue") > level.getInt("maxvalue")) {
                        subLevel = level;
                    }
                }
            } else {
                subScore = subScore.add(subScoreRule.getBigDecimal("subscore"));
            }
            subScoreRuleNames.add(subScoreRule.getString("name"));
        }
        return new SubScoreRulePojo(subScore, subLevel, subScoreRuleNames);
    }

    /**
     * Builds the log rows as a chain, where each row's new values become the next row's old
     * values, and saves them all in one operation. Each row's score is held to the minimum, as
     * getNewScore holds the file's, since no level covers a score below it.
     */
    public static void writeModifyLog(CreditPointDTO dto, String source, String description, DynamicObject subLevel,
                                       DynamicObject userArchive, List<DynamicObject> subScoreRuleObjs) {
        List<DynamicObject> saveList = new ArrayList<>(10);
        // Dept and company come from the user's main org at the time of writing, through the same
        // lookup queryCreditLevelByUserId uses.
        Long orgID = UserServiceHelper.getUserMainOrgId(dto.getUserId());
        Long companyId = (Long) OrgServiceHelper.getCompanyfromOrg(orgID).get("id");
        BigDecimal newScore = BigDecimal.ZERO;
        BigDecimal oldScore = userArchive.getBigDecimal("creditvalue");
        DynamicObject newLevel = null;
        DynamicObject oldLevel = userArchive.getDynamicObject("creditlevel");
        // first log the downgrade, if the rule's level is below the current one
        if(subLevel != null && oldLevel.getInt("maxvalue") > subLevel.getInt("maxvalue")){
            // The row names the one rule whose sublevel matches subLevel; when several flag rules
            // target the same level, findAny picks one of them.
            DynamicObject subScoreRule = subScoreRuleObjs.stream().filter(item ->
                    item.getBoolean("flag") && subLevel.getPkValue().equals(item.getDynamicObject("sublevel").getPkValue()))
                    .findAny().orElse(null);
            if (subScoreRule != null) {
                // Example: old score 80 and a subLevel defaultvalue of 55 give a row from 80 to 55
                // with changedscore -25; the following rows then start from 55 at subLevel.
                newScore = subLevel.getBigDecimal("defaultvalue");
                newLevel = subLevel;
                String changeType = ModifyTypeEnum.DOWN_GRADE.getValue();
                List<String> subScoreRuleNameList = new ArrayList<>();
                subScoreRuleNameList.add(subScoreRule.getString("name"));
                String logDescription = buildLogDescription(changeType, description, newLevel, oldScore, newScore, subScoreRuleNameList);

                DynamicObject modifyLog = BusinessDataServiceHelper.newDynamicObject("task_creditmodifylog");
                modifyLog.set("raiser",dto.getUserId());
                modifyLog.set("dept",orgID);
                modifyLog.set("company",companyId);
                modifyLog.set("modifytype",changeType);
                modifyLog.set("modifysource",source);
                modifyLog.set("oldlevel",oldLevel.getString("name"));
                modifyLog.set("newlevel",newLevel.getString("name"));
                modifyLog.set("oldgrade",oldScore);
                modifyLog.set("newgrade",newScore);
                modifyLog.set("changedscore",newScore.subtract(oldScore));
                modifyLog.set("description",logDescription);
                modifyLog.set("modifydate",new Date());
                modifyLog.set("enable",'1');
                modifyLog.set("billentity",dto.getBillNumber());
                modifyLog.set("billid",dto.getBillId());
                modifyLog.set("billno",dto.getBillNo());
                modifyLog.set("taskid",dto.getHisTaskId());
                saveList.add(modifyLog);
                oldScore = newScore;
                oldLevel = newLevel;
            }
        }
        // then one log per score deduction rule
        List<DynamicObject> subScoreRuleList = subScoreRuleObjs.stream().filter(item -> !(item.getBoolean("flag"))).collect(Collectors.toList());
        BigDecimal minScore = BigDecimal.valueOf(CreditLevelSerivceFactory.newInstance().getCreditScoreRange().get("min"));
        for (DynamicObject subScoreRule : subScoreRuleList) {
            // Each score rule subtracts from the running score and looks up the level for the
            // result. For example, 55 less 10 gives 45 at whatever level covers 45, marked as a
            // downgrade when that level's maxvalue is below the previous row's.
            newScore = oldScore.subtract(subScoreRule.getBigDecimal("subscore")).max(minScore);
            newLevel = CreditLevelSerivceFactory.newInstance().getCreditLevel(newScore);
            List<String> subScoreRuleNameList = new ArrayList<>();
            subScoreRuleNameList.add(subScoreRule.getString("name"));
            String changeType = getChangeType(oldLevel, newLevel);
            String logDescription = buildLogDescription(changeType, description, newLevel, oldScore, newScore, subScoreRuleNameList);

            DynamicObject modifyLog = BusinessDataServiceHelper.newDynamicObject("task_creditmodifylog");
            modifyLog.set("raiser",dto.getUserId());
            modifyLog.set("dept",orgID);
            modifyLog.set("company",companyId);
            modifyLog.set("modifytype",changeType);
            modifyLog.set("modifysource",source);
            modifyLog.set("oldlevel",oldLevel.getString("name"));
            modifyLog.set("newlevel",newLevel.getString("name"));
            modifyLog.set("oldgrade",oldScore);
            modifyLog.set("newgrade",newScore);
            modifyLog.set("changedscore",newScore.subtract(oldScore));
            modifyLog.set("description",logDescription);
            modifyLog.set("modifydate",new Date());
            modifyLog.set("enable",'1');
            modifyLog.set("billentity",dto.getBillNumber());
            modifyLog.set("billid",dto.getBillId());
            modifyLog.set("billno",dto.getBillNo());
            modifyLog.set("taskid",dto.getHisTaskId());
            saveList.add(modifyLog);
            oldScore = newScore;
            oldLevel = newLevel;
        }

        // All rows go through one save. A failed result throws KDBizException with the result
        // message, which deductCreditPoints catches to roll back its transaction.
        OperationResult result = OperationServiceHelper.executeOperate("save", "task_creditmodifylog", saveList.toArray(new DynamicObject[0]), null);
        if(!result.isSuccess()){
            ErrorCode errorCode = new ErrorCode("fi.ssc.credit_1", ResManager.loadKDString("\u201c\u4fe1\u7528\u53d8\u66f4\u65e5\u5fd7\u201d\u4fdd\u5b58\u5931\u8d25\u3002",
                    "CreditServiceHelper_3", "fi-fircm-business"));
            throw new KDBizException(errorCode, new Object[] { result.getMessage() });
        }

    }

    /**
     * Writes exactly one row with the given change type, levels and scores. changedscore is
     * newScore minus oldScore, so a deduction is negative, and the zero-log callers, which pass
     * the same score twice, get 0. A failed save throws with the whole OperationResult as the
     * argument.
     */
    public static void writeModifyLog(CreditPointDTO dto, String changeType,String source, DynamicObject oldLevel,
                                      DynamicObject newLevel, BigDecimal oldScore, BigDecimal newScore, String description){
        Long orgID = UserServiceHelper.getUserMainOrgId(dto.getUserId());
        Long companyId = (Long) OrgServiceHelper.getCompanyfromOrg(orgID).get("id");
        DynamicObject modifyLog = BusinessDataServiceHelper.newDynamicObject("task_creditmodifylog");
        modifyLog.set("raiser",dto.getUserId());
        modifyLog.set("dept",orgID);
        modifyLog.set("company",companyId);
        modifyLog.set("modifytype",changeType);
        modifyLog.set("modifysource",source);
        modifyLog.set("oldlevel",oldLevel.getString("name"));
        modifyLog.set("newlevel",newLevel.getString("name"));
        modifyLog.set("oldgrade",oldScore);
        modifyLog.set("newgrade",newScore);
        modifyLog.set("changedscore",newScore.subtract(oldScore));
        modifyLog.set("description",description);
        modifyLog.set("modifydate",new Date());
        modifyLog.set("enable",'1');
        modifyLog.set("billentity",dto.getBillNumber());
        modifyLog.set("billid",dto.getBillId());
        modifyLog.set("billno",dto.getBillNo());
        modifyLog.set("taskid",dto.getHisTaskId());
        OperationResult result = OperationServiceHelper.executeOperate("save", "task_creditmodifylog", new DynamicObject[] { modifyLog }, null);
        if (!result.isSuccess()) {
            ErrorCode errorCode = new ErrorCode("fi.ssc.credit_1", ResManager.loadKDString("\u201c\u4fe1\u7528\u53d8\u66f4\u65e5\u5fd7\u201d\u4fdd\u5b58\u5931\u8d25\u3002",
                    "CreditServiceHelper_3", "fi-fircm-business"));
            throw new KDBizException(errorCode, new Object[] { result });
        }
    }


    /**
     * Queries the ids of the enabled score deduction rules of the given type for a bill.
     *
     * @param billNum
     * @param type
     * @return
     */
    public static List<Long> querySubScoreRuleIdsByBillNumAndType(String billNum, String type) {

        // A bill without a credit parameter gets a new empty list; when no disquery rows exist,
        // the list from querySubScoreDisquery is returned as it is.
        boolean creditArgContainBillNum = CreditPlusAndMinusPointsHelper.validateCreditParameter(billNum);
        if (!creditArgContainBillNum) {
            return new ArrayList<>();
        }
        // Rule ids come from the enabled disquery rows linked to the bill, and the type filter
        // then narrows them.
        List<Long> subScoreRuleIds = querySubScoreDisquery(billNum);
        if (subScoreRuleIds == null || subScoreRuleIds.size() == 0) {
            return subScoreRuleIds;
        }
        return querySubScoreRuleIds(type, subScoreRuleIds);
    }

    /**
     * Keeps only enabled rules among the given ids whose type matches through the ftlike operator;
     * loadFromCache returns a map keyed by primary key, so each id appears once.
     */
    private static List<Long> querySubScoreRuleIds(String type, List<Long> subScoreRuleIds) {
        QFilter idFil = new QFilter("id", "in", subScoreRuleIds);
        QFilter typeFil = new QFilter("type", "ftlike", type);
        QFilter enableFilter = new QFilter("enable", "=", '1');
        Map<Object, DynamicObject> subScoreRuleIdMap = BusinessDataServiceHelper.loadFromCache("fircm_subscorerule", "id", new QFilter[] { idFil, typeFil, enableFilter });
        return subScoreRuleIdMap.values().stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());
    }

    /**
     * Matches enabled disquery rows whose taskbillid equals the bill number passed in. The rule id
     * arrives as a string, and Long.valueOf throws NumberFormatException if it is not numeric. Two
     * rows pointing at one rule yield a duplicate id, which the later in filter absorbs.
     */
    private static List<Long> querySubScoreDisquery(String billNum) {
        QFilter billNoFilter = new QFilter("taskbillid", "=", billNum);
        QFilter enableFilter = new QFilter("enable", "=", '1');
        Map<Object, DynamicObject> disqueryMap = BusinessDataServiceHelper.loadFromCache("fircm_subscoredisquery", "subscoreruleid.id", new QFilter[] { billNoFilter, enableFilter });
        return disqueryMap.values().stream().map(dy -> Long.valueOf(dy.getString("subscoreruleid.id"))).collect(Collectors.toList());
    }

    /**
     * Checks whether an audited and enabled credit parameter exists for the bill type.
     * @param billType
     * @return true if one is configured
     */
    public static boolean isConfigCreditArg(String billType){
        // Only an existence check, so no rows are loaded; the status and enable conditions are
        // chained onto one QFilter with and before the bill type filter joins them.
        QFilter ableFilter = new QFilter("status", "=", "C");
        ableFilter.and(new QFilter("enable", "=", "1"));
        QFilter billTypeFilter = new QFilter("bizbill", "=", billType);
        return QueryServiceHelper.exists("fircm_creditarg", new QFilter[] { ableFilter, billTypeFilter });
    }

    /**
     * Writes a credit modify log with zero deducted points.
     * @param creditPointDTOStr
     * @param sourceType
     * @param description
     */
    public static void insertCreditModLogOfZero(String creditPointDTOStr, String sourceType, String description) {
        // The DTO is parsed again from its JSON text, so this works when called directly. A null
        // DTO, an unknown source, a failed common validation or a missing default level each end
        // with an error log and no row.
        CreditPointDTO dto = SerializationUtils.fromJsonString(creditPointDTOStr, CreditPointDTO.class);
        log.info("the parameter before updateCreditPoints, " + dto);
        if (dto == null || !ModifySourceEnum.isInclude(sourceType)) {
            log.error(String.format("the parameter verification failure, dto:{%s}, sourceType:{%s}", dto, sourceType));
            return;
        }

        if (!CreditPlusAndMinusPointsHelper.processCommonValidation(dto)) {
            log.error("bill not in fircm_creditarg");
            return;
        }

        DynamicObject userArchive = getUserCreditFile(dto.getUserId());
        if(userArchive == null){
            log.error("insertCreditModLogOfZero failed. defaultLevel is null");
            return;
        }
        BigDecimal curScore = userArchive.getBigDecimal("creditvalue");
        DynamicObject curLevel = userArchive.getDynamicObject("creditlevel");
        // The text uses template CreditServiceHelper_2 with 0 as the deducted amount, and the row
        // repeats the current level and score as both old and new.
        String logDescription = String.format(ResManager.loadKDString("%1$s\uff0c\u4fe1\u7528\u5206\u6570\u6263%2$s\u5206",
                "CreditServiceHelper_2", "fi-fircm-business"), description, "0");
        writeModifyLog(dto, ModifyTypeEnum.MINUS_POINTS.getValue(), sourceType, curLevel, curLevel, curScore, curScore, logDescription);
    }

    /**
     * Writes a credit modify log with zero deducted points, naming the given rules.
     * @param creditPointDTOStr
     * @param sourceType
     * @param description
     * @param subScoreRuleList
     */
    public static void insertCreditModLogWithRuleOfZero(String creditPointDTOStr, String sourceType, String description,
                                                         List<DynamicObject> subScoreRuleList) {
        // Runs the same checks and writes the same kind of row as insertCreditModLogOfZero; only
        // the description differs.
        CreditPointDTO dto = SerializationUtils.fromJsonString(creditPointDTOStr, CreditPointDTO.class);
        log.info("insertCreditModLogWithRuleOfZero(). the parameter before updateCreditPoints, " + dto);
        if (dto == null || !ModifySourceEnum.isInclude(sourceType)) {
            log.error(String.format("the parameter verification failure, dto:{%s}, sourceType:{%s}", dto, sourceType));
            return;
        }

        if (!CreditPlusAndMinusPointsHelper.processCommonValidation(dto)) {
            log.error("insertCreditModLogWithRuleOfZero(). bill not in fircm_creditarg");
            return;
        }

        DynamicObject userArchive = getUserCreditFile(dto.getUserId());
        if(userArchive == null){
            log.error("insertCreditModLogWithRuleOfZero() failed. defaultLevel is null");
            return;
        }
        BigDecimal curScore = userArchive.getBigDecimal("creditvalue");
        DynamicObject curLevel = userArchive.getDynamicObject("creditlevel");
        String logDescription = String.format(ResManager.loadKDString("%1$s\uff0c\u4fe1\u7528\u5206\u6570\u6263%2$s\u5206",
                "CreditServiceHelper_2", "fi-fircm-business"), description, "0");
        // With at least one rule the text switches to template CreditServiceHelper_1 and lists the
        // rule names joined by commas, for example two rules A and B give A,B with 0 deducted. A
        // null or empty list keeps the plain zero text.
        if(CollectionUtils.isNotEmpty(subScoreRuleList)) {
            List<String> subScoreRuleNameList = new ArrayList<>(subScoreRuleList.size());
            for(DynamicObject subScoreRule: subScoreRuleList) {
                subScoreRuleNameList.add(subScoreRule.getString("name"));
            }
            String subScoreRuleString = String.join(",", subScoreRuleNameList);
            logDescription = String.format(ResManager.loadKDString("%1$s\uff0c\u6263\u5206\u9879\uff1a%2$s\uff0c\u4fe1\u7528\u5206\u6570\u6263%3$s\u5206",
                "CreditServiceHelper_1", "fi-fircm-business"), description, subScoreRuleString, "0");
        }
        writeModifyLog(dto, ModifyTypeEnum.MINUS_POINTS.getValue(), sourceType, curLevel, curLevel, curScore, curScore, logDescription);
    }



    /**
     * Queries the credit setting that applies to an organization.
     * @param orgId
     * @return
     */
    public static DynamicObject queryCreditSettingByOrgId(Long orgId) {

        // a private setting created by the organization itself wins
        QFilter orgFilter = new QFilter("createorg", "=", orgId);
        // ctrlstrategy 7 selects the org's own rows here, and the shared query below excludes that
        // same value.
        QFilter privateCtrlStrategy = new QFilter("ctrlstrategy", "=", "7");
        QFilter enable = new QFilter("enable", "=", "1");
        Long pkId = 0L;
        DynamicObject privateDynamicObject = BusinessDataServiceHelper.loadSingle("my_creditsetting", "fid",new QFilter[] { orgFilter, privateCtrlStrategy,enable });
        if (privateDynamicObject != null){
            pkId = privateDynamicObject.getLong("id");
            return queryCreditSettingByFid(pkId);
        }

        // otherwise a shared setting visible to the organization
        IBaseDataService baseDataService = ServiceFactory.getService(IBaseDataService.class);
        // The base data filter limits rows to settings the org may use, and the load sorts them
        // newest first.
        QFilter useOrgFilter = baseDataService.getBaseDataFilter("my_creditsetting", orgId);
        QFilter notPrivateFilter = new QFilter("ctrlstrategy", "!=", "7");
        DynamicObject[] results = BusinessDataServiceHelper.load("my_creditsetting", "fid,ctrlstrategy", new QFilter[]{useOrgFilter, notPrivateFilter,enable}, "createtime desc");
        Long firstPublicSettingId = 0L;
        // The newest row whose ctrlstrategy is not 5 is returned; the newest row with strategy 5
        // is kept as the fallback.
        for (DynamicObject dynamicObject : results) {
            String ctrlStrategy = dynamicObject.getString("ctrlstrategy");
            if (!"5".equals(ctrlStrategy)){
                pkId = dynamicObject.getLong("id");
                return queryCreditSettingByFid(pkId);
            }
            if (firstPublicSettingId == 0L){
                firstPublicSettingId = dynamicObject.getLong("id");
            }
        }

        pkId = firstPublicSettingId;

        // pkId is still 0 only when the shared query returned no rows, and then the method returns
        // null.
        if (pkId == 0L) {
            return null;
        }
        return queryCreditSettingByFid(pkId);
    }

    private static DynamicObject queryCreditSettingByFid(Long fid) {
        // Loads the full setting by primary key, with all its fields, rather than the narrow field
        // lists used in the queries above.
        return BusinessDataServiceHelper.loadSingle(fid, "my_creditsetting");
    }

    // adds the form's app to the credit control app ids of the workflow config center
    public static int updateWfCConfByFormNum(String formNum) {
        // Return codes: 0 when the global extraApprovalPlugins entry is missing, 2 when the app
        // number is already one of the comma-separated appids (case-insensitive), and 1 after
        // appending it and saving.
        String appNumber = FormMetadataCache.getFormConfig(formNum).getBizAppNumber();
        QFilter typeFilter = new QFilter("type", "=", "global");
        QFilter keyFilter = new QFilter("key", "=", "extraApprovalPlugins");
        DynamicObject wfConfValue = BusinessDataServiceHelper.loadSingle("wf_confcenter", "id,value", new QFilter[]{typeFilter,keyFilter});
        if (wfConfValue == null) {
            return 0;
        }
        String valueStr = wfConfValue.getString("value");
        Map<String, Object> valueMap = JSONObject.parseObject(valueStr);
        // The stored value is JSON whose creditcontrol object holds appids as one string; the new
        // app is appended after a comma.
        Map<String, Object> entryMap = (Map<String, Object>)valueMap.get("creditcontrol");
        String appids = String.valueOf(entryMap.get("appids"));
        if (Arrays.stream(appids.split(",")).anyMatch(appid -> appid.trim().equalsIgnoreCase(appNumber))){
            return 2;
        }
        // The regex lazily matches the text between appids":" and the next "} and replaces it in
        // the raw JSON string, so the rest of the stored text keeps its exact form. For example,
        // appids ab with app cd becomes ab,cd.
        String regex = "(?<=appids\":\").*?(?=\"})";
        String newValue = valueStr.replaceAll(regex, appids + "," + appNumber);
        wfConfValue.set("value", newValue);
        SaveServiceHelper.update(wfConfValue);
        return 1;
    }

    /**
     * Queries the id of the user that the credit parameter points to on the bill.
     * @param billType bill type
     * @param billId bill id
     * @return
     */
    public static Long queryCreditArgAppObj(String billType, String billId){
        // Null means there is no matching credit parameter or its appobj is empty; -1 means the
        // bill id was not numeric or the bill or its user was not found.
        String appObj = getCreditArgAppObj(billType);
        if (StringUtils.isEmpty(appObj)){
            return null;
        }
        return queryBizBillUserId(billType,billId,appObj);
    }

    /**
     * Reads the applied object field of the credit parameter for a bill type.
     * @param billType bill type
     * @return
     */
    private static String getCreditArgAppObj(String billType) {
        // Only credit parameter rows that are enabled, have a status other than 'D' and match the
        // bill type are considered.
        QFilter commonFilter = new QFilter("status", "!=", 'D');
        QFilter enableFilter = new QFilter("enable", "=", '1');
        QFilter billFilter = new QFilter("bizbill", "=", billType);
        QFilter[] filters = {commonFilter, enableFilter, billFilter};
        DynamicObject creditArgDyn = BusinessDataServiceHelper.loadSingle(
                "fircm_creditarg",
                "appobj",
                filters
        );
        // Optional turns a missing row into null instead of failing on getString.
        return Optional.ofNullable(creditArgDyn).map(creditArg -> creditArg.getString("appobj")).orElse(null);
    }

    /**
     * Reads the user id from the given field of the bill.
     *
     * @param billType bill type
     * @param billId bill id
     * @param appObj field holding the user
     * @return -1 when the bill id is not numeric or no user is found
     */
    private static Long queryBizBillUserId(String billType, String billId,String appObj) {

        long billIdL = 0L;
        // Only numeric bill ids are supported; any other form returns -1 before any query is made.
        try {
            billIdL = Long.parseLong(billId);
        } catch (NumberFormatException e) {
            log.error("transfer billId error,only support long type billId:" + billId);
            return  -1L;
        }

        // appObj serves both as the field to load and as the field to read, so it must name a
        // reference field on the bill whose target has an id.
        DynamicObject dynObj = BusinessDataServiceHelper.loadSingle(
                billType,
                appObj,
                new QFilter[]{new QFilter("id", "=", billIdL)}
        );

        // A missing bill and an empty user field both end in -1.
        return Optional.ofNullable(dynObj).map(obj -> obj.getDynamicObject(appObj)).map(user -> user.getLong("id")).orElse(-1L);
    }
}
