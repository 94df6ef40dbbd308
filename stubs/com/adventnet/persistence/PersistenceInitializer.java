/* Stand-in for the maker's persistence framework class com.adventnet.persistence.PersistenceInitializer: the database connection settings (conf/database_params.properties on the classpath, each key overridable by the system property db.<key>) and the persistence configuration values (conf/customer-config.xml under the product home, a properties file in XML). */
package com.adventnet.persistence;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

public class PersistenceInitializer {
    static final String DB_PARAMS = "conf/database_params.properties";
    private static Properties configurations;

    public static String getDBParamsFilePath() {
        URL url = PersistenceInitializer.class.getClassLoader().getResource(DB_PARAMS);
        return url != null && "file".equals(url.getProtocol()) ? new File(url.getPath()).getPath() : DB_PARAMS;
    }

    /** The settings in the given file (or, when there is no such file, in the classpath resource of that name). */
    public static Properties getDBProps(String path) throws IOException {
        Properties props = new Properties();
        File file = new File(path);
        try (InputStream in = file.isFile() ? new FileInputStream(file) : PersistenceInitializer.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                throw new IOException("No database settings at " + path);
            }
            props.load(in);
        }
        return props;
    }

    /** The connection settings in use: url, username, password. */
    public static Properties getDefaultDBProps() {
        Properties props = new Properties();
        try {
            props.putAll(getDBProps(DB_PARAMS));
        } catch (IOException e) {
            props.setProperty("url", "jdbc:postgresql://localhost:5432/rmpdb");
            props.setProperty("username", "postgres");
        }
        for (String key : new String[] {"url", "username", "password"}) {
            String value = System.getProperty("db." + key);
            if (value != null) {
                props.setProperty(key, value);
            }
        }
        return props;
    }

    static File configurationFile() {
        String home = System.getProperty("server.home", System.getProperty("user.dir"));
        return new File(home, "conf" + File.separator + "customer-config.xml");
    }

    public static synchronized void loadPersistenceConfigurations() throws IOException {
        Properties props = new Properties();
        File file = configurationFile();
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                props.loadFromXML(in);
            }
        }
        configurations = props;
    }

    public static synchronized String getConfigurationValue(String name) {
        if (configurations == null) {
            try {
                loadPersistenceConfigurations();
            } catch (IOException e) {
                return null;
            }
        }
        return configurations.getProperty(name);
    }
}
