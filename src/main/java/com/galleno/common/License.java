/*
 * Gates the use of named feature packages behind a license key, using an encrypted on-disk cache
 * and a periodic online checkup. setKey derives the AES key and IV that loadCache and saveCache
 * use. check loads the cache, starts a background checkOnline thread when the update interval has
 * passed, and answers from licenseValid and packageFunctions. The static state is shared between
 * callers and that thread and guarded by lock, and checkDone tells check that the thread has
 * finished. setKey must run before check, because check rejects an empty key and the cache needs
 * the derived key.
 */
package com.galleno.common;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public class License {
    /**
     * Package names that a "*" package entry from the server expands to.
     */
    private static final String[] packageNames = {"Capture", "Media", "Network", "FileISO", "RTMP", "RTSP", "RTP", "TS", "HLS", "WebRTC"};
    private static final HashSet<String> packageNameSet = new HashSet<String>(Arrays.asList(packageNames));

    public enum Functions {
        Server,
        Client,
        Publisher,
        Capture,
        Playback,
        FileOperations
    }
    /**
     * Used as the function set when the server lists "*", so that one set instance is shared by
     * every package it is assigned to.
     */
    private static final HashSet<Functions> allFunctions = new HashSet<Functions> (Arrays.asList(Functions.values()));

    private static String licenseKey = null;
    /**
     * Maps a package name to its permitted functions. It is filled from the cache or the server
     * and replaced by an empty map when the key changes.
     */
    private static HashMap<String, HashSet<Functions>> packageFunctions = new HashMap<String, HashSet<Functions>>();

    private static SecretKeySpec aesKey = null;
    private static byte[] aesIv = null;
    private static final ReentrantLock lock = new ReentrantLock();
    private static String instanceId = null;
    /**
     * The key that the cached state belongs to; check compares it with licenseKey to detect a key
     * change.
     */
    private static String checkedLicenseKey = null;
    /**
     * Time of the last checkup attempt, whether it succeeded or failed; check compares it with
     * updateIntervalMs.
     */
    private static long lastCheckTime = 0;
    /**
     * Time the server last answered; checkOnline compares it with offlineIntervalMs when the
     * server can't be reached.
     */
    private static long lastVerifyTime = 0;
    private static boolean licenseValid = false;
    private static Thread checkThread = null;
    /**
     * Set to true in checkOnline's finally block whatever the outcome; check clears it together
     * with checkThread.
     */
    private static volatile boolean checkDone = false;
    private static long updateIntervalMs = 24 * 60 * 60 * 1000; // Try to update settings from server once a day
    private static long offlineIntervalMs = 7 * 24 * 60 * 60 * 1000; // If we can't checkup for a week, disable license
    /**
     * True once the state is known from the cache or from a finished checkup. While it is false,
     * check waits for the first checkup instead of answering.
     */
    private static boolean cacheLoaded = false;

    /**
     * Reads the cache only until a read succeeds. A missing file, wrong key or unknown format is
     * logged and leaves the defaults in place, so the next check waits for an online checkup.
     */
    private static void loadCache() {
        if (!cacheLoaded) {
            try {
                String cachePath = GlobalContext.context.getFilesDir() + "/vast.Android.cache";
                File cacheFile = new File(cachePath);
                BufferedInputStream fis = new BufferedInputStream(new FileInputStream(cacheFile));
                // The whole file is read into one buffer sized to the file length.
                ByteBuffer data = ByteBuffer.allocate((int)cacheFile.length());
                data.limit((int)cacheFile.length());
                fis.read(data.array(), 0, (int)cacheFile.length());
                fis.close();

                Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
                aes.init(Cipher.DECRYPT_MODE, aesKey, new IvParameterSpec(aesIv));
                ByteBuffer decryptedData = ByteBuffer.allocate(data.limit());
                decryptedData.limit(decryptedData.capacity());
                // Byte 0 is the format marker and is stored unencrypted, so decryption starts
                // after it.
                data.position(1);
                int decryptedLen = aes.doFinal(data, decryptedData);
                // Limits the buffer to the plaintext length so that reads stop at the real data
                // and not at the zeroed tail.
                decryptedData.limit(decryptedLen);

                PacketBuffer packetBuffer = new PacketBuffer(decryptedData);
                EndianBinaryReader reader = new EndianBinaryReader(packetBuffer);

                data.position(0);
                byte headerFormat = data.get(0);
                if (headerFormat != 2) { // Unknown format
                    throw new Exception(String.format("Unknown format %d", headerFormat));
                }

                reader.Seek(0, Origin.FILE_BEGIN);

                // Each string is stored as an int32 byte count followed by that many UTF-8 bytes,
                // which Seek then skips.
                int instanceIdLen = reader.ReadInt32();
                instanceId = new String(decryptedData.array(), decryptedData.position(), instanceIdLen, "UTF-8");
                reader.Seek(instanceIdLen, Origin.FILE_CURRENT);

                int checkedLicenseKeyLen = reader.ReadInt32();
                checkedLicenseKey = new String(decryptedData.array(), decryptedData.position(), checkedLicenseKeyLen, "UTF-8");
                reader.Seek(checkedLicenseKeyLen, Origin.FILE_CURRENT);

                int packages = reader.ReadInt32();
                for (int i = 0; i < packages; i++) {
                    int packageNameLen = reader.ReadInt32();
                    String packageName = new String(decryptedData.array(), decryptedData.position(), packageNameLen, "UTF-8");
                    reader.Seek(packageNameLen, Origin.FILE_CURRENT);

                    int functions = reader.ReadInt32();
                    HashSet<Functions> funcSet = new HashSet<Functions>();
                    for (int j = 0; j < functions; j++) {
                        int functionNameLen = reader.ReadInt32();
                        String functionName = new String(decryptedData.array(), decryptedData.position(), functionNameLen, "UTF-8");
                        reader.Seek(functionNameLen, Origin.FILE_CURRENT);

                        // Unknown function names are dropped instead of failing the whole read.
                        try {
                            funcSet.add(Functions.valueOf(functionName));
                        }
                        catch (Exception ex) {  // Unknown function
                        }
                    }

                    // Packages with an empty name or no known functions are not stored.
                    if (!packageName.isEmpty() && funcSet.size() > 0) {
                        packageFunctions.put(packageName, funcSet);
                    }
                }

                // Fixed fields, read in the same order that saveCache writes them.
                updateIntervalMs = reader.ReadInt64();
                offlineIntervalMs = reader.ReadInt64();
                lastCheckTime = reader.ReadInt64();
                lastVerifyTime = reader.ReadInt64();
                licenseValid = reader.ReadBoolean();
                cacheLoaded = true;
            }
            catch (Exception ex) {
                FileLog.Loge("License", "Read local cache exception %s", ex.toString());
            }
        }

        // On first run or after a failed read, a new instance id is made and lastVerifyTime is set
        // to now, so the offline grace period starts counting from this moment.
        if (instanceId == null || instanceId.isEmpty()) {
            instanceId = UUID.randomUUID().toString();
            lastVerifyTime = System.currentTimeMillis();
        }
    }

    /**
     * Writes the state in the layout that loadCache reads and replaces the cache file. The
     * plaintext buffer is a fixed 10240 bytes, so state that doesn't fit throws and ends in the
     * catch without writing the file.
     */
    private static void saveCache() {
        try {
            ByteBuffer decryptedData = ByteBuffer.allocate(10240);
            decryptedData.limit(decryptedData.capacity());
            PacketBuffer packetBuffer = new PacketBuffer(decryptedData);
            EndianBinaryWriter writer = new EndianBinaryWriter(packetBuffer);

            // Format marker; it must match the value loadCache accepts.
            writer.Write((byte)2);

            byte[] instanceIdBytes = instanceId.getBytes("UTF-8");
            writer.Write(instanceIdBytes.length);
            decryptedData.put(instanceIdBytes, 0, instanceIdBytes.length);

            byte[] checkedLicenseKeyBytes = checkedLicenseKey.getBytes("UTF-8");
            writer.Write(checkedLicenseKeyBytes.length);
            decryptedData.put(checkedLicenseKeyBytes, 0, checkedLicenseKeyBytes.length);

            writer.Write(packageFunctions.size());
            for (Map.Entry<String, HashSet<Functions>> entry : packageFunctions.entrySet()) {
                byte[] packageNameBytes = entry.getKey().getBytes("UTF-8");
                writer.Write(packageNameBytes.length);
                decryptedData.put(packageNameBytes, 0, packageNameBytes.length);

                writer.Write(entry.getValue().size());
                for (Functions func : entry.getValue()) {
                    byte[] functionNameBytes = func.toString().getBytes("UTF-8");
                    writer.Write(functionNameBytes.length);
                    decryptedData.put(functionNameBytes, 0, functionNameBytes.length);
                }
            }

            writer.Write(updateIntervalMs);
            writer.Write(offlineIntervalMs);
            writer.Write(lastCheckTime);
            writer.Write(lastVerifyTime);
            writer.Write(licenseValid);

            // Sets the limit at the end of the written data so that doFinal encrypts only that
            // data.
            decryptedData.limit(decryptedData.position());

            Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
            aes.init(Cipher.ENCRYPT_MODE, aesKey, new IvParameterSpec(aesIv));
            ByteBuffer encryptedData = ByteBuffer.allocate(10240);
            encryptedData.limit(encryptedData.capacity());
            // Copies the marker byte unencrypted and encrypts from position 1 onward. For example,
            // 50 plaintext bytes after the marker are padded to 64, so the file is 65 bytes.
            encryptedData.put(0, decryptedData.get(0));
            decryptedData.position(1);
            encryptedData.position(1);
            encryptedData.limit(aes.doFinal(decryptedData, encryptedData) + 1);

            String cachePath = GlobalContext.context.getFilesDir() + "/vast.Android.cache";
            File cacheFile = new File(cachePath);
            // Removes the old file before the new one is written.
            if (cacheFile.exists()) {
                cacheFile.delete();
            }
            BufferedOutputStream fos = new BufferedOutputStream(new FileOutputStream(cacheFile));
            fos.write(encryptedData.array(), 0, encryptedData.limit());
            fos.close();
        }
        catch (Exception ex) {
            FileLog.Loge("License", "Write local cache exception %s", ex.toString());
        }
    }

    /**
     * Returns true only if the license is valid, packageName is permitted, and every requested
     * function is allowed for it. If no functions are requested, a permitted package is enough.
     */
    public static boolean check(String packageName, Functions ... requestedFunctions) {
        lock.lock();
        try {
            if (licenseKey == null || licenseKey.isEmpty()) {
                FileLog.Loge("License", "Invalid license");
                return false;
            }

            if (packageName == null || packageName.isEmpty()) {
                FileLog.Loge("License", "Invalid package");
                return false;
            }

            loadCache();

            // While a checkup thread is running, the answer comes from licenseValid alone, without
            // the package check. Once the thread is done, the handle is cleared so that a new
            // checkup can start.
            if (checkThread != null) {
                if (!checkDone) {
                    if (licenseValid) {
                        FileLog.Logd("License", "License is valid (still checking)");
                        return true;
                    }
                    else {
                        FileLog.Loge("License", "Invalid license (still checking)");
                        return false;
                    }
                }
                else {
                    checkThread = null;
                    checkDone = false;
                }
            }

            // A new or changed key discards the cached state. Setting lastCheckTime to 0 forces a
            // checkup, and setting cacheLoaded to false makes this call wait for its result.
            if (checkedLicenseKey == null || checkedLicenseKey.isEmpty() || !checkedLicenseKey.equals(licenseKey)) {
                lastCheckTime = 0;
                checkedLicenseKey = licenseKey;
                licenseValid = false;
                cacheLoaded = false;
                packageFunctions = new HashMap<String, HashSet<Functions>>();

                FileLog.Logd("License", "Requested new license");
            }

            // When the update interval has passed, a checkup is started. For example, with a daily
            // interval and a last check 25 hours ago, this branch runs.
            if (System.currentTimeMillis() - lastCheckTime >= updateIntervalMs) {
                checkDone = false;
                checkThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        checkOnline();
                    }
                });
                checkThread.start();

                // When the state is already known, the call returns at once from licenseValid
                // while the thread runs.
                if (cacheLoaded) {
                    if (licenseValid) {
                        FileLog.Logd("License", "License is valid (checkup started)");
                        return true;
                    }
                    else {
                        FileLog.Loge("License", "Invalid license (checkup started)");
                        return false;
                    }
                }
                else {
                    // When the state isn't known yet, the call polls every 100 ms. It releases the
                    // lock around the sleep because checkOnline must take the lock to set
                    // checkDone; holding it would stall both threads.
                    while (!checkDone) {
                        lock.unlock();
                        try {
                            Thread.sleep(100);
                        }
                        catch (Exception ex) {
                        }
                        lock.lock();
                    }

                    checkThread = null;
                    checkDone = false;
                }
            }

            if (!licenseValid) {
                FileLog.Loge("License", "Invalid license (cached)");
                return false;
            }

            // A package is permitted only if it has an entry, from the server or the cache.
            HashSet<Functions> allowedFunctions = packageFunctions.get(packageName);
            if (allowedFunctions == null) {
                FileLog.Loge("License", "Package %s not permitted", packageName);
                return false;
            }

            if (requestedFunctions != null) {
                for (Functions requestedFunction : requestedFunctions) {
                    if (!allowedFunctions.contains(requestedFunction)) {
                        FileLog.Loge("License", "Package %s function %s not permitted", packageName, requestedFunction.toString());
                        return false;
                    }
                }
            }

            return true;
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * Asks the license server about the checked key and instance id, and merges the granted
     * packages into packageFunctions. Then, under the lock, it updates validity and timestamps,
     * saves the cache and sets checkDone.
     */
    private static void checkOnline() {
        String result = "fail";
        InputStream is = null;
        HttpURLConnection conn = null;
        boolean onlineCheckup = false;
        boolean onlineResult = false;

        try {
            URL url = new URL(String.format("https://api.licensing.example/checklicense?licensekey=%s&instanceid=%s&platformid=%s",
                    checkedLicenseKey, instanceId, "Android"));

            conn = (HttpURLConnection)url.openConnection();
            conn.connect();
            is = conn.getInputStream();

            int status = conn.getResponseCode();
            if (status == HttpURLConnection.HTTP_OK) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                do {
                    int read = is.read(chunk, 0, chunk.length);
                    if (read == -1) {
                        break;
                    }
                    body.write(chunk, 0, read);
                } while (true);

                String jsonStr = new String(body.toByteArray(), "UTF-8");
                JSONObject jsonObject = new JSONObject(jsonStr);
                int resultCode = jsonObject.getInt("ResultCode");
                // Set once a ResultCode is parsed: the server answered, even if it rejects the
                // key.
                onlineCheckup = true;

                // onlineResult becomes true only if ResultCode is 0 and at least one package has a
                // non-empty function set.
                if (resultCode == 0) {
                    JSONArray packages = jsonObject.getJSONArray("Packages");
                    if (packages.length() > 0) {
                        for (int i = 0; i < packages.length(); i++) {
                            JSONObject pkg = packages.getJSONObject(i);
                            String packageName = pkg.getString("Package");
                            JSONArray functions = pkg.getJSONArray("AllowedFunctions");
                            HashSet<Functions> funcSet = new HashSet<Functions>();
                            for (int j = 0; j < functions.length(); j++) {
                                String funcName = functions.getString(j).trim();
                                // "*" stands for all functions, and any later entries in that list
                                // are ignored.
                                if (funcName.equals("*")) {
                                    funcSet = allFunctions;
                                    break;
                                }
                                try {
                                    funcSet.add(Functions.valueOf(funcName));
                                } catch (Exception ex) {  // Unknown function
                                }
                            }
                            if (funcSet.size() > 0) {
                                // Entries are added to the existing map, so packages from earlier
                                // answers that are missing from this response stay in the map. A
                                // "*" package assigns the set to every name in packageNameSet.
                                if (packageName.equals("*")) {
                                    for (String pn : packageNameSet) {
                                        packageFunctions.put(pn, funcSet);
                                    }
                                }
                                else {
                                    packageFunctions.put(packageName, funcSet);
                                }
                                onlineResult = true;
                            } else {
                                FileLog.Logd("License", "Empty function list");
                            }
                        }
                    }

                    try {
                        // The server sends seconds and the code stores milliseconds; multiplying
                        // by 1000L does the math in long. For example, 86400 becomes 86,400,000. A
                        // missing field keeps the previous value.
                        updateIntervalMs = jsonObject.getInt("UpdateIntervalSec") * 1000L;
                    }
                    catch (Exception ex) {
                    }
                    try {
                        offlineIntervalMs = jsonObject.getInt("OfflineIntervalSec") * 1000L;
                    }
                    catch (Exception ex) {
                    }
                }
                else {
                    FileLog.Loge("License", "License validation failed: %s", jsonObject.getString("ErrorDescription"));
                }
            } else {
                FileLog.Logd("License", "Unexpected status code %d", status);
            }
        } catch (Exception ex) {
            FileLog.Loge("License", "Online license check exception %s", ex.toString());

        }
        finally {
            if (is != null) {
                try {
                    is.close();
                }
                catch (Exception ex) {
                }
            }

            if (conn != null) {
                conn.disconnect();
            }

            lock.lock();
            try {
                // If the server answered, its result is used. If not, the license is invalidated
                // only once offlineIntervalMs has passed since the last answer; otherwise the
                // previous validity is kept.
                if (onlineCheckup) {
                    licenseValid = onlineResult;
                    lastVerifyTime = System.currentTimeMillis();
                }
                else if (System.currentTimeMillis() - lastVerifyTime >= offlineIntervalMs) {
                    licenseValid = false;
                    FileLog.Loge("License", "Can't verify the license, license invalidated");
                }

                // The result is logged only for the first verification of a state.
                if (!cacheLoaded) {
                    FileLog.Logi("License", "License validation result: %s", onlineResult ? "success" : result);
                }

                // Setting cacheLoaded releases a waiting check. lastCheckTime is set even on
                // failure, so the next attempt waits a full update interval.
                cacheLoaded = true;
                lastCheckTime = System.currentTimeMillis();
                saveCache();
            }
            catch (Exception ex) {
                FileLog.Loge("License", "Online result saving exception %s", ex.toString());
            }
            finally {
                // Set in finally so that a waiting check can always stop polling.
                checkDone = true;
                lock.unlock();
            }
        }
    }

    public static String getKey() {
        return licenseKey;
    }

    /**
     * Derives the cache's AES key from the license key with PBKDF2-HMAC-SHA1, using 1000
     * iterations and a 128-bit output. The same salt bytes serve as the CBC IV.
     */
    public static void setKey(String key) {
        licenseKey = key;
        if (key != null && !key.isEmpty()) {
            try {
                // 7 characters plus 9 spaces give a 16-byte salt, which matches the 16-byte AES
                // IV.
                String salt = "Android" + "                ".substring(0, 9);
                byte[] saltBytes = salt.getBytes("UTF-8");
                SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
                PBEKeySpec keySpec = new PBEKeySpec(licenseKey.toCharArray(), saltBytes, 1000, 128);
                aesKey = new SecretKeySpec(secretKeyFactory.generateSecret(keySpec).getEncoded(), "AES");
                aesIv = salt.getBytes("UTF-8");
            } catch (Exception ex) {
                FileLog.Loge("License", "Failed to initialize encryption key: %s", ex.toString());
            }
        }
        else {
            // An empty or null key clears the key material.
            aesKey = null;
            aesIv = null;
        }
    }
}
