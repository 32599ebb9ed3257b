// Stand-in for Bukkit's FileConfiguration: a YAML file read with SnakeYAML, looked up by dotted
// paths.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/**
 * Walks the loaded YAML tree by dot-separated keys; any missing step gives the default.
 */
public class FileConfiguration {

    private final Object root;

    private FileConfiguration(Object root) {
        this.root = root;
    }

    /**
     * A missing file gives an empty configuration, so every lookup returns its default.
     */
    public static FileConfiguration load(File file) {
        if (!file.exists()) return new FileConfiguration(null);
        try (Reader reader = Files.newBufferedReader(file.toPath())) {
            return new FileConfiguration(new Yaml().load(reader));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private Object get(String path) {
        Object node = root;
        for (String key : path.split("\\.")) {
            if (!(node instanceof Map<?, ?> map)) return null;
            node = map.get(key);
        }
        return node;
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number number ? number.intValue() : def;
    }

    public double getDouble(String path, double def) {
        return get(path) instanceof Number number ? number.doubleValue() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean bool ? bool : def;
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value != null ? value.toString() : def;
    }

    public List<String> getStringList(String path) {
        List<String> strings = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            // Every item becomes its String.valueOf, nulls and maps included; Bukkit keeps only
            // strings and primitive wrappers.
            list.forEach(item -> strings.add(String.valueOf(item)));
        }
        return strings;
    }
}
