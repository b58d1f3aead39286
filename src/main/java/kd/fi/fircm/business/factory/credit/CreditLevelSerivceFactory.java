/*
 * Creates a new CreditLevelSerivce on each call; no state is kept.
 */
package kd.fi.fircm.business.factory.credit;

import kd.fi.fircm.business.service.credit.CreditLevelSerivce;

public class CreditLevelSerivceFactory {

    public static CreditLevelSerivce newInstance() {
        return new CreditLevelSerivce();
    }
}
