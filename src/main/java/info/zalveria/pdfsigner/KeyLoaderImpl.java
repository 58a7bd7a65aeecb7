/*
 * Reads a private key and its certificate chain from the Windows personal certificate store
 * through the SunMSCAPI provider, serving the KeyLoader interface. Both getters first call
 * initKeyStore. On the first call, initKeyStore registers the Bouncy Castle and SunMSCAPI
 * providers, opens the "Windows-MY" store and caches it in the keyStore field for later calls.
 * Checked security and I/O exceptions are rethrown as SignerException with a short message and the
 * original cause. Neither getter reads its password argument.
 */
package info.zalveria.pdfsigner;

import info.zalveria.signerlib.KeyLoader;
import info.zalveria.signerlib.SignerException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import sun.security.mscapi.SunMSCAPI;

public class KeyLoaderImpl implements KeyLoader {

  /**
   * Null until the first getter call; initKeyStore sets it once and it is reused afterwards.
   */
  private KeyStore keyStore;

  public KeyLoaderImpl() {

  }

  @Override
  public PrivateKey getPrivateKey(String identifier, String password) throws SignerException {
    initKeyStore();
    try {
      // The identifier is the entry alias in the Windows store, and the key is requested without a
      // password. KeyStore.getKey returns null for an unknown alias.
      return (PrivateKey) keyStore.getKey(identifier, null);
    } catch (KeyStoreException e) {
      throw new SignerException("Key store error", e);
    } catch (NoSuchAlgorithmException e) {
      throw new SignerException("Algorithm error", e);
    } catch (UnrecoverableKeyException e) {
      throw new SignerException("Key error", e);
    }
  }

  @Override
  public Certificate[] getCertificateChain(String identifier, String password) throws SignerException {
    initKeyStore();
    try {
      // Per the KeyStore contract, this returns null when the alias is unknown or has no chain.
      return keyStore.getCertificateChain(identifier);
    } catch (KeyStoreException e) {
      throw new SignerException("Key store error", e);
    }
  }

  //------------------------------------------------------------------------------------------------------------------------------------------------------------------------

  private void initKeyStore() throws SignerException {
    // This early return keeps provider registration and store loading to a single run per
    // instance.
    if (keyStore != null) {
      return;
    }
    // The providers must be installed before getInstance can find "SunMSCAPI" by name. Bouncy
    // Castle is also registered here because PdfSigner's default "BC" signature provider depends
    // on it.
    Security.addProvider(new BouncyCastleProvider());
    Security.addProvider( new SunMSCAPI());
    try {
      keyStore = KeyStore.getInstance("Windows-MY", "SunMSCAPI");
      // Loading with a null stream and a null password opens the live Windows store rather than a
      // keystore file.
      keyStore.load(null, null);
    } catch (CertificateException e) {
      throw new SignerException("Certificate error", e);
    } catch (NoSuchAlgorithmException e) {
      throw new SignerException("Algorithm error", e);
    } catch (KeyStoreException e) {
      throw new SignerException("Key store error", e);
    } catch (FileNotFoundException e) {
      throw new SignerException("File not found error", e);
    } catch (NoSuchProviderException e) {
      throw new SignerException("Provider error", e);
    } catch (IOException e) {
      throw new SignerException("IO error", e);
    }
  }

}
