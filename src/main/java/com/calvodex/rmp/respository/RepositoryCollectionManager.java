/*
 * Keeps a process-wide registry of RepositoryMapper objects in two concurrent maps that share one
 * key, the repository id. One map gives the repository's own mapper, and the other gives the
 * mapper of its meta repository. Entries are added and removed in both maps together, so a key is
 * present in both or in neither.
 */
package com.calvodex.rmp.respository;

import com.calvodex.rmp.common.LogWriter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

public class RepositoryCollectionManager {

	private static RepositoryCollectionManager instance = null;
	private ConcurrentHashMap<Long, RepositoryMapper> repositoryHash = null;
	private ConcurrentHashMap<Long, RepositoryMapper> metaRepositoryHash = null;

	private static Logger logger = LogWriter.general;

	/**
	 * Creates the single instance lazily under the class lock, so concurrent first callers share
	 * one object.
	 */
	public static RepositoryCollectionManager getCollectionManager() {
		synchronized (RepositoryCollectionManager.class) {
			if (instance == null) {
				instance = new RepositoryCollectionManager();
			}
		}
		return instance;
	}

	private RepositoryCollectionManager() {
		logger.info("API called: RepositoryCollectionManager.RepositoryCollectionManager()");
		this.repositoryHash = new ConcurrentHashMap<Long, RepositoryMapper>();
		this.metaRepositoryHash = new ConcurrentHashMap<Long, RepositoryMapper>();
	}

	public RepositoryMapper getRepositoryObject(Long repositoryId) {
		logger.info("API called: RepositoryCollectionManager.getRepositoryObject(" + repositoryId + ")");
		return repositoryHash.get(repositoryId);
	}
	
	public RepositoryMapper getMetaRepositoryObject(Long repositoryId) {
		logger.info("API called: RepositoryCollectionManager.getMetaRepositoryObject(" + repositoryId + ")");
		return metaRepositoryHash.get(repositoryId);
	}

	/**
	 * The meta entry is removed only when the primary entry exists. Deleting an unknown id does
	 * nothing.
	 */
	public void deleteRepositoryObject(Long repositoryId) {
		logger.info("API called: RepositoryCollectionManager.deleteRepositoryObject(" + repositoryId + ")");
		if (this.repositoryHash.containsKey(repositoryId)) {
			this.repositoryHash.remove(repositoryId);
			this.metaRepositoryHash.remove(repositoryId);
		}
	}

	/**
	 * Registers the repository as its own meta repository.
	 */
	public void registerRepository(long repositoryId) {
		this.registerRepository(repositoryId, repositoryId);
	}

	public void registerRepository(long repositoryId, long metaRepositoryId) {
		logger.info("API called: RepositoryCollectionManager.registerRepository(" + repositoryId + ", " + metaRepositoryId + ")");
		
		// A repeat registration keeps the existing mappers and ignores the new meta id.
		if (!this.repositoryHash.containsKey(repositoryId)) {
			this.repositoryHash.put(repositoryId, new RepositoryMapper(repositoryId));
			this.metaRepositoryHash.put(repositoryId, new RepositoryMapper(metaRepositoryId));
		}
	}

	/**
	 * Copies every entry and overwrites any existing one, unlike registerRepository. Keys must be
	 * Long and values RepositoryMapper, or the casts throw. If a key is missing from
	 * metaRepositoryHash, its value is null, which ConcurrentHashMap.put rejects with a
	 * NullPointerException, and keys already copied stay in place.
	 */
	public void registerAll(HashMap repositoryHash, HashMap metaRepositoryHash) {
		logger.info("API called: RepositoryCollectionManager.registerAll()");
		
		Iterator keySetIterator = repositoryHash.keySet().iterator();
		
		while (keySetIterator.hasNext()) {
			Long repositoryId = (Long) keySetIterator.next();
			RepositoryMapper repositoryMapper = (RepositoryMapper) repositoryHash.get(repositoryId);
			RepositoryMapper metaRepositoryMapper = (RepositoryMapper) metaRepositoryHash.get(repositoryId);
			
			this.repositoryHash.put(repositoryId, repositoryMapper);
			this.metaRepositoryHash.put(repositoryId, metaRepositoryMapper);
		}
	}

	/**
	 * Returns true once any repository has been registered.
	 */
	public boolean areReositoriesRegistered() {
		return this.repositoryHash != null && !this.repositoryHash.isEmpty();
	}

}
