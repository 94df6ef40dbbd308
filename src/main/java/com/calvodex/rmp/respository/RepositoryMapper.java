/*
 * Tracks, for one repository, which operation ids are currently running under each module, so
 * callers can ask whether the repository is busy. The constructor fixes the repository id.
 * registerOperation adds an id to the list of a leaf module, removeOperation takes it out, and the
 * two isNodeInUse overloads read the lists. Every list access happens under one shared lock
 * object, so registers, removes and checks see each other's changes in order. Each register must
 * be paired with a remove for the same id and module, or the module keeps reporting as in use.
 */
package com.calvodex.rmp.respository;

import com.calvodex.rmp.common.LogWriter;

import java.util.ArrayList;
import java.util.logging.Logger;

public class RepositoryMapper
{
  /**
   * Leaf values such as AD_BACKUP each own a list below. ALL, AD, EXCHANGE, NODE_OPERATIONS,
   * SHAREPOINT, AZURE, GSUITE and WORKDRIVE own no list; only the single-argument isNodeInUse
   * understands them, as a group of leaf lists. The moduleId numbers do not follow declaration
   * order (EXCHANGE_EXPORT is 13 but is declared before EXCHANGE_REPOSITORY_CHANGE at 9), so code
   * must read moduleId rather than ordinal().
   */
  public enum Modules
  {
    ALL(1), AD(2), AD_REPOSITORY_CHANGE(3), AD_BACKUP(4), AD_RESTORE(5), EXCHANGE(6), EXCHANGE_BACKUP(7),
    EXCHANGE_RESTORE(8), EXCHANGE_EXPORT(13), EXCHANGE_REPOSITORY_CHANGE(9), NODE_OPERATIONS(10),
    NODE_MANAGER(11), NODE_MANAGER_MOVE(12),
    SHAREPOINT(14), SP_BACKUP(15), SP_RESTORE(16), SP_REPOSITORY_CHANGE(17),
    AZURE(18), AZURE_BACKUP(19), AZURE_RESTORE(20), AZURE_REPOSITORY_CHANGE(21),
    GSUITE(22), GSUITE_BACKUP(23), GSUITE_RESTORE(24), GSUITE_EXPORT(25), GSUITE_REPOSITORY_CHANGE(26),
    WORKDRIVE(27), WD_BACKUP(28), WD_RESTORE(29), WD_REPOSITORY_CHANGE(30);

    /**
     * Public and not final, so any holder of the constant can read it directly; it holds the
     * number given in the constant's declaration.
     */
    public int moduleId = 0;

    Modules(int moduleId)
    {
      this.moduleId = moduleId;
    }
  }

  /**
   * Raw lists of operation ids, one per leaf module. They hold whatever Long values
   * registerOperation adds, allow duplicates, and are only read or changed while operationsLock is
   * held.
   */
  private ArrayList adRepositoryChangeList = new ArrayList();
  private ArrayList adBackupList = new ArrayList();
  private ArrayList adRestoreList = new ArrayList();

  private ArrayList exchangeBackupList = new ArrayList();
  private ArrayList exchangeRestoreList = new ArrayList();
  private ArrayList exchangeExportList = new ArrayList();
  private ArrayList exchangRepositoryChangeList = new ArrayList();
  
  private ArrayList nodeManagerList = new ArrayList();
  private ArrayList nodeManagerMoveList = new ArrayList();

  private ArrayList spBackupList= new ArrayList();
  private ArrayList spRestoreList=new ArrayList();
  private ArrayList spRepositoryChangeList=new ArrayList();
  
  private ArrayList azureBackupList= new ArrayList();
  private ArrayList azureRestoreList=new ArrayList();
  private ArrayList azureRepositoryChangeList=new ArrayList();
  
  private ArrayList gsuiteBackupList= new ArrayList();
  private ArrayList gsuiteRestoreList=new ArrayList();
  private ArrayList gsuiteExportList=new ArrayList();
  private ArrayList gsuiteRepositoryChangeList=new ArrayList();
  
  private ArrayList wdBackupList= new ArrayList();
  private ArrayList wdRestoreList=new ArrayList();
  private ArrayList wdRepositoryChangeList=new ArrayList();

  /**
   * Single monitor guarding all twenty-two lists. It is a private object rather than this, so
   * outside code that synchronizes on the mapper does not contend with these methods.
   */
  private final Object operationsLock = new Object();

  /**
   * Set once by the constructor; no method here changes it afterwards.
   */
  private Long repositoryId = null;

  private static Logger logger = LogWriter.general;

  /**
   * Stores the id without checking it, so a null id is kept and later returned by getRepositoryId.
   */
  public RepositoryMapper(Long repositoryId)
  {
    logger.info("API called: RepositoryMapper.RepositoryMapper(" + repositoryId + ")");
    this.repositoryId = repositoryId;
  }

  public Long getRepositoryId()
  {
    return repositoryId;
  }

  /**
   * Appends the id to the list of the given leaf module. Group values such as ALL or AD match no
   * case, so nothing is stored, yet the call is still logged. Duplicates are kept: registering id
   * 7 twice for AD_BACKUP leaves two entries, so after one removeOperation isNodeInUse(AD_BACKUP)
   * stays true. A null module throws NullPointerException from the switch before anything is
   * logged.
   */
  public void registerOperation(Long operationId, Modules module)
  {
    synchronized (operationsLock)
    {
      switch(module)
      {
        case AD_REPOSITORY_CHANGE :
          adRepositoryChangeList.add(operationId);
          break;
        case AD_BACKUP :
          adBackupList.add(operationId);
          break;
        case AD_RESTORE :
          adRestoreList.add(operationId);
          break;
        case EXCHANGE_BACKUP :
          exchangeBackupList.add(operationId);
          break;
        case EXCHANGE_RESTORE :
          exchangeRestoreList.add(operationId);
          break;
        case EXCHANGE_EXPORT :
          exchangeExportList.add(operationId);
          break;
        case EXCHANGE_REPOSITORY_CHANGE :
          exchangRepositoryChangeList.add(operationId);
          break;
        case NODE_MANAGER :
          nodeManagerList.add(operationId);
          break;
        case NODE_MANAGER_MOVE :
          nodeManagerMoveList.add(operationId);
          break;
        case SP_BACKUP :
          spBackupList.add(operationId);
          break;
        case SP_RESTORE :
          spRestoreList.add(operationId);
          break;
        case SP_REPOSITORY_CHANGE :
          spRepositoryChangeList.add(operationId);
          break;
        case AZURE_BACKUP :
          azureBackupList.add(operationId);
          break;
        case AZURE_RESTORE :
          azureRestoreList.add(operationId);
          break;
        case AZURE_REPOSITORY_CHANGE :
          azureRepositoryChangeList.add(operationId);
          break;
        case GSUITE_BACKUP :
          gsuiteBackupList.add(operationId);
          break;
        case GSUITE_RESTORE :
          gsuiteRestoreList.add(operationId);
          break;
        case GSUITE_EXPORT :
          gsuiteExportList.add(operationId);
          break;
        case GSUITE_REPOSITORY_CHANGE :
          gsuiteRepositoryChangeList.add(operationId);
          break;
        case WD_BACKUP :
          wdBackupList.add(operationId);
          break;
        case WD_RESTORE:
          wdRestoreList.add(operationId);
          break;
        case WD_REPOSITORY_CHANGE :
          wdRepositoryChangeList.add(operationId);
          break;
      }

      // Logged while the lock is still held, so the order of these log lines matches the order of
      // the list changes.
      logger.info("API called: RepositoryMapper.registerOperation(" + operationId + ", " + module + ")");
    }
  }

  /**
   * Because operationId is a Long, ArrayList.remove(Object) is chosen rather than remove(int). It
   * removes only the first element equal to the id, and an id that is absent leaves the list
   * unchanged without error. Group modules match no case and remove nothing.
   */
  public void removeOperation(Long operationId, Modules module)
  {
    synchronized (operationsLock)
    {
      switch(module)
      {
        case AD_REPOSITORY_CHANGE :
          adRepositoryChangeList.remove(operationId);
          break;
        case AD_BACKUP :
          adBackupList.remove(operationId);
          break;
        case AD_RESTORE :
          adRestoreList.remove(operationId);
          break;
        case EXCHANGE_BACKUP :
          exchangeBackupList.remove(operationId);
          break;
        case EXCHANGE_RESTORE :
          exchangeRestoreList.remove(operationId);
          break;
        case EXCHANGE_EXPORT :
          exchangeExportList.remove(operationId);
          break;
        case EXCHANGE_REPOSITORY_CHANGE :
          exchangRepositoryChangeList.remove(operationId);
          break;
        case NODE_MANAGER :
          nodeManagerList.remove(operationId);
          break;
        case NODE_MANAGER_MOVE :
          nodeManagerMoveList.remove(operationId);
          break;
        case SP_BACKUP :
          spBackupList.remove(operationId);
          break;
        case SP_RESTORE :
          spRestoreList.remove(operationId);
          break;
        case SP_REPOSITORY_CHANGE :
          spRepositoryChangeList.remove(operationId);
          break;
        case AZURE_BACKUP :
          azureBackupList.remove(operationId);
          break;
        case AZURE_RESTORE :
          azureRestoreList.remove(operationId);
          break;
        case AZURE_REPOSITORY_CHANGE :
          azureRepositoryChangeList.remove(operationId);
          break;
        case GSUITE_BACKUP :
          gsuiteBackupList.remove(operationId);
          break;
        case GSUITE_RESTORE :
          gsuiteRestoreList.remove(operationId);
          break;
        case GSUITE_EXPORT:
          gsuiteExportList.remove(operationId);
          break;
        case GSUITE_REPOSITORY_CHANGE :
          gsuiteRepositoryChangeList.remove(operationId);
          break;
        case WD_BACKUP :
          wdBackupList.remove(operationId);
          break;
        case WD_RESTORE:
          wdRestoreList.remove(operationId);
          break;
        case WD_REPOSITORY_CHANGE :
          wdRepositoryChangeList.remove(operationId);
          break;
      }
      logger.info("API called: RepositoryMapper.removeOperation(" + operationId + ", " + module + ")");
    }
  }

  /**
   * Reports whether this exact id is registered under one leaf module, comparing with Long.equals.
   * Group modules such as ALL fall through the switch and give false even when matching operations
   * exist, so finding whether id 7 runs anywhere takes one call per leaf module.
   */
  public boolean isNodeInUse(Modules module, Long operationId)
  {
    synchronized (operationsLock)
    {
      switch(module)
      {
        case AD_REPOSITORY_CHANGE :
          return adRepositoryChangeList.contains(operationId);
        case AD_BACKUP :
          return adBackupList.contains(operationId);
        case AD_RESTORE :
          return adRestoreList.contains(operationId);
        case EXCHANGE_BACKUP :
          return exchangeBackupList.contains(operationId);
        case EXCHANGE_RESTORE :
          return exchangeRestoreList.contains(operationId);
        case EXCHANGE_EXPORT :
          return exchangeExportList.contains(operationId);
        case EXCHANGE_REPOSITORY_CHANGE :
          return exchangRepositoryChangeList.contains(operationId);
        case NODE_MANAGER :
          return nodeManagerList.contains(operationId);
        case NODE_MANAGER_MOVE :
          return nodeManagerMoveList.contains(operationId);
        case SP_BACKUP :
          return spBackupList.contains(operationId);
        case SP_RESTORE :
          return spRestoreList.contains(operationId);
        case SP_REPOSITORY_CHANGE :
          return spRepositoryChangeList.contains(operationId);
        case AZURE_BACKUP :
          return azureBackupList.contains(operationId);
        case AZURE_RESTORE :
          return azureRestoreList.contains(operationId);
        case AZURE_REPOSITORY_CHANGE :
          return azureRepositoryChangeList.contains(operationId);
        case GSUITE_BACKUP :
          return gsuiteBackupList.contains(operationId);
        case GSUITE_RESTORE :
          return gsuiteRestoreList.contains(operationId);
        case GSUITE_EXPORT :
          return gsuiteExportList.contains(operationId);
        case GSUITE_REPOSITORY_CHANGE :
          return gsuiteRepositoryChangeList.contains(operationId);
        case WD_BACKUP :
          return wdBackupList.contains(operationId);
        case WD_RESTORE:
          return wdRestoreList.contains(operationId);
        case WD_REPOSITORY_CHANGE :
          return wdRepositoryChangeList.contains(operationId);
      }
      // Reached only for the group modules, which have no case above.
      return false;
    }
  }

  /**
   * Reports whether any operation is registered under the module. Leaf values check their own
   * list; group values add up the sizes of their leaf lists. For example, with one id in
   * adBackupList and nothing elsewhere, AD_BACKUP, AD and ALL give true, while AD_RESTORE and
   * EXCHANGE give false.
   */
  public boolean isNodeInUse(Modules module)
  {
    synchronized (operationsLock)
    {
      switch(module)
      {
        case AD_REPOSITORY_CHANGE :
          return adRepositoryChangeList.size() > 0;
        case AD_BACKUP :
          return adBackupList.size() > 0;
        case AD_RESTORE :
          return adRestoreList.size() > 0;
        case EXCHANGE_BACKUP :
          return exchangeBackupList.size() > 0;
        case EXCHANGE_RESTORE :
          return exchangeRestoreList.size() > 0;
        case EXCHANGE_EXPORT :
          return exchangeExportList.size() > 0;
        case EXCHANGE_REPOSITORY_CHANGE :
          return exchangRepositoryChangeList.size() > 0;
        case NODE_MANAGER :
          return nodeManagerList.size() > 0;
        case NODE_MANAGER_MOVE :
          return nodeManagerMoveList.size() > 0;
        case SP_BACKUP :
          return spBackupList.size() > 0;
        case SP_RESTORE :
          return spRestoreList.size() > 0;
        case SP_REPOSITORY_CHANGE :
          return spRepositoryChangeList.size() > 0;
        case AZURE_BACKUP :
          return azureBackupList.size() > 0;
        case AZURE_RESTORE :
          return azureRestoreList.size() > 0;
        case AZURE_REPOSITORY_CHANGE :
          return azureRepositoryChangeList.size() > 0;
        case GSUITE_BACKUP :
          return gsuiteBackupList.size() > 0;
        case GSUITE_RESTORE :
          return gsuiteRestoreList.size() > 0;
        case GSUITE_EXPORT :
          return gsuiteExportList.size() > 0;
        case GSUITE_REPOSITORY_CHANGE :
          return gsuiteRepositoryChangeList.size() > 0;
        case WD_BACKUP :
          return wdBackupList.size() > 0;
        case WD_RESTORE :
          return wdRestoreList.size() > 0;
        case WD_REPOSITORY_CHANGE :
          return wdRepositoryChangeList.size() > 0;
        case AD :
          return adRepositoryChangeList.size() + adBackupList.size() + adRestoreList.size() > 0;
        case EXCHANGE :
          return exchangeBackupList.size() + exchangeRestoreList.size() + exchangeExportList.size() + exchangRepositoryChangeList.size() > 0;
        case NODE_OPERATIONS :
          return nodeManagerList.size() + nodeManagerMoveList.size() > 0;
        case SHAREPOINT :
          return spBackupList.size() + spRestoreList.size() + spRepositoryChangeList.size() > 0;
        case AZURE :
          return azureBackupList.size() + azureRestoreList.size() + azureRepositoryChangeList.size() > 0;
        case GSUITE:
          return gsuiteBackupList.size() + gsuiteRestoreList.size() + gsuiteExportList.size() + gsuiteRepositoryChangeList.size() > 0;
        case WORKDRIVE :
          return wdBackupList.size() + wdRestoreList.size() + wdRepositoryChangeList.size() > 0;
        // ALL adds up all twenty-two lists, the two node manager lists included.
        case ALL :
          return adRepositoryChangeList.size() + adBackupList.size() + adRestoreList.size() +
              exchangeBackupList.size() + exchangeRestoreList.size() + exchangeExportList.size() + exchangRepositoryChangeList.size() +
              spBackupList.size() + spRestoreList.size() + spRepositoryChangeList.size() +
              azureBackupList.size() + azureRestoreList.size() + azureRepositoryChangeList.size() +
              gsuiteBackupList.size() + gsuiteRestoreList.size() + gsuiteExportList.size() + gsuiteRepositoryChangeList.size()+
              wdBackupList.size() + wdRestoreList.size() + wdRepositoryChangeList.size() +
              nodeManagerList.size() + nodeManagerMoveList.size() >0;
      }
      // Every enum value has a case above, so this line is reached only if the switch falls
      // through; the method still needs a return after a switch with no default.
      return false;
    }
  }

}
