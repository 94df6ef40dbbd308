/*
 * Base for the per-entity Azure backup workers. Each subclass implements doWork, reads its entity
 * with the Graph client taken from the backup worker, and passes each page here. Pages are
 * converted to org.json arrays from each object's raw Graph JSON, with extra defaults added for
 * service principals and applications, then forwarded to the backup worker together with the
 * object type. The object type is derived from the runtime subclass, and delta links are loaded
 * and saved per entity and tenant for incremental runs.
 */
package com.calvodex.rmp.azure.backup;

import com.google.gson.JsonObject;
import com.calvodex.rmp.azure.AzureConstants;
import com.microsoft.graph.models.extensions.Application;
import com.microsoft.graph.models.extensions.DirectoryObject;
import com.microsoft.graph.models.extensions.Entity;
import com.microsoft.graph.models.extensions.IGraphServiceClient;
import com.microsoft.graph.models.extensions.ServicePrincipal;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class IObjectBackupWorker {

    /**
     * Set by this initializer, which runs before the constructor body; the instanceof checks still
     * see the concrete subclass because the object's runtime class is fixed when it is created.
     */
    AzureConstants.AzureObjectType  azureObjectType = findObjectType();
    BackupWorker  backupWorker;
    IGraphServiceClient graphServiceClient;
    AzureConstants.BackupEntity backupEntity;
    AzureConstants.AzureOperationType azureOperationType;

    public IObjectBackupWorker(BackupWorker backupWorker, AzureConstants.BackupEntity backupEntity, AzureConstants.AzureOperationType azureOperationType)
    {
        this.backupEntity = backupEntity;
        this.backupWorker = backupWorker;
        // Requires a non-null backup worker, since the client is read from it here.
        this.graphServiceClient = backupWorker.getGraphServiceClient();
        this.azureOperationType = azureOperationType;
    }

    abstract public void doWork() throws Exception;

    /**
     * Tests the subclasses in a fixed order and returns the first match. A subclass not listed
     * gets OTHER, which then decides both the attribute list the subclasses request and the
     * conversion branch in processObjectsBackupData.
     */
    public AzureConstants.AzureObjectType findObjectType()
    {
        if(this instanceof UserBackupWorker)
        {
            return AzureConstants.AzureObjectType.USER;
        }
        if(this instanceof GroupBackupWorker)
        {
            return AzureConstants.AzureObjectType.GROUP;
        }
        if(this instanceof DeviceBackupWorker)
        {
            return AzureConstants.AzureObjectType.DEVICE;
        }
        if(this instanceof DirectoryRoleBackupWorker)
        {
            return AzureConstants.AzureObjectType.DIRECTORY_ROLE;
        }
        if(this instanceof ApplicationBackupWorker)
        {
            return AzureConstants.AzureObjectType.APPLICATION;
        }
        if(this instanceof DomainBackupWorker)
        {
            return AzureConstants.AzureObjectType.DOMAIN;
        }
        if(this instanceof SubscribedSKUBackupWorker)
        {
            return AzureConstants.AzureObjectType.SUBSCRIBED_SKU;
        }
        if(this instanceof ServicePrincipalBackupWorker)
        {
            return AzureConstants.AzureObjectType.SERVICE_PRINCIPAL;
        }
        if(this instanceof AdministrativeUnitBackupWorker)
        {
            return AzureConstants.AzureObjectType.ADMINISTRATIVE_UNIT;
        }
        if(this instanceof GroupLifecyclePolicyBackupWorker)
        {
            return AzureConstants.AzureObjectType.GROUP_LIFECYCLE_POLICY;
        }
        if(this instanceof ConditionalAccessPolicyBackupWorker)
        {
            return AzureConstants.AzureObjectType.CONDITIONAL_ACCESS_POLICY;
        }
        if(this instanceof ClaimsMappingPolicyBackupWorker)
        {
            return AzureConstants.AzureObjectType.CLAIMS_MAPPING_POLICY;
        }
        if(this instanceof HomeRealmDiscoveryPolicyBackupWorker)
        {
            return AzureConstants.AzureObjectType.HOME_REALM_DISCOVERY_POLICY;
        }
        if(this instanceof ActivityBasedTimeoutPolicyBackupWorker)
        {
            return AzureConstants.AzureObjectType.ACTIVITY_BASED_TIMEOUT_POLICY;
        }
        if(this instanceof TokenLifetimePolicyBackupWorker)
        {
            return AzureConstants.AzureObjectType.TOKEN_LIFETIME_POLICY;
        }
        return AzureConstants.AzureObjectType.OTHER;
    }

    public String getDeltaLink() throws Exception
    {
        // Full backups get null, so the caller starts a fresh delta query; only incremental
        // backups read the stored link for this entity and tenant.
        if(this.azureOperationType != AzureConstants.AzureOperationType.INCREMENTAL_BACKUP)
        {
            return null;
        }
        else
        {
            return AzureBackupUtil.getDeltaLink(this.backupEntity, this.backupWorker.getTenantId());
        }
    }

    public void updateDeltaLink(String deltaLink) throws Exception
    {
        // Keyed by the backup entity given to the constructor and the worker's tenant id, the same
        // key getDeltaLink reads.
        AzureBackupUtil.updateDeltaLink(this.backupEntity, this.backupWorker.getTenantId(), deltaLink);
    }

    public JSONArray directoryObjectsToJSON( List directoryObjects) throws JSONException {
        JsonObject jsonObject;
        JSONArray objectsData = new JSONArray();
        for(Object object : directoryObjects)
        {
            // Elements that are not DirectoryObject are cast to Entity, so a list of any other
            // type throws ClassCastException.
            jsonObject = (object instanceof DirectoryObject) ? ((DirectoryObject)object).getRawObject() : ((Entity)object).getRawObject();

            // Converts the Gson object to org.json by serializing it to a string and parsing it
            // again.
            objectsData.put(new JSONObject(jsonObject.toString()));
        }
        return objectsData;
    }

    public JSONArray applicationToJSON(List directoryObjects) throws JSONException
    {
        JsonObject jsonObject;
        JSONArray objectsData = new JSONArray();
        for (Object object : directoryObjects)
        {
            jsonObject = (object instanceof DirectoryObject) ? ((DirectoryObject)object).getRawObject() : ((Entity) object).getRawObject();

            // Every element must be an Application, or this cast throws.
            Application app = (Application) object;

            // Adds the literal string 'null' under info, so the key is present in the output even
            // when the model field was null; tags below is handled the same way.
            if(app.info == null)
            {
                jsonObject.addProperty("info","null");
            }

            if(app.tags == null)
            {
                jsonObject.addProperty("tags","null");
            }

            objectsData.put(new JSONObject(jsonObject.toString()));
        }
        return objectsData;
    }

    public JSONArray servicePrincipalToJSON(List directoryObjects) throws JSONException
    {
        JsonObject jsonObject;
        JSONArray objectsData = new JSONArray();
        for (Object object : directoryObjects)
        {
            jsonObject = (object instanceof DirectoryObject) ? ((DirectoryObject)object).getRawObject() : ((Entity)object).getRawObject();

            ServicePrincipal servicePrincipal = (ServicePrincipal) object;

            if(servicePrincipal.appRoleAssignmentRequired == null)
            {
                // A missing appRoleAssignmentRequired is written as the string 'false', while the
                // two fields below get the string 'null'.
                jsonObject.addProperty("appRoleAssignmentRequired","false");
            }

            if(servicePrincipal.preferredTokenSigningKeyThumbprint == null)
            {
                jsonObject.addProperty("preferredTokenSigningKeyThumbprint","null");
            }

            if(servicePrincipal.tags == null)
            {
                jsonObject.addProperty("tags","null");
            }

            objectsData.put(new JSONObject(jsonObject.toString()));
        }
        return objectsData;
    }

    public void processObjectsBackupData(JSONArray directoryObjects) throws Exception
    {
        // This overload passes true as the last argument, where the List overload always passes
        // false.
        this.backupWorker.processObjectsBackupData(directoryObjects, this.azureObjectType, true, true);
    }

    public void processObjectsBackupData(List directoryObjects) throws Exception
    {
        // Chooses the conversion by object type: service principals and applications get their
        // defaults added, and every other type uses the plain raw-JSON conversion.
        if(this.azureObjectType ==  AzureConstants.AzureObjectType.SERVICE_PRINCIPAL)
        {
            this.backupWorker.processObjectsBackupData(servicePrincipalToJSON(directoryObjects), this.azureObjectType, true, false);
        }
        else if(this.azureObjectType ==  AzureConstants.AzureObjectType.APPLICATION)
        {
            this.backupWorker.processObjectsBackupData(applicationToJSON(directoryObjects), this.azureObjectType, true, false);
        }
        else
        {
            this.backupWorker.processObjectsBackupData(directoryObjectsToJSON(directoryObjects), this.azureObjectType, true, false);
        }
    }
}
