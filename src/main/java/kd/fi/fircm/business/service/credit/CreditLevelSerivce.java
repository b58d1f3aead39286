/*
 * Answers from the enabled, non-deleted credit levels: the score range they cover, the default
 * level and the level a score falls in.
 */
package kd.fi.fircm.business.service.credit;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fircm.business.helper.CreditPlusAndMinusPointsHelper;

public class CreditLevelSerivce {

    private static final String METADATA_NUMBER_CREDIT_LEVEL = "task_creditlevel";
    private static final String SELECT_FIELDS = "id,name,number,minvalue,maxvalue,defaultvalue,defaultlevel";

    /**
     * @return "min", the smallest minvalue, and "max", the largest maxvalue; empty without levels
     */
    public Map<String, Integer> getCreditScoreRange() {
        Map<String, Integer> range = new HashMap<>(2);
        for (DynamicObject level : BusinessDataServiceHelper.load(METADATA_NUMBER_CREDIT_LEVEL, SELECT_FIELDS, new QFilter[]{getValidFilter()})) {
            range.merge("min", level.getInt("minvalue"), Math::min);
            range.merge("max", level.getInt("maxvalue"), Math::max);
        }
        return range;
    }

    /**
     * @return the level marked defaultlevel '1', or null when none is
     */
    public DynamicObject getDefaultLevel() {
        QFilter defaultFilter = new QFilter("defaultlevel", "=", '1');
        return BusinessDataServiceHelper.loadSingle(METADATA_NUMBER_CREDIT_LEVEL, SELECT_FIELDS,
                new QFilter[]{getValidFilter(), defaultFilter});
    }

    public DynamicObject getCreditLevel(BigDecimal score) {
        return CreditPlusAndMinusPointsHelper.getCreditLevelByScore(score);
    }

    /**
     * Enabled rows whose status is not D.
     */
    private static QFilter getValidFilter() {
        return new QFilter("enable", "=", '1').and(new QFilter("status", "!=", 'D'));
    }
}
