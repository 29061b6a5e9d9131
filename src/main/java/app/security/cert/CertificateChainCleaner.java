/*
 * Abstract certificate-list cleaner; fromTrustManager gets one for an X509 trust manager by
 * delegating to f_2.j().c.
 */
package app.security.cert;

import c5.f_2;

import java.security.cert.Certificate;
import java.util.List;

import javax.net.ssl.X509TrustManager;

public abstract class CertificateChainCleaner {
    public static CertificateChainCleaner fromTrustManager(X509TrustManager x509TrustManager) {
        return f_2.j().c(x509TrustManager);
    }

    public abstract List<Certificate> clean(List<Certificate> list, String str);
}
