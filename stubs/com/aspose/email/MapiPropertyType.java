/* Stand-in for Aspose.Email's com.aspose.email.MapiPropertyType (commercial library, not on Maven
 * Central): the MAPI property type codes (the low 16 bits of a property tag, as in Microsoft's
 * MS-OXCDATA); 0x1000 marks a multi-valued type. */
package com.aspose.email;

public final class MapiPropertyType {

    public static final int MAPI_SHORT = 0x0002;
    public static final int MAPI_LONG = 0x0003;
    public static final int MAPI_FLOAT = 0x0004;
    public static final int MAPI_DOUBLE = 0x0005;
    public static final int MAPI_ERROR = 0x000A;
    public static final int MAPI_BOOLEAN = 0x000B;
    public static final int MAPI_LONGLONG = 0x0014;
    public static final int MAPI_STRING = 0x001E;
    public static final int MAPI_UNICODE = 0x001F;
    public static final int MAPI_SYSTIME = 0x0040;
    public static final int MAPI_CLSID = 0x0048;
    public static final int MAPI_BINARY = 0x0102;
    public static final int MAPI_MV_SHORT = 0x1002;
    public static final int MAPI_MV_LONG = 0x1003;
    public static final int MAPI_MV_FLOAT = 0x1004;
    public static final int MAPI_MV_DOUBLE = 0x1005;
    public static final int MAPI_MV_BOOLEAN = 0x100B;
    public static final int MAPI_MV_LONGLONG = 0x1014;
    public static final int MAPI_MV_STRING = 0x101E;
    public static final int MAPI_MV_UNICODE = 0x101F;
    public static final int MAPI_MV_SYSTIME = 0x1040;
    public static final int MAPI_MV_CLSID = 0x1048;
    public static final int MAPI_MV_BINARY = 0x1102;

    private MapiPropertyType() {
    }
}
