/*
 * Holds one attribute definition, with its type parsed into AzureAttributeType and two map keys
 * derived from its ID.
 */
package com.calvodex.rmp.azure;

import com.calvodex.rmp.azure.AzureConstants.AzureAttributeType;

public class AzureAttribute
{
  private int attributeId;
  private String attributeName;
  private String attributeDisplayName;
  private AzureAttributeType attributeType;
  private boolean readOnly;
  /**
   * Both keys are fixed at construction from the ID; for example, ID 12 gives "o12" here and "b12"
   * for the backup key.
   */
  private final String oldValueKey;
  private final String newValueKey;
  
  public boolean isReadOnly()
  {
    return this.readOnly;
  }
  
  public String getOldValueKey()
  {
    return this.oldValueKey;
  }
  
  /**
   * Returns newValueKey, the key prefixed with "b".
   */
  public String getBackupValueKey()
  {
    return this.newValueKey;
  }
  
  /**
   * Package-private, so only classes in com.calvodex.rmp.azure, such as AttributeManager, can
   * create attributes; the long type code is converted by AzureAttributeType.parse.
   */
  AzureAttribute(int attributeId, String attributeName, String attributeDisplayName, long attributeType, boolean readOnly)
  {
    this.attributeId = attributeId;
    this.attributeName = attributeName;
    this.attributeDisplayName = attributeDisplayName;
    this.attributeType = AzureAttributeType.parse(attributeType);
    this.oldValueKey = ("o" + attributeId);
    this.newValueKey = ("b" + attributeId);
    this.readOnly = readOnly;
  }
  
  public boolean isForwardRelational()
  {
    return this.attributeType == AzureAttributeType.FORWARD_RELATIONAL;
  }
  
  public boolean isBackwardRelational()
  {
    return this.attributeType == AzureAttributeType.BACKWARD_RELATIONAL;
  }
  
  /**
   * True for either relational direction; AttributeManager leaves these attributes out of the
   * request attribute string.
   */
  public boolean isRelational()
  {
    return (isForwardRelational()) || (isBackwardRelational());
  }
  
  public Integer getAttributeId()
  {
    return Integer.valueOf(this.attributeId);
  }
  
  public AzureAttributeType getAttributeType()
  {
    return this.attributeType;
  }
  
  public String getAttributeName()
  {
    return this.attributeName;
  }
  
  public String getAttributeDisplayName()
  {
    return this.attributeDisplayName;
  }
}
