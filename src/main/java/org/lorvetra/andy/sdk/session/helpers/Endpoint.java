/*
 * Holds a connection target as a url that always carries a scheme, plus a port, and turns them
 * into the address string a socket connects to.
 */
package org.lorvetra.andy.sdk.session.helpers;

import java.util.regex.Pattern;

public class Endpoint {
    public final static Pattern urlPattern = Pattern.compile("(((tcp)|(ws))://)?(((((25[0-5])|(2[0-4]\\d)|([01]?\\d{0,2}))\\.){3}((25[0-5])|(2[0-4]\\d)|([01]?\\d{0,2})))|(([a-zA-Z][\\-_\\w]*)(\\.[a-zA-Z][\\-_\\w]*)*))");

    public Endpoint(String aUrl, Integer aPort) {
        url = prepareUrl(aUrl);
        port = aPort;
    }

    public String url;
    public Integer port = null;

    @Override
    public String toString() {
        return port == null ? url : String.format("%s:%s", url, port);
    }

    // adds the tcp:// scheme when the url has none
    public static String prepareUrl(String url) {
        return url.contains("://") ? url : "tcp://" + url;
    }
}
