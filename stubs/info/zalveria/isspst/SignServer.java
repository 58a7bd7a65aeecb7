/*
 * Stand-in for the web application's signing servlet, the server that starts the program and that
 * its Communicator talks to. It serves one PDF file to one session (cookie JSESSIONID): GET answers
 * a serialized SignData, POST takes the signed SignData back, stores its PDF in the same file when
 * every signature in it verifies, and answers a serialized SignUploadResponse.
 *
 * Run: SignServer <port> <session id> <pdf file> <number> <description> [<image file> <area id>]
 */
package info.zalveria.isspst;

import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfReader;
import com.sun.net.httpserver.HttpServer;

import info.zalveria.isspst.signapi.SignData;
import info.zalveria.isspst.signapi.SignUploadResponse;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.Security;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class SignServer {

  public static void main(String[] args) throws IOException {
    File image = args.length > 5 ? new File(args[5]) : null;
    int areaId = args.length > 6 ? Integer.parseInt(args[6]) : 0;
    HttpServer server = start(Integer.parseInt(args[0]), args[1], new File(args[2]), args[3], args[4], image, areaId);
    System.out.println("Serving " + args[2] + " at http://127.0.0.1:" + server.getAddress().getPort() + "/sign");
  }

  /**
   * Starts the server on 127.0.0.1 at the port (0 takes a free one) and returns it running.
   */
  public static HttpServer start(int port, String sessionId, File pdf, String numser, String description, File image, int areaId) throws IOException {
    SignData data = new SignData();
    data.setNumser(numser);
    data.setDescription(description);
    data.setSignImg(image != null ? Files.readAllBytes(image.toPath()) : null);
    data.setAreaId(areaId);

    // iText reads the signers' public keys with BouncyCastle, which must be registered for that.
    Security.addProvider(new BouncyCastleProvider());
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", exchange -> {
      try {
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookie == null || !Arrays.asList(cookie.split("; *")).contains("JSESSIONID=" + sessionId)) {
          exchange.sendResponseHeaders(403, -1);
          return;
        }
        Object reply;
        if ("POST".equals(exchange.getRequestMethod())) {
          reply = upload((SignData) new ObjectInputStream(exchange.getRequestBody()).readObject(), pdf);
        } else {
          data.setPdfData(Files.readAllBytes(pdf.toPath()));
          data.setSignDate(new Date());
          data.setSigned(!new PdfReader(data.getPdfData()).getAcroFields().getSignatureNames().isEmpty());
          reply = data;
        }
        exchange.sendResponseHeaders(200, 0);
        ObjectOutputStream oos = new ObjectOutputStream(exchange.getResponseBody());
        oos.writeObject(reply);
        oos.flush();
      } catch (Exception e) {
        e.printStackTrace();
        exchange.sendResponseHeaders(500, -1);
      } finally {
        exchange.close();
      }
    });
    server.start();
    return server;
  }

  private static SignUploadResponse upload(SignData uploaded, File pdf) throws Exception {
    AcroFields fields = new PdfReader(uploaded.getPdfData()).getAcroFields();
    List<String> names = fields.getSignatureNames();
    boolean verified = !names.isEmpty();
    for (String name : names) {
      verified &= fields.verifySignature(name).verify();
    }
    if (!verified) {
      return new SignUploadResponse(false, "Dokument neobsahuje platný podpis.");
    }
    Files.write(pdf.toPath(), uploaded.getPdfData());
    return new SignUploadResponse(true, null);
  }
}
