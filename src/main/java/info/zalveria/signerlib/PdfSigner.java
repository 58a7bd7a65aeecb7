/*
 * Applies a detached CMS signature to the PDF held in a SignData and writes the signed bytes back
 * into the same object. sign takes the key and chain from the KeyLoader and opens a PdfStamper in
 * signing mode. It then fills the appearance with a label, the container's date and, when an image
 * is present, a named visible field. Finally it signs with SHA-256 through the configured JCA
 * provider and marks the container as signed. Checked failures are rethrown as SignerException.
 */
package info.zalveria.signerlib;

import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Image;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.security.BouncyCastleDigest;
import com.itextpdf.text.pdf.security.ExternalDigest;
import com.itextpdf.text.pdf.security.ExternalSignature;
import com.itextpdf.text.pdf.security.MakeSignature;
import com.itextpdf.text.pdf.security.PrivateKeySignature;

import info.zalveria.isspst.signapi.SignData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class PdfSigner {

    private KeyLoader loader;
    /**
     * This is the JCA provider name given to PrivateKeySignature. It defaults to "BC", so Bouncy
     * Castle must already be registered when sign runs.
     */
    private String signProvider;

    public PdfSigner(KeyLoader loader) {

        this.loader = loader;
        signProvider = "BC";
    }

    public void sign(SignData container, String certFilePath, String certPassword) throws SignerException {

        try {

            // This runs before any signing step, and with KeyLoaderImpl it registers the "BC"
            // provider used later. certFilePath serves as the key identifier, which for
            // KeyLoaderImpl is the store alias.
            PrivateKey pk = loader.getPrivateKey(certFilePath, certPassword);
            Certificate[] chain = loader.getCertificateChain(certFilePath, certPassword);

            PdfReader reader = new PdfReader(container.getPdfData());
            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            // '\0' keeps the document's PDF version. When the container is already signed, append
            // mode adds an incremental revision so that earlier signatures stay intact.
            PdfStamper stamper = PdfStamper.createSignature(reader, bos, '\0', null, container.isSigned());
            PdfSignatureAppearance appearance = stamper.getSignatureAppearance();

            // The pattern gives a zero-padded day and month and a four-digit year, separated by ".
            // ".
            String dateString = new SimpleDateFormat("dd. MM. yyyy").format(container.getSignDate());
            appearance.setLayer2Text("Digitální podpis\n" + dateString);

            Calendar signDate = Calendar.getInstance();
            // The signing time uses the same container date as the visible text, so the two agree.
            signDate.setTime(container.getSignDate());
            appearance.setSignDate(signDate);

            if (container.getSignImg() != null) {
                appearance.setImage(Image.getInstance(container.getSignImg()));

                // If the field name is rejected, the exception is dropped and signing goes on.
                try {
                    // An area ID above zero selects the field "signature-N", so ID 3 gives
                    // "signature-3". Zero or a negative ID selects "signature".
                    if (container.getAreaId() > 0) {
                        appearance.setVisibleSignature("signature-" + String.valueOf(container.getAreaId()));
                    } else {
                        appearance.setVisibleSignature("signature");
                    }
                } catch (IllegalArgumentException e) {
                }
            }

            // Creating the signature
            ExternalSignature es = new PrivateKeySignature(pk, "SHA-256", signProvider);
            ExternalDigest digest = new BouncyCastleDigest();
            // Null CRL, OCSP and timestamp clients mean no revocation data or timestamp is
            // embedded. A size estimate of 0 leaves the reserved signature space to iText's
            // default.
            MakeSignature.signDetached(appearance, digest, es, chain, null, null, null, 0, MakeSignature.CryptoStandard.CMS);

            bos.flush();
            byte[] signedDoc = bos.toByteArray();

            // The container changes only after signDetached succeeds, so any exception leaves its
            // data and flags as they were.
            container.setPdfData(signedDoc);
            container.setSigned(true);
            container.setSignSuccess(true);

            bos.close();

        } catch (KeyStoreException e) {
            throw new SignerException("Key store error", e);
        } catch (NoSuchProviderException e) {
            throw new SignerException("Key provider error", e);
        } catch (IOException e) {
            throw new SignerException("Signer IO error", e);
        } catch (CertificateException e) {
            throw new SignerException("Certificate error", e);
        } catch (NoSuchAlgorithmException e) {
            throw new SignerException("No such algorithm", e);
        } catch (UnrecoverableKeyException e) {
            throw new SignerException("Key error", e);
        } catch (GeneralSecurityException e) {
            throw new SignerException("Security error", e);
        } catch (DocumentException e) {
            throw new SignerException("Document error", e);
        }
    }

    /**
     * This takes effect only if called before sign.
     */
    public void setSignProvider(String signProvider) {
        this.signProvider = signProvider;
    }
}
