/*
 * The server's verdict on an upload, fixed at construction: ok tells whether the PDF was accepted,
 * and errorMessage may be null, even for a refusal.
 */
package info.zalveria.isspst.signapi;

import java.io.Serializable;

/**
 * The server's answer to an uploaded SignData.
 */
public class SignUploadResponse implements Serializable {

  private static final long serialVersionUID = 1L;

  private boolean ok;
  private String errorMessage;

  public SignUploadResponse(boolean ok, String errorMessage) {
    this.ok = ok;
    this.errorMessage = errorMessage;
  }

  public boolean isOk() {
    return ok;
  }

  public String getErrorMessage() {
    return errorMessage;
  }
}
