/*
 * Looks up, once at class loading, methods of classes whose names come from integration
 * parameters, and keeps them in public static fields for other code to invoke. Each block runs
 * only when GeneralUtil.isRMPIntegratedToADMP() is true and its parameter holds a non-blank class
 * name; it then loads the class, finds a public method by name and exact parameter types, and
 * stores the Method. Every block has its own try, so a missing class or method leaves only that
 * block's fields null and the rest still load. A null field therefore means the lookup did not run
 * or failed, and callers have to check before invoking.
 */
package com.calvodex.rmp.util;

import java.lang.reflect.Method;

import org.apache.commons.lang3.StringUtils;

public class Reflector {

        /**
         * Set to the Method for getHDTConfiguredDomainList(Long); parameter types are matched
         * exactly, so a method declared with a primitive long would not be found.
         */
        public static Method domainDelegationMethod = null;
        public static Method oUDelegationMethod = null;
        public static Method groupDelegationMethod = null;
        public static Method directUserMethod = null;
        public static Method appendGroupMethod = null;
        public static Method licenseMgr = null;
        public static Method sysParamMethod = null;
        public static Method excludeOuDelegationMethod = null;
        public static Method getRestClientMethod = null;
        public static Method getHighLevelRestClientMethod = null;
        public static Method getHighLevelRestClientForRetryMethod = null;
        /**
         * Holds the object returned by the static getInstance() of the LICENSE_MGR class, not a
         * Method; licenseMgr is that class's no-argument setRMPLicense.
         */
        public static Object getInstance = null;
        static {
            try {
                String domainDelegationClassname = GeneralUtil.getIntegrationParam("DOMAIN_DELEGATION", null);
                // The integration check is repeated in every block, so when it is false all fields
                // stay null.
                if(GeneralUtil.isRMPIntegratedToADMP() && StringUtils.isNotBlank(domainDelegationClassname)) {
                    Class<?> domainDelegationClass = Class.forName(domainDelegationClassname);
                    Class<?>[] argTypes = new Class[]{Long.class};
                    domainDelegationMethod = domainDelegationClass.getMethod("getHDTConfiguredDomainList", argTypes);
                }
            }
            catch(Exception e){
                e.printStackTrace();
            }
            try{
                String oUDelegationClassname = GeneralUtil.getIntegrationParam("OU_DELEGATION", null);
                if(GeneralUtil.isRMPIntegratedToADMP() && StringUtils.isNotBlank(oUDelegationClassname)) {
                    Class<?> oUDelegationClass = Class.forName(oUDelegationClassname);
                    Class<?>[] argTypes = new Class[]{String.class, Long.class};
                    oUDelegationMethod = oUDelegationClass.getMethod("getOUList", argTypes);
                }
            }
            catch(Exception e){
                e.printStackTrace();
            }
            try{
                String groupDelegationClassname = GeneralUtil.getIntegrationParam("GROUP_DELEGATION", null);
                if(GeneralUtil.isRMPIntegratedToADMP() && StringUtils.isNotBlank(groupDelegationClassname)) {
                    Class<?> groupDelegationClass = Class.forName(groupDelegationClassname);
                    Class<?>[] argTypes = new Class[]{String.class, Long.class, String.class, String.class};
                    groupDelegationMethod = groupDelegationClass.getMethod("getDelegatedGroupList", argTypes);
                    Class<?>[] appendGrpArgTypes = new Class[]{Long.class, Boolean.class};
                    // Both methods come from the same class, and because getDelegatedGroupList is
                    // looked up first, its failure also leaves appendGroupMethod null.
                    appendGroupMethod =groupDelegationClass.getMethod("getUserConfigProps" , appendGrpArgTypes);
                }
            }
            catch(Exception e){
                e.printStackTrace();
            }
            try {
                String directUserClassName = GeneralUtil.getIntegrationParam("DIRECT_USER", null);
                if(GeneralUtil.isRMPIntegratedToADMP() && StringUtils.isNotBlank(directUserClassName)) {
                    Class<?> directUserClass = Class.forName(directUserClassName);
                    Class<?>[] argTypes = new Class[]{Long.class};
                    directUserMethod = directUserClass.getMethod("isDirectUser", argTypes);
                }
            }
            catch(Exception e){
                e.printStackTrace();
            }
            try {
                String licenseClassName = GeneralUtil.getIntegrationParam("LICENSE_MGR", null);
                if(GeneralUtil.isRMPIntegratedToADMP() && StringUtils.isNotBlank(licenseClassName)) {
                    Class<?> licenseClass = Class.forName(licenseClassName);
                    Class<?>[] argTypes = new Class[]{};
                    // invoke(null) calls getInstance without a target, which only works for a
                    // static method; an exception here skips the setRMPLicense lookup as well.
                    getInstance=licenseClass.getMethod("getInstance" , argTypes).invoke(null);
                    Class<?>[] licArgTypes = new Class[]{};
                    licenseMgr=licenseClass.getMethod("setRMPLicense" , licArgTypes);
                }
            }
            catch(Exception e){
                e.printStackTrace();
            }
            try {
                String sysParamClassName = GeneralUtil.getIntegrationParam("SYS_PARAM", null);
                if(GeneralUtil.isRMPIntegratedToADMP() && StringUtils.isNotBlank(sysParamClassName)) {
                    Class<?> sysParamClass = Class.forName(sysParamClassName);
                    Class<?>[] argTypes = new Class[]{String.class};
                    sysParamMethod = sysParamClass.getMethod("getSyMParameter", argTypes);
                }
            }
            catch(Exception e){
                e.printStackTrace();
            }
            try{
                // Reuses the OU_DELEGATION class name that supplies oUDelegationMethod, and also
                // needs ADMP_AUTH_OBJECT, whose class becomes the third parameter type.
                String excludeOuClassName = GeneralUtil.getIntegrationParam("OU_DELEGATION", null);
                String admpAuthObjClassName = GeneralUtil.getIntegrationParam("ADMP_AUTH_OBJECT", null);
                if(GeneralUtil.isRMPIntegratedToADMP() && StringUtils.isNotBlank(excludeOuClassName) && StringUtils.isNotBlank(admpAuthObjClassName)) {
                    Class<?> excludeOuClass = Class.forName(excludeOuClassName);
                    Class<?> admpAuthObjClass = Class.forName(admpAuthObjClassName);
                    Class<?>[] argTypes = new Class[]{String.class, Long.class, admpAuthObjClass};
                    excludeOuDelegationMethod = excludeOuClass.getMethod("getDelegatedOUAndExcludeMapForAction", argTypes);
                }
            }
            catch(Exception e){
                e.printStackTrace();
            }
            try{
                String esUtilClassName = GeneralUtil.getIntegrationParam("GET_REST_CLIENT", null);
                if(GeneralUtil.isRMPIntegratedToADMP() && StringUtils.isNotBlank(esUtilClassName)) {
                    Class<?> esUtilClass = Class.forName(esUtilClassName);
                    Class<?>[] argTypes = new Class[]{};
                    // The three client lookups run in order, so a failure on one leaves it and the
                    // ones after it null while earlier ones stay set.
                    getRestClientMethod=esUtilClass.getMethod("getRestClient" , argTypes);
                    getHighLevelRestClientMethod=esUtilClass.getMethod("getRestHighLevelClient" , argTypes);
                    // The retry variant takes a boxed Integer, so a method declared with int would
                    // not match.
                    Class<?>[] argTypesForRetry = new Class[]{Integer.class};
                    getHighLevelRestClientForRetryMethod=esUtilClass.getMethod("getRestHighLevelClientForRetry" , argTypesForRetry);
                }
            }
            catch(Exception excep){
                excep.printStackTrace();
            }
        }

}
