/*
 * Replaces Tomcat's default error output with application-specific replies. For status 400 it
 * reads the IAMSecurityException stored on the request and, by error code, rewrites the response
 * to status 200 with either a throttling message or a small JSON object. For any other error
 * status of 400 or more it streams a localized copy of customerror.html. Output is guarded by the
 * content-written and error-reported checks, and the shared Logger records the IAM message and any
 * failure while writing.
 */
package com.calvodex.rmp.errors;

import com.adventnet.iam.security.FixedWindowAccessInfoLock;
import com.adventnet.iam.security.IAMSecurityException;
import com.calvodex.rmp.common.i18n.ResourceBundleMgr;
import com.calvodex.rmp.common.i18n.RmpResourceBundle;
import com.calvodex.rmp.util.GeneralUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.valves.ErrorReportValve;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * As an ErrorReportValve subclass it is invoked by Tomcat after the request completes; only report
 * is overridden, so all other valve behavior is inherited.
 */
public class CustomErrorReportValve extends ErrorReportValve {
    
    private static Logger logger = Logger.getLogger("General"); //No I18N
    
    @Override
    protected void report(Request request, Response response, Throwable throwable) {
        StringBuilder stringBuilder = new StringBuilder();
        int statusCode = response.getStatus();
        // Proceeds only for statuses of 400 and above when no body bytes have been written and
        // setErrorReported returns true, which it does only for the call that first marks the
        // error as reported.
        if (statusCode >= 400 && response.getContentWritten() <= 0 && response.setErrorReported()) { //No I18N
            try {
                // The bundle is fetched once and serves the throttle text, the max-length text and
                // the template placeholders.
                RmpResourceBundle resBundle = ResourceBundleMgr.getInstance().getBundle();
                if(statusCode == 400){
                // The exception is looked up under its class name; if the attribute is absent, the
                // call on it throws and the outer catch logs it.
                IAMSecurityException iamException=(IAMSecurityException)request.getAttribute(IAMSecurityException.class.getName());
                logger.log(Level.SEVERE, "IAMException : "+iamException.getMessage());//No I18N
                if(iamException.getErrorCode().equals("URL_FIXED_THROTTLES_LIMIT_EXCEEDED")){
                    response.setStatus(200); //No I18N
                    response.setCharacterEncoding("UTF-8");
                    FixedWindowAccessInfoLock lock=(FixedWindowAccessInfoLock)iamException.getAccessInfoLock();
                    long lockPeriod=lock.getLockPeriodInMillis();
                    // Milliseconds become whole minutes by integer division, and 0 is shown as 1:
                    // 45000 ms gives 0 and so "1", while 180000 ms gives 3.
                    lockPeriod=lockPeriod/60000;
                    String errorMsg=GeneralUtil.getI18NValueWithParams(resBundle.getString("ads.iam_security.error.url_throttles_limit_exceeded"), String.valueOf((lockPeriod==0)?1:lockPeriod)); //NO I18N
                    // Requests to runQuery.do, rawConfig.do or the export download path get the
                    // plain message text; all others get JSON with errorMsg, status 200 and the
                    // throttle code in errMsg. ZSEC_URL_UNIQUE_PATH must be set whenever the first
                    // two checks fail, or toString throws.
                    if(!(request.getRequestURI().contains("/runQuery.do"))&&!(request.getRequestURI().contains("rawConfig.do"))&&!((request.getAttribute("ZSEC_URL_UNIQUE_PATH").toString()).contains("/RestAPI/WC/Export?mTCall=downLoadFile"))){ //NO I18N
                    JSONObject retObject=new JSONObject();
                    retObject.put("errorMsg",errorMsg); //NO I18N
                    retObject.put("status", 200); //NO I18N
                    retObject.put("errMsg", "URL_FIXED_THROTTLES_LIMIT_EXCEEDED");
                    PrintWriter out = response.getWriter();
                    out.print(retObject);
                    return;
                    }
                    PrintWriter out = response.getWriter();
                    out.print(errorMsg);
                    return;
                }
                else if(iamException.getErrorCode().equals("INVALID_FILE_EXTENSION")) { //NO I18N
            		response.setStatus(200); //No I18N
            		response.setCharacterEncoding("UTF-8");
            		response.setContentType("text/html"); //No I18N
            		JSONObject retObject=new JSONObject();
                    retObject.put("eSTATUS","ads.iam_security.error.invalid_file_exception");//No I18N
                    response.getWriter().print(retObject);
            		return;
            	}
                else if(iamException.getErrorCode().equals("FILE_SIZE_MORE_THAN_ALLOWED_SIZE")) { //NO I18N
            		response.setStatus(200); //No I18N
            		response.setCharacterEncoding("UTF-8");
            		response.setContentType("text/html"); //No I18N
            		JSONObject retObject=new JSONObject();
                    retObject.put("eSTATUS","ads.iam_security.error.file_size_more_than_allowed_size");//No I18N
                    response.getWriter().print(retObject);
            		return;
            	}
                else if(iamException.getErrorCode().equals("UNMATCHED_FILE_CONTENT_TYPE")) { //NO I18N
            		response.setStatus(200); //No I18N
            		response.setCharacterEncoding("UTF-8");
            		response.setContentType("text/html"); //No I18N
            		JSONObject retObject=new JSONObject();
                    retObject.put("eSTATUS","ads.iam_security.error.unmatched_file_content_type");//No I18N
                    response.getWriter().print(retObject);
            		return;
            	}
                else if(iamException.getErrorCode().equals("PATTERN_NOT_MATCHED")) { //NO I18N
            		response.setStatus(200); //No I18N
            		response.setCharacterEncoding("UTF-8");
            		response.setContentType("text/html"); //No I18N
            		JSONObject retObject=new JSONObject();
                    retObject.put("eSTATUS","ads.iam_security.error.pattern_not_matched");//No I18N
                    response.getWriter().print(retObject);
            		return;
            	}
                else if(iamException.getErrorCode().equals("INVALID_CSRF_TOKEN")) { //NO I18N
            		response.setStatus(200); //No I18N
            		response.setCharacterEncoding("UTF-8");
            		response.setContentType("text/html"); //No I18N
            		JSONObject retObject=new JSONObject();
                    retObject.put("eSTATUS","ads.iam_security.error.invalid_csrf_token");//No I18N
                    response.getWriter().print(retObject);
            		return;
            	}
                else if(iamException.getErrorCode().equals("INVALID_METHOD")) { //NO I18N
            		response.setStatus(200); //No I18N
            		response.setCharacterEncoding("UTF-8");
            		response.setContentType("text/html"); //No I18N
            		JSONObject retObject=new JSONObject();
                    retObject.put("eSTATUS","ads.iam_security.error.invalid_method");//No I18N
                    response.getWriter().print(retObject);
            		return;
            	}
                else if(iamException.getErrorCode().equals("URL_RULE_NOT_CONFIGURED")) { //No I18N
            		response.setStatus(200); //No I18N
            		response.setCharacterEncoding("UTF-8");
            		response.setContentType("text/html"); //No I18N
            		JSONObject retObject=new JSONObject();
                    retObject.put("eSTATUS","ads.iam_security.error.url_not_configured");//No I18N
                    response.getWriter().print(retObject);
            		return;
            	}
                else if(iamException.getErrorCode().equals("MORE_THAN_MAX_LENGTH")) { //No I18N
            		response.setStatus(200); //No I18N
            		response.setCharacterEncoding("UTF-8");
            		response.setContentType("text/html"); //No I18N
            		// Only this code sends translated text; the maximum length comes from the
            		// embedded parameter rule when one exists, otherwise from the parameter rule.
            		String maxLength = iamException.getEmbedParameterRule() != null ? String.valueOf(iamException.getEmbedParameterRule().getMaxLength()) : String.valueOf(iamException.getParameterRule().getMaxLength());
            		JSONObject retObject=new JSONObject();
                    retObject.put("eSTATUS",GeneralUtil.getI18NValueWithParams(resBundle.getString("ads.iam_security.error.more_than_max_length"),maxLength));//No I18N
                    response.getWriter().print(retObject);
            		return;
            	}
                else if(iamException.getErrorCode().equals("INVALID_VALUE_NOT_ALLOWED")) { //No I18N
            		response.setStatus(200); //No I18N
            		response.setCharacterEncoding("UTF-8");
            		response.setContentType("text/html"); //No I18N
            		JSONObject retObject=new JSONObject();
                    retObject.put("eSTATUS","ads.iam_security.error.invalid_value_not_allowed");//No I18N
                    response.getWriter().print(retObject);
            		return;
            	}
                    else if(iamException.getErrorCode().equals("ZIPSANITIZER_INVALID_ZIP")) { //No I18N
                            response.setStatus(200); //No I18N
                            response.setCharacterEncoding("UTF-8");
                            response.setContentType("text/html"); //No I18N
                            JSONObject retObject=new JSONObject();
                        retObject.put("eSTATUS","ads.ssl_tool.message.invalid_zip_file");//No I18N
                        response.getWriter().print(retObject);
                    }
                
            }
            else {
			// For example, with server.home set to /opt/app on a Unix host, the page read is
			// /opt/app/webapps/admp_rmp/html/customerror.html.
			String filepath = System.getProperty("server.home") + File.separator + "webapps" + File.separator + "admp_rmp" +File.separator + "html" + File.separator +"customerror.html";
            // Replace each $key$ placeholder in the error page with its localized text
            try (BufferedReader reader = new BufferedReader(new FileReader(filepath)); Writer writer = response.getReporter()) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.contains("$")) { //No I18N
                        // substringBetween takes only the first $...$ pair, so "<b>$k$</b>"
                        // becomes "<b>" plus the text for k plus "</b>", and a second placeholder
                        // on the same line stays untouched. readLine drops line breaks and none
                        // are added back, so the page is written as a single line.
                        String key = StringUtils.substringBetween(line, "$", "$"); //No I18N
                        stringBuilder.append(line.replace("$"+key+"$", resBundle.getString(key))); //No I18N
                    } else {
                        stringBuilder.append(line);
                    }
                }
                // When getReporter yields null, the page is built but nothing is written.
                if (writer != null) {
                    writer.write(stringBuilder.toString());
                }
            }
        }
            }
            catch (Exception e) {
                // Any failure, such as a missing template file or a failed bundle lookup, is
                // logged at SEVERE and the response is left as it stands.
                logger.log(Level.SEVERE, "Exception while writing the ErrorPage ", e);  //No I18N
            }
        }
    }
}
