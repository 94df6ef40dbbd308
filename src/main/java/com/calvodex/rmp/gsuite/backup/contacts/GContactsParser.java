/*
 * Turns one People API Person into backup data. The serialized person, and at most one primary
 * photo, are written through StorageManagedNative, and a search document describing the contact is
 * indexed through the collector's dumper. initializeBatch resets the success flag and failure
 * message. parseContact catches its exceptions and records them in that flag and message instead
 * of throwing, and the caller reads both after the batch. In incremental mode, a deleted contact
 * produces only a tombstone document. Live contacts record previous-to-current resource name pairs
 * in contactsToBeUpdated, which the caller applies and clears.
 */
package com.calvodex.rmp.gsuite.backup.contacts;

import com.google.api.client.http.HttpResponse;
import com.google.api.client.util.DateTime;
import com.google.api.services.people.v1.model.Address;
import com.google.api.services.people.v1.model.Birthday;
import com.google.api.services.people.v1.model.ContactGroupMembership;
import com.google.api.services.people.v1.model.EmailAddress;
import com.google.api.services.people.v1.model.Membership;
import com.google.api.services.people.v1.model.Name;
import com.google.api.services.people.v1.model.Organization;
import com.google.api.services.people.v1.model.Person;
import com.google.api.services.people.v1.model.PhoneNumber;
import com.google.api.services.people.v1.model.Photo;
import com.google.api.services.people.v1.model.Source;
import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.gsuite.util.GESDumper;
import com.calvodex.rmp.gsuite.util.GRequestUtil;
import com.calvodex.rmp.gsuite.util.GUtil;
import com.calvodex.rmp.jni.StorageManagedNative;
import com.calvodex.rmp.util.collection.CollectionUtil;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class GContactsParser {

    private final GContactsBackupThread contactsBackupThread;
    /**
     * Set false only by an exception caught in parseContact and set true again only by
     * initializeBatch, so one failing contact marks the whole batch failed.
     */
    private boolean batchSuccessful = true;
    /**
     * Keeps only the latest failure of the batch, because each caught exception overwrites the one
     * before.
     */
    private String failureMessage = null;
    // previous resource name -> current resource name, for contacts whose resource name changed
    private final HashMap<String, String> contactsToBeUpdated = CollectionUtil.newHashMapWithExpectedSize(500);

    GContactsParser(GContactsBackupThread contactsBackupThread) {
        this.contactsBackupThread = contactsBackupThread;
    }

    void initializeBatch() {
        this.batchSuccessful = true;
        this.failureMessage = null;
    }

    boolean isBatchSuccessful() {
        return batchSuccessful;
    }

    String getFailureMessage() {
        return failureMessage;
    }

    /**
     * Returns without doing anything for a null person or when retentionCheck returns true.
     * Otherwise it writes the content, indexes the document and counts one successful item of the
     * serialized size.
     */
    void parseContact(Person person, boolean isIncremental){
        // Declared outside the try so the finally block can disconnect a photo response even when
        // an exception cuts the photo branch short.
        HttpResponse response = null;
        try {
            if(person == null || contactsBackupThread.retentionCheck(person)){
                return;
            }

            long backupIdentifier = contactsBackupThread.backupCollector.getBackupIdentifier();
            GESDumper mailboxContentDumper = contactsBackupThread.backupCollector.getMailboxContentDumper();
            HashMap<String, Object> source = new HashMap<>();

            String currentResourceName = person.getResourceName();
            source.put("id", currentResourceName);
            source.put("user_unique_id", contactsBackupThread.userBackupThread.getUserUniqueId());
            source.put("type", "contact");
            source.put("backup_identifier", backupIdentifier);

            if (isIncremental) {
                // getDeleted returns a Boolean, so both null checks come before it is unboxed.
                if (person.getMetadata() != null && person.getMetadata().getDeleted() != null && person.getMetadata().getDeleted()) {
                    source.put("last_modified_time", getLastModified(person));
                    source.put("etag", person.getEtag());
                    source.put("is_deleted",true);
                    // The low bit holds the live flag and the upper bits hold the backup
                    // identifier. For example, identifier 5 gives 10 here for a deletion and 11
                    // for a live contact further down.
                    source.put("deletion_indicator_flag", backupIdentifier << 1 | 0);
                    // The tombstone carries no file path or contact fields, and returning here
                    // skips the storage write completely.
                    mailboxContentDumper.indexDocument(new ESIndexer.Document(mailboxContentDumper.getIndexName(), "_doc", true).setSource(source), contactsBackupThread.userBackupThread.indexedDocsCountContent);
                    return;
                } else {
                    if (person.getMetadata() != null && person.getMetadata().getPreviousResourceNames() != null) {
                        for(String previousName : person.getMetadata().getPreviousResourceNames()) {
                            // A name equal to the current one is skipped, so the map never sends a
                            // resource name to itself. Repeated previous names just overwrite
                            // their entry.
                            if(!previousName.equals(currentResourceName)) {
                                contactsToBeUpdated.put(previousName, currentResourceName);
                            }
                        }
                    }
                }
            }

            // The bytes use the platform default charset. Their count later becomes the document's
            // size field.
            byte[] personContent = person.toString().getBytes();
            // The content is Base64-encoded and written under backupPath with the collector's
            // secret key. A result containing errorMessage is logged and terminates the thread,
            // and this contact is not indexed.
            JSONObject writeResult = StorageManagedNative.writeData(contactsBackupThread.backupCollector.getRepositoryId(), contactsBackupThread.backupPath, Base64.getEncoder().encodeToString(personContent), contactsBackupThread.backupCollector.getSecretKey());
            if(writeResult.has("errorMessage")) {
                GUtil.getLogger().logMessage("severe", contactsBackupThread + " Error while writing backup data - " + writeResult.get("errorMessage"));
                contactsBackupThread.terminate("rmp.gsuite.backup.failure_message.failed_to_write");
                return;
            }
            // FILE_PATH and PATH_ID from the write result point to the stored copy.
            source.put("file_path", writeResult.getString("FILE_PATH"));
            source.put("path_id", writeResult.getLong("PATH_ID"));

            if (person.getPhotos() != null) {
                for(Photo photo : person.getPhotos()) {
                    // Only the first primary photo is handled. If that photo is flagged default,
                    // the loop ends with nothing downloaded.
                    if(photo.getMetadata().getPrimary() != null && photo.getMetadata().getPrimary()) {
                        if (photo.getDefault() != null && photo.getDefault()) {
                            break;
                        }
                        response = GRequestUtil.execute(contactsBackupThread.service.getRequestFactory(), photo.getUrl(), contactsBackupThread.userBackupThread.errorHandler);
                        // On a non-success status no photo fields are set. The loop still ends
                        // after disconnecting.
                        if (response.isSuccessStatusCode()) {
                            byte[] photoBytes = IOUtils.toByteArray(response.getContent());
                            writeResult = StorageManagedNative.writeData(contactsBackupThread.backupCollector.getRepositoryId(), contactsBackupThread.photoBackupPath, Base64.getEncoder().encodeToString(photoBytes), contactsBackupThread.backupCollector.getSecretKey());
                            // A failed photo write is only logged. The contact is still indexed,
                            // just without photo or attachments fields.
                            if (writeResult.has("errorMessage")) {
                                GUtil.getLogger().logMessage("severe", contactsBackupThread + " Error while writing backup data - " + writeResult.get("errorMessage"));
                            } else {
                                HashMap<String, Object> photoDetails = new HashMap<>();
                                photoDetails.put("file_path", writeResult.getString("FILE_PATH"));
                                photoDetails.put("path_id", writeResult.getLong("PATH_ID"));
                                source.put("photo", photoDetails);

                                // Copied so the attachments entry can get a title without that
                                // title appearing in the photo field.
                                photoDetails = new HashMap<>(photoDetails);
                                String[] temp = photo.getUrl().substring(photo.getUrl().indexOf('?') == -1 ? 0 : photo.getUrl().indexOf('?')).split("/");
                                photoDetails.put("title", temp[temp.length - 1]);

                                ArrayList<HashMap<String, Object>> attachments = new ArrayList<>(1);
                                attachments.add(photoDetails);
                                source.put("attachments", attachments);
                            }
                        }
                        GRequestUtil.disconnectResponse(response);
                        break;
                    }
                }
            }

            // Live contacts get the same timestamp, etag and flag fields as tombstones, but with
            // is_deleted false and the flag's low bit set.
            source.put("last_modified_time", getLastModified(person));
            source.put("etag", person.getEtag());
            source.put("is_deleted", false);
            source.put("deletion_indicator_flag", backupIdentifier << 1 | 1);

            if (person.getNames() != null) {
                ArrayList<String> names = new ArrayList<>(person.getNames().size());
                for (Name name : person.getNames()) {
                    // Primary entries are inserted at index 0 so a primary value comes first. With
                    // several primaries, the last one seen ends up first: primaries A then B give
                    // [B, A, …].
                    if (name.getMetadata().getPrimary() != null && name.getMetadata().getPrimary()) {
                        names.add(0, name.getDisplayName());
                    } else {
                        names.add(name.getDisplayName());
                    }
                }
                // Empty lists are left out, so a missing field means there are no values rather
                // than an empty array.
                if (names.size() > 0) {
                    source.put("name", names);
                }
            }
            if (person.getEmailAddresses() != null) {
                ArrayList<HashMap<String, Object>> emailAddresses = new ArrayList<>(person.getEmailAddresses().size());
                for (EmailAddress emailAddress : person.getEmailAddresses()) {
                    HashMap<String, Object> emailAddressMap = new HashMap<>();
                    emailAddressMap.put("type", emailAddress.getType());
                    emailAddressMap.put("value", emailAddress.getValue());
                    // Uses the same primary-first ordering as names. The type and value are copied
                    // as they are, even when null.
                    if (emailAddress.getMetadata().getPrimary() != null && emailAddress.getMetadata().getPrimary()) {
                        emailAddresses.add(0, emailAddressMap);
                    } else {
                        emailAddresses.add(emailAddressMap);
                    }
                }
                if (emailAddresses.size() > 0) {
                    source.put("email_address", emailAddresses);
                }
            }
            if (person.getPhoneNumbers() != null) {
                ArrayList<HashMap<String, Object>> phoneNumbers = new ArrayList<>(person.getPhoneNumbers().size());
                for (PhoneNumber phoneNumber : person.getPhoneNumbers()) {
                    HashMap<String, Object> phoneNumberMap = new HashMap<>();
                    phoneNumberMap.put("type", phoneNumber.getType());
                    phoneNumberMap.put("value", phoneNumber.getValue());
                    // Phone numbers follow the same primary-first ordering.
                    if (phoneNumber.getMetadata().getPrimary() != null && phoneNumber.getMetadata().getPrimary()) {
                        phoneNumbers.add(0, phoneNumberMap);
                    } else {
                        phoneNumbers.add(phoneNumberMap);
                    }
                }
                if (phoneNumbers.size() > 0) {
                    source.put("phone", phoneNumbers);
                }
            }
            if (person.getAddresses() != null) {
                ArrayList<HashMap<String, Object>> addresses = new ArrayList<>(person.getAddresses().size());
                for (Address address : person.getAddresses()) {
                    HashMap<String, Object> addressMap = new HashMap<>();
                    addressMap.put("type", address.getType());
                    addressMap.put("value", address.getFormattedValue());
                    // The formatted value is stored as the address value, and the same
                    // primary-first ordering applies.
                    if (address.getMetadata().getPrimary() != null && address.getMetadata().getPrimary()) {
                        addresses.add(0, addressMap);
                    } else {
                        addresses.add(addressMap);
                    }
                }
                if (addresses.size() > 0) {
                    source.put("address", addresses);
                }
            }
            if (person.getBirthdays() != null) {
                ArrayList<HashMap<String, Object>> birthdays = new ArrayList<>(person.getBirthdays().size());
                for (Birthday birthday : person.getBirthdays()) {
                    HashMap<String, Object> birthdayMap = new HashMap<>();
                    // A birthday without a structured date keeps only its text entry.
                    if (birthday.getDate() != null) {
                        birthdayMap.put("day", birthday.getDate().getDay());
                        birthdayMap.put("month", birthday.getDate().getMonth());
                        birthdayMap.put("year", birthday.getDate().getYear());
                    }
                    birthdayMap.put("text", birthday.getText());
                    if (birthday.getMetadata().getPrimary() != null && birthday.getMetadata().getPrimary()) {
                        birthdays.add(0, birthdayMap);
                    } else {
                        birthdays.add(birthdayMap);
                    }
                }
                if (birthdays.size() > 0) {
                    source.put("birthday", birthdays);
                }
            }
            if (person.getOrganizations() != null) {
                ArrayList<HashMap<String, Object>> organizations = new ArrayList<>(person.getOrganizations().size());
                for (Organization organization : person.getOrganizations()) {
                    HashMap<String, Object> organizationMap = new HashMap<>();
                    organizationMap.put("type", organization.getType());
                    organizationMap.put("title", organization.getTitle());
                    organizationMap.put("department", organization.getDepartment());
                    organizationMap.put("name", organization.getName());
                    organizationMap.put("location", organization.getLocation());
                    // Start and end dates are added only when the API provides them, each as a
                    // day, month and year map.
                    if (organization.getStartDate() != null) {
                        HashMap<String, Object> date = new HashMap<>();
                        date.put("day", organization.getStartDate().getDay());
                        date.put("month", organization.getStartDate().getMonth());
                        date.put("year", organization.getStartDate().getYear());
                        organizationMap.put("start_date", date);
                    }
                    if (organization.getEndDate() != null) {
                        HashMap<String, Object> date = new HashMap<>();
                        date.put("day", organization.getEndDate().getDay());
                        date.put("month", organization.getEndDate().getMonth());
                        date.put("year", organization.getEndDate().getYear());
                        organizationMap.put("end_date", date);
                    }
                    if (organization.getMetadata().getPrimary() != null && organization.getMetadata().getPrimary()) {
                        organizations.add(0, organizationMap);
                    } else {
                        organizations.add(organizationMap);
                    }
                }
                if (organizations.size() > 0) {
                    source.put("organization", organizations);
                }
            }
            if (person.getMemberships() != null) {
                ArrayList<String> labelIds = new ArrayList<>(person.getMemberships().size());
                for (Membership membership : person.getMemberships()) {
                    ContactGroupMembership contactGroupMembership = membership.getContactGroupMembership();
                    // Memberships without a ContactGroupMembership are skipped, so only contact
                    // group resource names are collected as labels.
                    if (contactGroupMembership != null) {
                        labelIds.add(contactGroupMembership.getContactGroupResourceName());
                    }
                }
                if (labelIds.size() > 0) {
                    source.put("label_ids", labelIds);
                }
            }
            // The size counts only the serialized person, not the photo bytes.
            source.put("size", personContent.length);

            mailboxContentDumper.indexDocument(new ESIndexer.Document(mailboxContentDumper.getIndexName(), "_doc", true).setSource(source), contactsBackupThread.userBackupThread.indexedDocsCountContent);

            contactsBackupThread.setSuccessfulItemsCount(1L);
            // The cast unboxes the Integer stored in size just above.
            contactsBackupThread.setSuccessfulItemsSize((int) source.get("size"));
        } catch (Exception e) {
            GUtil.getLogger().logExceptionStackTrace(contactsBackupThread, e);
            // Any exception whose text contains "500 Internal Server Error", in any letter case,
            // is reduced to that phrase. Other exceptions keep their full toString.
            this.failureMessage = StringUtils.containsIgnoreCase(e.toString(), "500 Internal Server Error") ? "500 Internal Server Error" : e.toString();
            batchSuccessful = false;
        } finally {
            // Runs on every path, including the early returns and caught exceptions.
            GRequestUtil.disconnectResponse(response);
        }
    }

    HashMap<String, String> getContactsToBeUpdated() {
        return contactsToBeUpdated;
    }

    /**
     * Returns the latest parsable updateTime among the metadata sources, in epoch milliseconds.
     * Sources whose time fails to parse are ignored, and 0 is returned when none parse.
     */
    public static long getLastModified(Person person) {
        long lastModifiedTime = 0;
        for(Source source : person.getMetadata().getSources()) {
            try {
                long temp = DateTime.parseRfc3339(source.getUpdateTime()).getValue();
                if(temp > lastModifiedTime) {
                    lastModifiedTime = temp;
                }
            } catch (Exception ignored) {
            }
        }
        return lastModifiedTime;
    }

    /**
     * Returns true at the first membership whose contact group resource name equals the given one.
     * A null person, null memberships or null group name give false.
     */
    public static boolean isInContactGroup(Person person, String contactGroupResourceName) {
        if(person != null && person.getMemberships() != null && contactGroupResourceName != null) {
            for(Membership membership : person.getMemberships()) {
                ContactGroupMembership contactGroupMembership = membership.getContactGroupMembership();
                if(contactGroupMembership != null && contactGroupResourceName.equals(contactGroupMembership.getContactGroupResourceName())) {
                    return true;
                }
            }
        }
        return false;
    }
}
