/* Stand-in for the maker's persistence framework class com.adventnet.persistence.ConfigurationParser: writes persistence configuration values to the file PersistenceInitializer reads them from. */
package com.adventnet.persistence;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class ConfigurationParser {
    private final String configurationFile;

    public ConfigurationParser(String configurationFile) {
        this.configurationFile = configurationFile;
    }

    /** Sets the given configuration names to their values (the other arguments carry nothing this layer keeps). */
    public static synchronized void writeExtendedPersistenceConfFile(Map configurations, Map properties, Map extra, List list) throws IOException {
        File file = PersistenceInitializer.configurationFile();
        Properties props = new Properties();
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                props.loadFromXML(in);
            }
        }
        for (Object e : configurations.entrySet()) {
            Map.Entry<?, ?> entry = (Map.Entry<?, ?>) e;
            props.setProperty(entry.getKey().toString(), String.valueOf(entry.getValue()));
        }
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            props.storeToXML(out, "persistence configurations");
        }
    }
}
