/*
 * Runs the first full mail backup in two phases. Message ids listed by GMailBackupThread are first
 * stored as rows in the shared temp table. finish then reads them back in pages of ten and fetches
 * each page in raw format through one batch request, whose GMailMessageParser callback handles the
 * results. initialize must be called before finish so the batch request is ready.
 */
package com.calvodex.rmp.gsuite.backup.mail;

import com.adventnet.persistence.Row;
import com.google.api.services.gmail.model.Message;
import com.calvodex.rmp.gsuite.backup.GBackupTempTableDumper;
import com.calvodex.rmp.gsuite.util.GRequestUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class GMailFirstFullBackup {
	private final GMailBackupThread mailBackupThread;
	private final GRequestUtil.GBatchRequest<GMailMessageParser, Message> batchRequest;

	GMailFirstFullBackup(GMailBackupThread mailBackupThread)
	{
		this.mailBackupThread = mailBackupThread;
		batchRequest = new GRequestUtil.GBatchRequest<GMailMessageParser, Message>(this.mailBackupThread.service
				, new GMailMessageParser(mailBackupThread)
				, this.mailBackupThread.userBackupThread.errorHandler);
	}

	void initialize()
	{
		batchRequest.initialize();
	}

	void addToMessagesToBeBackedUp(Collection<Message> messagesToBeBackedUp)
	{
		GBackupTempTableDumper tempTableDumper = mailBackupThread.backupCollector.getTempTableDumper();
		long userUniqueId = mailBackupThread.userBackupThread.getUserUniqueId();

		for(Message message : messagesToBeBackedUp)
		{
			// Each id is stored with the two zero fields that finish later filters on; the
			// caller's page is cleared afterwards.
			tempTableDumper.addRow(userUniqueId, message.getId(), 0, 0);
		}

		messagesToBeBackedUp.clear();
	}

	void finish()
	{
		if(mailBackupThread.isForceTerminated())
		{
			return;
		}

		try
		{
			GBackupTempTableDumper tempTableDumper = mailBackupThread.backupCollector.getTempTableDumper();
			tempTableDumper.flush();
			
			// For example, 23 stored ids give 3 pages, read at 1-based offsets 1, 11 and 21, with
			// the last page sized 23 % 10 = 3.
			final double pageSize = 10;
			int pageNo = 0;
			final int totalCount = tempTableDumper.getCount(mailBackupThread.userBackupThread.getUserUniqueId(), 0, 0);
			final int totalPages = (int) Math.ceil(totalCount / pageSize);

			final ArrayList<String> messagesToBeBackedUp = new ArrayList<>((int) pageSize);

			while(pageNo < totalPages)
			{
				int size = (int) pageSize;
				if(pageNo == totalPages - 1)
				{
					size = totalCount % size;
				}
				Iterator<Row> rows = tempTableDumper.getRows(mailBackupThread.userBackupThread.getUserUniqueId(), 0, 0, pageNo++ * (int) pageSize + 1, size, null, null);
				while(rows.hasNext())
				{
					final Row row = rows.next();
					messagesToBeBackedUp.add((String) row.get("OBJ_ID"));
				}

				if(mailBackupThread.isForceTerminated())
				{
					break;
				}
				
				backupMessages(messagesToBeBackedUp);
			}
		}
		catch(Exception e)
		{
			mailBackupThread.terminate(e);
		}
	}

	private void backupMessages(ArrayList<String> messagesToBeBackedUp)
	{
		try
		{
			this.batchRequest.initializeBatch(true);

			batchRequest.getCallback().setFormat(mailBackupThread.mailFormatRaw);

			for(String messageId : messagesToBeBackedUp)
			{
				batchRequest.add(mailBackupThread.service.users().messages().get(mailBackupThread.userBackupThread.getUserId(), messageId).setFormat(mailBackupThread.mailFormatRaw));
			}

			this.batchRequest.execute();

			// A successful batch advances the saved position to the highest history id reported so
			// far, unless the run was terminated in the meantime.
			if(this.batchRequest.isBatchSuccessful())
			{
				if(!mailBackupThread.isForceTerminated())
				{
					mailBackupThread.setHistoryIdOfLastSuccessfulBatch();
				}
			}
			else
			{
				String failureMsg = batchRequest.getUniqueFailureMessage();
				// Messages deleted in the meantime are skipped
				if(!failureMsg.startsWith("404 "))
				{
					mailBackupThread.terminate(failureMsg);
				}
			}
		}
		catch(Exception e)
		{
			mailBackupThread.terminate(e);
		}
		
		// The list is cleared even after a failure, because finish reuses the same list for every
		// page.
		messagesToBeBackedUp.clear();
	}
	
}
