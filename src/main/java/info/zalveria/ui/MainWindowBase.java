package info.zalveria.ui;

import info.zalveria.isspst.signapi.SignData;
import info.zalveria.isspst.signapi.SignUploadResponse;
import info.zalveria.signerlib.Communicator;
import info.zalveria.signerlib.KeyLoader;
import info.zalveria.signerlib.PdfSigner;
import info.zalveria.signerlib.SignerException;

import java.awt.Desktop;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * The base window for signing in PDFSigner. The window (a <code>JFrame</code>) itself
 * is set separately by the implementations.
 */
public abstract class MainWindowBase {
  protected JFrame mainFrame;
  private SignData data;

  private Communicator communicator = new Communicator();

  private boolean loaded;
  private KeyLoader keyLoader;

  public MainWindowBase(String url, String sessionId, KeyLoader keyLoader) {
    communicator.setServletUrl(url);
    communicator.setSessionID(sessionId);
    this.keyLoader = keyLoader;
  }

  /**
   * Signs the document and uploads it to the server.
   */
  protected void onApprove() {
    // Signs with the key source given at construction. On a SignerException a dialog is shown and
    // nothing is uploaded.
    PdfSigner signer = new PdfSigner(keyLoader);
    signer.setSignProvider(getSignProvider());
    try {
      signer.sign(data, getCert(), getPassword());
    } catch (SignerException e1) {
      JOptionPane.showMessageDialog(mainFrame, "Chyba při podepisování dokumentu. " + e1.getMessage(), "Chyba", JOptionPane.ERROR_MESSAGE);
      return;
    }

    // The upload runs only when the signer reports success. Otherwise the method returns without a
    // dialog and the window stays open.
    if (data.isSignSuccess()) {
      String error = null;
      SignUploadResponse response = null;
      try {
        response = communicator.upload(data); // nahrani dokumentu a podpisu na server
        if (!response.isOk()) {
          error = response.getErrorMessage() != null ? response.getErrorMessage() : "";
        }
      } catch (SignerException e1) {
        error = e1.getMessage();
      }
      if (error != null) {
        JOptionPane.showMessageDialog(mainFrame, "Chyba při ukládání dat na server. " + (error != null ? error : ""), "Chyba", JOptionPane.ERROR_MESSAGE);
      } else {
        // The certificate is remembered only after a successful upload, and then the whole process
        // exits.
        saveSettings();
        System.exit(0);
      }
    }
  }

  /**
   * Opens the document PDF in the OS default viewer.
   */
  protected void onOpenDocument() {
    // A fixed name in the temp directory, so each call overwrites the previous copy.
    File f = new File(System.getProperty("java.io.tmpdir") + "/tmp.pdf");
    try (FileOutputStream fos = new FileOutputStream(f)) {
      fos.write(data.getPdfData(), 0, data.getPdfData().length);
      fos.flush();
      fos.close();
      Desktop.getDesktop().open(f);
    } catch (IOException e1) {
      e1.printStackTrace();
      JOptionPane.showMessageDialog(mainFrame, "Nepovedlo se otevřít dokument. " + e1.getMessage(), "Chyba", JOptionPane.ERROR_MESSAGE);
    }
  }

  protected DocumentListener certChangedListener(final JButton approveButton) {
    return new DocumentListener() {

      @Override
      public void insertUpdate(DocumentEvent e) {
        // Insertions and removals go through changedUpdate, so every edit re-evaluates the button.
        changedUpdate(e);
      }

      @Override
      public void removeUpdate(DocumentEvent e) {
        changedUpdate(e);

      }

      @Override
      public void changedUpdate(DocumentEvent e) {
        // Signing needs both a certificate value and downloaded data. Without loaded, onApprove
        // would use a null data.
        approveButton.setEnabled(!getCert().isEmpty() && loaded);
        
      }
    };
  }
  
  public void setMainFrame(JFrame mainFrame) {
    this.mainFrame = mainFrame;
  }

  /**
   * Returns the password (as <code>String</code>) for the secured file with key.
   */
  protected abstract String getPassword();

  /**
   * Returns the certificate which is used for signing.
   */
  protected abstract String getCert();

  /**
   * The default provider name handed to PdfSigner. Subclasses may override it.
   */
  protected String getSignProvider() {
    return "BC";
  }

  /**
   * Lets the user select the certificate.
   */
  protected abstract void onSelectCert();

  /**
   * Returns the <code>JButton</code>, which is used for signing process to approve the signing.
   */
  protected abstract JButton getApproveButton();

  /**
   * Returns the <code>JTextArea</code> where the document info (number and document description) is placed.
   */
  protected abstract JTextArea getTextArea();

  /**
   * Returns the <code>JTextField</code> where the certificate value is placed.
   */
  protected abstract JTextField getCertField();

  /**
   * Saves user settings to properties - the certificate value in the user's home directory.
   */
  private void saveSettings() {
    Properties prop = new Properties();
    prop.setProperty("CertPath", getCert());
    
    // Must match the path read in loadSettings.
    File f = new File(System.getProperty("user.home") + "/.signer.properties");
    try (OutputStream os = new FileOutputStream(f )) {
      prop.store(os, "PDFSigner properties");
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }

  }

  public void init() {
    doDownload(getTextArea());
    // Runs after doDownload so that loaded is already set when filling the field fires any
    // certChangedListener.
    loadSettings(getCertField());
    getApproveButton().setEnabled(!getCertField().getText().isEmpty() && loaded);
  }

  /**
   * Downloads the document data from the server and shows its number and description.
   */
  private void doDownload(JTextArea textArea) {
    loaded = false;
    String error = null;
    try {
      data = communicator.download();
      // A null download counts as a failure, and its dialog shows no detail text.
      loaded = data != null;
    } catch (SignerException e) {
      error = e.getMessage();
    }
    if (loaded) {
      textArea.setText(data.getNumser() + " - " + data.getDescription());
    } else {
      JOptionPane.showMessageDialog(mainFrame, "Nepovedlo se stáhnout data k podepsání. " + (error != null ? error : ""), "Chyba", JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
   * Loads the certificate value from the properties file.
   */
  private void loadSettings(JTextField certField) {
    Properties prop = new Properties();
    
    // Must match the path written in saveSettings. If the file is missing, the field is left
    // unchanged.
    File f = new File(System.getProperty("user.home") + "/.signer.properties");
    try (InputStream is = new FileInputStream(f)) {
      prop.load(is);
      certField.setText(prop.getProperty("CertPath"));
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }

  }

}
