/* Stand-in for Aspose.Email's message store of a PST (commercial library, not on Maven Central): the
 * store-wide properties of the stand-in PersonalStorage. Its password is, as in a PST, only the CRC-32
 * of the password text (PR_PST_PASSWORD, 0x67FF0003); it is kept in store.properties beside the
 * messages and protects nothing by itself. */
package com.aspose.email;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Properties;
import java.util.zip.CRC32;

public class MessageStore {

    static final long PASSWORD_TAG = 0x67FF0003L;

    private final File file;
    private final MapiPropertyCollection properties = new MapiPropertyCollection();

    MessageStore(File file) {
        this.file = file;
        if (file.isFile()) {
            Properties saved = new Properties();
            try (InputStream in = new FileInputStream(file)) {
                saved.load(in);
            } catch (IOException e) {
                throw new UncheckedIOException("Cannot read " + file, e);
            }
            if (saved.getProperty("password.crc32") != null) {
                setPasswordHash(Long.parseLong(saved.getProperty("password.crc32")));
            }
        }
    }

    public MapiPropertyCollection getProperties() {
        return properties;
    }

    /** Sets the store password; null or empty removes it. */
    public void changePassword(String password) {
        long hash = 0;
        if (password != null && !password.isEmpty()) {
            CRC32 crc = new CRC32();
            crc.update(password.getBytes());
            hash = crc.getValue();
        }
        setPasswordHash(hash);
        Properties saved = new Properties();
        saved.setProperty("password.crc32", String.valueOf(hash));
        try (OutputStream out = new FileOutputStream(file)) {
            saved.store(out, "PST stand-in store properties");
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot write " + file, e);
        }
    }

    private void setPasswordHash(long hash) {
        byte[] data = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt((int) hash).array();
        properties.put(PASSWORD_TAG, new MapiProperty(PASSWORD_TAG, data));
    }
}
