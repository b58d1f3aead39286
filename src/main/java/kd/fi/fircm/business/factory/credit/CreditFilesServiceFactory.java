/*
 * Creates a new CreditFilesService on each call; no state is kept.
 */
package kd.fi.fircm.business.factory.credit;

import kd.fi.fircm.business.service.credit.CreditFilesService;

public class CreditFilesServiceFactory {

    public static CreditFilesService newInstance() {
        return new CreditFilesService();
    }
}
