package rco.util;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Properties;

/**
 *  This is a utility class used to invoke an HttpServlet.  An HttpServlet is
 *  invoked using either an HTTP GET or HTTP POST.  When using HTTP GET, any
 *  data to be sent to the HttpServlet is passed along via URL parameters.
 *  When using HTTP POST, any HttpServlet data is sent to the HttpServlet via
 *  its input stream.
 */
public class ServletInvoker {

    /**
     * An abstraction around where the servlet is located.
     * The URL may specify a protocol, be it http, https, etc.
     */
    protected URL servletURL;

    /**
     * Create an instance with a specified servlet URL.
     *
     * @param url            location of the servlet.
     */
    public ServletInvoker(URL url) {
        servletURL = url;
    }

    /**
     * Performs a GET request of the servlet.
     *
     * @param params List of parameters to be sent to the servlet.
     *
     * @return InputStream containing the servlets response.
     */
    public InputStream performGet(Properties params) {

        try {
            String qs = "";
            if (params != null) {
                qs = createQueryString(params);
            }

            URL url = null;

            // The "?" is appended only when there are parameters, so the URL never ends in a bare
            // "?".
            if (qs != null && !qs.equals("")) {
                url = new URL(servletURL.toExternalForm() + "?" + qs);
            }
            else {
                url = new URL(servletURL.toExternalForm());
            }

            //Opens a new URL connection.
            URLConnection uc = url.openConnection();
            // Disables caching so every call reaches the servlet.
            uc.setUseCaches(false);

            return uc.getInputStream();
        }
        catch (Exception e) {
            // Any failure is printed and null is returned, so callers must check for null. The
            // caller owns the returned stream.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Performs a POST to the servlet.
     *
     * @param params List of parameters to be sent to the servlet.
     *
     * @return InputStream containing the servlet's response.
     */
    public InputStream performPost(Properties params) {

        try {
            //Opens a new URL connection.
            URLConnection uc = servletURL.openConnection();

            //Configure the URLConnection object for POST
            uc.setUseCaches(false);
            uc.setDoInput(true);
            // This must be set before getOutputStream is called.
            uc.setDoOutput(true);

            //This represents default Servlet POST encoding.
            uc.setRequestProperty("Content-Type",
                                  "application/x-www-form-urlencoded");

            // With null params, no body is written and the POST is sent empty.
            if (params != null) {
                DataOutputStream out = new DataOutputStream(
                        uc.getOutputStream());

                String qs = createQueryString(params);
                // writeBytes keeps only the low byte of each char. That is enough here because the
                // encoded string is ASCII.
                out.writeBytes(qs);

                out.flush();
                out.close();
            }

            // The request goes out only after the body is written; reading the response comes
            // last.
            return uc.getInputStream();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    protected String createQueryString(Properties params) {
        if (params == null) {
            return null;
        }
        StringBuffer qs = new StringBuffer();

        Enumeration e = params.propertyNames();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            String value = params.getProperty(key);

            // Default-charset encoding, e.g. a="x y", b="1" gives "a=x+y&b=1" in enumeration
            // order. The "&" is added only before another pair, so there is no trailing "&". Empty
            // params give "".
            qs.append(URLEncoder.encode(key) + "=" +
                      URLEncoder.encode(value) +
                      (e.hasMoreElements() ? "&" : ""));
        }
        return qs.toString();
    }
}
