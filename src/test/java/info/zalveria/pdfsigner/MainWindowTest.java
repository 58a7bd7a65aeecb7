/*
 * Drives MainWindow against a live local server. Each test builds a window on a fresh home
 * directory and lets init download the document and read the remembered certificate. It then
 * checks what the window shows and enables, or what signing leaves behind.
 */
package info.zalveria.pdfsigner;

import static info.zalveria.Fixtures.ALIAS;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import info.zalveria.Fixtures;
import info.zalveria.isspst.SignServer;
import info.zalveria.isspst.signapi.SignData;
import info.zalveria.isspst.signapi.SignUploadResponse;

import java.awt.Window;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.swing.JDialog;
import javax.swing.Timer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainWindowTest {

  /**
   * Shared by every test and started once, over a copy of the sample with session "s1", no image
   * and area 0.
   */
  private static HttpServer server;

  @TempDir
  static Path serverDir;

  @TempDir
  Path home;

  @BeforeAll
  static void startServer() throws Exception {
    server = SignServer.start(0, "s1", Fixtures.copyOfSample(serverDir).toFile(), "2026/001", "Smlouva o dílo", null, 0);
  }

  @AfterAll
  static void stopServer() {
    server.stop(0);
  }

  private MainWindow startWindow(HttpServer servlet, String sessionId, boolean rememberedCert) throws Exception {
    // Pointing user.home at the per-test directory keeps the remembered-certificate file from
    // leaking between tests or into the real home.
    System.setProperty("user.home", home.toString());
    if (rememberedCert) {
      // Seeds the file from which MainWindow takes the remembered certificate.
      Files.writeString(home.resolve(".signer.properties"), "CertPath=" + ALIAS, StandardCharsets.ISO_8859_1);
    }
    MainWindow window = new MainWindow(Fixtures.url(servlet), sessionId, new KeyLoaderImpl());
    closingDialogs(window::init);
    return window;
  }

  // Closes the error dialogs that a failed download or viewer shows.
  private static void closingDialogs(Runnable action) {
    // The Swing timer fires on the event dispatch thread every 100 ms, so it can dispose a modal
    // dialog while action is still blocked on it; stopping it afterwards leaves later dialogs
    // alone.
    Timer closeDialogs = new Timer(100, e -> {
      for (Window w : Window.getWindows()) {
        if (w instanceof JDialog) {
          w.dispose();
        }
      }
    });
    closeDialogs.start();
    action.run();
    closeDialogs.stop();
  }

  @Test
  void initShowsTheDocumentAndTheRememberedCertificate() throws Exception {
    MainWindow window = startWindow(server, "s1", true);
    assertEquals("2026/001 - Smlouva o dílo", window.getTextArea().getText());
    assertEquals(ALIAS, window.getCertField().getText());
    assertTrue(window.getApproveButton().isEnabled());
  }

  @Test
  void initEnablesSigningOnlyWithDocumentAndCertificate() throws Exception {
    assertFalse(startWindow(server, "s1", false).getApproveButton().isEnabled());

    // The server refuses session "other" with 403, so no document arrives: the certificate still
    // shows, but signing stays off.
    MainWindow refused = startWindow(server, "other", true);
    assertEquals(ALIAS, refused.getCertField().getText());
    assertFalse(refused.getApproveButton().isEnabled());
  }

  @Test
  void openWritesTheDocumentForTheViewer() throws Exception {
    MainWindow window = startWindow(server, "s1", false);
    closingDialogs(Fixtures.button(window.getMainPanel(), "Otevřít")::doClick);
    // Open leaves the document as tmp.pdf in java.io.tmpdir; closingDialogs closes the viewer's
    // failure dialog.
    assertArrayEquals(Files.readAllBytes(Fixtures.SAMPLE_PDF), Files.readAllBytes(Paths.get(System.getProperty("java.io.tmpdir"), "tmp.pdf")));
  }

  @Test
  void signingKeepsTheWindowWhenTheServerRefusesWithoutAMessage() throws Exception {
    SignData data = Fixtures.document();
    HttpServer refusing = Fixtures.serving(method -> "POST".equals(method) ? new SignUploadResponse(false, null) : data);
    try {
      MainWindow window = startWindow(refusing, "s1", false);
      window.getCertField().setText(ALIAS);
      // A refusal must not count as success, which would remember the certificate and exit.
      closingDialogs(window.getApproveButton()::doClick);
      // This window started without a remembered-certificate file, so its absence shows the
      // refusal was not treated as success.
      assertFalse(Files.exists(home.resolve(".signer.properties")));
    } finally {
      refusing.stop(0);
    }
  }
}
