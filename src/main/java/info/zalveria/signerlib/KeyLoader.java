/*
 * Supplies a signing key and its certificate chain, each looked up by identifier and password.
 */
package info.zalveria.signerlib;

import java.security.PrivateKey;
import java.security.cert.Certificate;

public interface KeyLoader {

    PrivateKey getPrivateKey(String identifier, String password) throws SignerException;
    Certificate[] getCertificateChain(String identifier, String password) throws SignerException;
}
