/*
 * Stand-in for the platform's FormConfig: the app that a form belongs to.
 */
package kd.bos.form;

public class FormConfig {

    private final String bizAppNumber;

    FormConfig(String bizAppNumber) {
        this.bizAppNumber = bizAppNumber;
    }

    public String getBizAppNumber() {
        return bizAppNumber;
    }
}
