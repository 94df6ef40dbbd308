/*
 * Constants shared by tenant code. Module ids are powers of two taken from declaration order, and
 * ConfigurationStatus carries explicit ids. AzureRegion maps a numeric cloud id to the hosts and
 * endpoints that O365UriBuilder and other callers join into URLs.
 */
package com.calvodex.rmp.tenants;

public final class TenantConstants {

    /**
     * Ids follow declaration order, so EXCHANGE_ONLINE is 1, SHAREPOINT_ONLINE_AND_ODFB 2,
     * AZURE_AD 4 and UNSPECIFIED 8; inserting or reordering constants changes every later id.
     */
    public static enum Module{
        EXCHANGE_ONLINE,
        SHAREPOINT_ONLINE_AND_ODFB,
        AZURE_AD,
        UNSPECIFIED;

        private int id;

        Module(){
            // Math.pow returns a double, and the cast is exact for these small ordinals; each id
            // is a distinct bit, so a sum of different modules can be split back apart.
            this.id = (int)Math.pow(2, this.ordinal());
        }

        public int getId(){
            return this.id;
        }
    }

    public static enum ConfigType{
        NEW_ACCOUNT,
        UPDATE_ACCOUNT
    }

    public static enum ConfigurationStatus {
        /**
         * Ids are explicit, so FAILED is 0 although it is declared second.
         */
        SUCCESS(1),
        FAILED(0),
        WARNING(2);

        int statusId;

        ConfigurationStatus(int id) {
            this.statusId = id;
        }

        public int getId() {
            return this.statusId;
        }
    }

    
    public enum AzureRegion {
        WORLDWIDE(1, 
        "sharepoint.com", 
        "https://outlook.office365.com/powershell-liveid/", 
        "https://outlook.office365.com/EWS/Exchange.asmx",
            "login.microsoftonline.com",
            "graph.windows.net",
            "graph.microsoft.com"),
        CHINA(2,
        "sharepoint.cn",
        "https://partner.outlook.cn/PowerShell-LiveID",
        "https://partner.outlook.cn/EWS/Exchange.asmx",
            "login.chinacloudapi.cn",
            "graph.chinacloudapi.cn",
            "microsoftgraph.chinacloudapi.cn"),
        GERMANY(3, 
        "sharepoint.de", 
        "https://outlook.office.de/powershell-liveid/",
        "https://outlook.office.de/EWS/Exchange.asmx", 
            "login.microsoftonline.de",
            "graph.cloudapi.de",
            "graph.microsoft.de"),
        /**
         * US_GOVT and US_DOD share the sign-in and Microsoft Graph hosts but differ in their other
         * endpoints.
         */
        US_GOVT(4, 
        "sharepoint.us", 
        "https://outlook.office365.us/powershell-liveid/", 
        "https://outlook.office365.us/EWS/Exchange.asmx", 
            "login.microsoftonline.us",
            "graph.windows.net",
            "graph.microsoft.us"),
        US_DOD(5,
        "sharepoint-mil.us", 
        "https://webmail.apps.mil/powershell-liveid/", 
        "https://webmail.apps.mil/EWS/Exchange.asmx", 
            "login.microsoftonline.us",
            "graph.windows.net",
            "graph.microsoft.us");

        private int id;
        private String adminCenterURLSuffix;
        private String exchangePowershellEndPoint;
        private String ewsEndPoint;
        private String azureADEndPoint;
        private String azureGraphEndPoint;
        private String microsoftGraphEndPoint;

        AzureRegion(int id,String adminCenterURLSuffix, String exchangePowershellEndPoint, String ewsEndPoint, String azureADEndPoint, String azureGraphEndPoint, String microsoftGraphETndPoint) {
            this.id = id;
            this.adminCenterURLSuffix = adminCenterURLSuffix;
            this.exchangePowershellEndPoint = exchangePowershellEndPoint;
            this.ewsEndPoint = ewsEndPoint;
            this.azureADEndPoint = azureADEndPoint;
            this.azureGraphEndPoint = azureGraphEndPoint;
            this.microsoftGraphEndPoint = microsoftGraphETndPoint;
        }

        public int getId(){
            return this.id;
        }

        /**
         * Linear search over the constants; an id with no match, such as 0 or 9, returns WORLDWIDE
         * instead of failing.
         */
        public static AzureRegion parse(int id){
            for(AzureRegion azureRegion : AzureRegion.values()) {
                if(azureRegion.id == id) {
                    return azureRegion;
                }
            }
            return AzureRegion.WORLDWIDE;
        }

        public String getAdminCenterURLSuffix(){
            return this.adminCenterURLSuffix;
        }

        public String getExchangePowershellEndPoint(){
            return this.exchangePowershellEndPoint;
        }

        public String getEwsEndPoint(){
            return this.ewsEndPoint;
        }

        public String getAzureADEndPoint(){
            return this.azureADEndPoint;
        }

        public String getAzureGraphEndPoint(){
            return this.azureGraphEndPoint;
        }

        public String getMicrosoftGraphEndPoint(){
            return this.microsoftGraphEndPoint;
        }
    }
}
