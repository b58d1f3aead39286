/*
 * Stand-in for the platform's MainEntityType: an entity's name and its reference fields.
 */
package kd.bos.entity;

import java.util.Map;

public class MainEntityType {

    private final String name;
    private final Map<String, String> references;

    public MainEntityType(String name, Map<String, String> references) {
        this.name = name;
        this.references = references;
    }

    public String getName() {
        return name;
    }

    /**
     * @return each reference field with the entity it points at
     */
    public Map<String, String> getReferences() {
        return references;
    }
}
