package info.zalveria;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfReader;
import com.sun.net.httpserver.HttpServer;

import info.zalveria.isspst.signapi.SignData;
import info.zalveria.pdfsigner.KeyLoaderImpl;
import info.zalveria.signerlib.PdfSigner;
import info.zalveria.signerlib.SignerException;

import java.awt.Component;
import java.awt.Container;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Security;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import javax.swing.JButton;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * What the tests share: the test store's alias (src/test/resources/test.p12, see the pom) and the
 * sample document with the empty fields "signature", "signature-1" and "signature-2".
 */
public final class Fixtures {

  public static final String ALIAS = "jan novák";
  public static final Path SAMPLE_PDF = Paths.get("stubs/sample.pdf");
  public static final Path SIGN_IMAGE = Paths.get("src/main/resources/sign.png");

  private Fixtures() {
  }

  /**
   * The components of a type in a container, at any depth.
   */
  public static <T> List<T> components(Container container, Class<T> type) {
    List<T> found = new ArrayList<>();
    for (Component component : container.getComponents()) {
      if (type.isInstance(component)) {
        found.add(type.cast(component));
      }
      if (component instanceof Container) {
        found.addAll(components((Container) component, type));
      }
    }
    return found;
  }

  public static JButton button(Container container, String text) {
    return components(container, JButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().get();
  }

  /**
   * The names of the PDF's signatures, each of which must verify.
   */
  public static List<String> verifiedSignatures(byte[] pdf) throws Exception {
    Security.addProvider(new BouncyCastleProvider());
    AcroFields fields = new PdfReader(pdf).getAcroFields();
    for (String name : fields.getSignatureNames()) {
      assertTrue(fields.verifySignature(name).verify(), name);
    }
    return fields.getSignatureNames();
  }

  /**
   * Signs as MainWindow signs: the Windows store's key, signed by the SunMSCAPI provider.
   */
  public static void sign(SignData data) throws SignerException {
    PdfSigner signer = new PdfSigner(new KeyLoaderImpl());
    signer.setSignProvider("SunMSCAPI");
    signer.sign(data, ALIAS, "");
  }

  public static Path copyOfSample(Path dir) throws Exception {
    return Files.copy(SAMPLE_PDF, dir.resolve("document.pdf"));
  }

  /**
   * The sample document as the server hands it out for signing.
   */
  public static SignData document() throws IOException {
    SignData data = new SignData();
    data.setPdfData(Files.readAllBytes(SAMPLE_PDF));
    data.setSignDate(new Date());
    return data;
  }

  /**
   * A started server on this machine that answers each request with the object that reply gives
   * for its method, serialized.
   */
  public static HttpServer serving(Function<String, Object> reply) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      exchange.sendResponseHeaders(200, 0);
      try (ObjectOutputStream oos = new ObjectOutputStream(exchange.getResponseBody())) {
        oos.writeObject(reply.apply(exchange.getRequestMethod()));
      }
    });
    server.start();
    return server;
  }

  public static String url(HttpServer server) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/sign";
  }
}
