/*
 * The old and new score of one credit file save, passed to the save operation as JSON text in an
 * operate variable named by the file id.
 */
package kd.fi.fircm.dto;

import java.math.BigDecimal;

public class CreditFilesSaveOption {

    private boolean deduction;
    private BigDecimal oldScore;
    private BigDecimal newScore;

    public CreditFilesSaveOption() {
    }

    public CreditFilesSaveOption(boolean deduction, BigDecimal oldScore, BigDecimal newScore) {
        this.deduction = deduction;
        this.oldScore = oldScore;
        this.newScore = newScore;
    }

    public boolean isDeduction() {
        return deduction;
    }

    public void setDeduction(boolean deduction) {
        this.deduction = deduction;
    }

    public BigDecimal getOldScore() {
        return oldScore;
    }

    public void setOldScore(BigDecimal oldScore) {
        this.oldScore = oldScore;
    }

    public BigDecimal getNewScore() {
        return newScore;
    }

    public void setNewScore(BigDecimal newScore) {
        this.newScore = newScore;
    }
}
