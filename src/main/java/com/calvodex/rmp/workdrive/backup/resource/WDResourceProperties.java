/*
 * Carries one resource from the API response to the parser. The id and attributes are read from
 * the JSON when the object is built, which throws if either key is missing. The folder flag, local
 * path, downloaded size and version are filled in later by setters, before the parser reads them.
 */
package com.calvodex.rmp.workdrive.backup.resource;

import org.json.JSONObject;

public class WDResourceProperties
{
    private String resourceId;
    private JSONObject resourceDetails;
    private JSONObject attributes;
    private boolean folder;
    private String filePath;
    /**
     * Size of the downloaded copy; parseFile stores it as size and adds it to the successful-file
     * totals.
     */
    private long downloadedFileSize;
    private double version;

    WDResourceProperties( JSONObject resourceDetails )
    {
        this.resourceId = resourceDetails.getString( "id" );
        this.attributes = resourceDetails.getJSONObject( "attributes" );
        this.resourceDetails = resourceDetails;
        // Version stays 1 unless setVersion is called, and parseFile writes it into every file
        // document.
        version = 1;
    }

    public void setResourceType( boolean isFolder )
    {
        this.folder = isFolder;
    }

    public void setFilePath( String filePath )
    {
        this.filePath = filePath;
    }

    public void setVersion( double version )
    {
        this.version = version;
    }

    public void setFileSize( long fileSize )
    {
        this.downloadedFileSize = fileSize;
    }

    public double getVersion()
    {
        return version;
    }

    public String getResourceId()
    {
        return resourceId;
    }

    public JSONObject getResourceDetails()
    {
        return resourceDetails;
    }

    public JSONObject getAttributes()
    {
        return attributes;
    }

    public String getFilePath()
    {
        return filePath;
    }

    public long getFileSize()
    {
        return downloadedFileSize;
    }

    public boolean isFolder()
    {
        return folder;
    }
}
