/*
 * Covers three small utilities: query parsing and URI resolution in Uri, chunked HLS decryption in
 * Encrypter, and level filtering in FileLog. FileLog writes under the cache directory of
 * GlobalContext.context, so that is set first.
 */
package com.galleno.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UriEncrypterFileLogTest {

    @Test
    public void uriParametersAndResolve() throws Exception {
        // A key without '=' and a key with '=' but nothing after it both get an empty value;
        // combining writes both as bare keys.
        List<Pair<String, String>> parameters = Uri.parseParameters("a=1&b&c=");
        assertEquals(3, parameters.size());
        assertEquals("a", parameters.get(0).first);
        assertEquals("1", parameters.get(0).second);
        assertEquals("", parameters.get(1).second);
        assertEquals("a=1&b&c", Uri.combineParameters(parameters));

        assertEquals("http://host/live/seg1.ts", Uri.resolve("http://host/live/list.m3u8", "seg1.ts"));
        // A root-relative path keeps the scheme and host and gains the default port 80 explicitly.
        assertEquals("http://host:80/other/seg1.ts", Uri.resolve("http://host/live/list.m3u8", "/other/seg1.ts"));
        assertEquals("https://cdn/x.ts", Uri.resolve("http://host/live/list.m3u8", "https://cdn/x.ts"));
        // Local paths resolve like URLs, against the folder of list.m3u; an absolute URL replaces
        // the base in either case.
        assertEquals("/media/a.ts", Uri.resolve("/media/list.m3u", "a.ts"));
        assertEquals("https://cdn/x.ts", Uri.resolve("/media/list.m3u", "https://cdn/x.ts"));
        File dir = Files.createTempDirectory("uri").toFile();
        // When the base is an existing directory, the name is appended to it instead of replacing
        // its last segment.
        assertEquals(dir.getPath() + "/a.ts", Uri.resolve(dir.getPath(), "a.ts"));
    }

    @Test
    public void encrypterDecryptsHlsInChunks() throws Exception {
        byte[] key = new byte[16];
        for (int i = 0; i < key.length; i++)
            key[i] = (byte) (i * 7 + 1);
        byte[] plain = new byte[100];
        for (int i = 0; i < plain.length; i++)
            plain[i] = (byte) i;
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
        // 100 plain bytes give 112 bytes of ciphertext after PKCS5 padding.
        byte[] encrypted = cipher.doFinal(plain);

        Encrypter encrypter = new Encrypter(EncryptionType.Hls, key);
        byte[] out = new byte[128];
        PacketBuffer decrypted = new PacketBuffer(out);
        // The first 48-byte chunk is whole blocks and not final; the second carries the padding
        // and is marked final. Both calls write on into the same output buffer, so together they
        // yield exactly the 100 plain bytes.
        int first = encrypter.decrypt(new PacketBuffer(Arrays.copyOfRange(encrypted, 0, 48)), decrypted, false);
        int second = encrypter.decrypt(new PacketBuffer(Arrays.copyOfRange(encrypted, 48, encrypted.length)), decrypted, true);
        assertEquals(100, first + second);
        assertArrayEquals(plain, Arrays.copyOf(out, 100));
    }

    @Test
    public void fileLogWritesItsFile() throws Exception {
        GlobalContext.context = RuntimeEnvironment.getApplication();
        // Level LOG_INFO lets Logi through and filters out Logd.
        FileLog.Initialize(FileLog.LOG_INFO);
        // the log path is fixed at the first line written, maybe under an earlier test's cache
        new File(GlobalContext.context.getCacheDir(), "log").mkdirs();
        FileLog.Logi("Test", "written %d", 42);
        FileLog.Logd("Test", "not written");
        // Copy(null) returns a file holding the log, read here as UTF-8.
        String log = new String(Files.readAllBytes(FileLog.Copy(null).toPath()), "UTF-8");
        assertTrue(log.contains("Test: written 42"));
        assertTrue(!log.contains("not written"));
    }
}
