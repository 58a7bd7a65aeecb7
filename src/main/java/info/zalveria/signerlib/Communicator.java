/*
 * Exchanges Java-serialized signing objects with a servlet over HTTP. Callers set the servlet URL
 * and session ID first. download and upload each open a new connection through openConnection,
 * which sends the session ID as a JSESSIONID cookie. download reads one SignData from the
 * response; upload writes a SignData as the request body and reads back a SignUploadResponse. Both
 * responses pass through openObjectStream, which rejects any class outside java.lang, java.util
 * and the signapi package before that class is resolved.
 */
package info.zalveria.signerlib;

import info.zalveria.isspst.signapi.SignData;
import info.zalveria.isspst.signapi.SignUploadResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class Communicator {

  private String servletUrl;
  private String sessionID;

  public Communicator() {

  }

  public void setServletUrl(String servletUrl) {
    this.servletUrl = servletUrl;
  }

  public void setSessionID(String sessionID) {
    this.sessionID = sessionID;
  }

  public SignData download() throws SignerException {

    HttpURLConnection con = openConnection();
    if (con == null) {
      return null;
    }

    try (InputStream in = con.getInputStream(); ObjectInputStream ois = openObjectStream(in)) {
      SignData container = (SignData) ois.readObject();
      return container;

    } catch (IOException e) {
      throw new SignerException("IO error", e);
    } catch (ClassNotFoundException e) {
      throw new SignerException("Object read error", e);
    }
  }

  public SignUploadResponse upload(SignData data) throws SignerException {

    HttpURLConnection con = openConnection();
    if (con == null) {
      throw new SignerException("No connection", null);
    }

    try {

      // Enabling output and writing to the connection's output stream turns the request into a
      // POST.
      con.setDoOutput(true);
      ObjectOutputStream oos = new ObjectOutputStream(con.getOutputStream());
      oos.writeObject(data);
      oos.flush();
      // The request body must be complete before getInputStream sends the request and waits for
      // the reply.
      oos.close();

      try (InputStream in = con.getInputStream(); ObjectInputStream ois = openObjectStream(in)) {
        SignUploadResponse response = (SignUploadResponse) ois.readObject();
        return response;
      }

    } catch (IOException e) {
      throw new SignerException("IO error", e);
    } catch (ClassNotFoundException e) {
      throw new SignerException("Object read error", e);
    }
  }

  private static ObjectInputStream openObjectStream(InputStream in) throws IOException {
    return new ObjectInputStream(in) {
      @Override
      protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        // The stream calls this for every class descriptor it meets, including field types and
        // arrays, so the filter runs before any class is loaded.
        if (!isAcceptedClass(desc.getName())) {
          throw new InvalidClassException(desc.getName(), "Unexpected class in response");
        }
        return super.resolveClass(desc);
      }
    };
  }

  private static boolean isAcceptedClass(String name) {
    String className = name;
    // Array names are descriptors, so their leading brackets are stripped to reach the element
    // type. For example, "[[I" becomes "I", a one-letter primitive, and is accepted.
    // "[Ljava.util.Date;" becomes "java.util.Date" and is then checked by prefix.
    if (className.startsWith("[")) {
      while (className.startsWith("[")) {
        className = className.substring(1);
      }
      if (className.length() == 1) {
        return true;
      }
      if (className.startsWith("L") && className.endsWith(";")) {
        className = className.substring(1, className.length() - 1);
      }
    }
    return className.startsWith("java.lang.")
        || className.startsWith("java.util.")
        || className.startsWith("info.zalveria.isspst.signapi.");
  }

  private HttpURLConnection openConnection() throws SignerException {

    URL inputData = null;

    try {
      inputData = new URL(servletUrl);
    } catch (MalformedURLException e) {
      throw new SignerException("URL error", e);
    }
    try {
      // This clears the JVM-wide default cookie handler, so no handler adds cookies and only the
      // header set below carries the session.
      CookieHandler.setDefault( null );
      HttpURLConnection con = (HttpURLConnection) inputData.openConnection();
      con.setRequestProperty("Content-Type", "application/x-java-serialized-object");
      // A null sessionID produces the literal value "JSESSIONID=null".
      con.setRequestProperty("Cookie", "JSESSIONID=" + sessionID);
      return con;
    } catch (IOException e) {
      throw new SignerException("IO error", e);
    }
  }
}
