/*
 * Stand-in for the platform's ResManager: the text itself, as no translations are kept.
 */
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String key, String project) {
        return text;
    }
}
