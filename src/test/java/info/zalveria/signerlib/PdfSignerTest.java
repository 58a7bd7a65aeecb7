/*
 * Signs the sample through the Windows-store provider and checks that every resulting signature
 * verifies.
 */
package info.zalveria.signerlib;

import static info.zalveria.Fixtures.sign;
import static info.zalveria.Fixtures.verifiedSignatures;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import info.zalveria.Fixtures;
import info.zalveria.isspst.signapi.SignData;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

class PdfSignerTest {

  @Test
  void signsWithTheStoreKey() throws Exception {
    SignData data = Fixtures.document();
    sign(data);
    assertTrue(data.isSignSuccess());
    assertTrue(data.isSigned());
    assertEquals(1, verifiedSignatures(data.getPdfData()).size());
  }

  @Test
  void placesTheImageInTheAreaFieldAndAppendsToASignedDocument() throws Exception {
    SignData data = Fixtures.document();
    data.setSignImg(Files.readAllBytes(Fixtures.SIGN_IMAGE));
    data.setAreaId(2);
    sign(data);
    // Signing again with area 0 appends to the already signed PDF: the first signature lands in
    // "signature-2" and the second in "signature", and both must still verify.
    data.setAreaId(0);
    sign(data);
    assertEquals(List.of("signature-2", "signature"), verifiedSignatures(data.getPdfData()));
  }
}
