// Stand-in host's fix for the Adobe Mobile SDK's connections under Robolectric, not the SDK.
package stubs;

import java.net.HttpURLConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Stand-in host's fix for the Adobe Mobile SDK under Robolectric, not the SDK: Android's
 * HttpURLConnection lets a POST write its body without setDoOutput(true), the JDK's (which runs
 * here) refuses, so the SDK's connections are opened with output allowed. Registered in
 * src/test/resources/robolectric.properties.
 */
@Implements(className = "com.adobe.mobile.RequestHandler", isInAndroidSdk = false)
public class ShadowAdobeRequestHandler {

    @Implementation
    protected static HttpURLConnection requestConnect(String url) {
        HttpURLConnection connection = reflector(RequestHandlerReflector.class).requestConnect(url);
        if (connection != null) {
            connection.setDoOutput(true);
        }
        return connection;
    }

    @ForType(className = "com.adobe.mobile.RequestHandler")
    interface RequestHandlerReflector {
        @Static
        @Direct
        HttpURLConnection requestConnect(String url);
    }
}
