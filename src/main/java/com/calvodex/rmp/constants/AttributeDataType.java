/*
 * Maps numeric attribute type ids to enum constants, display names and data-handler type codes.
 */
package com.calvodex.rmp.constants;

public enum AttributeDataType {

	Boolean(1),
	Integer(2),
	OctetString(4),
	ObjectId(6),
	Enumeration(10),
	NumericString(18),
	pCSString(19),
	CIString(20),
	IA5String(22),
	UTCTime(23),
	GeneralTime(24),
	CSString(27),
	String(64),
	Long(65);

	public int typeId;

	AttributeDataType(Integer typeId){
		this.typeId = typeId;
	}

	/**
	 * The returned string does not always match the constant name: 1 gives "boolean" and 19 gives
	 * "PCSString". Unknown ids give null.
	 */
	public static String getDataType(int typeId){
		switch(typeId) {
			case 1: return "boolean";
			case 2: return "Integer";
			case 4: return "OctetString";
			case 6: return "ObjectId";
			case 10: return "Enumeration";
			case 18: return "NumericString";
			case 19: return "PCSString";
			case 20: return "CIString";
			case 22: return "IA5String";
			case 23: return "UTCTime";
			case 24: return "GeneralTime";
			case 27: return "CSString";
			case 64: return "String";
			case 65: return "Long";
			default: return null;
		}
	}

	/**
	 * Unlisted ids and most string-like types fall to 3; only 2 and 10 give 7, 1 gives 6, 4 gives
	 * 8 and 65 gives 10.
	 */
	public static int getDataHandlerType(int typeId){
		switch(typeId){
			case 2:  return 7;
			case 64: return 3;
			case 1:  return 6;
			case 4:  return 8;
			case 10: return 7;
			case 22: return 3;
			case 65: return 10;
			case 27: return 3;
			case 19: return 3;
			case 23: return 3;
			case 24: return 3;
			case 6: return 3;
			case 18: return 3;
			case 20: return 3;
			default: return 3;
		}
	}


	public static AttributeDataType[] attrValues = values();
}
