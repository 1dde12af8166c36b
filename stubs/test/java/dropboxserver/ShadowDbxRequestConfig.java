/*
 * Test seam (tests only): while a test routes to a DropboxServer, the Dropbox SDK's requests go
 * to it instead of the network; the app builds its client with the SDK's defaults as it is.
 */
package dropboxserver;

import static org.robolectric.util.reflector.Reflector.reflector;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.HttpRequestor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(DbxRequestConfig.class)
public class ShadowDbxRequestConfig {

    private static HttpRequestor routed;

    @RealObject
    private DbxRequestConfig realConfig;

    /** Sends the SDK's requests to server; null sends them to the network again. */
    public static void route(HttpRequestor server) {
        routed = server;
    }

    @Implementation
    public HttpRequestor getHttpRequestor() {
        return routed != null ? routed : reflector(ConfigReflector.class, realConfig).getHttpRequestor();
    }

    @ForType(DbxRequestConfig.class)
    interface ConfigReflector {
        @Direct
        HttpRequestor getHttpRequestor();
    }
}
