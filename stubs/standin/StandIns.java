/*
 * Starts the stand-ins for the app's outside servers on this machine, for tests and runs here: the
 * JSON API (ApiServer) on port 8360 and the video host (VideoHost) on ports 80 and 443, all on
 * 127.0.0.1. The https key comes from the PKCS12 store named by the system property
 * standin.keystore (default target/standin.p12), password "standin".
 */
package standin;

import java.io.IOException;
import java.net.BindException;

public class StandIns {

    /** The servers this class loader started; null when another loader or process runs them. */
    public static ApiServer api;
    public static VideoHost host;

    private static boolean started;

    public static void main(String[] args) throws Exception {
        api = ApiServer.start(8360);
        host = VideoHost.start(80, 443, keystore(), "standin".toCharArray());
        System.out.println("Stand-ins listening on 127.0.0.1: API on http port 8360, video host on http 80 and https 443");
        // The servers' threads keep the JVM running.
    }

    /** Starts both servers once per JVM; a port already bound counts as that server running. */
    public static synchronized void ensureStarted() {
        if (started) {
            return;
        }
        if (api == null) {
            try {
                api = ApiServer.start(8360);
            } catch (BindException e) {
                api = null;
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        if (host == null) {
            try {
                host = VideoHost.start(80, 443, keystore(), "standin".toCharArray());
            } catch (BindException e) {
                host = null;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        started = true;
    }

    private static String keystore() {
        return System.getProperty("standin.keystore", "target/standin.p12");
    }
}
