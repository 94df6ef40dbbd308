/*
 * Holds per-account runtime state for one Office 365 account: two fair locks that serialize work
 * on the account, a registry of running backup collectors and restore collectors, and the current
 * recipient enumerator. Backups are stopped through a delete flag plus terminate calls, then a
 * poll until every collector has removed itself. Restores are stopped by terminating their mailbox
 * threads, waiting for completion and then rewriting their step and operation rows with final
 * failure, success and skipped counts. Collectors must register before they can be stopped and
 * must call removeBackup when they finish.
 */
package com.calvodex.rmp.office365;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.office365.flowhandler.mailbox.MailboxRestoreThread;
import com.calvodex.rmp.office365.flowhandler.restore.RestoreCollector;
import com.calvodex.rmp.office365.flowhandler.schedule.BackupCollector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;

public class O365Account
{
	private Long accountId = null;
	/**
	 * Fair lock, so waiting threads acquire it in arrival order.
	 * O365AccountManager.isEnumerationRunning treats it being held as enumeration running.
	 */
	public final ReentrantLock lock = new ReentrantLock( true );
	public final ReentrantLock groupLinkEnumeratorLock = new ReentrantLock( true );
	/**
	 * Keyed by the collector itself; the Boolean is the otherrestore flag given at registration,
	 * and stopAllRestores acts only on entries where it is true.
	 */
	public Map<RestoreCollector,Boolean> restoreIdVsRestoreCollectorMap = new HashMap<RestoreCollector,Boolean>();
	private List<BackupCollector> backupCollectors = new ArrayList();
	/**
	 * Set once by stopRunningBackups and never cleared in this class; once set, any later backup
	 * registration is terminated immediately.
	 */
	private boolean deleteFlag = false;
	private RecipientEnumerator recipientEnumerator;

	public O365Account( Long accountId)
	{
		this.accountId = accountId;
	}

	public Long getAccountId()
	{
		LogWriter.office365.info( "API called: O365Account.getAccountId()" );

		return this.accountId;
	}

	/**
	 * Blocks until the lock is acquired and then always returns true. The same thread must later
	 * call lockRelease, since ReentrantLock.unlock throws IllegalMonitorStateException for a
	 * non-owner.
	 */
	public boolean lockCheck()
	{
		LogWriter.office365.info( "API called: O365Account.lockCheck()" );

		LogWriter.office365.severe("Inside LockCheck");
		this.lock.lock();
		LogWriter.office365.severe("Outside LockCheck");
		return true;
	}
	
	public boolean grLinkEnumLockCheck()
	{
		LogWriter.office365.info( "API called: O365Account.grLinkEnumLockCheck()" );
		
		LogWriter.office365.severe("Inside grLinkEnumLockCheck");
		this.groupLinkEnumeratorLock.lock();
		LogWriter.office365.severe("Outside grLinkEnumLockCheck");
		return true;
	}

	public void lockRelease()
	{
		LogWriter.office365.info( "API called: O365Account.lockRelease()" );

		// Unlock must match a prior lockCheck from this thread. For a reentrant hold, each
		// lockCheck needs its own release.
		this.lock.unlock();
	}
	
	public void grLinkLockRelease()
	{
		// Same ownership rule as lockRelease, applied to the group-link lock.
		this.groupLinkEnumeratorLock.unlock( );

		LogWriter.office365.info( "API called: O365Account.grLinkEnumlockRelease()" );
	}
	
	public void registerRestore(Long restoreIdentifier, RestoreCollector restoreCollector,boolean otherrestore) 
	{
		LogWriter.office365.info("API called O365Account::registerRestore ["+restoreIdentifier+"]");

		synchronized( this.restoreIdVsRestoreCollectorMap)
		{
			this.restoreIdVsRestoreCollectorMap.put(restoreCollector,otherrestore);
		}
	}
	
	public void registerBackup(BackupCollector backupCollector)
	{
		synchronized( this.backupCollectors )
		{
			this.backupCollectors.add( backupCollector );

			// Checked under the list's monitor. A backup that registers after stopRunningBackups
			// has run is still added and then terminated, so the wait loop there also covers it.
			if( this.deleteFlag )
			{
				backupCollector.terminate();
			}
		}
	}

	public void registerRecipientEnumerator(RecipientEnumerator recipientEnumerator)  throws Exception
	{
		this.recipientEnumerator = recipientEnumerator;
	}

	public void unRegisterRecipientEnumerator()
	{
		this.recipientEnumerator = null;
	}

	public RecipientEnumerator getRecipientEnumerator()
	{
		return recipientEnumerator;
	}

	public void removeBackup(BackupCollector backupCollector) 
	{
		synchronized(this.backupCollectors)
		{
			this.backupCollectors.remove(backupCollector);
		}
	}
	
	private int getRunningBackupsCount()
	{
		int count = 0;

		synchronized( this.backupCollectors )
		{
			count = this.backupCollectors.size();
		}

		return count;
	}
	
	/**
	 * Terminates every registered collector and then polls once a second until the list is empty.
	 * It therefore returns only after each collector has called removeBackup, and it blocks
	 * indefinitely if one never does. An interrupt during the sleep ends the wait early, and the
	 * stack trace is printed.
	 */
	public void stopRunningBackups()
	{
	    deleteFlag = true;
	    
		LogWriter.office365.info( "API called O365Account::stopRunningBackups, Account ID = " + accountId );
		try
		{
			synchronized( this.backupCollectors)
			{
				Iterator<BackupCollector> iteratorObj = this.backupCollectors.iterator();
				while( iteratorObj.hasNext() )
				{
					BackupCollector backupCollector = iteratorObj.next();
					backupCollector.terminate();
				}
			}

			// Wait for all backup threads to exit
			while( getRunningBackupsCount() > 0 )
			{
				Thread.sleep( 1000 );
			}
		}
		catch( Exception e )
		{
			 e.printStackTrace();
		}
	}

	/**
	 * For each restore flagged as other-restore, stops the restore and then rewrites its database
	 * rows. Each restore has its own catch block, so one failure is logged and the loop moves on
	 * to the next restore. runningRestoreId is not read.
	 */
	public synchronized void stopAllRestores(long runningRestoreId,String restoreMessageID,boolean otherRestore)
	{
		LogWriter.office365.info( "API called O365Account::stopAllRestores, Account ID = " + accountId );
		synchronized( this.restoreIdVsRestoreCollectorMap)
		{
			Set<Entry<RestoreCollector,Boolean>> entrySet = this.restoreIdVsRestoreCollectorMap.entrySet();
			for( Entry<RestoreCollector,Boolean> entry : entrySet )
			{
				RestoreCollector restoreCollector = entry.getKey();
				Long restoreIdentifier = restoreCollector.restoreId;
				boolean isotherRestore = entry.getValue();
				if(!isotherRestore) continue;
				try
				{
					LogWriter.office365.info("Attempting to terminate restore - ["+restoreIdentifier+"]");
					synchronized( restoreCollector.mailboxRestoreThreads)
					{
						Iterator<MailboxRestoreThread> iterator;

						for( iterator = restoreCollector.mailboxRestoreThreads.iterator(); iterator.hasNext(); )
						{
							MailboxRestoreThread thread = iterator.next();
							thread.terminateFromAccountDeletion();
						}
					}
					// Rows are rewritten only after the collector reports completion, so running
					// threads no longer change the counts.
					while( !restoreCollector.isCompleted() )
					{
						Thread.sleep( 2000 );
					}
					// Selects the steps still marked -1 for this restore and sets them to 0. Their
					// message becomes the i18n key with restoreMessageID as its argument.
					Criteria cr = new Criteria( new Column( "RMPO365RestoreSteps", "RESTORE_STEP_STATUS" ), Integer.valueOf( -1 ), QueryConstants.EQUAL );
					cr = cr.and( new Criteria( new Column( "RMPO365RestoreSteps", "RESTORE_IDENTIFIER" ), restoreIdentifier, QueryConstants.EQUAL ) );
					DataObject dataObject = CommonUtil.getPersistence().get( "RMPO365RestoreSteps", cr );

					Iterator itr = dataObject.getRows( "RMPO365RestoreSteps" );
					while( itr.hasNext() )
					{
						Row updateRow = (Row) itr.next();
						updateRow.set( "RESTORE_STEP_STATUS", Integer.valueOf( 0 ) );

						JSONArray jsonArray = new JSONArray();
						jsonArray.put( "rmp.exchange.restore.step_interrupted_with_reason" ).put( restoreMessageID );
						updateRow.set( "RESTORE_STEP_MESSAGE", jsonArray.toString() );
						// A step's failures are whatever was neither restored nor skipped: 100
						// items, 60 succeeded and 10 skipped give 30 failures.
						updateRow.set( "FAILURE_COUNT", Long.valueOf( ( (Long) updateRow.get( "RESTORE_ITEMS_COUNT" ) ).longValue() - ( (Long) updateRow.get( "SUCCESS_COUNT" ) ).longValue() - ( (Long) updateRow.get( "SKIPPED_COUNT" ) ).longValue() ) );
						dataObject.updateRow( updateRow );
					}
					CommonUtil.getPersistence().update( dataObject );
					Criteria cr1 = new Criteria( new Column( "RMPO365RestoreOperation", "RESTORE_IDENTIFIER" ), restoreIdentifier, QueryConstants.EQUAL );
					DataObject dobj = CommonUtil.getPersistence().get( "RMPO365RestoreOperation", cr1 );
					Row row = dobj.getFirstRow( "RMPO365RestoreOperation" );
					// The operation is marked with status 3 and its totals are recomputed from all
					// of its steps, including those just updated.
					row.set( "STATUS", Integer.valueOf( 3 ) );

					long successRestoreItems = 0;
					long skippedCount = 0;
					Criteria cr2 = new Criteria( new Column( "RMPO365RestoreSteps", "RESTORE_IDENTIFIER" ), row.get( "RESTORE_IDENTIFIER" ), QueryConstants.EQUAL );

					DataObject restoreStepsDo = CommonUtil.getPersistence().get( "RMPO365RestoreSteps", cr2 );

					if( !restoreStepsDo.isEmpty() )
					{
						Iterator iterator = restoreStepsDo.getRows( "RMPO365RestoreSteps" );
						while( iterator.hasNext() )
						{
							Row stepRow = (Row) iterator.next();
							successRestoreItems += ( (Long) stepRow.get( "SUCCESS_COUNT" ) ).longValue();
							skippedCount += ( (Long) stepRow.get( "SKIPPED_COUNT" ) ).longValue();
						}
					}
					// For example, an operation of 500 items whose steps sum to 400 succeeded and
					// 50 skipped records 50 failures. The collector gets these counts before
					// terminate(false) is called.
					long failureRestoreItems = ( (Long) row.get( "RESTORE_ITEMS_COUNT" ) ).longValue() - successRestoreItems - skippedCount;

					restoreCollector.failedItems = failureRestoreItems;
					restoreCollector.successItems = successRestoreItems;
					restoreCollector.skippedItems = skippedCount;
					
					restoreCollector.terminate(false);
					row.set( "FAILURE_COUNT", Long.valueOf( failureRestoreItems ) );
					row.set( "SUCCESS_COUNT", Long.valueOf( successRestoreItems ) );
					dobj.updateRow( row );

					CommonUtil.getPersistence().update( dobj );
					LogWriter.office365.info("Attempting to terminate restore completed - ["+restoreIdentifier+"]");
				}
				catch( Exception e )
				{
					LogWriter.office365.info(LogWriter.getStackTrace( e ));
				}
				try
				{
					// Waits again so that, even when the update above threw, the method does not
					// return before the restore has completed.
					while( !restoreCollector.isCompleted() )
					{
						Thread.sleep( 1000 );
					}
					
				}
				catch( Exception e )
				{
					LogWriter.office365.info(LogWriter.getStackTrace( e ));
				}
			}
		}
	}
}
