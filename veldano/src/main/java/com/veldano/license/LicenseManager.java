/*
 * Holds process-wide license state. A static initializer reads customer, instance, provider and
 * fingerprint-level settings from the environment and builds the two service URLs. It then loads
 * the license key from the environment or a file, creates a nonce, and loads the verifying public
 * key from a PEM file or an embedded Base64 key. performLicenseCheck fetches a token with a GET,
 * POSTs token, key, nonce and an optional hardware fingerprint, checks the signed reply against
 * the public key, and stores validity, type and connection count before notifying the activation
 * handler. Most string literals pass through LicenseManager$IAuditable.decrypt, keyed to the
 * calling method.
 */
package com.veldano.license;

import com.google.gson.Gson;
import com.veldano.plugin.VeldaNoPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.NetworkInterface;
import java.nio.charset.Charset;
import java.nio.file.FileStore;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import org.apache.commons.codec.binary.Base32;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.jcajce.provider.digest.SHA3;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMParser;
import org.red5.logging.Red5LoggerFactory;
import org.red5.server.util.HttpConnectionUtil;
import org.slf4j.Logger;

public final class LicenseManager {

    private static Logger log = Red5LoggerFactory.getLogger(LicenseManager.class);

    // singleton
    private static LicenseManager instance;

    /**
     * Assigned only in the static initializer; it stays null if loading fails, and
     * performLicenseCheck then returns without contacting the server.
     */
    private static PublicKey publicKey;

    /**
     * Both URLs are final and built once in the static block from format strings, taking customer,
     * instance and provider ids in that order.
     */
    private final static String validateUrl;

    private final static String submitUrl;

    /**
     * Shared by all instances. Only a successful signature check can set it true; the exception
     * path in performLicenseCheck and reset set it false.
     */
    private static AtomicBoolean valid = new AtomicBoolean(false);

    /**
     * Taken from the environment, or from loadLicenseKey if that variable is absent; if it stays
     * null, performLicenseCheck returns early.
     */
    private static String licenseKey;

    // handler used to check plugin and notify
    private IActivationHandler activationHandler;

    // encoded public key
    private static String publicKeyBase64 = LicenseManager$IAuditable.decrypt("");

    // randomly generated nonce
    private static String nonce;

    // computed hardware fingerprint
    private static String hardwareFingerprint;

    // number of allowed connections
    private int connections = 0;

    // hardware fingerprint level
    private static int fingerprintLevel = 2;

    // license type
    private String licenseType = LicenseManager$IAuditable.decrypt("");

    // list of plugins
    private final static Hashtable<String, VeldaNoPlugin> plugins = new Hashtable<>(5);

    static {
        // customer and instance id env vars
        String customerId = System.getenv(LicenseManager$IAuditable.decrypt(""));
        // A missing or empty environment value falls back to a built-in default; instance and
        // provider ids follow the same pattern.
        if (customerId == null || customerId.isEmpty()) {
            customerId = LicenseManager$IAuditable.decrypt("");
        }
        String instanceId = System.getenv(LicenseManager$IAuditable.decrypt(""));
        if (instanceId == null || instanceId.isEmpty()) {
            instanceId = LicenseManager$IAuditable.decrypt("");
        }
        String providerId = System.getenv(LicenseManager$IAuditable.decrypt(""));
        if (providerId == null || providerId.isEmpty()) {
            // The provider default is chosen by comparing customerId with one constant.
            providerId = LicenseManager$IAuditable.decrypt("").equals(customerId) ? LicenseManager$IAuditable.decrypt("") : LicenseManager$IAuditable.decrypt("");
        }
        // get hardware fingerprint level from env var
        String fLevel = System.getenv(LicenseManager$IAuditable.decrypt(""));
        if (fLevel != null) {
            // A non-numeric value makes Integer.valueOf throw NumberFormatException. That
            // exception escapes the static block, so class initialization fails with
            // ExceptionInInitializerError.
            fingerprintLevel = Integer.valueOf(fLevel);
        }
        validateUrl = String.format(LicenseManager$IAuditable.decrypt(""), customerId, instanceId, providerId);
        submitUrl = String.format(LicenseManager$IAuditable.decrypt(""), customerId, instanceId, providerId);
        // load the license key
        licenseKey= System.getenv(LicenseManager$IAuditable.decrypt(""));
        // Only a missing variable falls back to the file; an empty value is kept as the key.
        if (licenseKey == null) {
            loadLicenseKey();
        }
        // create a random nonce
        SecureRandom random = new SecureRandom();
        // 130 random bits printed in base 32 give at most 26 chars.
        nonce = new BigInteger(130, random).toString(32);
        // load the public key
        try {
            // Fingerprinting runs only for level 3 and above (default 2). An IOException from
            // computeFingerprint jumps to the catch below, which also skips loading the public
            // key.
            if (fingerprintLevel > 2) {
                computeFingerprint();
                // The SHA3-512 digest is 128 hex chars, so the 44-char substring never runs past
                // the end.
                if (hardwareFingerprint != null) {
                    // first 44 chars of the hardware fingerprint are used as the nonce
                    nonce = hardwareFingerprint.substring(0, 44);
                    log.trace(LicenseManager$IAuditable.decrypt(""));
                }
            }
            KeyFactory kf = KeyFactory.getInstance(LicenseManager$IAuditable.decrypt(""));
            Path certPath = Paths.get(LicenseManager$IAuditable.decrypt(""));
            // A PEM file on disk takes precedence over the embedded Base64 key.
            if (Files.exists(certPath)) {
                Security.addProvider(new BouncyCastleProvider());
                PEMParser pemParser = new PEMParser(Files.newBufferedReader(certPath));
                JcaX509CertificateConverter converter = new JcaX509CertificateConverter().setProvider(LicenseManager$IAuditable.decrypt(""));
                Object object = null;
                // Reads PEM objects until the first certificate or bare public key. Any other
                // object is logged and skipped, and a null from readObject ends the loop with
                // publicKey still null.
                do {
                    object = pemParser.readObject();
                    if (object instanceof X509CertificateHolder) {
                        X509Certificate cert = converter.getCertificate((X509CertificateHolder) object);
                        publicKey = cert.getPublicKey();
                        break;
                    } else if (object instanceof SubjectPublicKeyInfo) {
                        SubjectPublicKeyInfo subjectKeyInfo = (SubjectPublicKeyInfo) object;
                        log.debug(LicenseManager$IAuditable.decrypt(""), subjectKeyInfo.getAlgorithm());
                           X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(subjectKeyInfo.getEncoded());
                           publicKey = kf.generatePublic(x509EncodedKeySpec);
                           break;
                    }
                    log.trace(LicenseManager$IAuditable.decrypt(""), object);
                } while (object != null);
                // close the parser
                pemParser.close();
            } else {
                publicKey = kf.generatePublic(new X509EncodedKeySpec((new Base64()).decode(publicKeyBase64)));
            }
        } catch(Exception e) {
            // Failures here are only logged; class initialization continues with publicKey null.
            log.error(LicenseManager$IAuditable.decrypt(""), e);
        }
        // mask the key displayed within logs
        log.info(LicenseManager$IAuditable.decrypt(""), licenseKey != null ? licenseKey.replaceAll(".(?=.{4})", "*") : LicenseManager$IAuditable.decrypt(""));
    }

    /**
     * Constructor
     */
    private LicenseManager() {

    }

    /**
     * Computes the hardware fingerprint or value that uniquely identifies this server
     * @throws IOException
     */
    private final static void computeFingerprint() throws IOException {
        // The raw text joins a decrypted prefix, a JVM property, every interface with a hardware
        // address, and every file store. Each part is followed by a U+2764 separator, and the
        // whole is hashed with SHA3-512 to 128 hex chars.
        StringBuilder sb = new StringBuilder(LicenseManager$IAuditable.decrypt(""));
        sb.append('\u2764');
        // read a system property
        String jvmName = System.getProperty(LicenseManager$IAuditable.decrypt(""), LicenseManager$IAuditable.decrypt(""));
        log.debug(LicenseManager$IAuditable.decrypt(""), jvmName);
        sb.append(jvmName).append('\u2764');
        // iterate through the network interfaces
        Enumeration<NetworkInterface> networkInterfaceEnum = NetworkInterface.getNetworkInterfaces();
        // Interfaces whose hardware address is null are skipped. Entries follow the enumeration
        // order, so adding, removing or reordering interfaces changes the fingerprint.
        while (networkInterfaceEnum.hasMoreElements()) {
            NetworkInterface networkInterface = networkInterfaceEnum.nextElement();
            byte[] mac = networkInterface.getHardwareAddress();
            if (mac != null) {
                sb.append(networkInterface.getDisplayName());
                sb.append(':');
                sb.append(Hex.encodeHexString(mac));
                sb.append('\u2764');
                if (log.isTraceEnabled()) {
                    StringBuilder macText = new StringBuilder();
                    for (int i = 0; i < mac.length; i++) {
                        // Trace output puts a dash between bytes but not after the last one.
                        macText.append(String.format(LicenseManager$IAuditable.decrypt(""), mac[i], (i < mac.length - 1) ? Character.valueOf('-') : ""));
                    }
                    log.trace(LicenseManager$IAuditable.decrypt(""), networkInterface.getDisplayName(), macText.toString());
                }
            }
        }
        // iterate through the file stores
        for (FileStore store : FileSystems.getDefault().getFileStores()) {
            if (log.isTraceEnabled()) {
                log.trace(LicenseManager$IAuditable.decrypt(""), store);
            }
            // The FileStore's toString text is used, so mounting or unmounting a volume changes
            // the fingerprint.
            sb.append(store).append('\u2764');
        }
        // get the raw fingerprint
        String fingerprint = sb.toString();
        if (log.isTraceEnabled()) {
            log.trace(LicenseManager$IAuditable.decrypt(""), fingerprint);
        }
        SHA3.DigestSHA3 hasher = new SHA3.Digest512();
        // getBytes() uses the platform default charset, so the same machine can hash differently
        // under another default encoding.
        hardwareFingerprint = Hex.encodeHexString(hasher.digest(fingerprint.getBytes()));
        log.debug(LicenseManager$IAuditable.decrypt(""), hardwareFingerprint);
    }

    /**
     * Return instance of LicenseManager
     *
     * @return LicenseManager
     */
    public final static LicenseManager getInstance() {
        if (instance == null) {
            instance = new LicenseManager();
        }
        return instance;
    }

    /**
     * Checks the client license key against the tool
     */
    public void performLicenseCheck() {
        log.debug(LicenseManager$IAuditable.decrypt(""));
        // Without a key or public key, nothing is sent and valid, type and connections keep their
        // current values.
        if (licenseKey == null || publicKey == null) {
            log.debug(LicenseManager$IAuditable.decrypt(""));
            return;
        } else {
            // get the java client
            HttpClient client = HttpConnectionUtil.getClient();
            // create requests
            HttpPost post = new HttpPost(submitUrl);
            HttpGet get = new HttpGet(validateUrl);
            // server resp.
            HttpResponse response;
            // server reply
            LicenseResponse serverResponse = null;
            try {
                // start with setting up the get request
                get.addHeader(LicenseManager$IAuditable.decrypt(""), LicenseManager$IAuditable.decrypt(""));
                log.debug(LicenseManager$IAuditable.decrypt(""));
                response = client.execute(get);
                // Only a 200 reply proceeds; its JSON must carry a token, which goes into the POST
                // body.
                if (response.getStatusLine().getStatusCode() == 200) {
                    String json = EntityUtils.toString(response.getEntity());
                    serverResponse = new Gson().fromJson(json, LicenseResponse.class);
                    /*
                     * Build the post body; with a hardware fingerprint it also carries a CRC32
                     * of the server token, license key and fingerprint
                     */
                    log.debug(LicenseManager$IAuditable.decrypt(""));
                    String postdata = null;
                    // hardwareFingerprint is non-null only when the level is above 2 and
                    // computeFingerprint succeeded. In that case the body also carries a CRC32 and
                    // the fingerprint.
                    if (hardwareFingerprint != null) {
                        // The CRC covers the token bytes, then the key bytes, then the 64 raw
                        // digest bytes decoded from hex, in that order. getValue is unsigned, so
                        // the decimal text ranges from 0 to 4294967295.
                        CRC32 crc32 = new CRC32();
                    crc32.update(serverResponse.token.getBytes(LicenseManager$IAuditable.decrypt("")));
                    crc32.update(licenseKey.getBytes(LicenseManager$IAuditable.decrypt("")));
                    crc32.update(Hex.decodeHex(hardwareFingerprint.toCharArray()));
                    String crcToString = String.valueOf(crc32.getValue());
                    postdata = String.format(LicenseManager$IAuditable.decrypt(""), serverResponse.token, licenseKey, nonce, String.valueOf(fingerprintLevel), crcToString, hardwareFingerprint);
                    } else {
                        postdata = String.format(LicenseManager$IAuditable.decrypt(""), serverResponse.token, licenseKey, nonce, String.valueOf(fingerprintLevel));
                    }
                    StringEntity postitem = new StringEntity(postdata);
                    post.addHeader(LicenseManager$IAuditable.decrypt(""), LicenseManager$IAuditable.decrypt(""));
                    post.addHeader(LicenseManager$IAuditable.decrypt(""), LicenseManager$IAuditable.decrypt(""));
                    // sending our stuff to the server
                    post.setEntity(postitem);
                    // server response
                    log.debug(LicenseManager$IAuditable.decrypt(""));
                    response = client.execute(post);
                    // On a 200 reply, type and connections are stored before the signature is
                    // checked, so they hold the server's values even when verification fails.
                    if (response.getStatusLine().getStatusCode() == 200) {
                        json = EntityUtils.toString(response.getEntity());
                        log.debug(LicenseManager$IAuditable.decrypt(""), json);
                        serverResponse = new Gson().fromJson(json, LicenseResponse.class);
                        licenseType = serverResponse.type;
                        connections = serverResponse.connections;
                        // verify signature using public key
                        log.info(LicenseManager$IAuditable.decrypt(""));
                        // The Base32 signature is checked against nonce, type and connection count
                        // concatenated without separators. For example, nonce "q7", type "std" and
                        // 50 connections give "q7std50". The nonce sent in the POST must therefore
                        // be exactly what the server signed.
                        Signature sig = Signature.getInstance(LicenseManager$IAuditable.decrypt(""));
                        sig.initVerify(publicKey);
                        // get the raw signature bytes
                        byte[] rawsigdata = (new Base32()).decode(serverResponse.signature);
                        // computed signature data for verification
                        String sigdata = nonce.concat(licenseType).concat(String.valueOf(connections));
                        // update
                        sig.update(sigdata.getBytes());
                        // perform verify
                        boolean result = sig.verify(rawsigdata);
                        // set atomic validating var
                        valid.set(result);
                        String conCount = String.valueOf(connections);
                        // Counts above 100000 appear in the log as a decrypted word rather than
                        // the number.
                        if (connections > 100000) {
                            conCount = LicenseManager$IAuditable.decrypt("");
                        }
                        log.info(LicenseManager$IAuditable.decrypt(""), result ? LicenseManager$IAuditable.decrypt("") : LicenseManager$IAuditable.decrypt(""), licenseType, conCount);
                        // notify plugins
                        activationHandler.notifyPlugins(String.valueOf(result));
                    } else {
                        // For a non-200 POST, plugins are told false and the error body is parsed
                        // for type and message; valid keeps its previous value on this path.
                        licenseType = LicenseManager$IAuditable.decrypt("");
                        activationHandler.notifyPlugins(String.valueOf(false));
                        json = EntityUtils.toString(response.getEntity());
                        serverResponse = new Gson().fromJson(json, LicenseResponse.class);
                        licenseType = serverResponse.type;
                        log.error(LicenseManager$IAuditable.decrypt(""), serverResponse != null ? serverResponse.message : LicenseManager$IAuditable.decrypt(""));
                    }
                } else {
                    // For a non-200 GET, serverResponse is still null here, so the fallback
                    // message is logged.
                    licenseType = LicenseManager$IAuditable.decrypt("");
                    activationHandler.notifyPlugins(String.valueOf(false));
                    log.error(LicenseManager$IAuditable.decrypt(""), serverResponse != null ? serverResponse.message : LicenseManager$IAuditable.decrypt(""));
                }
            } catch (Exception e) {
                // error out
                log.error(LicenseManager$IAuditable.decrypt(""), e.getMessage());
                // Network, JSON, hex and signature errors all land here. valid is cleared and both
                // requests are aborted so their connections are released.
                licenseType = LicenseManager$IAuditable.decrypt("");
                valid.set(false);
                // String.valueOf(valid) gives the AtomicBoolean's text, which is "false" after the
                // set above.
                activationHandler.notifyPlugins(String.valueOf(valid));
                post.abort();
                get.abort();
            }
        }
    }

    /**
     * Retrieve a license key from a file
     */
    private static void loadLicenseKey() {
        // The key must be at least 19 chars both before and after upper-casing, trimming and two
        // regex removals. Only the first 19 cleaned chars are kept, and only if they match a
        // pattern.
        File licenseFile = new File(LicenseManager$IAuditable.decrypt(""));
        if (licenseFile.exists()) {
            byte[] data = null;
            if (licenseFile.length() > 0) {
                data = new byte[(int) licenseFile.length()];
                try {
                    FileInputStream fis = new FileInputStream(licenseFile);
                    fis.read(data);
                    fis.close();
                    // convert bytes to string
                    Charset charset = Charset.forName(LicenseManager$IAuditable.decrypt(""));
                    licenseKey = new String(data, charset);
                    // On any validation failure below, licenseKey keeps the raw file text rather
                    // than becoming null, so performLicenseCheck still runs with it.
                    if (licenseKey != null) {
                        if (licenseKey.length() < 19) {
                            log.error(LicenseManager$IAuditable.decrypt(""));
                        } else {
                            String cleaned = licenseKey.toUpperCase().trim().replaceAll(LicenseManager$IAuditable.decrypt(""), "").replaceAll(LicenseManager$IAuditable.decrypt(""), "");
                            if (cleaned.length() < 19) {
                                log.error(LicenseManager$IAuditable.decrypt(""));
                            } else {
                                // look for the sub-string
                                String keyval = cleaned.substring(0, 19);
                                // find() succeeds if the pattern matches anywhere in the 19 chars,
                                // unless the pattern itself is anchored.
                                Matcher m = Pattern.compile(LicenseManager$IAuditable.decrypt("")).matcher(keyval);
                                if (m.find()) {
                                    licenseKey = keyval;
                                } else{
                                    log.error(LicenseManager$IAuditable.decrypt(""));
                                }
                            }
                        }
                    }
                } catch(UnsupportedEncodingException e) {
                    log.error(LicenseManager$IAuditable.decrypt(""));
                } catch(FileNotFoundException e) {
                    // This can still occur after exists() if the file is removed or becomes
                    // unreadable in between.
                    logMissingKey();
                } catch(Throwable t) {
                    log.error(LicenseManager$IAuditable.decrypt(""), t);
                }
            } else {
                log.debug(LicenseManager$IAuditable.decrypt(""));
                logMissingKey();
            }
        } else {
            log.debug(LicenseManager$IAuditable.decrypt(""));
            logMissingKey();
        }
    }

    /**
     * Wraps some repeated lines to notify user of how to fix the missing file / missing key
     */
    private static void logMissingKey() {
        log.info(LicenseManager$IAuditable.decrypt(""));
        log.info(LicenseManager$IAuditable.decrypt(""));
        log.info(LicenseManager$IAuditable.decrypt(""));
    }

    /**
     * Adds a plugin to the listeners list
     *
     * @param p
     */
    public final void addListener(VeldaNoPlugin p) {
        final String name = p.getName();
        log.info(LicenseManager$IAuditable.decrypt(""), name);
        // The first plugin registered under a name wins, and later ones with that name are
        // ignored. A null plugin throws NullPointerException at getName.
        if (!plugins.containsKey(name)) {
            plugins.put(name, p);
        }
    }

    /**
     * Gets an enabled plugin by name
     *
     * @param p
     * @return VeldaNoPlugin
     */
    public final VeldaNoPlugin getPlugin(String p) {
        // Hashtable.get throws NullPointerException for a null name and returns null for an
        // unknown one.
        return plugins.get(p);
    }

    /**
     * Gets list of registered plugins
     *
     * @return List<VeldaNoPlugin>
     */
    public final List<VeldaNoPlugin> getPlugins() {
        // Returns a read-only snapshot: later registrations don't appear in it, and its order
        // follows Hashtable iteration.
        return Collections.unmodifiableList(new ArrayList<VeldaNoPlugin>(plugins.values()));
    }

    /**
     * Is valid license check
     *
     * @return valid
     */
    public final boolean isValid() {
        return valid.get();
    }

    /**
     * Checks whether caller is a valid plugin
     * @param caller
     * @return
     */
    public final boolean checkPlugin(IAuditable caller) {
        // setActivationHandler must have been called first, or this throws NullPointerException.
        return activationHandler.audit(caller);
    }

    /**
     * Set the activationHandler used to check plugins
     *
     * @param handler
     */
    public void setActivationHandler(IActivationHandler handler) {
        // Set this before performLicenseCheck or checkPlugin, since both call the handler.
        this.activationHandler = handler;
    }

    /**
     * Number of connections this license grants
     *
     * @return int
     */
    public int getConnections() {
        // Value from the last successful POST reply, or 0 initially and after reset.
        return connections;
    }

    /**
     * License type
     *
     * @return String
     */
    public String getLicenseType() {
        return licenseType;
    }

    /**
     * Resets connection count and valid flag
     */
    public void reset() {
        // Clears the instance fields and the shared valid flag. licenseKey, nonce, publicKey and
        // the fingerprint are untouched, so a later performLicenseCheck reuses them.
        connections = 0;
        licenseType = LicenseManager$IAuditable.decrypt("");
        valid.set(false);
    }

}
