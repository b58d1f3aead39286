/*
 * Stand-in for the platform's ServiceFactory; IBaseDataService is the one service it has.
 */
package kd.bos.service;

public class ServiceFactory {

    public static <T> T getService(Class<T> type) {
        return type.cast(new IBaseDataService() {
        });
    }
}
