/*
 * Exercises Communicator against a live server. A download must bring back every field the server
 * set, and an upload of the signed document must be accepted and stored. A wrong session or an
 * unexpected reply class must end in SignerException.
 */
package info.zalveria.signerlib;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import info.zalveria.Fixtures;
import info.zalveria.isspst.SignServer;
import info.zalveria.isspst.signapi.SignData;

import java.io.File;
import java.io.InvalidClassException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommunicatorTest {

  private static Communicator communicator(HttpServer server, String sessionId) {
    Communicator communicator = new Communicator();
    communicator.setServletUrl(Fixtures.url(server));
    communicator.setSessionID(sessionId);
    return communicator;
  }

  @Test
  void downloadsAndUploadsTheSignedDocument(@TempDir Path dir) throws Exception {
    Path pdf = Fixtures.copyOfSample(dir);
    // An image and area 2 are given so the download can be checked to carry them.
    HttpServer server = SignServer.start(0, "s1", pdf.toFile(), "2026/001", "Smlouva o dílo", Fixtures.SIGN_IMAGE.toFile(), 2);
    try {
      Communicator communicator = communicator(server, "s1");
      SignData data = communicator.download();
      assertEquals("2026/001", data.getNumser());
      assertEquals("Smlouva o dílo", data.getDescription());
      assertArrayEquals(Files.readAllBytes(pdf), data.getPdfData());
      assertArrayEquals(Files.readAllBytes(Fixtures.SIGN_IMAGE), data.getSignImg());
      assertEquals(2, data.getAreaId());
      // The sample has no signatures yet, so the server reports it unsigned.
      assertFalse(data.isSigned());

      Fixtures.sign(data);
      assertTrue(communicator.upload(data).isOk());
      // The server writes an accepted upload over its file, so the file now equals the signed
      // bytes.
      assertArrayEquals(data.getPdfData(), Files.readAllBytes(pdf));

      // The server answers 403 to an unknown session, and download must turn that into
      // SignerException.
      assertThrows(SignerException.class, () -> communicator(server, "other").download());
    } finally {
      server.stop(0);
    }
  }

  @Test
  void refusesAReplyOfAnotherClass() throws Exception {
    HttpServer server = Fixtures.serving(method -> new File("document.pdf"));
    try {
      SignerException e = assertThrows(SignerException.class, () -> communicator(server, "s1").download());
      // A serialized File must be rejected while reading, with InvalidClassException as the cause,
      // rather than failing in a later cast.
      assertInstanceOf(InvalidClassException.class, e.getCause());
    } finally {
      server.stop(0);
    }
  }
}
