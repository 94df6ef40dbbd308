/*
 * Servlet filter that sets an en-US JSTL localization context on each request and then passes the
 * request down the chain. It also consumes a one-shot "isSet" session flag. The first request
 * after the flag is set clears it. If that request is /clientSync and its referer passes
 * isSameSiteUrl, the response is redirected to the referer. Any exception in the filter is printed
 * and logged with the servlet path and is not rethrown.
 */
package com.calvodex.rmp.common;

import com.calvodex.rmp.common.i18n.ResourceBundleMgr;
import com.calvodex.rmp.common.i18n.RmpResourceBundle;

import java.io.IOException;
import java.net.URI;
import java.util.Locale;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.jstl.core.Config;
import javax.servlet.jsp.jstl.fmt.LocalizationContext;

public class ProductSettings implements Filter
{
    /**
     * The filter holds no state, so init and destroy have nothing to set up or release.
     */
    public void init(FilterConfig filterconfig)
    {
    }

    public void destroy()
    {
    }

    public void doFilter(ServletRequest servletrequest, ServletResponse servletresponse, FilterChain filterchain) throws IOException, ServletException
    {
        try
        {
            HttpServletRequest request = ((HttpServletRequest)(servletrequest));
            request.getSession().getServletContext();

            HttpSession session =  request.getSession();
            // The locale is fixed rather than taken from the request, so every page formats
            // messages from the en-US bundle.
            Locale locale = new Locale("en","US");
            RmpResourceBundle rbundle = ResourceBundleMgr.getInstance().getBundle(locale);
            LocalizationContext lContext = new LocalizationContext(rbundle,locale);
            // The context is stored in request scope, so fmt tags see it only while this request
            // is processed.
            Config.set(servletrequest, Config.FMT_LOCALIZATION_CONTEXT, lContext);
            
            // Once the session is flagged, a /clientSync request is sent back to the referring page
            Boolean isNewSession = (Boolean) session.getAttribute("isSet");
            if ((isNewSession != null) && (isNewSession.booleanValue()))
            {
              // The flag is cleared before the path is checked, so it is consumed by the next
              // request whatever its path. Only a /clientSync request arriving right after the
              // flag was set gets the redirect.
              session.setAttribute("isSet", Boolean.valueOf(false));
              String path = request.getServletPath();
              if ((path != null) && (path.equals("/clientSync")))
              {
                String referer = request.getHeader("referer");
                HttpServletResponse response = (HttpServletResponse)servletresponse;
                // A missing, foreign or malformed referer gets no redirect, and the request simply
                // continues down the chain.
                if (isSameSiteUrl(request, referer))
                {
                  response.sendRedirect(referer);
                }
                filterchain.doFilter(servletrequest, response);
                return;
              }
            }
            filterchain.doFilter(servletrequest, servletresponse);
        }catch(Exception e)
        {
            e.printStackTrace();
            LogWriter.general.info("ProductSettings : " +((HttpServletRequest)servletrequest).getServletPath() + e);
        }
    }

    public static boolean isSameSiteUrl(HttpServletRequest request, String url)
    {
        if (url == null || url.isEmpty())
        {
            return false;
        }
        try
        {
            URI uri = new URI(url);
            String scheme = uri.getScheme();
            if (scheme == null)
            {
                // With no scheme, only a path starting with a single slash is accepted, since
                // "//host" would name another authority.
                return uri.getRawAuthority() == null && url.startsWith("/") && !url.startsWith("//");
            }
            if (!scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https"))
            {
                return false;
            }
            String host = uri.getHost();
            return host != null && host.equalsIgnoreCase(request.getServerName());
        }
        catch (Exception e)
        {
            return false;
        }
    }
}
