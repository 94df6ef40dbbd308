/* Stand-in for the maker's usage-tracking library class com.me.tools.zcutil.METrack (not served by
 * any registry). The real library uploads usage records to the maker's collection service; this
 * stand-in sends nothing anywhere. It runs the product's ZCDataHandler on a schedule as the library
 * would, and keeps each record it would have sent on this machine, one JSON line per record, in
 * <home>/metrack/records.log. Whether tracking is on is kept in <home>/metrack/metrack.properties. */
package com.me.tools.zcutil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class METrack implements Runnable {

    private static final Logger LOGGER = Logger.getLogger(METrack.class.getName());
    /** The collector run when the settings in <conf>/metrack.properties name no other ("handler"). */
    private static final String DEFAULT_HANDLER = "com.calvodex.rmp.metracker.METrackScheduler";
    private static final long FIRST_RUN_DELAY = 5 * 60 * 1000L;
    private static final long RUN_INTERVAL = 24 * 60 * 60 * 1000L;
    private static final Object LOCK = new Object();

    private static File dataDir = new File(System.getProperty("server.home", "."), "metrack");
    private static boolean stopped;

    private final String confDir;
    private final String productName;

    public METrack(String confDir, String homeDir, String productName, Properties proxyProps) {
        this.confDir = confDir;
        this.productName = productName;
        synchronized (LOCK) {
            dataDir = new File(homeDir, "metrack");
            stopped = false;
        }
    }

    /** Runs the product's collector five minutes after the start and then once a day, while
     *  tracking is on, until shutdown. */
    @Override
    public void run() {
        long delay = FIRST_RUN_DELAY;
        while (true) {
            synchronized (LOCK) {
                long until = System.currentTimeMillis() + delay;
                while (!stopped && System.currentTimeMillis() < until) {
                    try {
                        LOCK.wait(Math.max(1, until - System.currentTimeMillis()));
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                if (stopped) {
                    return;
                }
            }
            delay = RUN_INTERVAL;
            if (isEnable()) {
                try {
                    ZCDataHandler handler = (ZCDataHandler) Class.forName(handlerClass()).getDeclaredConstructor().newInstance();
                    handler.uploadData();
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "METrack: usage collector of " + productName + " failed", e);
                }
            }
        }
    }

    private String handlerClass() {
        Properties conf = load(new File(confDir, "metrack.properties"));
        return conf.getProperty("handler", DEFAULT_HANDLER);
    }

    public static void shutdown() {
        synchronized (LOCK) {
            stopped = true;
            LOCK.notifyAll();
        }
    }

    public static boolean isEnable() {
        synchronized (LOCK) {
            return Boolean.parseBoolean(load(settingsFile()).getProperty("enabled", "true"));
        }
    }

    public static void enable() throws Exception {
        setEnabled(true);
    }

    public static void disable() throws Exception {
        setEnabled(false);
    }

    /**
     * Keeps the record of form formName on this machine and answers "success"; nothing is sent, so
     * proxyProps is not used. While tracking is off nothing is kept and the answer is null.
     */
    public static String updateRecord(Properties data, String formName, Properties proxyProps) throws Exception {
        synchronized (LOCK) {
            if (!isEnable()) {
                return null;
            }
            JSONObject record = new JSONObject();
            record.put("form", formName);
            record.put("time", System.currentTimeMillis());
            record.put("data", data == null ? new JSONObject() : new JSONObject(data));
            dataDir.mkdirs();
            try (Writer writer = new FileWriter(new File(dataDir, "records.log"), StandardCharsets.UTF_8, true)) {
                writer.write(record.toString());
                writer.write(System.lineSeparator());
            }
            return "success";
        }
    }

    private static void setEnabled(boolean enabled) throws Exception {
        synchronized (LOCK) {
            Properties settings = load(settingsFile());
            settings.setProperty("enabled", String.valueOf(enabled));
            dataDir.mkdirs();
            try (OutputStream out = new FileOutputStream(settingsFile())) {
                settings.store(out, "usage tracking");
            }
        }
    }

    private static File settingsFile() {
        return new File(dataDir, "metrack.properties");
    }

    private static Properties load(File file) {
        Properties properties = new Properties();
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "METrack: cannot read " + file, e);
            }
        }
        return properties;
    }
}
