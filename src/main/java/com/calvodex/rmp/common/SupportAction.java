/*
 * Serves the support page: a default view after setting up the community resource bundle, zipping
 * the server logs found under the server.dir property, streaming that zip back, and turning a
 * remote forum topic list into a feed list. createLogFile must run before downloadLogsZipFile in
 * the same session, because it stores the zip path under the session attribute logFileName, which
 * the download then reads. getFeedsData fetches raw JSON through getFeedsJSON and reshapes each
 * topic into title, link, publishedDate and author. Apart from the default view, the handlers
 * write their result straight to the response and return null or nothing.
 */
package com.calvodex.rmp.common;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.CompressLogFiles;
import com.calvodex.me.util.DateUtil;
import com.calvodex.rmp.common.i18n.ResourceBundleMgr;
import com.calvodex.rmp.common.i18n.RmpResourceBundle;
import com.zoho.za.communityclient.util.CommunityUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class SupportAction {
	private static Logger logger = Logger.getLogger("ADSLogger");

        /**
         * Shared instance, created lazily by getInstance; the constructor is public, so other
         * instances can still be made.
         */
        public static SupportAction supportActionInstance = null;
	
	public SupportAction() {
        }
	
        public static SupportAction getInstance() {
                if(supportActionInstance == null) {
                	supportActionInstance = new SupportAction();
                }
                return supportActionInstance;
        }
/**
 * Default action; initialises the community resource bundle and returns the support view
 * @param servletRequest
 * @param servletResponse
 * @return String
 */
	public String unspecified (HttpServletRequest servletRequest,
			HttpServletResponse servletResponse) throws Exception {
		// The bundle is resolved from the request and handed to the community utility together
		// with the session.
		ADSResourceBundle resourceBundle = I18N.getInstance().getBundle(servletRequest);
		CommunityUtil.initCommunityResourceBundle(resourceBundle, servletRequest.getSession());
		return "support" ;
	}

/**
 * Zips the server logs and writes the archive path (or an error message) as JSON
 * @param servletRequest
 * @param servletResponse
 * @return String
 */
	public String createLogFile(HttpServletRequest servletRequest, HttpServletResponse servletResponse) throws Exception
	{
		String homeDir = System.getProperty("server.dir");
		// The archive goes into LogsZip under the server home, e.g. server.dir /opt/app gives
		// /opt/app/LogsZip.
		String zipDir = homeDir + File.separator + "LogsZip";
		// compress yields only the archive's file name, or null when zipping failed; the full path
		// is rebuilt below.
		String supportFile = CompressLogFiles.compress(homeDir, zipDir);
		JSONObject responseJSON = new JSONObject();
		RmpResourceBundle resBundle  = ResourceBundleMgr.getInstance().getBundle();

		if(supportFile!=null) {
			String zipFilePath = zipDir + File.separator + supportFile;
			// The full path stays server-side in the session, so the later download needs no path
			// from the client.
			servletRequest.getSession().setAttribute("logFileName", zipFilePath);
			responseJSON.put("logFileName", zipFilePath);
		}
		else {
			// The English text itself is the bundle key; RmpResourceBundle returns the key when it
			// has no entry, so this message appears even untranslated.
			responseJSON.put("errorMsg", resBundle.getString("Unable to zip RMP's logs folder"));
		}
		servletResponse.getWriter().print(responseJSON.toString());
		// The JSON is already written to the response, so no view name is returned.
		return null;
	}

/**
 * Streams the zipped log file stored in the session to the response
 * @param servletRequest
 * @param servletResponse
 * @return String
 */
	public String downloadLogsZipFile(HttpServletRequest servletRequest, HttpServletResponse servletResponse) throws Exception
	{
		OutputStream outStream = null;
		InputStream inputStream = null;
                try {
                HttpSession session = servletRequest.getSession();
                ResourceBundleMgr.getInstance().getBundle();
                // With no earlier createLogFile in this session there is no path, so a not-found
                // status text is sent instead of a file.
                if( session.getAttribute("logFileName") == null )
                {
                        CommonUtil.setResponseText(servletResponse,"ads.statuscode.displaytext.filenotfound");
			return null;
                }
                String supportFile = (String) session.getAttribute("logFileName");
                inputStream = new BufferedInputStream(new FileInputStream(supportFile));
                byte[] buffer = new byte[4096];
                int length;
                servletResponse.setContentType("application/zip");
                servletResponse.setHeader( "Content-Disposition", "attachment; filename="+ supportFile );
                outStream = servletResponse.getOutputStream();
                // read returns -1 at end of file, ending the copy loop; each pass moves at most
                // 4096 bytes.
                while ((length = inputStream.read(buffer)) > 0)
                {
                outStream.write(buffer, 0, length);
                }
                }   catch(Exception e)
                {
                        // Any failure is logged and answered with a plain message instead of a
                        // partial error page.
                        logger.log(Level.INFO,"Exception occurred while saving Log files locally.");
			e.printStackTrace();
                        CommonUtil.setResponseText(servletResponse,"Problem while saving Log files locally");
			return null;
                }
                finally
                {
                        // Only the file stream is closed here; the response output stream is left
                        // to the servlet container.
                        if (inputStream != null) inputStream.close();
                }
		return null;
	}
	/**
	 * Performs a GET and returns the body with a newline after each line, or null if connecting or
	 * reading throws, since the exception is only printed.
	 */
	private String getFeedsJSON(String urlString)
	{
		HttpURLConnection con = null;
		InputStream inputStream;
		StringBuilder response;
		String strResponse = null;
		int statusCode = 0;
		try {
			URL url = new URL(urlString);
			con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod("GET");
			con.setRequestProperty("Accept", "application/json");
			con.setRequestProperty("Content-Type", "application/json");
			inputStream = con.getInputStream();
			BufferedReader in = new BufferedReader(
					new InputStreamReader(inputStream));
			response = new StringBuilder();
			String currentLine;

			while ((currentLine = in.readLine()) != null) 
			{
				response.append(currentLine);
				response.append('\n');
			}

			statusCode = con.getResponseCode();
			strResponse = response.toString();
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}
		finally{
			con.disconnect();
		}
		return strResponse;
	}

	/**
	 * Expects a URL-encoded JSON parameter req whose URL field picks the feed: FORUM_POSTS_URL
	 * selects all forum topics, any other value only announcements. Each topic becomes one feed
	 * entry, and the array is printed under FEEDS.
	 */
	public void getFeedsData(HttpServletRequest servletRequest, HttpServletResponse servletResponse) {
		JSONObject json = new JSONObject();
		JSONObject feedInfo = null;
		JSONObject responseJSON = null;
		JSONObject inputJSONObject = null;
		JSONArray feedsData = new JSONArray();
		JSONArray topics = null;
		JSONObject topicInfo = null;
		String feedsJSON = null;
		String url = null;
		String link = null;
		try {
			inputJSONObject = new JSONObject(URLDecoder.decode(servletRequest.getParameter("req"),"utf-8"));
			url = inputJSONObject.getString("URL");
			if(url.equals("FORUM_POSTS_URL"))
			{
				url = "https://forums.example/api/json/gettopiclist?portalurl=vendorportal&forumurl=productforum";
			}
			else
			{
				url = "https://forums.example/api/json/gettopiclist?portalurl=vendorportal&forumurl=productforum&topicfilter=announcement";
			}

			feedsJSON = getFeedsJSON(url);
			// Parse errors and missing keys land in the catch below, in which case nothing is
			// written to the response.
			responseJSON = new JSONObject(feedsJSON);
			topics = responseJSON.getJSONArray("topiclist");
			for(int i=0;i<topics.length();i++)
			{
				feedInfo = new JSONObject();
				topicInfo = topics.getJSONObject(i);
				// The link joins the topic permalink and the latest response id with '#', e.g.
				// permalink abc and id 42 end in topic/abc#42, pointing at the newest reply.
				link = "https://community.example/portal/community/topic/"+topicInfo.getString("topicpermalink")+"#"+topicInfo.getLong("recentresponseid");
				feedInfo.put("title", topicInfo.getString("topictitle"));
				feedInfo.put("link", link);
				feedInfo.put("publishedDate", DateUtil.getTimestampFromDate(DateUtil.convertToUTC(topicInfo.getLong("topiccreatedtime"))));
				feedInfo.put("author", topicInfo.getString("authorscreenname"));
				feedsData.put(feedInfo);
			}
			json.put("FEEDS", feedsData);
			servletResponse.getWriter().print(json);
		} catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
