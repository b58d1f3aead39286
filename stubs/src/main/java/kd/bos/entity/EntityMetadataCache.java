/*
 * Stand-in for the platform's EntityMetadataCache: entity types built from the module's schema,
 * metadata.properties, whose lines name each reference field's target (entity.field=target).
 */
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Builds each entity's type once, from the schema keys that begin with its name and a dot, then
 * caches it.
 */
public class EntityMetadataCache {

    private static final Properties SCHEMA = new Properties();
    private static final Map<String, MainEntityType> TYPES = new HashMap<>();

    static {
        try (InputStream in = EntityMetadataCache.class.getResourceAsStream("/metadata.properties")) {
            SCHEMA.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static MainEntityType getDataEntityType(String entity) {
        return TYPES.computeIfAbsent(entity, name -> {
            Map<String, String> references = new HashMap<>();
            for (String key : SCHEMA.stringPropertyNames()) {
                if (key.startsWith(name + ".")) {
                    references.put(key.substring(name.length() + 1), SCHEMA.getProperty(key));
                }
            }
            return new MainEntityType(name, references);
        });
    }
}
