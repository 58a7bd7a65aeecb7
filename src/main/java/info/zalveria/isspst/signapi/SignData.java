/*
 * Passes one document through a round trip: the server fills in the PDF, its number, description,
 * optional image and area, and whether it already carries signatures; the signer replaces the PDF
 * bytes with signed ones and sets the flags; then the same object goes back.
 */
package info.zalveria.isspst.signapi;

import java.io.Serializable;
import java.util.Date;

/**
 * The document to sign, as it travels (Java-serialized) between the server and the signer: the
 * PDF, its number and description, and how it is to be signed.
 */
public class SignData implements Serializable {

  /**
   * Both sides deserialize this class, so they must agree on this value; a mismatch makes reading
   * fail with InvalidClassException.
   */
  private static final long serialVersionUID = 1L;

  private byte[] pdfData;
  private boolean signed;
  private boolean signSuccess;
  private Date signDate;
  private byte[] signImg;
  /**
   * Chooses the signature field: 2 puts the signature into field "signature-2" and 0 into
   * "signature", as the signer tests show.
   */
  private int areaId;
  private String numser;
  private String description;

  public byte[] getPdfData() {
    return pdfData;
  }

  public void setPdfData(byte[] pdfData) {
    this.pdfData = pdfData;
  }

  public boolean isSigned() {
    return signed;
  }

  public void setSigned(boolean signed) {
    this.signed = signed;
  }

  public boolean isSignSuccess() {
    return signSuccess;
  }

  public void setSignSuccess(boolean signSuccess) {
    this.signSuccess = signSuccess;
  }

  public Date getSignDate() {
    return signDate;
  }

  public void setSignDate(Date signDate) {
    this.signDate = signDate;
  }

  public byte[] getSignImg() {
    return signImg;
  }

  public void setSignImg(byte[] signImg) {
    this.signImg = signImg;
  }

  public int getAreaId() {
    return areaId;
  }

  public void setAreaId(int areaId) {
    this.areaId = areaId;
  }

  public String getNumser() {
    return numser;
  }

  public void setNumser(String numser) {
    this.numser = numser;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }
}
