/*
 * Finds and repairs cases where one Office 365 account has a live row and one or more deleted rows
 * in RMPO365Mailboxes with the same primary SMTP address and mailbox type. findAndPrintDuplicates
 * only reports such groups to the log. removeDuplicates exchanges details so that the row with the
 * lowest MAILBOX_ID becomes live, unmanages the other rows of the group, and puts the revived rows
 * back on the automatic backup schedule. Both methods hold the account lock for the whole scan.
 * The other two methods handle backup schedules: one drops backup objects of unshowable mailbox
 * types across all accounts, and the other adds every live, showable mailbox of an account to the
 * schedule named in its automation settings.
 */
package com.calvodex.rmp.office365;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.me.util.JSONArrayUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.office365.backup.O365BackupServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoveDuplicates {
	
	/**
	 * Snapshot of one RMPO365Mailboxes row, built from the row's JSON form. The duplicates list is
	 * filled only by findAndPrintDuplicates, and only for live mailboxes.
	 */
	private static class Mailbox {
		private final long mailbox_id;
		private final String display_name;
		private final String primary_smtp_address;
		private final String guid;
		private final int mailbox_type;
		private final boolean is_deleted;
		private final String associated_site_url;

		private final ArrayList<Mailbox> duplicates = new ArrayList<>();

		/**
		 * getLong, getString, getInt and getBoolean throw JSONException when a key is missing,
		 * which aborts the caller's whole scan. guid and associated_site_url are optional and
		 * become null when absent.
		 */
		Mailbox(JSONObject mailboxDetails) throws JSONException {
			this.mailbox_id = mailboxDetails.getLong("mailbox_id");
			this.display_name = mailboxDetails.getString("display_name");
			this.primary_smtp_address = mailboxDetails.getString("primary_smtp_address");
			this.guid = mailboxDetails.optString("guid", null);
			this.mailbox_type = mailboxDetails.getInt("mailbox_type");
			this.is_deleted = mailboxDetails.getBoolean("is_deleted");
			this.associated_site_url = mailboxDetails.optString("associated_site_url", null);
		}
	}


	/**
	 * Reports only: it reads the database and writes one log message without changing any row. It
	 * runs one query for the live set plus one more query per live mailbox.
	 */
	public static void findAndPrintDuplicates(long o365AccountId) {
		LogWriter.office365.info("API called: findAndPrintDuplicates() " + o365AccountId);

		try {
			O365Account o365Account = O365AccountManager.getCollectionManager().getO365tAccountObject(o365AccountId);
			try {
				// The lock is taken before any query and released in the finally below, so the
				// scan does not overlap other work guarded by the same account lock.
				o365Account.lockCheck();

				LogWriter.office365.info("Getting live mailboxes...");
				// Counts live mailboxes that have at least one deleted match, not the total number
				// of deleted rows.
				long smtpsWithDuplicates = 0;
				DataObject dataObject;
				ArrayList<Mailbox> liveMailboxes = new ArrayList<>();
				{
					SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPO365Mailboxes"));
					selectQuery.addSelectColumn(Column.getColumn("RMPO365Mailboxes", "*"));
					selectQuery.setCriteria(
							new Criteria(Column.getColumn("RMPO365Mailboxes", "IS_DELETED"), false, QueryConstants.EQUAL)
									.and(Column.getColumn("RMPO365Mailboxes", "O365_ACCOUNT_ID"), o365AccountId,
											QueryConstants.EQUAL)
					);

					dataObject = CommonUtil.getPersistence().get(selectQuery);

					if (!dataObject.isEmpty()) {
						Iterator<Row> rows = dataObject.getRows("RMPO365Mailboxes");
						while (rows.hasNext()) {
							Row row = rows.next();
							liveMailboxes.add(new Mailbox(row.getAsJSON()));
						}
					}
				}

				LogWriter.office365.info("Finding duplicates...");
				// A deleted row matches when its account, primary SMTP address and mailbox type
				// all equal those of the live mailbox. Display name and GUID are not compared.
				for (Mailbox mailbox : liveMailboxes) {
					SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPO365Mailboxes"));
					selectQuery.addSelectColumn(Column.getColumn("RMPO365Mailboxes", "*"));
					selectQuery.setCriteria(
							new Criteria(Column.getColumn("RMPO365Mailboxes", "IS_DELETED"), true,
									QueryConstants.EQUAL)
									.and(Column.getColumn("RMPO365Mailboxes", "O365_ACCOUNT_ID"), o365AccountId,
											QueryConstants.EQUAL)
									.and(Column.getColumn("RMPO365Mailboxes", "PRIMARY_SMTP_ADDRESS"),
											mailbox.primary_smtp_address, QueryConstants.EQUAL)
									.and(Column.getColumn("RMPO365Mailboxes", "MAILBOX_TYPE"), mailbox.mailbox_type,
											QueryConstants.EQUAL)
					);

					dataObject = CommonUtil.getPersistence().get(selectQuery);

					if (!dataObject.isEmpty()) {
						// Incremented once per live mailbox, however many deleted rows the query
						// returns.
						++smtpsWithDuplicates;

						Iterator<Row> rows = dataObject.getRows("RMPO365Mailboxes");
						while (rows.hasNext()) {
							Row row = rows.next();
							mailbox.duplicates.add(new Mailbox(row.getAsJSON()));
						}
					}
				}

				LogWriter.office365.info("Scanning duplicates...");

				StringBuilder log = new StringBuilder();
				log.append("\nDuplicates found for ").append(smtpsWithDuplicates).append(" SMTPs.\n");

				// Example output for one group: a header line naming the SMTP address, type and
				// live id, then a "live" line, then one tab-indented "deleted" line per match.
				for (Mailbox mailbox : liveMailboxes) {
					if (mailbox.duplicates.size() > 0) {
						log
								.append("\nSMTP: ")
								.append(mailbox.primary_smtp_address)
								.append(", Mailbox Type: ")
								.append(O365Constants.geMailboxTypeDisplayName(mailbox.mailbox_type))
								.append(", RMPDB MAILBOX_ID: ")
								.append(mailbox.mailbox_id)
								.append(":\n");

						log
								.append("\tDisplay Name: ")
								.append(mailbox.display_name)
								.append(", GUID: ")
								.append(mailbox.guid)
								.append(", RMPDB MAILBOX_ID: ")
								.append(mailbox.mailbox_id)
								.append(" - live\n")
						;
					}

					// This loop sits outside the size check but only runs for non-empty lists, so
					// mailboxes without duplicates add nothing to the log.
					for (Mailbox duplicate : mailbox.duplicates) {
						log
								.append("\tDisplay Name: ")
								.append(duplicate.display_name)
								.append(", GUID: ")
								.append(duplicate.guid)
								.append(", RMPDB MAILBOX_ID: ")
								.append(duplicate.mailbox_id)
								.append(" - deleted\n")
						;
					}
				}

				LogWriter.office365.info(log.toString());
			} catch (Exception e) {
				LogWriter.office365.severe(LogWriter.getStackTrace(e));
			} finally {
				o365Account.lockRelease();
			}
		} catch (Exception e) {
			// Catches failures from the account lookup and from the lock release in the inner
			// finally, so callers never receive an exception.
			LogWriter.office365.severe(LogWriter.getStackTrace(e));
		} finally {
			LogWriter.office365.info("findAndPrintDuplicates() " + o365AccountId + " completed");
		}
	}

	/**
	 * toIgnore holds MAILBOX_ID values; if any id in a group, live or deleted, is in it, the whole
	 * group is left untouched. Groups are resolved in memory first, then all swaps are written in
	 * one pass, then the chosen rows are unmanaged and the revived rows are re-added to the backup
	 * schedule.
	 */
	public static void removeDuplicates(long o365AccountId, ArrayList<Long> toIgnore) {
		LogWriter.office365.info("API called: removeDuplicates() " + o365AccountId);

		try {
			O365Account o365Account = O365AccountManager.getCollectionManager().getO365tAccountObject(o365AccountId);
			try {
				o365Account.lockCheck();

				LogWriter.office365.info("Fixing duplicates...");

				DataObject dataObject1;
				DataObject dataObject;
				// toDelete gathers ids to unmanage, toReadd gathers ids of revived rows for the
				// backup schedule, and swappedDuplicates holds the pending updates of revived
				// rows.
				ArrayList<Long> toDelete = new ArrayList<>();
				ArrayList<Long> toReadd = new ArrayList<>();
				ArrayList<DataObject> swappedDuplicates = new ArrayList<>();
				{
					SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPO365Mailboxes"));
					selectQuery.addSelectColumn(Column.getColumn("RMPO365Mailboxes", "*"));
					selectQuery.setCriteria(
							new Criteria(Column.getColumn("RMPO365Mailboxes", "IS_DELETED"), false, QueryConstants.EQUAL)
									.and(Column.getColumn("RMPO365Mailboxes", "O365_ACCOUNT_ID"), o365AccountId,
											QueryConstants.EQUAL)
					);

					dataObject = CommonUtil.getPersistence().get(selectQuery);
					if (!dataObject.isEmpty()) {
						Iterator<Row> rows = dataObject.getRows("RMPO365Mailboxes");
						while (rows.hasNext()) {
							Row row = rows.next();
							Mailbox liveMailbox = new Mailbox(row.getAsJSON());

							SelectQuery selectQuery1 = new SelectQueryImpl(Table.getTable("RMPO365Mailboxes"));
							selectQuery1.addSelectColumn(Column.getColumn("RMPO365Mailboxes", "*"));
							selectQuery1.setCriteria(
									new Criteria(Column.getColumn("RMPO365Mailboxes", "IS_DELETED"), true,
											QueryConstants.EQUAL)
											.and(Column.getColumn("RMPO365Mailboxes", "O365_ACCOUNT_ID"), o365AccountId,
													QueryConstants.EQUAL)
											.and(Column.getColumn("RMPO365Mailboxes", "PRIMARY_SMTP_ADDRESS"),
													liveMailbox.primary_smtp_address, QueryConstants.EQUAL)
											.and(Column.getColumn("RMPO365Mailboxes", "MAILBOX_TYPE"), liveMailbox.mailbox_type,
													QueryConstants.EQUAL)
							);

							dataObject1 = CommonUtil.getPersistence().get(selectQuery1);

							if (!dataObject1.isEmpty()) {
								ArrayList<Long> toDeleteCurrent = new ArrayList<>();
								toDeleteCurrent.add(liveMailbox.mailbox_id);
								// Must be settled before the swap decision below, because a single
								// ignored id anywhere in the group skips the group.
								boolean ignore = toIgnore.contains(liveMailbox.mailbox_id);

								// The deleted duplicate with the lowest id is the oldest one
								Mailbox oldestDuplicate = null;
								Iterator<Row> rows1 = dataObject1.getRows("RMPO365Mailboxes");
								while (rows1.hasNext()) {
									Row row1 = rows1.next();
									Mailbox duplicate = new Mailbox(row1.getAsJSON());
									toDeleteCurrent.add(duplicate.mailbox_id);
									ignore |= toIgnore.contains(duplicate.mailbox_id);

									// oldestDuplicate cannot be null after this loop, because the
									// enclosing isEmpty check guarantees at least one deleted row.
									if (oldestDuplicate == null || oldestDuplicate.mailbox_id > duplicate.mailbox_id) {
										oldestDuplicate = duplicate;
									}
								}

								// The swap happens only when the oldest deleted row has an id no
								// greater than the live row's. Example: live 50 with deleted 12
								// and 30 gives oldest 12. Row 12 takes the live details, row 50
								// takes 12's old details, toDelete receives 50 and 30, and toReadd
								// receives 12 unless its type is unshowable. If the live row is
								// already the oldest, nothing is queued for this group.
								if (!ignore && oldestDuplicate.mailbox_id <= liveMailbox.mailbox_id) {
									// Copied into a local so the lambda below can capture it.
									int type = oldestDuplicate.mailbox_type;
									if (
											Arrays
													.stream(O365Constants.UNSHOWABLE_MAILBOX_TYPES)
													.noneMatch(mailboxType -> mailboxType == type)
									) {
										// Mailboxes of unshowable types are never queued for
										// re-adding to the backup schedule.
										toReadd.add(oldestDuplicate.mailbox_id);
									} else {
										LogWriter.office365.info("Skipped readding " + oldestDuplicate.mailbox_id + " to backup schedule");
									}
									// mailbox_id is a primitive long, which Java cannot narrow to
									// the int index overload. The call therefore boxes it and uses
									// remove(Object), dropping the id by value so the revived row
									// stays managed.
									toDeleteCurrent.remove(oldestDuplicate.mailbox_id);
									toDelete.addAll(toDeleteCurrent);

									LogWriter.office365.info("Swapping " + liveMailbox.mailbox_id + " and " + oldestDuplicate.mailbox_id);

									// Exchange the details of the live mailbox and its oldest duplicate
									{
										SelectQuery selectQuery2 = new SelectQueryImpl(Table.getTable("RMPO365Mailboxes"));
										selectQuery2.addSelectColumn(Column.getColumn("RMPO365Mailboxes", "*"));
										selectQuery2.setCriteria(
												new Criteria(Column.getColumn("RMPO365Mailboxes", "MAILBOX_ID"),
														oldestDuplicate.mailbox_id, QueryConstants.EQUAL)
										);

										DataObject dataObject2 = CommonUtil.getPersistence().get(selectQuery2);

										// The query is by primary key, so the first row is the
										// only row.
										Row row2 = dataObject2.getFirstRow("RMPO365Mailboxes");

										// The oldest row receives the live details, including
										// IS_DELETED false, so it becomes the live mailbox. This
										// row is written after the loop with the live-row swaps.
										row2.set("DISPLAY_NAME", liveMailbox.display_name);
										row2.set("PRIMARY_SMTP_ADDRESS", liveMailbox.primary_smtp_address);
										row2.set("GUID", liveMailbox.guid);
										row2.set("MAILBOX_TYPE", liveMailbox.mailbox_type);
										row2.set("IS_DELETED", liveMailbox.is_deleted);
										row2.set("ASSOCIATED_SITE_URL", liveMailbox.associated_site_url);

										dataObject2.updateRow(row2);

										swappedDuplicates.add(dataObject2);
									}

									// The former live row takes the oldest duplicate's details,
									// including its IS_DELETED of true, so the two rows end up
									// with exchanged identities.
									row.set("DISPLAY_NAME", oldestDuplicate.display_name);
									row.set("PRIMARY_SMTP_ADDRESS", oldestDuplicate.primary_smtp_address);
									row.set("GUID", oldestDuplicate.guid);
									row.set("MAILBOX_TYPE", oldestDuplicate.mailbox_type);
									row.set("IS_DELETED", oldestDuplicate.is_deleted);
									row.set("ASSOCIATED_SITE_URL", oldestDuplicate.associated_site_url);

									// This only marks the row in the shared dataObject; nothing is
									// persisted until the update after the loop.
									dataObject.updateRow(row);
								}
							}
						}

						// Writes all the oldest-row and live-row swaps together, after every
						// group has been handled.
						for (DataObject swappedDuplicate : swappedDuplicates) {
							// Revived rows are written before the former live rows, and only after
							// every group has been examined.
							CommonUtil.getPersistence().update(swappedDuplicate);
						}
						// One update persists every change made to rows from the live-mailbox
						// query.
						CommonUtil.getPersistence().update(dataObject);
					}
				}

				// Runs even when toDelete is empty.
				LogWriter.office365.info("Following mailboxes will be unlicensed on behalf of user.\n" + toDelete);

				// The ids go under the selectedSites key with isSelectedAll false, so only the
				// listed mailboxes are unmanaged.
				MailboxManagerServer.unmanageSpecificMailbox(new JSONObject()
						.put("SELECT_ALL", new JSONObject()
								.put("isSelectedAll", false)
								.put("selectedSites", JSONArrayUtil.arrayToJsonArray(toDelete.toArray()))
						)
						.put("O365_ACCOUNT_ID", o365AccountId)
				);


				// BACKUP_SCHEDULE_TO_ADD_MAILBOX names the schedule that revived mailboxes are
				// added to; a value of -1 skips the re-add step.
				JSONObject automationSettings = O365BackupServer.getAutomationSettings(o365AccountId);
				Long backupId = automationSettings.getLong("BACKUP_SCHEDULE_TO_ADD_MAILBOX");
				if (backupId.compareTo(-1L) != 0) {
					JSONArray existingScheduledMailboxes = O365BackupServer.getConfiguredMailboxes(backupId);
					for (int i = 0; i < existingScheduledMailboxes.length(); i++) {
						// getLong returns a primitive long, so, as above, this removes the id by
						// value rather than by index, and ids already on the schedule are not sent
						// again.
						toReadd.remove(existingScheduledMailboxes.getJSONObject(i).getLong("MAILBOX_ID"));
					}

					LogWriter.office365.info("Following mailboxes will be added as per automation settings.\n" + toReadd);
					O365BackupServer.addAutoDiscoveredMailboxesToSchedule(o365AccountId, JSONArrayUtil.arrayToJsonArray(toReadd.toArray()));
				}
			} catch (Exception e) {
				LogWriter.office365.severe(LogWriter.getStackTrace(e));
			} finally {
				o365Account.lockRelease();
			}
		} catch (Exception e) {
			LogWriter.office365.severe(LogWriter.getStackTrace(e));
		} finally {
			LogWriter.office365.info("removeDuplicates() " + o365AccountId + " completed");
		}
	}

	/**
	 * Works across every account rather than one, and takes no account lock.
	 */
	public static void removeUnshowableMailboxesFromBackupSchedules() {
		LogWriter.office365.info("API called: removeUnshowableMailboxesFromBackupSchedules()");

		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPO365BackupObjects"));
			{
				// The inner join keeps only backup objects whose mailbox row exists; the criteria
				// then limits them to unshowable mailbox types.
				selectQuery.addJoin(new Join("RMPO365BackupObjects", "RMPO365Mailboxes",
						new String[]{"MAILBOX_ID"}, new String[]{"MAILBOX_ID"}, Join.INNER_JOIN));
				Criteria criteria = new Criteria(Column.getColumn("RMPO365Mailboxes", "MAILBOX_TYPE"),
						O365Constants.UNSHOWABLE_MAILBOX_TYPES, QueryConstants.IN);
				selectQuery.addSelectColumn(new Column("RMPO365BackupObjects", "*"));
				selectQuery.addSelectColumn(new Column("RMPO365Mailboxes", "MAILBOX_ID"));
				selectQuery.setCriteria(criteria);
			}

			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			if (!dataObject.isEmpty()) {
				Iterator<Row> rows = dataObject.getRows("RMPO365BackupObjects");
				// Rows are collected first and deleted in a second pass, so the DataObject is not
				// changed while its row iterator is being walked.
				ArrayList<Row> toRemoveRows = new ArrayList<>();

				while (rows.hasNext()) {
					Row row = rows.next();

					LogWriter.office365.info("Removing " + row.getAsJSON());

					toRemoveRows.add(row);
				}

				for (Row row : toRemoveRows) {
					dataObject.deleteRow(row);
				}

				// A single update persists all deletions at once.
				CommonUtil.getPersistence().update(dataObject);
			}
		} catch (Exception e) {
			LogWriter.office365.severe(LogWriter.getStackTrace(e));
		} finally {
			LogWriter.office365.info("removeUnshowableMailboxesFromBackupSchedules() completed");
		}
	}

	/**
	 * Queues every live mailbox of the account whose type is not unshowable. Only MAILBOX_ID is
	 * selected, since nothing else is read.
	 */
	public static void addAllMailboxesToBackup(long o365AccountId) {
		try {
			ArrayList<Long> toReadd = new ArrayList<>();
			{
				SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPO365Mailboxes"));
				Criteria criteria = new Criteria(Column.getColumn("RMPO365Mailboxes", "MAILBOX_TYPE"),
						O365Constants.UNSHOWABLE_MAILBOX_TYPES, QueryConstants.NOT_IN);
				criteria = criteria.and(new Criteria(Column.getColumn("RMPO365Mailboxes", "O365_ACCOUNT_ID"), o365AccountId, QueryConstants.EQUAL));
				criteria = criteria.and(new Criteria(Column.getColumn("RMPO365Mailboxes", "IS_DELETED"), false, QueryConstants.EQUAL));
				selectQuery.addSelectColumn(new Column("RMPO365Mailboxes", "MAILBOX_ID"));
				selectQuery.setCriteria(criteria);

				DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
				if (!dataObject.isEmpty()) {
					Iterator<Row> rows = dataObject.getRows("RMPO365Mailboxes");

					while (rows.hasNext()) {
						Row row = rows.next();
						toReadd.add((Long) row.get("MAILBOX_ID"));
					}
				}
			}

			JSONObject automationSettings = O365BackupServer.getAutomationSettings(o365AccountId);
			Long backupId = automationSettings.getLong("BACKUP_SCHEDULE_TO_ADD_MAILBOX");
			// Same filtering as in removeDuplicates: ids already on the schedule are removed by
			// value, and a schedule id of -1 skips the whole step.
			if (backupId.compareTo(-1L) != 0) {
				JSONArray existingScheduledMailboxes = O365BackupServer.getConfiguredMailboxes(backupId);
				for (int i = 0; i < existingScheduledMailboxes.length(); i++) {
					toReadd.remove(existingScheduledMailboxes.getJSONObject(i).getLong("MAILBOX_ID"));
				}

				LogWriter.office365.info("addAllMailboxesToBackup: Following mailboxes will be added as per automation settings.\n" + toReadd);
				O365BackupServer.addAutoDiscoveredMailboxesToSchedule(o365AccountId, JSONArrayUtil.arrayToJsonArray(toReadd.toArray()));
			}
		} catch (Exception e) {
			LogWriter.office365.severe(LogWriter.getStackTrace(e));
		} finally {
			LogWriter.office365.info("addAllMailboxesToBackup() " + o365AccountId + " completed");
		}
	}

}
