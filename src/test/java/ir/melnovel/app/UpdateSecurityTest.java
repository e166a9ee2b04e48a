/*
 * Plain JUnit tests of UpdateSecurity's three static checks: the signature check on update
 * payloads, which relative file paths are allowed, and which update URLs are accepted. No Android
 * runtime is needed.
 */
package ir.melnovel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import org.junit.Test;

public class UpdateSecurityTest {
  @Test
  public void verifyRefusesChangedPayload() throws Exception {
    // A fresh RSA key pair each run; verify takes the public key in its encoded form.
    KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    byte[] payload = "{\"schema\":1}".getBytes(StandardCharsets.UTF_8);
    Signature signer = Signature.getInstance("SHA256withRSA");
    signer.initSign(keys.getPrivate());
    signer.update(payload);
    byte[] signature = signer.sign();
    assertTrue(UpdateSecurity.verify(payload, signature, keys.getPublic().getEncoded()));
    // Index 2 is the 's' just after the opening brace and quote, so changing it to 'S' alters one
    // byte, and the same signature must then fail.
    payload[2] = 'S';
    assertFalse(UpdateSecurity.verify(payload, signature, keys.getPublic().getEncoded()));
  }

  @Test
  public void safePathAcceptsOnlyRelativeWebAssetPaths() {
    assertTrue(UpdateSecurity.safePath("index.html"));
    assertTrue(UpdateSecurity.safePath("js/app.js"));
    // Rejected in turn: a parent step, an absolute path, an empty segment, a dot-file name and an
    // .exe extension.
    for (String path : new String[] {"../index.html", "/index.html", "js//app.js", ".env.js", "js/app.exe"})
      assertFalse(path, UpdateSecurity.safePath(path));
  }

  @Test
  public void endpointAcceptsOnlyDefaultPortHttpsUpdatePath() throws Exception {
    assertEquals("localhost", UpdateSecurity.endpoint("https://localhost/app/updates/latest.json").getHost());
    // Each URL differs from the accepted one in one respect: plain http, an explicit port, user
    // info, a query, or a path outside /app/updates; any exception counts as a rejection.
    for (String url : new String[] {"http://localhost/app/updates/latest.json", "https://localhost:8443/app/updates/latest.json",
        "https://user@localhost/app/updates/latest.json", "https://localhost/app/updates/latest.json?v=1",
        "https://localhost/app/latest.json"})
      assertThrows(url, Exception.class, () -> UpdateSecurity.endpoint(url));
  }
}
