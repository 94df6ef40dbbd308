/*
 * Parses each page of contacts from a first full backup as its own parser batch, calling
 * parseContact with false for every person, and terminates the owning contacts thread with the
 * parser's failure message when a page's batch fails.
 */
package com.calvodex.rmp.gsuite.backup.contacts;

import com.google.api.services.people.v1.model.Person;

import java.util.List;

public class GContactsFirstFullBackup 
{
	private final GContactsBackupThread contactsBackupThread;
	private final GContactsParser parser;
	
	GContactsFirstFullBackup(GContactsBackupThread contactsBackupThread) 
	{
		this.contactsBackupThread = contactsBackupThread;
		parser = new GContactsParser(contactsBackupThread);
	}
	
	void backupContacts(List<Person> contacts) 
	{
		parser.initializeBatch();
		for(Person person: contacts) 
		{
			parser.parseContact(person, false);
		}
		if(!parser.isBatchSuccessful()) 
		{
			contactsBackupThread.terminate(parser.getFailureMessage());
		}
	}
}
