/*
 * Makes outgoing TLS connections accept any server certificate, both for Apache Axis client
 * sockets and for the JVM-wide default used by HttpsURLConnection.
 */
package br.com.dorrenex.api.utils.ssl;

import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.axis.AxisProperties;

public class SSLUtils {
  public static void disableSSL() {
    // Axis reads its secure socket factory class from this property, so Axis calls made after this
    // point use the named factory.
    AxisProperties
        .setProperty("axis.socketSecureFactory",
            "org.apache.axis.components.net.SunFakeTrustSocketFactory");
    // The two check methods have empty bodies, so no certificate chain is ever rejected, and
    // getAcceptedIssuers offers no issuers.
    TrustManager[] trustAllCerts = new TrustManager[] {
        new X509TrustManager() {
          @Override
          public X509Certificate[] getAcceptedIssuers() {
            return null;
          }

          @Override
          public void checkClientTrusted(
              final X509Certificate[] certs,
              final String authType) {
          }

          @Override
          public void checkServerTrusted(
              final X509Certificate[] certs,
              final String authType) {
          }
        } };

    SSLContext sc;
    try {
      sc = SSLContext.getInstance("SSL");

      // Null key managers mean no client certificate is presented.
      sc.init(null, trustAllCerts, new SecureRandom());
      // This replaces the process-wide default, so every HttpsURLConnection created afterwards
      // uses this context; if any step here throws, the exception is swallowed and the Axis
      // property stays set.
      HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
    } catch (Exception e) {

    }
  }
}
