/*
 * Static checks for the web update code: relative-path validation for release files, strict
 * validation of the manifest URL, RSA signature checking and SHA-256 hex hashing.
 */
package ir.melnovel.app;

import java.net.URI;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Locale;

public final class UpdateSecurity {
  /**
   * Segments must start with a letter, digit, underscore or hyphen, which rules out leading dots,
   * empty segments and absolute paths. The length is capped at 240 and the extension must be
   * listed: "assets/app.js" passes, while "../x.js" and "a//b.css" fail.
   */
  public static boolean safePath(String path) {
    return path != null && path.length() <= 240 && path.matches("([A-Za-z0-9_-][A-Za-z0-9_.-]*/)*[A-Za-z0-9_-][A-Za-z0-9_.-]*") &&
      !Arrays.asList(path.split("/")).contains("..") && !Arrays.asList(path.split("/")).contains(".") &&
      path.matches(".*\\.(html|js|css|json|webmanifest|svg|png|jpg|jpeg|woff2|txt)$");
  }

  public static URI endpoint(String value) throws Exception {
    URI uri = new URI(value);
    // Only a plain https URL with a host, the default port, no credentials, query or fragment, and
    // exactly this path is accepted.
    if (!"https".equals(uri.getScheme()) || uri.getHost() == null || uri.getUserInfo() != null || uri.getPort() != -1 ||
        uri.getRawQuery() != null || uri.getRawFragment() != null || !"/app/updates/latest.json".equals(uri.getPath()))
      throw new Exception("Invalid update endpoint");
    return uri;
  }

  public static boolean verify(byte[] payload, byte[] signature, byte[] spki) throws Exception {
    // Payloads over 200000 bytes are refused before any crypto. The key is a DER
    // SubjectPublicKeyInfo, and the signature is RSA PKCS#1 v1.5 over SHA-256.
    if (payload.length > 200000) return false;
    Signature verifier = Signature.getInstance("SHA256withRSA");
    verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(spki)));
    verifier.update(payload);
    return verifier.verify(signature);
  }

  public static String hash(byte[] data) throws Exception {
    byte[] bytes = MessageDigest.getInstance("SHA-256").digest(data);
    StringBuilder result = new StringBuilder();
    // Masking with 0xff stops negative bytes from sign-extending, so each byte gives two lowercase
    // hex digits, 64 characters in all.
    for (byte b : bytes) result.append(String.format(Locale.ROOT, "%02x", b & 0xff));
    return result.toString();
  }
}
