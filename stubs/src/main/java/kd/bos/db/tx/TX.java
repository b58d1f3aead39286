/*
 * Stand-in for the platform's TX: each transaction puts the store back as it was when it opened
 * if it is marked for rollback.
 */
package kd.bos.db.tx;

public class TX {

    public static TXHandle requiresNew() {
        return new TXHandle();
    }

    public static TXHandle requiresNew(String name) {
        return new TXHandle();
    }

    public static TXHandle required() {
        return new TXHandle();
    }
}
