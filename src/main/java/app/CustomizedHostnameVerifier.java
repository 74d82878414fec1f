/*
 * Hostname check that hands every verification to the JVM's default HttpsURLConnection verifier,
 * so it accepts exactly what that default accepts.
 */
package app;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class CustomizedHostnameVerifier implements HostnameVerifier {
    @Override
    public boolean verify(String hostname, SSLSession session) {
        // 可以自定义验证逻辑，返回 true 表示验证通过，false 表示验证失败
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
    }
}
