/*
 * Manages signed web releases stored under the app's files directory, each in a folder named by a
 * 64-hex version. check downloads and verifies a signed manifest and its files on a single worker
 * thread, stages them, and records the version as pending. start, at launch, promotes a valid
 * pending release to active as a trial; ready ends the trial, while rollback restores the previous
 * release or the bundled assets. SharedPreferences holds the shared state, and a change of native
 * version code wipes it along with all downloads.
 */
package ir.melnovel.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.getcapacitor.JSObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

final class WebUpdates {
  private final Context context;
  private final SharedPreferences prefs;
  private final File root;
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  /**
   * Prevents overlapping checks: check sets it before queuing, and the task's finally clears it.
   */
  private final AtomicBoolean busy = new AtomicBoolean();
  /**
   * Volatile because the worker thread writes it while status reads it on plugin calls.
   */
  private volatile String phase = "idle";
  private long lastAttempt = 0;
  /**
   * Parsed from the bundled web-updates.json asset. When it is null, start, check and status treat
   * updates as disabled.
   */
  private JSONObject config;

  WebUpdates(Context value) {
    context = value.getApplicationContext();
    prefs = value.getSharedPreferences("signed-web-updates-v1", Context.MODE_PRIVATE);
    root = new File(value.getFilesDir(), "signed-web-updates");
    try {
      // Validating manifestUrl up front means a bad config disables updating instead of failing
      // later on the worker.
      config = new JSONObject(new String(read(value.getAssets().open("web-updates.json"), 200000), StandardCharsets.UTF_8));
      UpdateSecurity.endpoint(config.getString("manifestUrl"));
    } catch (Exception error) {
      config = null;
      phase = "unconfigured";
    }
  }

  /**
   * Reads the whole stream into memory and closes it, throwing as soon as the total would pass
   * max. With max 300000, a 16 KiB chunk arriving at 290000 bytes is rejected.
   */
  private byte[] read(InputStream stream, int max) throws Exception {
    try (InputStream input = stream; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[16 * 1024];
      int count;
      while ((count = input.read(buffer)) != -1) {
        if (output.size() + count > max) throw new Exception("Response too large");
        output.write(buffer, 0, count);
      }
      return output.toByteArray();
    }
  }

  /**
   * The version shipped inside the APK, so check never downloads what is already bundled.
   */
  private String bundled() { return config == null ? "bundled" : config.optString("bundledVersion", "bundled"); }

  /**
   * Checks the RSA signature over the raw payload bytes with the configured key, and only then
   * parses those bytes as the manifest.
   */
  private JSONObject verify(byte[] document) throws Exception {
    JSONObject envelope = new JSONObject(new String(document, StandardCharsets.UTF_8));
    byte[] payload = Base64.decode(envelope.getString("payload"), Base64.NO_WRAP);
    byte[] signature = Base64.decode(envelope.getString("signature"), Base64.NO_WRAP);
    byte[] spki = Base64.decode(config.getString("publicKey"), Base64.NO_WRAP);
    if (!UpdateSecurity.verify(payload, signature, spki)) throw new Exception("Invalid signature");
    JSONObject manifest = new JSONObject(new String(payload, StandardCharsets.UTF_8));
    int nativeCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
    // The release must match this app id, update protocol and native version code exactly, carry a
    // 64-hex version and have a positive sequence.
    if (manifest.getInt("schema") != 1 || !context.getPackageName().equals(manifest.getString("appId")) ||
        !config.getString("protocol").equals(manifest.getString("protocol")) ||
        manifest.getInt("nativeCode") != nativeCode || !manifest.getString("version").matches("[a-f0-9]{64}") ||
        manifest.getLong("sequence") <= 0)
      throw new Exception("Incompatible release");
    JSONArray files = manifest.getJSONArray("files");
    if (files.length() < 1 || files.length() > 500) throw new Exception("Invalid file count");
    Set<String> unique = new HashSet<>();
    long total = 0;
    boolean hasIndex = false;
    for (int i = 0; i < files.length(); i++) {
      JSONObject item = files.getJSONObject(i);
      String path = item.getString("path");
      long size = item.getLong("size");
      // Each entry needs a safe, unique path, a 64-hex hash and a size from 0 to 8388608 bytes.
      // The sizes must sum to at most 20971520, and index.html must be listed.
      if (!UpdateSecurity.safePath(path) || !unique.add(path) ||
          !item.getString("sha256").matches("[a-f0-9]{64}") || size < 0 || size > 8388608)
        throw new Exception("Invalid file");
      total += size;
      hasIndex |= "index.html".equals(path);
    }
    if (total > 20971520 || !hasIndex) throw new Exception("Invalid release size");
    return manifest;
  }

  private File packageDir(String version) throws Exception {
    // The hex-only pattern keeps the directory name a single plain segment under root.
    if (!version.matches("[a-f0-9]{64}")) throw new Exception("Invalid release identifier");
    return new File(root, version);
  }

  private File localFile(File release, String path) throws Exception {
    if (!UpdateSecurity.safePath(path)) throw new Exception("Invalid path");
    File file = new File(release, "web/" + path);
    String parent = new File(release, "web").getCanonicalPath() + File.separator;
    // The canonical-path comparison also refuses files that resolve outside release/web, for
    // example through a symlink.
    if (!file.getCanonicalPath().startsWith(parent)) throw new Exception("Path escaped release");
    return file;
  }

  /**
   * Re-verifies a stored release from disk. The saved release.json must still verify and name this
   * version, and each listed file must match its size and SHA-256. Any exception counts as
   * invalid.
   */
  private boolean validLocal(String version) {
    try {
      File directory = packageDir(version);
      byte[] document = read(new FileInputStream(new File(directory, "release.json")), 300000);
      JSONObject manifest = verify(document);
      if (!version.equals(manifest.getString("version"))) return false;
      JSONArray files = manifest.getJSONArray("files");
      for (int i = 0; i < files.length(); i++) {
        JSONObject item = files.getJSONObject(i);
        File file = localFile(directory, item.getString("path"));
        if (file.length() != item.getLong("size") || !UpdateSecurity.hash(read(
            new FileInputStream(file), 8388608)).equals(item.getString("sha256"))) return false;
      }
      return true;
    } catch (Exception error) { return false; }
  }

  /**
   * Runs once before the bridge loads and returns the web directory to serve, or null for the
   * bundled assets.
   */
  synchronized File start() {
    if (config == null) return null;
    try {
      int nativeCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
      if (prefs.getInt("nativeCode", 0) != nativeCode) {
        // After any APK version change, all state is cleared and, because every kept name is now
        // empty, clean deletes every stored release.
        prefs.edit().clear().putInt("nativeCode", nativeCode).commit();
        clean();
        return null;
      }
      // If the trial flag is still set at launch, the last session never called ready, so that
      // release is rolled back first.
      if (prefs.getBoolean("trial", false)) rollback();
      String pending = prefs.getString("pending", "");
      if (!pending.isEmpty()) {
        SharedPreferences.Editor edit = prefs.edit();
        String active = prefs.getString("active", "");
        // A valid pending release becomes an active trial, and the old active release is kept as
        // previous. An invalid one is marked failed so that check will not fetch it again.
        if (validLocal(pending)) edit.putString("previous", active).putString("active", pending).putBoolean("trial", true);
        else edit.putString("failed", pending);
        edit.remove("pending").commit();
      }
      String active = prefs.getString("active", "");
      if (active.isEmpty()) return null;
      // If the active release is corrupted, rollback returns the previous release's directory or
      // null.
      if (!validLocal(active)) return rollback();
      phase = "running";
      return new File(packageDir(active), "web");
    } catch (Exception error) {
      phase = "rolled-back";
      return null;
    }
  }

  /**
   * The web side calls this once it has loaded. Clearing trial stops both the MainActivity timer
   * and the next start from rolling back.
   */
  synchronized void ready() {
    prefs.edit().putBoolean("trial", false).commit();
    if (!prefs.getString("pending", "").isEmpty()) phase = "ready-next-open";
    else if (config != null) phase = "running";
  }

  synchronized boolean isTrial() { return prefs.getBoolean("trial", false); }

  /**
   * Marks the active release as failed and drops pending and previous. previous becomes active
   * only if it still verifies; otherwise active is emptied and the bundled assets are used. The
   * trial flag is cleared, so the result is not rolled back again.
   */
  synchronized File rollback() {
    String failed = prefs.getString("active", "");
    String previous = prefs.getString("previous", "");
    prefs.edit().putString("failed", failed).remove("pending").remove("previous")
        .putBoolean("trial", false).putString("active", validLocal(previous) ? previous : "").commit();
    phase = "rolled-back";
    try {
      return validLocal(previous) ? new File(packageDir(previous), "web") : null;
    } catch (Exception error) { return null; }
  }

  private byte[] fetch(URI uri, int max) throws Exception {
    // Every download must use https on the manifest URL's host and default port. Redirects are not
    // followed, so a 3xx counts as a non-200 failure.
    if (!"https".equals(uri.getScheme()) ||
        !uri.getHost().equals(UpdateSecurity.endpoint(config.getString("manifestUrl")).getHost()) ||
        uri.getPort() != -1 || uri.getUserInfo() != null) throw new Exception("Untrusted download origin");
    HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(10000);
    connection.setReadTimeout(15000);
    // Identity encoding makes the received bytes the exact bytes whose size and hash the manifest
    // lists.
    connection.setRequestProperty("Accept-Encoding", "identity");
    connection.setRequestProperty("Cache-Control", "no-cache");
    try {
      // A declared length over max fails early. An unknown length is -1 and passes to read, which
      // enforces max while streaming.
      if (connection.getResponseCode() != 200 || connection.getContentLengthLong() > max)
        throw new Exception("Update unavailable");
      return read(connection.getInputStream(), max);
    } finally { connection.disconnect(); }
  }

  private void write(File file, byte[] value) throws Exception {
    File parent = file.getParentFile();
    if (!parent.isDirectory() && !parent.mkdirs()) throw new Exception("Cannot create directory");
    try (FileOutputStream output = new FileOutputStream(file)) {
      output.write(value);
      // The sync puts the file on disk before the release can be recorded as pending.
      output.getFD().sync();
    }
  }

  private void remove(File value) {
    File[] children = value.listFiles();
    if (children != null) for (File child : children) remove(child);
    value.delete();
  }

  /**
   * Deletes every directory under root not named by active, previous or pending, including
   * leftover staging.
   */
  private synchronized void clean() {
    Set<String> keep = new HashSet<>(Arrays.asList(
        prefs.getString("active", ""), prefs.getString("previous", ""), prefs.getString("pending", "")));
    File[] children = root.listFiles();
    if (children == null) return;
    for (File child : children) if (!keep.contains(child.getName())) remove(child);
  }

  void check() {
    // Limits checks to one every 15 minutes, counted from the last attempt whether or not it
    // succeeded, and skips while another check is running.
    if (config == null || System.currentTimeMillis() - lastAttempt < 15 * 60 * 1000) return;
    if (!busy.compareAndSet(false, true)) return;
    lastAttempt = System.currentTimeMillis();
    worker.execute(() -> {
      try {
        phase = "checking";
        URI endpoint = UpdateSecurity.endpoint(config.getString("manifestUrl"));
        byte[] document = fetch(endpoint, 300000);
        JSONObject manifest = verify(document);
        String version = manifest.getString("version");
        long sequence = manifest.getLong("sequence");
        // Nothing is downloaded if the version is bundled, active, pending or failed, or if its
        // sequence is not above the highest one accepted. The sequence rule blocks replaying an
        // older signed manifest.
        if (version.equals(bundled()) || version.equals(prefs.getString("active", "")) ||
            version.equals(prefs.getString("pending", "")) ||
            version.equals(prefs.getString("failed", "")) || sequence <= prefs.getLong("highestSequence", 0)) {
          phase = prefs.getString("pending", "").isEmpty() ? "up-to-date" : "ready-next-open";
          return;
        }
        long size = 0;
        JSONArray files = manifest.getJSONArray("files");
        for (int i = 0; i < files.length(); i++) size += files.getJSONObject(i).getLong("size");
        // The total listed size plus 10 MiB of headroom must be free.
        if (context.getFilesDir().getUsableSpace() < size + 10 * 1024 * 1024L)
          throw new Exception("Insufficient private storage");
        clean();
        File staging = new File(root, "staging");
        // Staging is rebuilt from empty so partial files from an interrupted run cannot mix in.
        remove(staging);
        phase = "downloading";
        for (int i = 0; i < files.length(); i++) {
          // close interrupts this thread, so the download stops between files.
          if (Thread.currentThread().isInterrupted()) throw new Exception("Interrupted");
          JSONObject item = files.getJSONObject(i);
          String file = item.getString("path");
          // Files come from version/path resolved against the manifest URL, for example
          // /app/updates/<version>/index.html, and each download is capped at its listed size.
          byte[] data = fetch(endpoint.resolve(version + "/" + file), (int) item.getLong("size"));
          if (data.length != item.getLong("size") || !UpdateSecurity.hash(data).equals(item.getString("sha256")))
            throw new Exception("Corrupt update file");
          write(localFile(staging, file), data);
        }
        // The signed envelope is kept so validLocal can re-verify the release offline.
        write(new File(staging, "release.json"), document);
        File target = packageDir(version);
        remove(target);
        // A single directory rename commits the release. Any same-version folder is removed first
        // because renameTo will not replace it.
        if (!staging.renameTo(target)) throw new Exception("Cannot commit release");
        if (!validLocal(version)) throw new Exception("Release verification failed");
        // The lock keeps this write from interleaving with start, ready or rollback, which edit
        // the same keys.
        synchronized (this) {
          prefs.edit().putString("pending", version).putLong("highestSequence", sequence).commit();
        }
        phase = "ready-next-open";
      } catch (Exception error) {
        // A release that was already pending still counts as ready when this check fails.
        phase = prefs.getString("pending", "").isEmpty() ? "offline-or-unavailable" : "ready-next-open";
      } finally { busy.set(false); }
    });
  }

  /**
   * Returns the phase, the active version (or the bundled one), whether a release is waiting for
   * the next launch, and the manifest URL.
   */
  JSObject status() {
    JSObject result = new JSObject();
    result.put("phase", phase);
    String active = prefs.getString("active", "");
    result.put("active", active.isEmpty() ? bundled() : active);
    result.put("pending", !prefs.getString("pending", "").isEmpty());
    result.put("manifestUrl", config != null ? config.optString("manifestUrl") : "");
    return result;
  }

  /**
   * Interrupts any running check and stops the worker thread.
   */
  void close() { worker.shutdownNow(); }
}
