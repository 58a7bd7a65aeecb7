/*
 * Stand-in for the JDK's Windows-only provider sun.security.mscapi.SunMSCAPI, which serves the
 * Windows certificate store "Windows-MY". This one serves a PKCS12 file instead: the system
 * property "mscapi.keystore" names it and "mscapi.storepass" gives its password. Its
 * SHA256withRSA signature hands the work to the JDK's own RSA signature (SunRsaSign).
 */
package sun.security.mscapi;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

public final class SunMSCAPI extends Provider {

  public SunMSCAPI() {
    super("SunMSCAPI", "1.0", "Stand-in for the Windows certificate store, reading a PKCS12 file");
    put("KeyStore.Windows-MY", WindowsMy.class.getName());
    put("Signature.SHA256withRSA", Sha256WithRsa.class.getName());
  }

  /**
   * The store "Windows-MY": each key entry of the PKCS12 file, by alias, whatever password the
   * caller passes.
   */
  public static final class WindowsMy extends KeyStoreSpi {

    private final Map<String, KeyStore.PrivateKeyEntry> entries = new LinkedHashMap<>();

    @Override
    public void engineLoad(InputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
      String file = System.getProperty("mscapi.keystore");
      if (file == null) {
        throw new IOException("The system property mscapi.keystore names no PKCS12 file");
      }
      KeyStore.PasswordProtection storePassword = new KeyStore.PasswordProtection(System.getProperty("mscapi.storepass", "").toCharArray());
      try (InputStream in = new FileInputStream(file)) {
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(in, storePassword.getPassword());
        for (String alias : Collections.list(store.aliases())) {
          if (store.isKeyEntry(alias)) {
            entries.put(alias, (KeyStore.PrivateKeyEntry) store.getEntry(alias, storePassword));
          }
        }
      } catch (GeneralSecurityException e) {
        throw new IOException("Cannot read " + file, e);
      }
    }

    @Override
    public Key engineGetKey(String alias, char[] password) {
      return entries.containsKey(alias) ? entries.get(alias).getPrivateKey() : null;
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
      return entries.containsKey(alias) ? entries.get(alias).getCertificateChain() : null;
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
      return entries.containsKey(alias) ? entries.get(alias).getCertificate() : null;
    }

    @Override
    public Enumeration<String> engineAliases() {
      return Collections.enumeration(entries.keySet());
    }

    @Override
    public boolean engineContainsAlias(String alias) {
      return entries.containsKey(alias);
    }

    @Override
    public int engineSize() {
      return entries.size();
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
      return entries.containsKey(alias);
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
      return false;
    }

    @Override
    public Date engineGetCreationDate(String alias) {
      throw new UnsupportedOperationException();
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
      throw new UnsupportedOperationException();
    }

    /**
     * Adding a key always throws in this stub, unlike the JDK's Windows-MY, which stores the entry
     * in the Windows store.
     */
    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) {
      throw new UnsupportedOperationException();
    }

    /**
     * Deleting throws here, whereas the JDK's Windows-MY removes the entry from the Windows store.
     */
    @Override
    public void engineDeleteEntry(String alias) {
      throw new UnsupportedOperationException();
    }

    /**
     * Storing throws here, while the JDK's Windows-MY accepts store(null, null) because its
     * entries already live in the Windows store.
     */
    @Override
    public void engineStore(OutputStream stream, char[] password) {
      throw new UnsupportedOperationException();
    }
  }

  /**
   * SHA256withRSA for the store's keys, signed by the JDK's own provider.
   */
  public static final class Sha256WithRsa extends SignatureSpi {

    private final Signature rsa;

    public Sha256WithRsa() throws GeneralSecurityException {
      rsa = Signature.getInstance("SHA256withRSA", "SunRsaSign");
    }

    @Override
    protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
      rsa.initVerify(publicKey);
    }

    @Override
    protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
      rsa.initSign(privateKey);
    }

    @Override
    protected void engineUpdate(byte b) throws SignatureException {
      rsa.update(b);
    }

    @Override
    protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
      rsa.update(b, off, len);
    }

    @Override
    protected byte[] engineSign() throws SignatureException {
      return rsa.sign();
    }

    @Override
    protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
      return rsa.verify(sigBytes);
    }

    @Override
    @Deprecated
    protected void engineSetParameter(String param, Object value) {
      throw new UnsupportedOperationException();
    }

    @Override
    @Deprecated
    protected Object engineGetParameter(String param) {
      throw new UnsupportedOperationException();
    }
  }
}
