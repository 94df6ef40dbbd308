/*
 * Generates a 16-character random value of letters and digits and writes it as the ECTag entry of
 * the extended persistence configuration; main reads server.home into serverHome and runs this
 * step. The class can also rotate the PostgreSQL superuser password: a batch script changes it
 * first, and database_params.conf is rewritten only after the script exits with code 0. Both
 * password methods build their paths from serverHome, so main must have set it before they run.
 */
package com.calvodex.rmp.security;

import com.adventnet.persistence.ConfigurationParser;
import com.adventnet.persistence.PersistenceUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.security.SecureRandom;
import java.util.HashMap;

public class SecureDatabase {

    private static final String ALPHA_NUMERIC_STRING = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static int length = 16;
    private static String serverHome;

    public static void main(String[] args) {

        System.out.println("SecureDatabase started");
        serverHome = System.getProperty("server.home");

        generateRandomEcTagValue();

        System.out.println("SecureDatabase completed");
    }

    /**
     * Writes a random ECTag value to the extended persistence configuration,
     * unless customer-config.xml already exists.
     */
    private static void generateRandomEcTagValue() {

        System.out.println("generateRandomEcTagValue started");

        try {
            String defaultPath = System.getProperty("server.home") + File.separator + "conf" + File.separator + "customer-config.xml";
            // When customer-config.xml exists, nothing is generated or written; a new ECTag comes
            // only from its absence.
            if (new File(defaultPath).exists()) {
                System.out.println("customer-config.xml already exists");
            } else {

                HashMap<String, String> confNameVsValue = new HashMap<>();
                StringBuilder contents = new StringBuilder();
                SecureRandom random = new SecureRandom();
                // Each of the 16 passes appends one character picked by a SecureRandom index into
                // ALPHA_NUMERIC_STRING.
                for (int i = 0; i < length; i++) {
                    int character = random.nextInt(ALPHA_NUMERIC_STRING.length() - 1);
                    contents.append(ALPHA_NUMERIC_STRING.charAt(character));
                }
                String ecTag = contents.toString();
                confNameVsValue.put("ECTag", ecTag);
                // The map carries the single ECTag entry; any failure is caught below and only its
                // stack trace printed, so main still reports completion.
                ConfigurationParser.writeExtendedPersistenceConfFile(confNameVsValue, null, null, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        System.out.println("generateRandomEcTagValue completed");
    }

    /**
     * Changes the PostgreSQL superuser password through changeDBPassword.bat
     * and stores the new password in the db params file on success.
     */
    private static void changePasswordInDb() {
        try {
            String changeDBPasswordBat = serverHome + File.separator + "bin" + File.separator + "changeDBPassword.bat";
            String newPassword = PersistenceUtil.generateRandomPassword();

            // The script gets the postgres user, the default password as the current one and the
            // generated password as the new one, each as a separate argument.
            ProcessBuilder processBuilder = new ProcessBuilder(changeDBPasswordBat, "-U", "postgres", "-p", "<DEFAULT_DB_PASSWORD>", "-P", newPassword);
            Process process = processBuilder.start();

            // waitFor blocks until the script ends, so the exit code checked is the script's final
            // result.
            if (process.waitFor() == 0) {
                System.out.println("Super User Password Changed");
                changeSuperUserPWDinFile(newPassword);
            } else {
                System.out.println("Super User Password Not Changed");
            }
        } catch (Exception ex) {
            System.out.println("Exception occurred while changing the password: " + ex.getMessage());
        }
    }

    /**
     * Replaces the default superuser password line in database_params.conf.
     *
     * @param newPassword the password to write
     */
    private static void changeSuperUserPWDinFile(String newPassword) {

        String dbParamsFilePath = serverHome + File.separator + "conf" + File.separator + "database_params.conf";
        StringBuilder fileString = new StringBuilder();
        String line;

        // Every line is buffered with a "\n" ending, whatever line endings the file had.
        try (FileReader fileReader = new FileReader(dbParamsFilePath); BufferedReader bufferedReader = new BufferedReader(fileReader);) {
            while ((line = bufferedReader.readLine()) != null) {
                // The comparison trims and ignores case, so indented or differently cased forms of
                // the default entry also match; the replacement is written without the original
                // indentation.
                if (line.trim().equalsIgnoreCase("superuser_pass=<DEFAULT_DB_PASSWORD>")) {
                    line = "superuser_pass=" + newPassword;
                }
                fileString.append(line).append("\n");
            }
        } catch (Exception ex) {
            System.out.println("Exception in reading DB params file: " + ex);
        }

        // FileWriter truncates the file and writes the buffered contents back in one call.
        try (FileWriter fileWriter = new FileWriter(dbParamsFilePath)) {
            fileWriter.write(fileString.toString());
        } catch (Exception ex) {
            System.out.println("Exception in writing DB params file: " + ex);
        }

    }

}
