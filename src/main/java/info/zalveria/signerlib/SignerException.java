/*
 * Checked exception the signing code uses to wrap lower-level failures, keeping the cause.
 */
package info.zalveria.signerlib;

public class SignerException extends Exception {

  public SignerException(String message, Throwable cause) {
    super(message, cause);
  }
}
