/*
 * Returns an anonymous h_2 subclass whose f override casts the connection from super.f to
 * HttpsURLConnection and installs a new TlsSocketFactory on it. If building that factory throws,
 * the stack trace is printed and the connection is returned with its socket factory unchanged.
 */
package app.tls;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import r2.h_2;

public abstract class TlsConnectionFactory {

    public static h_2 create() {
        return new h_2() {
            @Override
            protected HttpURLConnection f(URL url) throws IOException {
                HttpsURLConnection connection = (HttpsURLConnection) super.f(url);
                try {
                    connection.setSSLSocketFactory(new TlsSocketFactory());
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                return connection;
            }
        };
    }
}
