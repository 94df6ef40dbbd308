/*
 * Handles GET and POST the same way: it reads a JSON "req" parameter and takes its URL. Only when
 * that URL equals one of the addresses written into the condition does it print the parsed feed
 * under FEEDS.
 */
package com.calvodex.rmp.support;

import com.calvodex.ads.fw.util.FeedParserUtil;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 *
 * Reads the rss feeds for announcement and forum topic and sends the details as a JSON object to display in the
 * support page
 *
 */
public class SupportAction extends HttpServlet  {

    protected void doGet(HttpServletRequest request, HttpServletResponse response) {

        try{
            JSONObject json = new JSONObject();
            JSONObject inputJSONObject = new JSONObject(request.getParameter("req"));
            String url = inputJSONObject.getString("URL");
            // Any other URL writes nothing and leaves an empty response, so FeedParserUtil is
            // asked to fetch only the listed addresses.
            if (url.equals("https://zohodiscussions.com/api/json/gettopiclist?portalurl=calvodex&forumurl=recoverymanager-plus")
                    || url.equals("https://zohodiscussions.com/api/json/gettopiclist?portalurl=calvodex&forumurl=recoverymanager-plus&topicfilter=announcement")
                    || url.equals("https://zohodiscussions.com/api/json/gettopiclist?portalurl=calvodex&forumurl=recoverymanager-plus")) {
                json.put("FEEDS", FeedParserUtil.getRSSAsJSON(url));
                response.getWriter().print(json);
            }
        }catch(Exception ex){
            // Failures, including a missing req, go only to standard error; no error status or
            // body is sent.
            ex.printStackTrace();
        }
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response) {
        // POST reuses the GET path unchanged, so req may come from the query string or a
        // form-encoded body.
        doGet(request, response);
    }

}
