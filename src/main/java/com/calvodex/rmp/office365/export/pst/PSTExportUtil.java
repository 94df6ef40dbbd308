/*
 * Creates or opens PST files with the Aspose Email library and fills them with folders and
 * messages rebuilt from parsed mailbox item data. getPST picks a free file name under a class-wide
 * lock and returns the storage, getSubFolder finds or creates the target folder, and addMessages
 * turns each item into a MapiMessage and adds it to that folder. An item's parsed data is either a
 * typed property list, which constructMapiMessage rebuilds with recipients, body and attachments,
 * or a flat map for the minimal item types, which is passed to AbstractMessage. Locale
 * substitution and license setup prepare the library before it is used.
 */
package com.calvodex.rmp.office365.export.pst;

import com.aspose.email.BodyContentType;
import com.aspose.email.CurrentThreadSettings;
import com.aspose.email.FolderInfo;
import com.aspose.email.License;
import com.aspose.email.MapiAttachment;
import com.aspose.email.MapiAttachmentCollection;
import com.aspose.email.MapiMessage;
import com.aspose.email.MapiMessageItemBase;
import com.aspose.email.MapiProperty;
import com.aspose.email.MapiPropertyType;
import com.aspose.email.MapiRecipient;
import com.aspose.email.MapiRecipientCollection;
import com.aspose.email.MapiRecipientType;
import com.aspose.email.PersonalStorage;
import com.aspose.email.PidLidPropertyDescriptor;
import com.aspose.email.PidNamePropertyDescriptor;
import com.aspose.email.PidTagPropertyDescriptor;
import com.aspose.email.PropertyDescriptor;
import com.aspose.email.StandardIpmFolder;
import com.aspose.email.system.Enum;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.Starter;
import com.calvodex.rmp.jni.ExchangeManagedNative;
import com.calvodex.rmp.office365.export.O365ExportUtil;
import com.calvodex.rmp.office365.flowhandler.export.ExportCollector;
import com.calvodex.rmp.office365.flowhandler.mailbox.MailboxExportThread;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.logging.Logger;
import java.util.zip.CRC32;

import org.json.JSONException;
import org.json.JSONObject;

public class PSTExportUtil {
	private static Logger logger=LogWriter.office365;

	/**
	 * Maps a "language-COUNTRY" system locale to the locale the library is switched to instead;
	 * only keys listed here are replaced.
	 */
	static final HashMap<String, String> UNSUPPORTED_LOCALES_VS_REPLACEMENTS = new HashMap<String, String>();

	static {
		UNSUPPORTED_LOCALES_VS_REPLACEMENTS.put("en-HK", "en-US");
	}

	/**
	 * Builds the key from the JVM's user.language and user.country properties, so "en" and "HK"
	 * give "en-HK", which is switched to "en-US" on the library's current-thread settings. Any
	 * locale not in the map is left unchanged.
	 */
	public static void setSystemLocaleForUnSupportedCultures() {
		String systemCountry = System.getProperty("user.country");
		String systemLanguage = System.getProperty("user.language");
		String systemLocale = String.format(systemLanguage + '-' + systemCountry);

		LogWriter.office365.info("System locale: " + systemLocale);

		if (UNSUPPORTED_LOCALES_VS_REPLACEMENTS.containsKey(systemLocale)) {
			CurrentThreadSettings.setLocale(UNSUPPORTED_LOCALES_VS_REPLACEMENTS.get(systemLocale));

			Locale defaultLocale = CurrentThreadSettings.getLocale();
			LogWriter.office365.info("Modified locale: " + defaultLocale.toString());
		}
	}

	/**
	 * Returns a JSON object with "fileName", which is the path actually used, and "pst", the
	 * opened or newly created PersonalStorage. An existing file is opened only when
	 * getExistingFile is true; otherwise a free name is chosen and a new store is created there.
	 */
	public static JSONObject getPST(String _fileName, boolean getExistingFile) {
		LogWriter.office365.info("PSTExportUtil->getPST() 1) FileName: " + _fileName + " and GetExistingFile: " + getExistingFile);
		// Run on each call so the thread that opens or creates the store has its locale adjusted.
		setSystemLocaleForUnSupportedCultures();
		JSONObject result = new JSONObject();
		File file = new File(_fileName);
		if (getExistingFile && file.exists()) {
			result.put("fileName",_fileName);
			result.put("pst", PersonalStorage.fromFile(_fileName));
		}
		else {
			// Choosing the name and creating the file share one class-wide lock, so the file
			// exists on disk before another thread looks for a free name and cannot pick the same
			// one.
			synchronized (PSTExportUtil.class) {
				_fileName = getModifiedFileName(_fileName);
				result.put("fileName",_fileName);
				result.put("pst", PersonalStorage.create(_fileName, 0));
			}
			LogWriter.office365.info("After PersonalStorage.create() method call");
		}
		LogWriter.office365.info("PSTExportUtil->getPST() 2) FileName: " + _fileName + " and GetExistingFile: " + getExistingFile);
		return result;
	}
	
	/**
	 * Drops the last four characters, taken to be the ".pst" extension, then counts up until no
	 * file exists. If "box.pst" and "box (1).pst" exist, the result is "box (2).pst". A name
	 * shorter than four characters throws in substring, and the unchanged name is returned.
	 */
	private static synchronized String getModifiedFileName(String _fileName)
	{
		String ModifiedFileName=_fileName;
		LogWriter.office365.info("PSTExportUtil->getModifiedFileName() before ModifiedFileName: " + ModifiedFileName);
		try{
		_fileName=_fileName.substring(0,_fileName.length() - 4);
		File file = new File(ModifiedFileName);
		int fileCount=1;
		while (file.exists()) {
		 ModifiedFileName=_fileName+" ("+(fileCount++)+").pst";
		 file = new File(ModifiedFileName);
		}
		}
		catch(Exception e)
		{
			LogWriter.office365.info("PSTExportUtil->getModifiedFileName() Exception: " + e.getStackTrace());
		}
		LogWriter.office365.info("PSTExportUtil->getModifiedFileName() after ModifiedFileName: " + ModifiedFileName);
		return ModifiedFileName;
	}

	/**
	 * A store counts as protected only when store property 0x67FF0003 is present and its value is
	 * nonzero.
	 */
	public static boolean isPasswordProtected(PersonalStorage pst) {
		if (pst.getStore().getProperties().containsKey(0x67FF0003L)) {
			long passwordHash = pst.getStore().getProperties().get_Item(0x67FF0003L).getLong();
			return passwordHash != 0;
		} else
			return false;
	}

	/**
	 * Takes the CRC32 of the password's bytes in the platform default charset and compares it with
	 * the stored value. A missing or zero stored value always gives false, even for an empty
	 * password.
	 */
	public static boolean isPasswordValid(String password, PersonalStorage pst) {
		if (pst.getStore().getProperties().containsKey(0x67FF0003L)) {
			long passwordHash = pst.getStore().getProperties().get_Item(0x67FF0003L).getLong();
			CRC32 crc = new CRC32();
			crc.update(password.getBytes());
			return passwordHash != 0 && passwordHash == crc.getValue();
		} else
			return false;
	}

	public static void setPassword(PersonalStorage pst, String password) {
		pst.getStore().changePassword(password);
	}

	public static FolderInfo getRootFolder(PersonalStorage pst) {
		return pst.getRootFolder();
	}

	/**
	 * With a null parent, a folderName that matches a StandardIpmFolder name, ignoring case,
	 * resolves to that predefined folder, which is created if the store lacks it. Any other name
	 * falls back to the root folder as parent. In every case an existing subfolder with the same
	 * name is returned before a new one is added, so repeated calls do not create duplicates.
	 */
	public static FolderInfo getSubFolder(PersonalStorage pst, FolderInfo parent, String folderName, String folderClass) {
		LogWriter.office365.info("PSTExportUtil->getSubFolder() started!!!");
		if (parent == null) {
			// -1 marks that no predefined folder name matched.
			int defaultFolder = -1;
			for (String item : Enum.getNames(StandardIpmFolder.class)) {
				if (item.equalsIgnoreCase(folderName)) {
					defaultFolder = (int) Enum.getValue(StandardIpmFolder.class, item);
				}
			}
			if (defaultFolder != -1) {
				FolderInfo subFolder = pst.getPredefinedFolder(defaultFolder);
				if (subFolder != null) {
					return subFolder;
				} else {
					subFolder = pst.createPredefinedFolder(folderName, defaultFolder);
					return subFolder;
				}
			}
			parent = getRootFolder(pst);
		}

		FolderInfo subFolder = parent.getSubFolder(folderName);
		if (subFolder != null)
			return subFolder;
		subFolder = parent.addSubFolder(folderName, folderClass);
		LogWriter.office365.info("PSTExportUtil->getSubFolder() completed!!!");
		return subFolder;

	}
	
	/**
	 * Item types whose parsed data is a flat map built by AbstractMessage rather than a typed
	 * property list.
	 */
	public static List<String> itemTypesWithMinimalData=Arrays.asList("Mail","Calendar","Task","IPM.OLE.CLASS.{00061055-0000-0000-C000-000000000046}");
	/**
	 * Shorthand for the overload below with an empty data path.
	 */
	public static String addMessages(FolderInfo folder,ArrayList<HashMap> items,MailboxExportThread met) {
		return addMessages(folder,items,"",met);
	}
	/**
	 * Handles the items one at a time, pausing on the thread's rate limiter before each.
	 * Pre-parsed data under PARSED_ITEM_DATA is used as it is; otherwise that single item is
	 * parsed by the native call. A failure on one item is logged and the loop goes on, so returns
	 * null when every item was added and otherwise the error text from the first failed item.
	 */
	public static String addMessages(FolderInfo folder,ArrayList<HashMap> items,String dataPath,MailboxExportThread met) {
		String errorMessage=null;
		try {
			for(int i=0;i<items.size();i++) {
				met.rateLimiter.pause();
				// A one-element list, because the native parser takes a list but is fed one item
				// per iteration.
				ArrayList<HashMap> itemList=new ArrayList<HashMap>();
				itemList.add(items.get(i));
				ArrayList<HashMap<String,Object>> parsedItemList;
				if(items.get(i).containsKey("PARSED_ITEM_DATA")) {
					parsedItemList=new ArrayList<HashMap<String,Object>>();
					parsedItemList.add((HashMap)items.get(i).get("PARSED_ITEM_DATA"));
				}
				else {
					parsedItemList=ExchangeManagedNative.parseDataStreamForPstMinimal(itemList,dataPath,met);
				}
				try {
					// An empty parse result skips the item without logging or setting an error.
					if(parsedItemList.size()>0 ) {
						String itemType=items.get(i).get("ITEM_TYPE").toString();
						if(!itemTypesWithMinimalData.contains(itemType)) {
							ArrayList<HashMap<String,Object>> parsedItem=(ArrayList<HashMap<String, Object>>) parsedItemList.get(0).get("Iteminfo");
							JSONObject message=constructMapiMessage(parsedItem,(ArrayList<HashMap<String,Object>>) parsedItemList.get(0).get("AttachmentList"));
							// Writes to the folder are serialized on the rate limiter object, so
							// threads that share it never add messages at the same time.
							synchronized (met.rateLimiter) {
								folder.addMessage((MapiMessage)message.get("message"));	
							}
							// The message is still added when some properties were skipped; the
							// flag only causes a log entry.
							if(message.getBoolean("somethingWentWrong")) {
								logger.severe("PSTExportUtil.addMessages: something went wrong in adding message: "+items.get(i).get("id"));
							}							
						}
						else {
							MapiMessage messageItemBase=(MapiMessage) AbstractMessage.constructMapiMessageItemBase(parsedItemList.get(0));
							if(messageItemBase!=null) {
								synchronized (met.rateLimiter) {
									folder.addMessage(messageItemBase);	
								}
							}
							else {
								logger.severe("PSTExportUtil.addMessages: something went wrong in adding message1: "+items.get(i).get("id"));
							}
						}
					}
				}
				catch(Exception e) {
					if(errorMessage==null) {
						errorMessage=ExportCollector.getErrorMessageFromAsposeException(e);
					}
					logger.severe("Exception in PSTExportUtil.addMessages1: "+LogWriter.getStackTrace(e));
				}
			}
		}
		catch(Exception e) {
			logger.severe("Exception in PSTExportUtil.addMessages: "+LogWriter.getStackTrace(e));
		}
		return errorMessage;
	}
	/**
	 * Codes found in each entry's "propertyType". The switch below handles 0 to 5, so entries with
	 * -1 or any other code are ignored.
	 */
	final private static int TYPE_ITEM_CLASS_INFO=-1,TYPE_TAGGED_MAPI_PROPERTY=0,TYPE_LONG_ID_MAPI_PROPERTY=1,TYPE_NAMED_MAPI_PROPERTY=2,TYPE_BODY=3,TYPE_RECIPIENT=4,TYPE_ATTACHMENT=5;
	/**
	 * Returns JSON holding the built "message" and a "somethingWentWrong" flag. Properties whose
	 * value cannot be converted are skipped and raise the flag instead of aborting. An exception
	 * stops processing of the remaining entries, but the partly built message is still returned
	 * with the flag set.
	 */
	private static JSONObject constructMapiMessage(ArrayList<HashMap<String, Object>> ItemInfo, ArrayList<HashMap<String,Object>> attachmentRef) throws JSONException {
		JSONObject returnValue = new JSONObject();
		MapiMessage message=new MapiMessage();
		boolean somethingWentWrong=false;
		try {
		String bodyContent = null;
		int bodyType = 0;
		for(HashMap<String, Object> property:ItemInfo) {
			int propertyType=Integer.parseInt(property.get("propertyType").toString());
			Object propertyValue=property.get("value");
			long tag;
			String name,propSet;
			int type;
			switch(propertyType) {
			case TYPE_TAGGED_MAPI_PROPERTY:
				tag=Long.parseLong(property.get("tag").toString());
				type=Integer.parseInt(property.get("Type").toString());
				PropertyDescriptor propertyDescriptor=new PidTagPropertyDescriptor(tag);
				Object propertyObject=O365ExportUtil.getPropertyObject(propertyValue, type);
				if(propertyObject==null) {
					logger.severe("PSTExportUtil.constructMapiMessage: skipping adding tagged MAPI property as the value is null type: "+Enum.getName(MapiPropertyType.class, type)+" tag: "+tag);
					somethingWentWrong=true;
					// In these cases continue moves on to the next property entry without setting
					// anything on the message.
					continue;
				}
				message.setProperty(propertyDescriptor, propertyObject);
				break;
			case TYPE_LONG_ID_MAPI_PROPERTY:
				long identifier=Long.parseLong(property.get("Id").toString());
				propSet=property.get("PropSet").toString();
				type=Integer.parseInt(property.get("Type").toString());
				PidLidPropertyDescriptor pidLongDescriptor=new PidLidPropertyDescriptor(identifier, type, UUID.fromString(propSet));
				propertyObject=O365ExportUtil.getPropertyObject(propertyValue, type);
				if(propertyObject==null) {
					logger.severe("PSTExportUtil.constructMapiMessage: skipping adding long ID MAPI property as the value is null type: "+Enum.getName(MapiPropertyType.class, type)+" identifier: "+identifier+" propSet: "+propSet);
					somethingWentWrong=true;
					continue;
				}
				message.setProperty(pidLongDescriptor, propertyObject);
				break;
			case TYPE_NAMED_MAPI_PROPERTY:
				name=property.get("Name").toString();
				propSet=property.get("PropSet").toString();
				type=Integer.parseInt(property.get("Type").toString());
				PidNamePropertyDescriptor pidNameDescriptor=new PidNamePropertyDescriptor(name, type, UUID.fromString(propSet));
				propertyObject=O365ExportUtil.getPropertyObject(propertyValue, type);
				if(propertyObject==null) {
					logger.severe("PSTExportUtil.constructMapiMessage: skipping adding named MAPI property as the value is null type: "+Enum.getName(MapiPropertyType.class, type)+" name: "+name+" propSet: "+propSet);
					somethingWentWrong=true;
					continue;
				}
				message.setProperty(pidNameDescriptor, propertyObject);
				break;
			case TYPE_BODY:
				// The body is only stored here and applied after the loop, so if several body
				// entries appear the last one wins.
				bodyType=Integer.parseInt(property.get("bodyType").toString());
				bodyContent=propertyValue.toString();
				break;
			case TYPE_RECIPIENT:
				MapiRecipientCollection recipients=message.getRecipients();
				MapiRecipient recipient;
				for(int i=0;i<((ArrayList<ArrayList<HashMap<String, Object>>>) propertyValue).size();i++) {
					// placeholder recipient, filled in from the stored properties below
					recipients.add("temp@temp.com", "temp", MapiRecipientType.MAPI_TO);
					// Relies on index i matching the placeholder just added, with each recipient's
					// property list taken from the same position.
					recipient=recipients.get_Item(i);
					ArrayList<HashMap<String, Object>> recipientProperties=((ArrayList<ArrayList<HashMap<String, Object>>>) propertyValue).get(i);
					// a scratch message converts each value into its raw property bytes
					MapiMessage tempMessage=new MapiMessage();
					for(HashMap<String, Object> recipientProperty:recipientProperties) {
						long recipientPropertyTag=Long.parseLong(recipientProperty.get("key").toString());
						int recipientPropertyType=Integer.parseInt(recipientProperty.get("Type").toString());
						PropertyDescriptor recipientPropertyDescriptor=new PidTagPropertyDescriptor(recipientPropertyTag);
						Object recipientPropertyObject=O365ExportUtil.getPropertyObject(recipientProperty.get("value"), recipientPropertyType);
						if(recipientPropertyObject==null) {
							logger.severe("PSTExportUtil.constructMapiMessage: skipping adding tagged MAPI property for recipient as the value is null type: "+Enum.getName(MapiPropertyType.class, recipientPropertyType)+" tag: "+recipientPropertyTag);
							somethingWentWrong=true;
							continue;
						}
						tempMessage.setProperty(recipientPropertyDescriptor, recipientPropertyObject);
						// The value is wrapped as a MapiProperty from its raw bytes because the
						// recipient property is set from a tag and bytes rather than from a
						// descriptor and object.
						MapiProperty mapiProperty=new MapiProperty(Long.parseLong(recipientProperty.get("key").toString()), tempMessage.getPropertyBytes(recipientPropertyTag));
						recipient.setProperty(mapiProperty);
					}
				}
				break;
			case TYPE_ATTACHMENT:
				MapiAttachmentCollection attachmentCollection=message.getAttachments();
				MapiAttachment attachment;
				for(int i=0;i<((ArrayList<ArrayList<HashMap<String, Object>>>) propertyValue).size();i++) {
					// For an embedded item, position i in this list must match position i in
					// attachmentRef, which holds that item's parsed data.
					HashMap<String, Object> attachmentInfo=((ArrayList<HashMap<String, Object>>) propertyValue).get(i);
					if(attachmentInfo.containsKey("EmbeddedAttachment")) {
						// The embedded message's own properties are put at the front of the
						// attachment's property list, so the loop below applies them to the
						// attachment before its own properties.
						attachmentCollection.add(attachmentInfo.get("Name").toString(), getEmbeddedMessage(attachmentRef.get(i)));
						((ArrayList<HashMap<String, Object>>) attachmentInfo.get("properties")).addAll(0, ((ArrayList<HashMap<String, Object>>) attachmentInfo.get("EmbeddedAttachment")));
					}
					else {
						// An ordinary attachment without Content is dropped entirely, and none of
						// its properties are applied.
						if(!attachmentInfo.containsKey("Content")) {
							logger.severe("PSTExportUtil.constructMapiMessage: Skipping adding attachment "+i+" as its Content is missing");
							somethingWentWrong=true;
							continue;
						}
						attachmentCollection.add(attachmentInfo.get("Name").toString(), (byte[])O365ExportUtil.getPropertyObject(attachmentInfo.get("Content"), MapiPropertyType.MAPI_BINARY));
					}
					// The attachment just added is the last one in the collection.
					attachment=attachmentCollection.get_Item(attachmentCollection.size()-1);
					for(HashMap<String, Object> attachmentProperty:((ArrayList<HashMap<String, Object>>) attachmentInfo.get("properties"))) {
						int propertyType1=Integer.parseInt(attachmentProperty.get("propertyType").toString());
						switch(propertyType1) {
						case TYPE_TAGGED_MAPI_PROPERTY:
							tag=Long.parseLong(attachmentProperty.get("tag").toString());
							PropertyDescriptor propertyDescriptor1=new PidTagPropertyDescriptor(tag);
							type=Integer.parseInt(attachmentProperty.get("Type").toString());
							Object propertyObject1=O365ExportUtil.getPropertyObject(attachmentProperty.get("value"), type);
							if(propertyObject1==null) {
								logger.severe("PSTExportUtil.constructMapiMessage: skipping adding tagged MAPI property to attachment as the value is null type: "+Enum.getName(MapiPropertyType.class, type)+" tag: "+tag);
								somethingWentWrong=true;
								continue;
							}
							attachment.setProperty(propertyDescriptor1, propertyObject1);
							break;
						case TYPE_LONG_ID_MAPI_PROPERTY:
							long identifier1=Long.parseLong(attachmentProperty.get("Id").toString());
							propSet=attachmentProperty.get("PropSet").toString();
							type=Integer.parseInt(attachmentProperty.get("Type").toString());
							PidLidPropertyDescriptor pidLongDescriptor1=new PidLidPropertyDescriptor(identifier1, type, UUID.fromString(propSet));
							propertyObject1=O365ExportUtil.getPropertyObject(attachmentProperty.get("value"), type);
							if(propertyObject1==null) {
								logger.severe("PSTExportUtil.constructMapiMessage: skipping adding long ID MAPI property to attachment as the value is null type: "+Enum.getName(MapiPropertyType.class, type)+" identifier: "+identifier1+" propSet: "+propSet);
								somethingWentWrong=true;
								continue;
							}
							attachment.setProperty(pidLongDescriptor1, propertyObject1);
							break;
						case TYPE_NAMED_MAPI_PROPERTY:
							name=attachmentProperty.get("Name").toString();
							propSet=attachmentProperty.get("PropSet").toString();
							type=Integer.parseInt(attachmentProperty.get("Type").toString());
							PidNamePropertyDescriptor pidNameDescriptor1=new PidNamePropertyDescriptor(name, type, UUID.fromString(propSet));
							propertyObject1=O365ExportUtil.getPropertyObject(attachmentProperty.get("value"), type);
							if(propertyObject1==null) {
								logger.severe("PSTExportUtil.constructMapiMessage: skipping adding named MAPI property to attachment as the value is null type: "+Enum.getName(MapiPropertyType.class, type)+" name: "+name+" propSet: "+propSet);
								somethingWentWrong=true;
								continue;
							}
							attachment.setProperty(pidNameDescriptor1, propertyObject1);
							break;
						}
					}
				}
				break;
			}
		}		
		// A message without a body entry gets no body at all.
		if(bodyContent!=null) {
			message.setBodyContent(bodyContent, bodyType);
			// for an HTML body, also store it as UTF-8 bytes in the binary HTML body property
			if(bodyType==BodyContentType.Html)
				message.setProperty(new PidTagPropertyDescriptor(269680898L),bodyContent.getBytes("UTF-8"));	
		}
		}
		catch(Exception e) {
			logger.severe("Exception in PSTExportUtil.constructMapiMessage: "+LogWriter.getStackTrace(e));
			somethingWentWrong=true;
		}
		returnValue.put("message",message);
		returnValue.put("somethingWentWrong", somethingWentWrong);
		return returnValue;
	}
	/**
	 * Reads the parsed item under "Embedded" and builds it in the same two ways as addMessages, so
	 * constructMapiMessage can recurse through nested attachments. Returns an empty MapiMessage
	 * when the minimal builder yields null and null when an exception is thrown.
	 */
	static MapiMessage getEmbeddedMessage(HashMap<String,Object> attachment) {
		try {
			HashMap<String,Object> embeddedAttachment=(HashMap<String, Object>) attachment.get("Embedded");
			String itemType=embeddedAttachment.get("ITEM_TYPE").toString();
			if(!itemTypesWithMinimalData.contains(itemType)) {
				JSONObject embeddedAttachmentJSON= constructMapiMessage((ArrayList<HashMap<String, Object>>) embeddedAttachment.get("Iteminfo"), (ArrayList<HashMap<String,Object>>) embeddedAttachment.get("AttachmentList"));
				if(embeddedAttachmentJSON.getBoolean("somethingWentWrong")) {
					logger.severe("PSTExportUtil.getEmbeddedMessage: Something went wrong in forming embedded attachment");
				}
				return (MapiMessage) embeddedAttachmentJSON.get("message");
			}
			else {
				MapiMessageItemBase embeddedMessageItemBase=AbstractMessage.constructMapiMessageItemBase(embeddedAttachment);
				if(embeddedMessageItemBase==null) {
					logger.severe("PSTExportUtil.getEmbeddedMessage1: Something went wrong in forming embedded attachment");
					return new MapiMessage();
				}
				return (MapiMessage) embeddedMessageItemBase;
			}
		}
		catch(Exception e)
		{
			logger.severe("Exception in PSTExportUtil.getEmbeddedMessage: "+LogWriter.getStackTrace(e));
		}
		return null;
	}
	/**
	 * Adds the library jar from the product's lib folder to the classpath at runtime, adjusts the
	 * locale, then loads the license file from a path relative to the working directory. Any
	 * failure is only printed, so the library stays unlicensed.
	 */
	public static void updateAsposeLicense() {
		try {
			String asposeEmailLocation = Starter.getProductHome() + File.separator + "lib" + File.separator + "aspose-email-19.10-jdk16.jar";
			Starter.addClassPath(asposeEmailLocation);
	        License license = new License();
	        setSystemLocaleForUnSupportedCultures();
	        license.setLicense("../licenses/ASPOSE_EMAIL_FOR_JAVA_19.10.txt");
			LogWriter.general.info("Starter.updateAsposeLicense: licensed aspose library");
	    }
		catch(Exception ex) {
	      ex.printStackTrace();
	      }
		}
}
