/*
 * Stand-in for the platform's AppParam: which app parameters are meant.
 */
package kd.bos.entity.param;

public class AppParam {

    private final String key;

    public AppParam(String appId, String viewType, Long orgId, Long actBookId) {
        this.key = appId + "/" + viewType + "/" + orgId + "/" + actBookId;
    }

    /**
     * @return the app, view type, org and account book, which the stored parameters are kept by
     */
    @Override
    public String toString() {
        return key;
    }
}
