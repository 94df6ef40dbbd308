/*
 * Supplies the password that protects database backup archives. The context-aware getPassword uses
 * a password carried by the backup or restore parameters when there is one. Otherwise it falls
 * back to the static getPassword, which decrypts the value stored under ADSBackupArchivePassword
 * in the persistence configuration. On first use, with no stored value, it generates a random UUID
 * string, stores it encrypted through setPassword and returns it. Encryption and decryption both
 * go through the AES-256 helper, so only ciphertext is written to the configuration.
 */
package com.calvodex.rmp.util.backupdb;

import com.adventnet.db.adapter.BackupDBParams;
import com.adventnet.db.adapter.RestoreDBParams;
import com.adventnet.persistence.ConfigurationParser;
import com.adventnet.persistence.PersistenceInitializer;
import com.zoho.framework.utils.crypto.EnDecryptAES256Impl;
import com.zoho.mickey.exception.PasswordException;

import java.util.HashMap;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BackupPasswordProvider extends com.zoho.mickey.crypto.BackupPasswordProvider {

    private static Logger logger = Logger.getLogger(BackupPasswordProvider.class.getName());

    @Override
    public String getPassword(Object context) throws PasswordException {
        // Backup and restore parameters may each carry their own archive password, and the
        // configured password is used only when that is null; an empty string is returned as it
        // is, because only null is checked.
        if(context instanceof BackupDBParams){
            BackupDBParams backupDBParams = (BackupDBParams) context;
            return backupDBParams.archivePassword != null ? backupDBParams.archivePassword : getPassword();
        }else if(context instanceof RestoreDBParams){
            RestoreDBParams restoreDBParams = (RestoreDBParams) context;
            return restoreDBParams.getArchivePassword() != null ? restoreDBParams.getArchivePassword() : getPassword();
        }else if(context == null){
            // A null context is rejected here first, so the unknown-context message can call
            // getClass without failing.
            throw new PasswordException("Context should not be empty");
        }else{
            throw new PasswordException("Unknown context ["+context.getClass()+"] provided");
        }
    }

    /**
     * Once a password is stored, each call returns the same password by decrypting it. The first
     * call with no stored value creates and saves a password. If saving fails, an
     * IllegalStateException is thrown, so an unsaved password is not handed out.
     */
    public static String getPassword(){
        String cipherText = PersistenceInitializer.getConfigurationValue("ADSBackupArchivePassword");
        if(cipherText!=null && !cipherText.isEmpty()){
                return getPlainText(cipherText);
        }
        String plainText = getUniquePassword();
        if (!setPassword(plainText)) {
            throw new IllegalStateException("Unable to store backup archive password in configuration file");
        }
        return plainText;
    }

    private static String getUniquePassword() {
        return UUID.randomUUID().toString();
    }

    private static String getPlainText(String cipherText)
    {
        EnDecryptAES256Impl enDecrypt = new EnDecryptAES256Impl();
        return enDecrypt.decrypt(cipherText);
    }


    /**
     * Sets the password in configuration file.
     * @param plainText
     * @return file saved or error.
     */
    public static boolean setPassword(String plainText) {
        // Returns false for null or empty input without writing anything; otherwise it returns
        // true unless writing the configuration file or reloading it throws.
        boolean isSuccess = false;
        if (plainText != null && !plainText.isEmpty()) {
            isSuccess = true;
            EnDecryptAES256Impl enDecrypt = new EnDecryptAES256Impl();
            String cipherText = enDecrypt.encrypt(plainText);
            try {
                HashMap<String,String> confNameVsValue = new HashMap<String,String >();
                confNameVsValue.put("ADSBackupArchivePassword", cipherText);
                ConfigurationParser.writeExtendedPersistenceConfFile(confNameVsValue,null,null,null);
                // Reloading makes the new ciphertext visible to the next getConfigurationValue
                // call in getPassword.
                PersistenceInitializer.loadPersistenceConfigurations();
            } catch (Exception ex) {
                isSuccess = false;
                logger.log(Level.INFO, "", ex);
            }
        }
        return isSuccess;
    }
}
