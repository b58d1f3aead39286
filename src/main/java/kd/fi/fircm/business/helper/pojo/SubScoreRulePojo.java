/*
 * What a set of enabled deduction rules adds up to: the summed points of the score rules, the
 * lowest level that the level rules drop to, and the names of all of them.
 */
package kd.fi.fircm.business.helper.pojo;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class SubScoreRulePojo {

    private final BigDecimal subscore;
    private final DynamicObject subLevel;
    private final List<String> subScoreRuleNames;

    public SubScoreRulePojo(BigDecimal subscore, DynamicObject subLevel, List<String> subScoreRuleNames) {
        this.subscore = subscore;
        this.subLevel = subLevel;
        this.subScoreRuleNames = subScoreRuleNames;
    }

    public BigDecimal getSubscore() {
        return subscore;
    }

    /**
     * @return null when no level rule is among the rules
     */
    public DynamicObject getSubLevel() {
        return subLevel;
    }
}
