/*
 * Holds the process-wide PGP state and runs key, passphrase and message operations through
 * BouncyCastle. When the singleton is built, stored armored key rings are read from realm storage
 * into keyRingCollections, and mailbox and domain bindings are loaded into two pairs of concurrent
 * maps that are also persisted to KeyValueDB stores and realm lists. Decryption runs
 * keyIDsForEncryptedData, keyForIdentifier, passwordForKeyIdentifier, getPrivateKey and
 * decryptAndReturnSignatures in that order, recording failures per mid in midErrorMap and the
 * chosen key per mid in db. Passphrases live in the keychain under PASS_KEY or in passCache for a
 * limited time, and passwordForKeyIdentifier checks both before prompting. Key edits are persisted
 * with exportKey and then offered for upload through alert actions whose handlers call the
 * caller's completion block.
 */
package managers.pgp;

import async.Executor;
import async.ParallelExecutor;

import classes.CCKeyChain;
import classes.CCMimeHelper;

import com.google.common.io.CharSource;
import com.google.common.io.CharStreams;
import com.google.common.io.Resources;

import databases.KeyValueDB;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.BodyPart;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;

import managers.CCFeatureType;
import managers.CanaryCoreAccountsManager;
import managers.CanaryCoreAlertDialogManager;
import managers.CanaryCoreEnterpriseManager;
import managers.CanaryCoreEventsManager;
import managers.CanaryCoreFeatureManager;
import managers.CanaryCoreNotificationService;
import managers.CanaryCoreRelationsManager;
import managers.CanaryCoreUserDefaults;
import managers.CanaryCoreUtilitiesManager;
import managers.blocks.PGPFeatureUnlockFailureBlock;
import managers.firebase.CanaryCoreFirebaseDelegate;
import managers.firebase.CanaryCoreFirebaseManager;
import managers.pgp.blocks.CCPGPCompletionBlock;
import managers.pgp.blocks.CCPGPExtractSignatureSuccessBlock;
import managers.pgp.blocks.CCPGPFetchKeysCompletionBlock;
import managers.pgp.blocks.CCPGPPassphraseCompletionBlock;
import managers.pgp.blocks.CCPGPPasswordRemovalCompletionBlock;
import managers.pgp.blocks.CCPGPSearchForUserCompletionBlock;
import managers.pgp.blocks.CCPGPSearchTaskProgressBlock;
import managers.pgp.blocks.CCPGPSetPGPStateCompletion;
import managers.pgp.blocks.CCPGPValidateEMLSuccessBlock;
import managers.pgp.blocks.DomainOrMailboxSaveCompletionBlock;
import managers.pgp.blocks.OverWriteBlock;
import managers.pgp.blocks.OverWriteCompletionBlock;
import managers.pgp.objects.CCAlertAction;
import managers.pgp.objects.CCPGPContentAndSignature;
import managers.pgp.objects.CCPGPKeyRing;
import managers.pgp.objects.CCPGPKeyRingCollections;
import managers.pgp.objects.CCPGPSearchTask;
import managers.pgp.task.CCPGPFetchTask;
import managers.pgp.task.CCPGPUploadTask;
import managers.pgp.task.CCSessionSyncPGPTask;
import managers.pgp.task.CCTaskQueue;
import managers.preferences.CanaryCorePreferencesManager;

import objects.CCEnterpriseKeyServer;
import objects.CCEnterpriseMasterKey;
import objects.CCNullSafety;
import objects.CCPGPDecryptionResult;
import objects.CCSession;
import objects.CCTimedCache;

import org.apache.commons.codec.Charsets;
import org.apache.commons.io.IOUtils;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.BCPGOutputStream;
import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.bcpg.PublicKeyAlgorithmTags;
import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;
import org.bouncycastle.bcpg.sig.Features;
import org.bouncycastle.bcpg.sig.KeyFlags;
import org.bouncycastle.crypto.ec.CustomNamedCurves;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECParameterSpec;
import org.bouncycastle.openpgp.PGPCompressedData;
import org.bouncycastle.openpgp.PGPCompressedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedData;
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedDataList;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPKeyPair;
import org.bouncycastle.openpgp.PGPKeyRingGenerator;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPLiteralDataGenerator;
import org.bouncycastle.openpgp.PGPObjectFactory;
import org.bouncycastle.openpgp.PGPOnePassSignature;
import org.bouncycastle.openpgp.PGPOnePassSignatureList;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyEncryptedData;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPSecretKeyRingCollection;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureGenerator;
import org.bouncycastle.openpgp.PGPSignatureList;
import org.bouncycastle.openpgp.PGPSignatureSubpacketGenerator;
import org.bouncycastle.openpgp.PGPSignatureSubpacketVector;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.bc.BcPGPObjectFactory;
import org.bouncycastle.openpgp.bc.BcPGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.bc.BcPGPSecretKeyRingCollection;
import org.bouncycastle.openpgp.operator.PBESecretKeyDecryptor;
import org.bouncycastle.openpgp.operator.PBESecretKeyEncryptor;
import org.bouncycastle.openpgp.operator.PGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.PGPDigestCalculator;
import org.bouncycastle.openpgp.operator.bc.BcKeyFingerprintCalculator;
import org.bouncycastle.openpgp.operator.bc.BcPBESecretKeyDecryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPBESecretKeyEncryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPContentVerifierBuilderProvider;
import org.bouncycastle.openpgp.operator.bc.BcPGPDataEncryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPDigestCalculatorProvider;
import org.bouncycastle.openpgp.operator.bc.BcPGPKeyPair;
import org.bouncycastle.openpgp.operator.bc.BcPublicKeyDataDecryptorFactory;
import org.bouncycastle.openpgp.operator.bc.BcPublicKeyKeyEncryptionMethodGenerator;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPKeyPair;
import org.bouncycastle.util.io.Streams;

import resource.LocalStrings;

import shared.CCAnalyticsManager;
import shared.CCFileManager;
import shared.CCHandler;
import shared.CCLocalizationManager;
import shared.CCLog;
import shared.CCRealm;
import shared.CCResourceManager;
import shared.impls.CCAnalyticsManagerImplementation;
import shared.impls.CCMemoryManagerImplementation;

/**
 * Singleton that also listens for feature-lock notifications through Observer and registers as a
 * Firebase delegate for the "tokens" path in its constructor; each notification re-runs
 * pgpPreferenceUpdated through CCHandler.
 */
public class CanaryCorePGPManager implements CanaryCoreFirebaseDelegate, Observer {
    /**
     * General Errors
     **/
    public static String kPGPPassPhraseMissing = "Could not find the pass phrase for the Secret key during decrypting";
    public static String kPGPMessageTypeUnknown = "message unknown message type.";
    public static String kPGPMissingPublicKey = "Found no Public Key";
    /**
     * decryptData compares exception messages with this constant to tell "decrypted but unsigned"
     * apart from real failures, so the content is kept and no mid error is recorded in that case.
     */
    public static String kPGPMissingSignature = "Poor PGP. Signatures not found.";
    public static String kPGPDataIntegrityLost = "Data is integrity protected but integrity is lost.";
    /**
     * Decryption Errors
     **/
    public static String kPGPDecryptionError = "The message could not be decrypted";
    public static String kPGPErrorNoKeys = "Could not parse the message for public kkey IDs";
    public static String kPGPSecretKeyMissing = "Please add the PGP Secret Key for this message";
    public static String kPGPKeyInfoAbsent = "Could not extract key information for this message";
    public static String kPGPNoPrivateKeyForMessage = "Could not get the private key for data";
    /**
     * Signature Validation errors
     **/
    public static String kPGPErrorBadSignedData = "The Signed Data is faulty or corrupted";
    public static String kPGPErrorMissingPublicKeys = "Failed to find a key for signature";
    public static String kArmoredKeyName = "armored";
    public static String kDomainKeyName = "domains";
    public static String kMailboxKeyName = "mailboxes";
    /**
     * Combined with a user name through kKey, for example kKey(KEY_MIGRATE_VALIDATE, "u") gives
     * "key.migrate.import.u"; unsubscribeAccount removes that user-defaults entry.
     */
    private static final String KEY_MIGRATE_VALIDATE = "key.migrate.import";
    // **-----------------------  KeyChain Prefixes and Key Names  ----------------------**
    private static final String KEY_CHAIN_PASS_KEY = "Canary_GPG_1_";
    /**
     * volatile so the double-checked locking in getInstance never hands out a reference to a
     * manager whose constructor has not finished.
     */
    private static volatile CanaryCorePGPManager mInstance;
    /**
     * Prefix for the Boolean validation flag of a mid in db, written by setValidationState and
     * read by isMidValid.
     */
    private static final String KEY_CHAIN_VALIDITY_KEY = "Valid_";
    /**
     * Prefix for cached message data in db, so DATA_KEY entries do not collide with the bare mid
     * keys that setKeyID writes into the same store.
     */
    private static final String KEY_CHAIN_DATA_KEY = "dat_";
    /**
     * Key type selectors accepted by keyForIdentifier, identifiersForMailbox and keyForMailbox;
     * the stored-key suffixes "1" and "2" used by exportKey and purgeKeys match the secret and
     * public values.
     */
    private static final int KEY_TYPE_SECRET_KEY = 1;
    private static final int KEY_TYPE_PUBLIC_KEY = 2;
    private static final int KEY_TYPE_ANY_KEY = 0;
    /**
     * Matches any ring whose getEncryptionKey is non-null, whether or not it holds a secret part;
     * used when choosing recipients.
     */
    private static final int KEY_TYPE_ENCRYPTION_KEY = 3;
    /**
     * Lazily filled by getCanaryPublicKey and kept only once at least one public key was parsed,
     * so an empty read is retried on the next call.
     */
    private ArrayList<PGPPublicKey> canaryPublicKey;
    /**
     * Store opened as "encrypted.ldb"; it holds three kinds of entries: a bare mid mapped to its
     * key id, DATA_KEY(mid) mapped to message bytes, and VALID_KEY(mid) mapped to a Boolean.
     */
    KeyValueDB db;
    /**
     * Keychain named "defaults" holding passphrases persistently; reassigned by initialize,
     * including when cleanup runs.
     */
    public CCKeyChain defaultKeychain;
    /**
     * Persists the mailbox set of each key id, keyed by the decimal key id string; written
     * whenever saveMailBox or removeMailbox changes a binding.
     */
    public KeyValueDB keyIdToMailboxDB;
    /**
     * Same role as keyIdToMailboxDB for domain sets, written by saveDomain and removeDomain.
     */
    public KeyValueDB keyIdToDomainDB;
    /// Number of keys written before the changes are synchronized to the database
    final int kExportBatchSize = 20;
    /**
     * In-memory set of all loaded key rings; every lookup by id, by search term or by secret ring
     * goes through it.
     */
    CCPGPKeyRingCollections keyRingCollections;
    /// - var: In-memory cache of the passphrases of the keys
    CCTimedCache passCache;
    /**
     * Running search tasks; every access is wrapped in synchronized on the manager because
     * ArrayList is not thread-safe.
     */
    ArrayList tasks;
    Set encryptedMids;
    /**
     * Forward half of the mid/key-id index filled by setMid when no secret key was found for a
     * message; the inner HashSets are not concurrent, so every read and write of either map
     * happens inside synchronized(midToKeyIdMap).
     */
    ConcurrentHashMap<String, Set<Long>> midToKeyIdMap;
    /**
     * Reverse half of the index, key id to the mids waiting on it; kept in step with midToKeyIdMap
     * under the same lock.
     */
    Map<Long, Set<String>> keyIdToMidMap;
    /**
     * Last error string per mid, set by setError and cleared by removeDataForMid and
     * clearMidsForKeyID.
     */
    ConcurrentHashMap<String, String> midErrorMap;
    ConcurrentHashMap pgpSessionTokens;
    ConcurrentHashMap decryptedMids;
    Set requests;
    /**
     * Serial queue for fetch, upload and session sync tasks; each queued task reports back through
     * the callback passed with it.
     */
    CCTaskQueue queue;
    /// Timed cache that stores the results of the key fetches for 15 seconds.
    CCTimedCache fetchResults;
    /**
     * Key id (decimal string) to the lowercase mailboxes bound to it; the sets stored here are the
     * live sets that mailboxesForKeyID returns and saveMailBox mutates.
     */
    ConcurrentHashMap<String, Set<String>> keyIdToMailboxMap;
    ConcurrentHashMap<String, Set<String>> keyIdToDomainMap;
    /**
     * Reverse of keyIdToMailboxMap: lowercase mailbox to the single key id string it is bound to;
     * saveMailBox first unbinds a mailbox from any previous key so each mailbox has one owner.
     */
    ConcurrentHashMap<String, String> mailboxToKeyIdMap;
    /**
     * Reverse of keyIdToDomainMap with the same one-owner rule, maintained by saveDomain and
     * removeDomain.
     */
    ConcurrentHashMap<String, String> domainToKeyIdMap;
    /**
     * Enterprise master key rings, rebuilt from scratch by updateMasterKeys; getMasterKeys reads
     * their encryption keys.
     */
    ArrayList<CCPGPKeyRing> master;
    /**
     * Set once loadKeys has imported every stored ring.
     */
    boolean canNotifyRenderer;

    /// **------------------  Initializations and clean up  -------------------------**
    CanaryCorePGPManager() {
        // Every collection is created before initialize and the load steps run, because
        // migrateKeys, validateKeyMaps and the prewarm methods write into them.
        keyRingCollections = new CCPGPKeyRingCollections();
        // 900000 ms is 15 minutes, so passphrases saved with handlePassword(force = false)
        // disappear from memory after that time.
        passCache = new CCTimedCache(900000L);
        tasks = new ArrayList<>();
        encryptedMids = ConcurrentHashMap.newKeySet();
        midToKeyIdMap = new ConcurrentHashMap<>();
        keyIdToMidMap = new ConcurrentHashMap<>();
        midErrorMap = new ConcurrentHashMap<>();
        pgpSessionTokens = new ConcurrentHashMap<>();
        decryptedMids = new ConcurrentHashMap<>();
        requests = ConcurrentHashMap.newKeySet();
        queue = new CCTaskQueue();
        // 15000 ms, the window in which searchForUser skips an email that already returned a
        // result.
        fetchResults = new CCTimedCache(15000L);
        keyIdToMailboxMap = new ConcurrentHashMap<>();
        keyIdToDomainMap = new ConcurrentHashMap<>();
        mailboxToKeyIdMap = new ConcurrentHashMap<>();
        domainToKeyIdMap = new ConcurrentHashMap<>();
        master = new ArrayList<>();
        // Opens db, the keychain and the two binding stores; the steps below and any later lookup
        // dereference these fields.
        initialize();
        // Load the stored keys into the key ring collections
        migrateKeys();
        // Pre-warm caches, after the keys are loaded
        prewarmMailboxes();
        // Both prewarm steps fill the mailbox and domain maps from realm, which
        // identifiersForMailbox reads on every recipient check.
        prewarmDomains();
        validatePGP();

        // Registers for the "tokens" container; both delegate callbacks in this class are empty.
        CanaryCoreFirebaseManager.kFirebase().registerDelegate(this, "tokens");
        updateProperty();
        // Feature-lock changes arrive through update and re-evaluate the PGP mode; dealloc removes
        // this observer.
        CanaryCoreNotificationService.kNotifications()
                .addObserver(CanaryCoreNotificationService.NotificationFeatureLockUpdated, this);
        // On memory pressure freeCache forwards the level to the three KeyValueDB stores.
        CCMemoryManagerImplementation.subscribeToMemoryEvent(this::freeCache);
    }

    /**
     * Example: DATA_KEY("m1") returns "dat_m1".
     */
    public static String DATA_KEY(String mid) {
        return KEY_CHAIN_DATA_KEY + mid;
    }

    /**
     * Builds realm key identifiers; KEYID("42", "1") returns "42_1", the secret entry of key 42,
     * and "42_2" is its public entry.
     */
    public static String KEYID(String keyId, String type) {
        return "" + keyId + "_" + type;
    }

    /**
     * Accepts any object and appends its string form, so a Long 7 and a long 7 map to the same
     * "Canary_GPG_1_7" entry.
     */
    public static String PASS_KEY(Object key) {
        return KEY_CHAIN_PASS_KEY + key;
    }

    /**
     * Example: VALID_KEY("m1") returns "Valid_m1".
     */
    public static String VALID_KEY(String mid) {
        return KEY_CHAIN_VALIDITY_KEY + mid;
    }

    /**
     * Wraps raw bytes in ASCII armor; closing the ArmoredOutputStream writes the footer, so
     * toByteArray is read only after both streams are closed. Any failure is rethrown as
     * PGPException.
     */
    public static byte[] armorByteArray(byte[] okeyRingBytes) throws PGPException {
        try {
            ByteArrayOutputStream okeyRingFile = new ByteArrayOutputStream();
            ArmoredOutputStream encOut = new ArmoredOutputStream(okeyRingFile);
            encOut.write(okeyRingBytes);
            encOut.flush();
            encOut.close();
            okeyRingFile.close();
            return okeyRingFile.toByteArray();
        } catch (Exception ex) {
            throw new PGPException("Error loading keyring", ex);
        }
    }

    /**
     * Builds a generator for a two-key ring: skeyPair becomes the primary key, self-certified for
     * name with POSITIVE_CERTIFICATION and flagged for signing and certifying, and nskeyPair is
     * added as a subkey flagged for encryption. Both carry the same key expiration in seconds.
     * Secret parts are locked with the passphrase using AES-256 and a SHA-512 S2K. Returns null if
     * any step throws.
     */
    private PGPKeyRingGenerator createGenerator(PGPKeyPair nskeyPair, PGPKeyPair skeyPair,
                                                String name, char[] passphrase, long expirySeconds) {

        try {
            PGPSignatureSubpacketGenerator subPack = new PGPSignatureSubpacketGenerator();
            // Primary-key self-signature subpackets: usage flags, preferred ciphers and hashes in
            // descending strength, and the modification-detection feature that tells senders to
            // add an integrity packet.
            subPack.setKeyFlags(false, KeyFlags.SIGN_DATA | KeyFlags.CERTIFY_OTHER);
            subPack.setPreferredSymmetricAlgorithms(false, new int[]{SymmetricKeyAlgorithmTags.AES_256,
                    SymmetricKeyAlgorithmTags.AES_192,
                    SymmetricKeyAlgorithmTags.AES_128});
            subPack.setPreferredHashAlgorithms(false, new int[]{HashAlgorithmTags.SHA512,
                    HashAlgorithmTags.SHA384,
                    HashAlgorithmTags.SHA256,
                    HashAlgorithmTags.SHA224,
                    HashAlgorithmTags.SHA1});
            subPack.setFeature(false, Features.FEATURE_MODIFICATION_DETECTION);
            subPack.setKeyExpirationTime(false, expirySeconds);

            // The subkey binding signature carries only encryption flags and the expiry, so this
            // key is picked for encryption and not for signing.
            PGPSignatureSubpacketGenerator subPack2 = new PGPSignatureSubpacketGenerator();
            subPack2.setKeyFlags(false, KeyFlags.ENCRYPT_COMMS | KeyFlags.ENCRYPT_STORAGE);
            subPack2.setKeyExpirationTime(false, expirySeconds);

            // Passed to PGPKeyRingGenerator as the checksum calculator for the secret key packets,
            // separate from the SHA-512 calculator used for the passphrase S2K below.
            PGPDigestCalculator sha1Calc = new BcPGPDigestCalculatorProvider().get(HashAlgorithmTags.SHA1);

            PGPDigestCalculator sha512Calc = new BcPGPDigestCalculatorProvider().get(HashAlgorithmTags.SHA512);

            // 192 is passed unchanged as the S2K count argument of the encryptor builder; changing
            // it changes how the passphrase is stretched for newly generated keys.
            PBESecretKeyEncryptor pske = (new BcPBESecretKeyEncryptorBuilder(
                    PGPEncryptedData.AES_256, sha512Calc, 192))
                    .build(passphrase);

            // The signer uses the primary key's own algorithm with SHA-512, so RSA and ECDSA
            // primaries produce matching self-signatures.
            PGPContentSignerBuilder signer = new BcPGPContentSignerBuilder(skeyPair.getPublicKey().getAlgorithm(), HashAlgorithmTags.SHA512);
            PGPKeyRingGenerator pgpKeyRingGen = new PGPKeyRingGenerator(
                    PGPSignature.POSITIVE_CERTIFICATION, skeyPair, name, sha1Calc,
                    subPack.generate(), null, signer,
                    pske);
            pgpKeyRingGen.addSubKey(nskeyPair, subPack2.generate(), null);
            return pgpKeyRingGen;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Decodes armored or binary input with PGPUtil.getDecoderStream, walks the top-level packets
     * and returns the encrypted-data objects of the first PGPEncryptedDataList; returns null when
     * there is no such list or reading fails.
     */
    private Iterator<PGPEncryptedData> getEncryptedObjects(byte[] data) {
        try {
            PGPObjectFactory fact = new PGPObjectFactory(PGPUtil.getDecoderStream(new ByteArrayInputStream(data)), new BcKeyFingerprintCalculator());
            for (Object o : fact) {
                if (o instanceof PGPEncryptedDataList) {
                    PGPEncryptedDataList xlist = (PGPEncryptedDataList) o;
                    if (xlist != null) {
                        return xlist.getEncryptedDataObjects();
                    } else {
                        return null;
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /// A static object representing the global instance of this class
    /// - returns: A static object representing the global instance of this class
    private static CanaryCorePGPManager getInstance() {
        // Double-checked locking: the unsynchronized first test keeps later calls cheap, and the
        // second test inside the lock stops two threads from both running the heavy constructor,
        // which loads every stored key.
        if (mInstance == null) {
            synchronized (CanaryCorePGPManager.class) {
                if (mInstance == null) {
                    mInstance = new CanaryCorePGPManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * Joins prefix and identifier with a dot; kKey("a", "b") returns "a.b".
     */
    public static String kKey(String prefix, String idf) {
        return "" + prefix + "." + idf;
    }

    /// A static object representing the global instance of this class 
    /// - returns: A static object representing the global instance of this class
    public static CanaryCorePGPManager kPGP() {
        return getInstance();
    }

    /**
     * Looks up the passphrase for the given key in the keychain, then in the in-memory cache,
     * and prompts the user for it if it was not found and a prompt is allowed.
     *
     * @param keyIdentifier Key identifier for the secret key
     * @param showIfMissing Tells if we should show password prompt if we didn't find password
     * @return Password we found
     */
    private char[] passwordForKeyIdentifier(Long keyIdentifier, boolean showIfMissing) {
        return passwordForKeyIdentifier(keyIdentifier, showIfMissing, null);
    }

    /**
     * Looks up the passphrase for the given key in the keychain, then in the in-memory cache,
     * and prompts the user for it if it was not found and a prompt is allowed.
     *
     * @param keyIdentifier Key identifier for the secret key
     * @param showIfMissing Tells if we should show password prompt if we didn't find password
     * @param completion    used to retreive the password found
     * @return Password we found
     */
    private char[] passwordForKeyIdentifier(Long keyIdentifier, boolean showIfMissing, CCPGPPassphraseCompletionBlock completion) {
        // The keychain entry wins over passCache, so a passphrase saved with handlePassword(force
        // = true) is used even if a different one was cached.
        String reqPass = defaultKeychain.getString(PASS_KEY(keyIdentifier));
        if (reqPass == null) {
            // Cache keys are the decimal id string, the same form handlePassword writes with
            // setObject.
            reqPass = (String) passCache.objectForKey("" + keyIdentifier);
        }

        if (reqPass == null && showIfMissing) {
            // passwordFromPrompt blocks the calling thread until the dialog answers.
            reqPass = passwordFromPrompt(keyIdentifier);
        }

        // The completion, when given, is called synchronously before this method returns, with an
        // Error or the passphrase; the counter argument is 0 on both paths.
        if (reqPass == null) {
            CCLog.d("[PGP Error]", "Couldn't find pass phrase");
            if (completion != null) {
                completion.call(new Error("Passphrase Not found"), null, 0);
            }
            return null;
        } else {
            if (completion != null) {
                completion.call(null, reqPass, 0);
            }
        }
        return reqPass.toCharArray();
    }

    /**
     * Tries the stored passphrase of each secret key in the ring without prompting and returns the
     * first found; when userPrompt is set, a missing passphrase leads to a prompt for the ring's
     * primary key id inside the same loop step.
     */
    private char[] passwordForKeyRing(PGPSecretKeyRing keyRing, boolean userPrompt) {
        for (Iterator it = keyRing.getSecretKeys(); it.hasNext(); ) {
            Long keyID = ((PGPSecretKey) it.next()).getKeyID();
            char[] pass = passwordForKeyIdentifier(keyID, false);
            if (pass != null) return pass;
            if (userPrompt) {
                String pst = passwordFromPrompt(new CCPGPKeyRing(keyRing).getKeyId());
                pass = pst.toCharArray();
            }
            if (pass != null) return pass;
        }
        return null;
    }

    /*
     * Wipe all the passwords of the key
     */
    private void removePassPhrasesForKey(CCPGPKeyRing key) {
        // Removes the keychain entries for every key id in the ring; passCache is not touched
        // here.
        if (key != null) {
            for (Long key_id : key.allKeyIDs()) {
                defaultKeychain.remove(PASS_KEY(key_id));
            }
        }
    }

    /**
     * Asks for the passphrase (prompting if needed), has BouncyCastlePGP build a user-id
     * certification for name, merges it into the public key, replaces the ring's key and persists
     * it. On success the upload offer owns the completion; on any failure the completion is called
     * here right after queueing the warning.
     */
    public void addUserId(String name, CCPGPKeyRing key, CCPGPCompletionBlock completion) {
        Long keyId = key.getKeyId();
        passwordForKeyIdentifier(keyId, true, (error, password, counter) -> {
            if (error == null) {
                PGPSignature userIdSig = BouncyCastlePGP.getUserIdSignature(key, password, name);
                if (userIdSig == null) {
                    Executor.executeOnMainThread(() -> CanaryCoreAlertDialogManager.kDialog().warning(CCLocalizationManager.STR(LocalStrings.Error), CCLocalizationManager.STR(LocalStrings.Could_not_update_key)));
                    completion.call();
                    return;
                }
                PGPPublicKey nKey = PGPPublicKey.addCertification(key.getPublicKey(), name, userIdSig);
                key.replaceUpdatedKey(nKey);

                exportKey(key);
                Executor.executeOnMainThread(() -> uploadKeyHelper(key, CCLocalizationManager.STR(LocalStrings.Key_updated_successfully), CCLocalizationManager.STR(LocalStrings.Would_you_like_to_upload_the_updated_public_key_n_n_Alternatively_you_could_inform_your_contacts_privately), completion));

            } else {
                Executor.executeOnMainThread(() -> {
                    CanaryCoreAlertDialogManager.kDialog().warning(CCLocalizationManager.STR(LocalStrings.Error), CCLocalizationManager.STR(LocalStrings.Could_not_update_key));
                });
                completion.call();
            }
        });
    }

    /**
     * Delegates to BouncyCastlePGP to turn an OpenPGP public-key algorithm tag into a display
     * string.
     */
    public String algorithmForTag(int tag) {
        return BouncyCastlePGP.getAlgorithmFromTag(tag);
    }

    /**
     * Returns a new HashSet, so callers may add to or remove from it without touching
     * keyRingCollections.
     */
    public Set<CCPGPKeyRing> allKeys() {
        return new HashSet<>(keyRingCollections.allKeyRings());
    }

    /**
     * Writes the public rings of all given keys into one armored block; rings without a public
     * part are skipped. Closing the armored stream before reading the buffer adds the footer.
     * Returns null on any failure.
     */
    public String armoredForPublicKey(ArrayList<CCPGPKeyRing> keyRings) {
        try {
            ByteArrayOutputStream okeyRingFile = new ByteArrayOutputStream();
            ArmoredOutputStream encOut = new ArmoredOutputStream(okeyRingFile);
            for (CCPGPKeyRing pgpSec : keyRings) {
                if (pgpSec.hasPublic()) {
                    PGPPublicKeyRing publicKeyRing = pgpSec.publicKeyRing();
                    publicKeyRing.encode(encOut);
                }
            }
            encOut.close();
            okeyRingFile.close();
            return new String(okeyRingFile.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Single-ring form of the method above with the same closing order and null on failure.
     */
    public String armoredForPublicKey(PGPPublicKeyRing publicKeyRing) {
        try {
            ByteArrayOutputStream okeyRingFile = new ByteArrayOutputStream();
            ArmoredOutputStream encOut = new ArmoredOutputStream(okeyRingFile);
            publicKeyRing.encode(encOut);
            encOut.close();
            okeyRingFile.close();
            return new String(okeyRingFile.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /// Exports keys into database
    /// - parameter keys: All the keys that needs to be exported
    /// - returns: `Int` representing the number of keys successfully written to the database
    public int batchExportKeys(ArrayList<CCPGPKeyRing> keys) {
        // Each ring's armored data is saved under KEYID(id, "1") when it has a secret part and
        // under KEYID(id, "2") when it has a public part, so a full key pair is stored twice.
        // Realm changes are flushed every kExportBatchSize successes and once more at the end: 45
        // good keys flush after the 20th, the 40th and finally all 45.
        int nerrors = 0;
        int synced = 0;
        for (CCPGPKeyRing keyR : keys) {
            try {
                if (keyR.hasSecret()) {
                    CCRealm.kRealm().savePGPKeyWithIdentifier(KEYID("" + keyR.getKeyId(), "1"), keyR.getArmoredData());
                }
                if (keyR.hasPublic()) {
                    CCRealm.kRealm().savePGPKeyWithIdentifier(KEYID("" + keyR.getKeyId(), "2"), keyR.getArmoredData());
                }
                // synced counts only rings whose saves all succeeded, which is also the returned
                // value.
                synced++;
                if (synced % kExportBatchSize == 0) {
                    CCRealm.kRealm().synchronizePGPChangesSync();
                }
            } catch (Exception e) {
                CCLog.d("[PGP]", "Failed to export key: " + e);
                e.printStackTrace();
                nerrors++;
            }
        }
        CCRealm.kRealm().synchronizePGPChangesSync();
        if (nerrors > 0) {
            CCLog.d("[PGP Error]", "Failed to write %lu keys to DB" + nerrors);
        }
        return synced;
    }

    /**
     * Returns null for a null mid and false when setMid never recorded key ids for it; otherwise
     * the answer comes from hasPassphraseForEncryptedMid, which reads the key id stored by
     * setKeyID in db, a different record from midToKeyIdMap.
     */
    public Boolean canRenderMid(String mid) {
        if (mid == null) return null;

        synchronized (midToKeyIdMap) {
            if (midToKeyIdMap.get(mid) == null) return false;
        }
        return hasPassphraseForEncryptedMid(mid);
    }

    /**
     * Closes the three KeyValueDB stores and reopens them through initialize, which also replaces
     * defaultKeychain; in-memory maps and loaded keys are left as they are.
     */
    public void cleanup() {
        db.close();
        keyIdToMailboxDB.close();
        keyIdToDomainDB.close();
        initialize();
    }

    /**
     * Removes the mid from the reverse set of every key id it was recorded under, then drops the
     * forward entry, all under the index lock so both maps change together.
     */
    public void clearKeyIDsForMid(String mid) {
        if (mid == null) {
            return;
        }
        synchronized (midToKeyIdMap) {
            for (Long keyId : midToKeyIdMap.get(mid)) {
                keyIdToMidMap.get(keyId).remove(mid);
            }
            midToKeyIdMap.remove(mid);
        }
    }

    /**
     * Drops the forward entry and error of every mid waiting on this key id, then the reverse
     * entry. A mid that was also recorded under other key ids loses its whole forward entry, while
     * those other ids' reverse sets still list it.
     */
    public void clearMidsForKeyID(Long key) {
        if (key == null) {
            return;
        }
        synchronized (midToKeyIdMap) {
            Set<String> mids = keyIdToMidMap.get(key);
            if (mids != null) {
                for (String mid : mids) {
                    midToKeyIdMap.remove(mid);
                    midErrorMap.remove(mid);
                }
            }
            keyIdToMidMap.remove(key);
        }
    }

    /**
     * With userConfirm the keychain entry is removed only if the user confirms the alert; without
     * it the removal is immediate. passCache is not touched.
     */
    public void clearPasswordForKeyIdentifier(Long keyIdentifier, boolean userConfirm) {
        if (keyIdentifier == null) {
            return;
        }
        if (userConfirm) {
            CanaryCoreAlertDialogManager.kDialog().showClearPassAlert(() -> {
                defaultKeychain.remove(PASS_KEY(keyIdentifier));
            });
        } else {
            defaultKeychain.remove(PASS_KEY(keyIdentifier));
        }
    }

    /**
     * The block is called only on the confirmed-alert path; when userConfirm is false the
     * passphrases are removed and the block is not called.
     */
    public void clearPasswordForKeyIdentifier(CCPGPKeyRing key_data, boolean userConfirm, CCPGPPasswordRemovalCompletionBlock block) {
        if (key_data == null) {
            return;
        }
        if (userConfirm) {
            CanaryCoreAlertDialogManager.kDialog().showClearPassAlert(() -> {
                removePassPhrasesForKey(key_data);
                block.call();
            });
        } else {
            removePassPhrasesForKey(key_data);
        }
    }

    /**
     * True for any armored kind: keys, messages and signatures all start with this marker. Bytes
     * are decoded with the platform charset, which leaves the ASCII marker intact.
     */
    public boolean containsArmoredData(byte[] data) {
        if (new String(data).contains("-----BEGIN PGP")) return true;
        else return false;

    }

    /**
     * Only byte arrays are inspected; any other object, including a String, gives false.
     */
    public boolean containsEncryptedData(Object data) {
        if (data instanceof byte[]) {
            String dataString = new String((byte[]) data);
            return dataString.contains("-----BEGIN PGP MESSAGE");
        }
        return false;
    }

    public byte[] dataForMid(String mid) {
        if (mid == null) return null;
        return (byte[]) db.getObject(DATA_KEY(mid));
    }

    /**
     * Undoes only the notification observer registration; the Firebase delegate and memory
     * subscription made in the constructor stay in place.
     */
    public void dealloc() {
        CanaryCoreNotificationService.kNotifications()
                .removeObserver(CanaryCoreNotificationService.NotificationFeatureLockUpdated, this);
    }

    /// Decrypts the signed body and return the contents and result of validation of Signature on the data
    ///     You can use the verifySignature method to verify after decryptin the message using correct decryption key.
    ///
    /// - Parameters:
    ///   - data: Signed and encrypted data
    ///   - decryptionKey: Key that can be used to decrypt the data
    /// - Returns: Content + signatures or Error
    public CCPGPContentAndSignature decryptAndReturnSignatures(byte[] data, PGPPrivateKey decryptionKey) {
        // Among the encrypted objects, the one whose key id equals the private key's id is kept;
        // if several match, the last one wins. Every object is cast to PGPPublicKeyEncryptedData,
        // so other kinds of encrypted object throw, which the catch below turns into a null
        // result.
        try {
            Iterator<PGPEncryptedData> encryptedObjects = getEncryptedObjects(data);
            PGPPublicKeyEncryptedData publicKeyED = null;
            if (encryptedObjects != null) {
                while (encryptedObjects.hasNext()) {
                    PGPPublicKeyEncryptedData temp = (PGPPublicKeyEncryptedData) encryptedObjects.next();
                    if (temp.getKeyID() == decryptionKey.getKeyID()) {
                        publicKeyED = temp;
                    }
                }
            }
            if (publicKeyED != null) {
                // Recovers the session key with the private key; the returned stream yields the
                // decrypted packets, read through a new object factory.
                InputStream decrypted = publicKeyED.getDataStream(new BcPublicKeyDataDecryptorFactory(decryptionKey));
                PGPObjectFactory plainFact = new PGPObjectFactory(decrypted, new BcKeyFingerprintCalculator());
                Object message = plainFact.nextObject();
                ByteArrayOutputStream literalData = new ByteArrayOutputStream();
                PGPOnePassSignatureList onePassSignatures = null;
                PGPSignatureList signatureList = null;

                while (message != null) {
                    // After unwrapping compression the first inner object is checked in this same
                    // pass, so a compressed one-pass list, literal or signature is handled exactly
                    // like an uncompressed one.
                    if (message instanceof PGPCompressedData) {
                        PGPCompressedData compressedData = (PGPCompressedData) message;
                        plainFact = new PGPObjectFactory(compressedData.getDataStream(), new BcKeyFingerprintCalculator());
                        message = plainFact.nextObject();
                    }
                    if (message instanceof PGPOnePassSignatureList) {
                        onePassSignatures = (PGPOnePassSignatureList) message;
                    } else if (message instanceof PGPLiteralData) {
                        PGPLiteralData lit = (PGPLiteralData) message;
                        InputStream unc = lit.getInputStream();
                        PGPOnePassSignature ops = null;

                        // Only the first one-pass signature is used; its public key must be in
                        // keyRingCollections or the call returns an error result with no content.
                        if ((onePassSignatures != null) && (!onePassSignatures.isEmpty())) {
                            ops = onePassSignatures.get(0);
                        }

                        if (ops != null) {
                            PGPPublicKey key = keyRingCollections.getPublicKeyWithID(ops.getKeyID());
                            if (key == null) {
                                return new CCPGPContentAndSignature(null, null, null, new PGPException(kPGPMissingPublicKey));
                            }
                            ops.init(new BcPGPContentVerifierBuilderProvider(), key);
                            int ch;
                            // Reads the literal data byte by byte so each byte goes both to the
                            // verifier and to the output buffer in a single pass.
                            while ((ch = unc.read()) >= 0) {
                                ops.update((byte) ch);
                                literalData.write(ch);
                            }
                        } else {
                            Streams.pipeAll(unc, literalData);
                        }
                    } else if (message instanceof PGPSignatureList) {
                        signatureList = (PGPSignatureList) message;
                    } else {
                        return new CCPGPContentAndSignature(null, null, null, new PGPException(kPGPMessageTypeUnknown));
                    }
                    message = plainFact.nextObject();
                }
                literalData.close();
                CCPGPContentAndSignature dataAndSignature = new CCPGPContentAndSignature(literalData.toByteArray(), onePassSignatures, signatureList);

                // A message without both lists still returns its decrypted content, tagged with
                // kPGPMissingSignature so decryptData can keep it.
                if ((onePassSignatures == null) || (signatureList == null) || onePassSignatures.isEmpty() || (signatureList.isEmpty())) {
                    dataAndSignature.exception = new PGPException(kPGPMissingSignature);
                    return dataAndSignature;
                }

                PGPOnePassSignature ops = onePassSignatures.get(0);
                PGPSignature signature = signatureList.get(0);
                // Verification must follow the full read of the literal data, since the one-pass
                // signature was fed while reading; a mismatch discards the content.
                if (!ops.verify(signature)) {
                    return new CCPGPContentAndSignature(null, null, null, new PGPException(kPGPErrorBadSignedData));
                }
                // The modification-detection check needs the decrypted stream fully consumed,
                // which the packet loop above has done; a failed check keeps the content but sets
                // kPGPDataIntegrityLost.
                if (publicKeyED.isIntegrityProtected()) {
                    if (!publicKeyED.verify()) {
                        dataAndSignature.exception = new PGPException(kPGPDataIntegrityLost);
                    }
                }
                return dataAndSignature;
            } else {
                // No encrypted object matched the private key, reported with the
                // kPGPDataIntegrityLost message.
                return new CCPGPContentAndSignature(null, null, null, new PGPException(kPGPDataIntegrityLost));
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /// Decrypts the data
    /// - Parameters:
    ///   - data: encrypted data
    ///   - encryptedAttachments: encrypted attachments to decrypt with the same key
    ///   - mid: mid for the message, through which it is trying to decrypt the data
    ///   - userPrompt: `true` if need to prompt user, `false` if don't
    /// - Returns: decrypted data
    public CCPGPDecryptionResult decryptData(byte[] data, byte[] secondData, Map<String, MimeBodyPart> encryptedAttachments, String mid, boolean userPrompt) {
        // When data is null the first attachment supplies the ciphertext; that path casts
        // encryptedAttachments to ConcurrentHashMap, so callers passing a null data must pass a
        // non-null ConcurrentHashMap.
        CCPGPDecryptionResult decryptionResult = new CCPGPDecryptionResult();
        if (data == null) {
            if (!encryptedAttachments.isEmpty()) {
                data = CCMimeHelper.getDataFromPart((Part) ((ConcurrentHashMap) encryptedAttachments).elements().nextElement());
            }
        }
        if (data == null) {
            setError(kPGPDecryptionError, mid);
            return null;
        }

        // Picks the recipient key: among recipient ids that have a secret ring, the first with a
        // known passphrase wins at once; otherwise the last one with a secret ring is used.
        // Example: ids [A, B], both secret, passphrase only for B, gives B; no passphrases at all
        // also gives B.
        ArrayList<Long> keyIds = keyIDsForEncryptedData(data);
        Long keyId = null;
        CCPGPKeyRing keyRing = null;
        if ((keyIds == null) || (keyIds.isEmpty())) {
            setError(kPGPKeyInfoAbsent, mid);
            return null;
        } else {
            for (Long temp : keyIds) {
                CCPGPKeyRing tempKeyRing = keyForIdentifier(temp, KEY_TYPE_SECRET_KEY);
                if (tempKeyRing == null) {
                    continue;
                }
                if (hasPassphraseForKeyID(temp)) {
                    keyId = temp;
                    keyRing = tempKeyRing;
                    break;
                }
                keyId = temp;
                keyRing = tempKeyRing;
            }
        }
        if (keyRing == null) {
            // With no usable secret ring, the mid is recorded under every recipient id so
            // validateKeyMaps can clear these entries and errors once a matching secret key is
            // imported.
            for (Long n : keyIds)
                setMid(mid, n);
            setError(kPGPSecretKeyMissing, mid);
            return null;
        }
        char[] pass = null;
        if (keyRing != null) {
            // Persists mid to key id in db; hasPassphraseForEncryptedMid and canRenderMid read
            // this record later.
            setKeyID(keyId, mid);
            pass = passwordForKeyIdentifier(keyId, userPrompt);
        }

        // A missing passphrase is reported only through the result, not through midErrorMap, so
        // the mid can be retried once the user supplies one.
        if (pass == null) {
            /// Do nothig and return as there was no password
            decryptionResult.contentAndSignature = new CCPGPContentAndSignature(null, null, null, new PGPException(kPGPPassPhraseMissing));
            return decryptionResult;
        }
        // keyId may be a subkey id, and getSecretKey on the ring finds subkeys as well as the
        // primary. getPrivateKey returns null when the passphrase does not decrypt the key.
        PGPPrivateKey decryptionKey = getPrivateKey(keyRing.getSecret().getSecretKey(keyId), pass);
        if (decryptionKey == null) {
            /// bad password, wipe that out
            clearPasswordForKeyIdentifier(keyId, false);
            decryptionResult.contentAndSignature = new CCPGPContentAndSignature(null, null, null, new PGPException(kPGPPassPhraseMissing));

            return decryptionResult;
        }
        CCPGPContentAndSignature dataAndSignatures = decryptAndReturnSignatures(data, decryptionKey);

        if (dataAndSignatures.exception == null) {
            decryptionResult.contentAndSignature = dataAndSignatures;
        } else {
            decryptionResult.contentAndSignature = dataAndSignatures;
            // Every failure except a missing signature is recorded for the mid; an unsigned
            // message still counts as decrypted.
            if (!dataAndSignatures.exception.getMessage().equals(kPGPMissingSignature)) {
                setError(dataAndSignatures.exception.getLocalizedMessage(), mid);
            }
        }

        // Each attachment is decrypted with the same private key; decrypted bytes are written to a
        // unique cache file named after the part minus ".pgp" and attached back to the part, which
        // is added to result.attachments under its map key. Example: "report.pdf.pgp" becomes
        // "report.pdf". Attachments that fail are skipped.
        if (encryptedAttachments != null) {
            if (!encryptedAttachments.isEmpty()) {
                for (String key : encryptedAttachments.keySet()) {
                    MimeBodyPart part = encryptedAttachments.get(key);
                    if (part == null) {
                        continue;
                    }
                    byte[] PGPData = CCMimeHelper.getDataFromPart(part);
                    if (PGPData == null) {
                        continue;
                    }
                    CCPGPContentAndSignature sigAndData = decryptAndReturnSignatures(PGPData, decryptionKey);
                    byte[] attachmentData = sigAndData.getDecryptedContent();
                    if (attachmentData != null) {
                        try {
                            String contentType = part.getContentType();
                            String fileName = part.getFileName();
                            fileName = fileName.replace(".pgp", "");
                            String cachedPath = CanaryCoreUtilitiesManager.kUtils().uniqueCachedPathForFile(fileName);
                            CanaryCoreUtilitiesManager.kUtils().writeData(attachmentData, cachedPath);
                            File file = new File(cachedPath);
                            part.attachFile(file);
                            decryptionResult.attachments.put(key, part);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        return decryptionResult;
    }

    /**
     * Parses secret rings from armored or binary data and returns the first ring that contains a
     * signing-capable secret key; returns null on parse failure or when no ring qualifies.
     */
    public PGPSecretKeyRing decryptionKeyForData(byte[] data) {
        try {
            InputStream stream = PGPUtil.getDecoderStream(new ByteArrayInputStream(data));
            PGPSecretKeyRingCollection keyRings = new BcPGPSecretKeyRingCollection(stream);
            stream.close();

            for (Iterator it = keyRings.getKeyRings(); it.hasNext(); ) {
                PGPSecretKeyRing kRing = (PGPSecretKeyRing) it.next();
                for (Iterator jk = kRing.getSecretKeys(); jk.hasNext(); ) {
                    PGPSecretKey key = (PGPSecretKey) jk.next();
                    if (key.isSigningKey()) return kRing;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Returns the live set from keyIdToDomainMap, not a copy, so removeDomain and saveDomain edit
     * it in place; unknown or null ids give a new empty set. Lookups use the decimal string, so id
     * 42 reads entry "42".
     */
    public Set<String> domainsForKeyID(Long id) {
        if (id == null) {
            return new HashSet<>();
        }
        Set<String> roDomains = keyIdToDomainMap.get("" + id);
        if (roDomains == null) return new HashSet<>();
        return roDomains;
    }

    /// Encrypt the passed data with the given keys.
    ///
    /// - Parameters:
    ///   - data: data to encrypt
    ///   - encryptionKeys: Used for encrypting the data. Generally this would be the other party's Public Key. However it can be your own public key as well so you can decrypt the data later.
    ///   - armored: whether the output is ASCII armored
    /// - Returns: Encrypted data
    /// - seealso: `decryptData`
    public byte[] encrypt(byte[] data, ArrayList<PGPPublicKey> encryptionKeys, boolean armored) {

        // Two stages: the plaintext is written as one binary literal packet named "filename" with
        // the current date inside ZIP compression into a buffer, and that buffer is then encrypted
        // with AES-256 plus an integrity packet. One key-encryption method per recipient key lets
        // any listed key decrypt. Returns null on failure.
        try {

            ByteArrayInputStream bIn = new ByteArrayInputStream(data);

            ByteArrayOutputStream bOut2 = new ByteArrayOutputStream();

            PGPLiteralDataGenerator lData2 = new PGPLiteralDataGenerator();
            PGPCompressedDataGenerator comData2 = new PGPCompressedDataGenerator(PGPCompressedData.ZIP);
            // available() on a ByteArrayInputStream returns the full remaining length, so the
            // literal packet is written with its exact size.
            OutputStream pOut2 = lData2.open(comData2.open(bOut2), PGPLiteralData.BINARY, "filename", bIn.available(), new Date());
            Streams.pipeAll(bIn, pOut2);
            // The literal stream is closed before the compressor so the compressed packet is
            // complete before its bytes are read from bOut2.
            pOut2.close();
            comData2.close();
            byte[] bytes2 = bOut2.toByteArray();
            bOut2.close();

            PGPEncryptedDataGenerator encGen = new PGPEncryptedDataGenerator(new BcPGPDataEncryptorBuilder(PGPEncryptedData.AES_256).setWithIntegrityPacket(true).setSecureRandom(new SecureRandom()));
            for (PGPPublicKey key : encryptionKeys) {
                encGen.addMethod(new BcPublicKeyKeyEncryptionMethodGenerator(key));
            }
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            OutputStream cos = null;
            if (armored) cos = new ArmoredOutputStream(bos);
            else cos = bos;
            OutputStream eos = encGen.open(cos, bytes2.length);
            eos.write(bytes2);
            // The encrypting stream is closed before the armored stream, so the armor footer
            // follows the encrypted packet.
            eos.close();
            cos.close();
            byte[] encoded = bos.toByteArray();
            bos.close();
            return encoded;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the first encryption-capable public key across all parsed rings; both loops stop as
     * soon as one is found. Returns null when the data holds none or cannot be parsed.
     */
    public PGPPublicKey encryptionKeyForData(byte[] data) {
        try {
            InputStream stream = PGPUtil.getDecoderStream(new ByteArrayInputStream(data));
            PGPPublicKeyRingCollection keyRings = new BcPGPPublicKeyRingCollection(stream);
            stream.close();
            PGPPublicKey key = null;
            for (Iterator it = keyRings.getKeyRings(); key == null && it.hasNext(); ) {
                PGPPublicKeyRing kRing = (PGPPublicKeyRing) it.next();
                for (Iterator jk = kRing.getPublicKeys(); key == null && jk.hasNext(); ) {
                    PGPPublicKey tempKey = (PGPPublicKey) jk.next();
                    if (tempKey.isEncryptionKey()) key = tempKey;
                }
            }
            return key;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the last error recorded by setError for the mid, or null.
     */
    public String errorForMid(String mid) {
        if (mid == null) {
            return null;
        }
        return midErrorMap.get(mid);
    }

    /**
     * Saves the ring under the same "1"/"2" identifiers as batchExportKeys but does not flush
     * realm changes itself. Returns true only if every save ran without throwing.
     */
    public boolean exportKey(CCPGPKeyRing keyR) {
        boolean success = false;
        try {
            if (keyR.hasSecret()) {
                CCRealm.kRealm().savePGPKeyWithIdentifier(KEYID("" + keyR.getKeyId(), "1"), keyR.getArmoredData());
            }
            if (keyR.hasPublic()) {
                CCRealm.kRealm().savePGPKeyWithIdentifier(KEYID("" + keyR.getKeyId(), "2"), keyR.getArmoredData());
            }
            return true;
        } catch (Exception ex) {
            CCLog.d("[PGP]", "Failed to export key: " + ex);
            ex.printStackTrace();
        }
        return success;
    }

    /**
     * Writes one armored file per ring into exportDir, defaulting to a "PGPKeys" folder under the
     * application support path; mkdir creates only that last folder. Slashes in exportName become
     * dashes so the name stays a single path segment. A failure stops the loop and returns false,
     * and files already written stay on disk.
     */
    public boolean exportKeys(ArrayList<CCPGPKeyRing> keys, File exportDir) {
        try {
            if (exportDir == null) {
                String directory = CCFileManager.getApplicationSupportPath();
                exportDir = new File(directory, "PGPKeys");
            }
            if (!exportDir.exists()) {
                exportDir.mkdir();
            }
            for (CCPGPKeyRing keyR : keys) {
                File dest = new File(exportDir, keyR.exportName().replace("/", "-"));
                FileWriter fw = new FileWriter(dest);
                byte[] armoredData = keyR.getArmoredData();
                byte[] armored = armorByteArray(armoredData);
                String rData = new String(armored);
                fw.append(rData);
                fw.flush();
                fw.close();
            }
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /// Extracts the signed parts from the data
    /// - Parameters:
    ///   - data: Signed data
    ///   - block: receives the signed content and the signature, or nulls on failure
    public void extractClearSignedParts(byte[] data, CCPGPExtractSignatureSuccessBlock block) {
        // Parses the data as a MIME message with a default JavaMail session; anything other than a
        // multipart with exactly two parts reports (null, null). Every path, including exceptions,
        // ends by calling block.
        try {
            Properties props = new Properties();
            Session session = Session.getDefaultInstance(props);
            ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
            MimeMessage message = new MimeMessage(session, byteStream);
            Object object = message.getContent();

            if (!(object instanceof Multipart)) {
                block.call(null, null);
                return;
            }

            Multipart multiPart = (Multipart) object;


            if (multiPart.getCount() != 2) {
                block.call(null, null);
                return;
            }
            BodyPart signedData = multiPart.getBodyPart(0);

            ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
            // writeTo includes the first part's own headers, because a detached MIME signature
            // covers the whole signed part, headers and all.
            signedData.writeTo(dataStream);

            String dataString = dataStream.toString(StandardCharsets.UTF_8);

            // Normalizes every line ending to CRLF, the canonical form the signature was computed
            // over. Example: "a\nb\r\nc\r" becomes "a\nb\nc\r", then "a\nb\nc\n", then
            // "a\r\nb\r\nc\r\n".
            String nonC = dataString.replace("\r\n", "\n");
            nonC = nonC.replace("\r", "\n");
            nonC = nonC.replace("\n", "\r\n");
            byte[] contentBytes = nonC.getBytes(StandardCharsets.UTF_8);

            BodyPart signedPart = multiPart.getBodyPart(1);
            // getInputStream returns the second part's content with transfer encoding removed,
            // which is the signature block.
            InputStream signatureStream = signedPart.getInputStream();
            ByteArrayOutputStream signature = new ByteArrayOutputStream();
            signatureStream.transferTo(signature);
            block.call(contentBytes, signature.toByteArray());
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        block.call(null, null);
    }

    /// Fetches keys from the key servers based on the given search term.
    /// - Parameters:
    ///   - term: search term for the key server
    ///   - progressBlock: receives the progress of the search
    ///   - block: receives the term, the error and the keys found
    public void fetchKeysForTerm(String term, CCPGPSearchTaskProgressBlock progressBlock, CCPGPFetchKeysCompletionBlock block) {
        // Builds a search task for term; its completion removes the task from tasks under the
        // manager lock and then reports to block with the original term, so several concurrent
        // searches can share one callback type.
        CCPGPSearchTask task = new CCPGPSearchTask(term);
        task.progressBlock = progressBlock;
        task.completionBlock = (error, keys) -> {
            synchronized (CanaryCorePGPManager.this) {
                tasks.remove(task);
            }
            block.call(term, error, keys);
        };
        synchronized (CanaryCorePGPManager.this) {
            tasks.remove(task);
        }
        // resume starts the search; progress reaches progressBlock and the result arrives through
        // completionBlock set above.
        task.resume();
    }

    @Override
    public void firebaseDidLogin() {

    }

    @Override
    public void firebaseDidModifyContainer(String updatedPath, String changeType, Map properties) {

    }

    /// Frees the caches of the databases, called on memory events
    /// - Parameter level: the memory level passed by the memory event
    public void freeCache(double level) {
        // Passes the memory level unchanged to each of the three KeyValueDB caches.
        db.freeCache(level);
        keyIdToDomainDB.freeCache(level);
        keyIdToMailboxDB.freeCache(level);
    }

    /// Generates a 4096 bit RSA key ring with given details
    /// - Parameters:
    ///   - userId: value that will be set as the user for the key
    ///   - passphrase: Passphrase to protect the generated key
    ///   - keySize: not used, the RSA keys are always 4096 bits
    ///   - expiry: key expiration time in seconds
    /// - Returns: generator of the key ring
    public PGPKeyRingGenerator generateKeyRingGenerator(String userId, char[] passphrase, int keySize, long expiry) {
        try {
            RSAKeyPairGenerator kpg = new RSAKeyPairGenerator();
            // Public exponent 65537, 4096-bit modulus and certainty 12 for the prime tests;
            // keySize from the caller is not used.
            kpg.init(new RSAKeyGenerationParameters(BigInteger.valueOf(65537), new SecureRandom(), 4096, 12)); //12 is the certainty of prime number generation

            Date now = new Date();
            // Two separate RSA key pairs share one creation time; the RSA_SIGN pair becomes the
            // primary and the RSA_ENCRYPT pair the subkey, because createGenerator takes the
            // subkey first.
            PGPKeyPair keyPairM = new BcPGPKeyPair(PublicKeyAlgorithmTags.RSA_SIGN, kpg.generateKeyPair(), now);
            PGPKeyPair keyPairS = new BcPGPKeyPair(PublicKeyAlgorithmTags.RSA_ENCRYPT, kpg.generateKeyPair(), now);

            return createGenerator(keyPairS, keyPairM, userId, passphrase, expiry);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public PGPKeyRingGenerator generateKeyRingGenerator(String userId, char[] passphrase, long expiry) {
        // Passes 192 as keySize, which the four-argument form ignores.
        return generateKeyRingGenerator(userId, passphrase, 192, expiry);
    }

    public ArrayList<PGPSecretKey> getAllSecretKeys() {
        // Flattens every secret ring into its individual keys, primaries and subkeys alike.
        ArrayList<PGPSecretKeyRing> secRings = keyRingCollections.allSecretKeys();
        ArrayList<PGPSecretKey> secKeys = new ArrayList<>();
        for (PGPSecretKeyRing sRing : secRings) {
            for (Iterator it = sRing.getSecretKeys(); it.hasNext(); ) {
                PGPSecretKey tmpKey = (PGPSecretKey) it.next();
                secKeys.add(tmpKey);
            }
        }
        return secKeys;
    }

    public ArrayList<PGPPublicKey> getCanaryPublicKey() {
        // Loads the bundled armored public key resource once, parses it with keysFromData and
        // keeps the primary public key of each ring. Unreadable or keyless data returns an empty
        // list without caching, so later calls try again.
        if (canaryPublicKey != null) return canaryPublicKey;
        URL canary = CCResourceManager.kResources().getUrlForResource("Canary-PGP-PublicKey.asc");
        CharSource charSource = Resources.asCharSource(canary, Charsets.UTF_8);
        String fileData = "";
        try (BufferedReader reader = charSource.openBufferedStream()) {
            fileData = CharStreams.toString(reader);
        } catch (IOException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
        byte[] fileBytes = fileData.getBytes();
        ArrayList<CCPGPKeyRing> keyRings = kPGP().keysFromData(fileBytes);
        ArrayList<PGPPublicKey> pKeys = new ArrayList<>();
        for (CCPGPKeyRing ring : keyRings) {
            PGPPublicKey key = ring.getPublicKey();
            if (key != null) {
                pKeys.add(key);
            }
        }
        if (pKeys.isEmpty()) {
            return new ArrayList<>();
        }
        canaryPublicKey = pKeys;

        return canaryPublicKey;
    }

    // Discard encoding and other properties like name
    public String getContentType(String ctype) {
        // Keeps only the media type before the first semicolon; "text/plain; charset=utf-8"
        // becomes "text/plain", and a value without a semicolon is returned unchanged.
        if (ctype.contains(";")) {
            ctype = ctype.substring(0, ctype.indexOf(";"));
        }
        return ctype;
    }

    public PGPKeyRingGenerator getKeyPairElliptical(String name, String passphrase, String ecCurveName) {
        try {
            KeyPairGenerator keyGen;
            // Only the exact name "secp256k1" selects that curve with ECDSA; any other ecCurveName
            // selects Curve25519 parameters from BouncyCastle's custom named curves.
            if (ecCurveName.equals("secp256k1")) {
                ECGenParameterSpec ecSpec = new ECGenParameterSpec("secp256k1");
                SecureRandom random = new SecureRandom();
                keyGen = KeyPairGenerator.getInstance("ECDSA", new BouncyCastleProvider());
                keyGen.initialize(ecSpec, random);
            } else {
                X9ECParameters ecp = CustomNamedCurves.getByName("Curve25519");
                ECParameterSpec ec = new ECParameterSpec(ecp.getCurve(), ecp.getG(), ecp.getN(), ecp.getH(), ecp.getSeed());
                keyGen = KeyPairGenerator.getInstance("EC", new BouncyCastleProvider());
                keyGen.initialize(ec);
            }

            // Both pairs are tagged ECDSA. skeyPair is passed first, so it becomes the encryption
            // subkey and nkeyPair the primary; expiry 0 is passed for both.
            PGPKeyPair skeyPair = new JcaPGPKeyPair(PublicKeyAlgorithmTags.ECDSA, keyGen.generateKeyPair(), new Date());
            PGPKeyPair nkeyPair = new JcaPGPKeyPair(PublicKeyAlgorithmTags.ECDSA, keyGen.generateKeyPair(), new Date());
            return createGenerator(skeyPair, nkeyPair, name, passphrase.toCharArray(), 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public ArrayList<PGPPublicKey> getMasterKeys() {
        // Collects the encryption key of each master ring in order; a ring without one contributes
        // a null element.
        ArrayList<PGPPublicKey> keys = new ArrayList<>();
        for (CCPGPKeyRing key : master) {
            keys.add(key.getEncryptionKey());
        }
        return keys;
    }

    /**
     * Decrypts the secret key with the passphrase; a wrong passphrase makes extractPrivateKey
     * throw, which is caught and turned into null. decryptData relies on that null to detect a bad
     * passphrase.
     */
    public PGPPrivateKey getPrivateKey(PGPSecretKey key, char[] pass) {
        PGPPrivateKey privateKey = null;
        if (key != null) {
            try {
                PBESecretKeyDecryptor decryptor = new BcPBESecretKeyDecryptorBuilder(new BcPGPDigestCalculatorProvider()).build(pass);
                privateKey = key.extractPrivateKey(decryptor);
                return privateKey;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Looks the key up by id in the given collection; an id not in it reaches getPrivateKey as
     * null and yields null.
     */
    public PGPPrivateKey getPrivateKey(PGPSecretKeyRingCollection pvt, long decryptionKey, char[] pass) {
        try {
            PGPSecretKey key = pvt.getSecretKey(decryptionKey);
            return getPrivateKey(key, pass);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public PGPSecretKey getSignatureKey(CCPGPKeyRing keyR) {
        // Returns the first signing-capable secret key that still carries private material; keys
        // whose private part is empty, such as stubs, are skipped. A ring without a secret part
        // gives null.
        if (keyR.hasSecret()) {
            Iterator<PGPSecretKey> secKIt = keyR.getSecret().getSecretKeys();
            while (secKIt.hasNext()) {
                PGPSecretKey key = secKIt.next();
                if (key.isSigningKey()) {
                    if (!key.isPrivateKeyEmpty()) {
                        return key;
                    }
                }
            }
        }
        return null;
    }

    /// This functions handles the given password that is provided by user
    /// - Parameters:
    ///   - password: password that is currently provided by the user
    ///   - keyr: The key to which the password belongs to
    ///   - force: `true` saves the password to the keychain, `false` only to the in-memory cache
    public void handlePassword(String password, CCPGPKeyRing keyr, boolean force) {
        // The same passphrase is stored under every secret key id of the ring, so lookups by a
        // subkey id succeed as well. force = true writes the keychain; otherwise only passCache
        // holds it until its 15-minute expiry.
        ArrayList<Long> keyIds = keyr.secretKeyIDs();
        if (force) {
            for (Long identifier : keyIds) {
                defaultKeychain.putString(PASS_KEY(identifier), password);
            }
        } else {
            for (Long identifier : keyIds) {
                passCache.setObject(password, "" + identifier);
            }
        }
    }

    /// Verifies whether there is a key with the given keyID
    ///
    /// - Parameter keyID: Keyid of the keypair
    /// - Returns: return Boolean of whether there is a matching key for the keyID
    public boolean hasKeyForKeyID(Long keyID) {
        // A null id gives false; otherwise any ring in keyRingCollections with that id counts.
        if (keyID == null) {
            return false;
        }
        return keyRingCollections.hasKey(keyID);
    }

    /// Check to determine if a passphrase is present for an encrypted email
    ///
    /// - warning: this will not prompt the user for the passphrase
    /// - parameter mid: The mid of the email to check
    /// - returns: `true` if a passphrase is present, `false` otherwise
    public boolean hasPassphraseForEncryptedMid(String mid) {
        // Reads the key id that decryptData stored for the mid with setKeyID; without that record
        // the answer is false.
        Long keyId = keyIDForMid(mid);
        if (keyId != null) {
            return hasPassphraseForKeyID(keyId);
        }
        return false;
    }

    /// Check to determine if a passphrase is present for a key ID.
    ///
    /// - note: This will also check the equivalent private key if a public key is provided
    /// - returns: `true` if a passphrase is present, `false` otherwise
    public boolean hasPassphraseForKeyID(long keyID) {
        // Checks the keychain for the id first. If missing, it finds the secret ring containing
        // the id and switches to that ring's primary key id for a second keychain check, and the
        // passCache check then uses the switched id. Example: subkey S in a ring with primary P
        // and only P cached in memory gives true; only S cached gives false.
        String passphrase = defaultKeychain.getString(PASS_KEY(keyID));
        if (passphrase == null) {
            PGPSecretKeyRing ringDBSec = privateKeyForIdentifier(keyID);
            boolean found = false;
            if (ringDBSec != null) {
                keyID = ringDBSec.getSecretKey().getKeyID();
                passphrase = defaultKeychain.getString(PASS_KEY(keyID));
                if (passphrase != null) found = true;
            }
            if (passphrase == null) {
                if (passCache.objectForKey("" + keyID) != null) {
                    return true;
                }
            }
            return found;
        } else return true;
    }

    /// Check to determine if a passphrase is present for a key
    ///
    /// - warning: this will only check the keychain, not the in-memory cache
    /// - returns: `true` if a passphrase is present, `false` otherwise
    public boolean hasPasswordForKey(CCPGPKeyRing keyR) {
        // Checks the keychain only, for any secret key id of the ring; a passphrase held only in
        // passCache does not count.
        if (!keyR.hasSecret()) return false;
        else {
            ArrayList<Long> keyIds = keyR.secretKeyIDs();
            for (Long idf : keyIds) {
                if (hasPasswordForKeyIdentifier(idf)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Package-private keychain-only check used by hasPasswordForKey.
     */
    boolean hasPasswordForKeyIdentifier(Long keyIdentifier) {
        return (defaultKeychain.getString(PASS_KEY(keyIdentifier)) != null);
    }

    /// Check to determine if a public key is present for a mailbox
    ///
    /// - warning: this will only check those keys which are contained in storage
    /// - parameter senderEmail: The mailbox to check
    /// - returns: `true` if a public key is present, `false` otherwise
    public boolean hasPublicKeyForSender(String senderEmail) {
        // Requires an encryption-capable ring that keyForMailbox accepts, meaning not expired and
        // not revoked.
        return keyForMailbox(senderEmail, KEY_TYPE_ENCRYPTION_KEY) != null;
    }

    /**
     * Checks whether there is a key that can be used to send data to every given email.
     * When automatic search is active, a search is started for each valid email without a key.
     *
     * @param emails  Emails ids to search for.
     * @param success Returns success value
     * @return Returns whether all keys were found
     */
    public boolean hasPublicKeyForSenders(ArrayList<String> emails, CCPGPSearchForUserCompletionBlock success) {
        // An empty list returns false. For each address without a key, when automatic search is
        // on, a key server search starts for valid addresses; those searches run in the
        // background, so the return value reflects only the keys present now, and success can be
        // called once per search that actually starts.
        if (emails.isEmpty()) return false;

        pgpState();
        boolean allFound = true;
        for (String eml : emails) {
            boolean found = hasPublicKeyForSender(eml);
            allFound &= found;
            if (shouldSearchAutomatically()) {
                if (!found && CanaryCoreUtilitiesManager.kUtils().isEmailValid(eml)) {
                    searchForUser(eml, success);
                }
            }
        }

        return allFound;
    }

    /// Check to determine if a secret key is present for a mailbox
    ///
    /// - warning: this will only check if a secret key is contained in storage
    /// - parameter senderEmail: The mailbox to check
    /// - returns: `true` if a secret key is present, `false` otherwise
    public boolean hasSecretKeyForSender(String senderEmail) {
        // Same lookup as hasPublicKeyForSender but requiring a secret part.
        return keyForMailbox(senderEmail, KEY_TYPE_SECRET_KEY) != null;
    }

    // This function will return all identifiers that is used by this Mailbox
    // - Parameters:
    //   - mailbox: mailbox for which we are trying to get keyRings
    //   - keyType: the type of key we are looking for
    // - Returns: Set of identifiers for the given keyType
    public Set<Long> identifiersForMailbox(String mailbox, int keyType) {
        // Collects candidate ids from three sources into one set: the explicit mailbox binding,
        // the domain binding, and a search of all rings for the lowercase address. Binding ids are
        // kept only if keyForIdentifier accepts them for keyType. A null mailbox returns null,
        // which callers treat as no key.
        if (mailbox == null) {
            return null;
        }
        String mb = mailbox.toLowerCase();
        Set<Long> keyIds = new HashSet<>();
        /// Key will be null if there is no such mailbox we have
        if (mailboxToKeyIdMap.containsKey(mb)) {
            // Binding values are decimal strings, so they are parsed back to Long before lookup.
            Long potential = Long.parseLong(mailboxToKeyIdMap.get(mb));
            CCPGPKeyRing keyRing = keyForIdentifier(potential, keyType);

            if (keyRing != null) {
                keyIds.add(potential);
            }
        }
        /// check domains for mailbox
        String[] parts = mb.split("@");
        // Only an address with exactly one "@" yields a domain; "a@b@c" splits into three parts
        // and skips the domain check.
        if (parts.length == 2) {
            String domain = parts[1].toLowerCase();
            if (domainToKeyIdMap.containsKey(domain)) {
                Long keyid = Long.parseLong(domainToKeyIdMap.get(domain));
                CCPGPKeyRing keyRing = keyForIdentifier(keyid, keyType);
                if (keyRing != null) {
                    keyIds.add(keyid);
                }
            }
        }
        /// search for Keys manually in the list of all the keys
        Iterator allKeys = keyRingCollections.getKeyRingsForTerm(mb).iterator();
        while (allKeys.hasNext()) {
            CCPGPKeyRing temp = (CCPGPKeyRing) allKeys.next();
            if (temp.hasPublic() || temp.hasSecret()) {
                if ((keyType == KEY_TYPE_SECRET_KEY) && temp.hasSecret()) {
                    keyIds.add(temp.getKeyId());
                } else if ((keyType == KEY_TYPE_PUBLIC_KEY) && temp.hasPublic()) {
                    keyIds.add(temp.getKeyId());
                } else if (keyType == KEY_TYPE_ENCRYPTION_KEY && temp.getEncryptionKey() != null) {
                    keyIds.add(temp.getKeyId());
                }
            }
        }
        return keyIds;
    }

    /// Imports keys
    /// - parameter keys: An array of keys to import
    /// - returns: Integer representing the number of keys that were not present before
    public int importKeys(ArrayList<CCPGPKeyRing> keys) {
        // Counts input rings not already present by CCPGPKeyRing equality, so duplicates in the
        // input count once. Rings returned by keyRingCollections.importKeys are persisted with
        // exportKey, and validateKeyMaps then clears mids that were waiting on newly available
        // secret keys.
        Set<CCPGPKeyRing> modified = new HashSet<>();
        Set<CCPGPKeyRing> final_keys = new HashSet<>(allKeys());
        for (CCPGPKeyRing keyR : keys) {
            if (!final_keys.contains(keyR)) {
                modified.add(keyR);
            }
        }
        int i = 0;
        for (CCPGPKeyRing keyR : keyRingCollections.importKeys(keys)) {
            exportKey(keyR);
            CCLog.d("[PGP]", "importKeys: Count - " + i);
            i++;
        }
        validateKeyMaps();
        return modified.size();
    }

    ArrayList<CCPGPKeyRing> importKeysFromFile(String filename) {
        // filename is appended to the support path with no separator, so it must carry its own
        // leading one. The file is read with a single read call into a buffer of the file's length
        // and parsed with keysFromData; any failure returns null.
        File file_data = new File(CCFileManager.getApplicationSupportPath() + filename);
        byte[] file_bytes = new byte[(int) file_data.length()];
        try {
            FileInputStream fileInput_stream = new FileInputStream(file_data);
            try {
                fileInput_stream.read(file_bytes);
                String file_string = new String(file_bytes);
                ArrayList<CCPGPKeyRing> importedKeys = keysFromData(file_string.getBytes());
                return importedKeys;
            } finally {
                fileInput_stream.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public void initialize() {
        // Opens the three stores and the "defaults" keychain; cleanup calls this again after
        // closing the stores.
        db = KeyValueDB.dbWithName("encrypted.ldb");
        defaultKeychain = new CCKeyChain("defaults");
        keyIdToMailboxDB = KeyValueDB.dbWithName("pgp.mailbox");
        keyIdToDomainDB = KeyValueDB.dbWithName("pgp.domain");
    }

    /// Check if a domain is associated with any keyID
    ///
    /// - returns: `true` if a key has been set for the domain, `false` otherwise
    public boolean isDomainSetForAKeyID(String domain) {
        // Lowercases the domain before lookup, matching how saveDomain stores it.
        String temp = domainToKeyIdMap.get(domain.toLowerCase());
        return temp != null;
    }

    /// Determines if a domain is associated with a given key ID
    ///
    /// - parameter: domain - the domain to use in determination
    /// - parameter keyID - the key ID to use in the determination
    /// - returns: `true` if the domain is associated with the key ID, otherwise returns `false`
    public boolean isDomainSetForKeyID(String domain, Long keyID) {
        // Compares against the stored decimal string, so key id 42 matches only the value "42".
        String domainTempKeyId = domainToKeyIdMap.get(domain.toLowerCase());
        if (domainTempKeyId == null)
            return false;

        return domainTempKeyId.equals("" + keyID);
    }

    /// Determine if a mailbox exists for any key ID
    ///
    /// - returns: `true` if a key exists for the mailbox
    public boolean isMailboxSetForAKeyID(String mailbox) {
        // Lowercases the mailbox first, matching how saveMailBox stores it.
        String mailBoxNormalized = mailbox.toLowerCase();
        String mailboxTempKeyId = mailboxToKeyIdMap.get(mailBoxNormalized);
        return mailboxTempKeyId != null;
    }

    /// Determine if a mailbox is assigned to a given key
    ///
    /// - parameter: mailbox - the mailbox to use in determination
    /// - parameter keyID - the key ID
    /// - returns: `true` if the mailbox is assigned to the key ID
    public boolean isMailboxSetForKeyID(String mailbox, Long keyId) {
        // Same decimal-string comparison as isDomainSetForKeyID.
        String mailboxTempKeyId = mailboxToKeyIdMap.get(mailbox.toLowerCase());
        if (mailboxTempKeyId == null) {
            return false;
        }

        return mailboxTempKeyId.equals("" + keyId);
    }

    public boolean isMidValid(String mid) {
        // A missing entry reads as null, which Boolean.TRUE.equals turns into false.
        Boolean rez = (Boolean) db.getObject(VALID_KEY(mid));
        return Boolean.TRUE.equals(rez);
    }

    public boolean isPGPAutomatic() {
        // Mode 2 of state(); state() is 0 whenever encryption is locked, so a locked feature is
        // never automatic.
        return state() == 2;
    }

    public boolean isPGPManual() {
        // Mode 1, also the default when the preference has never been written and the feature is
        // unlocked.
        return state() == 1;
    }

    public boolean isPGPNotSetup() {
        // Mode 0, stored explicitly or forced by a locked feature.
        return (state() == 0);
    }

    /**
     * Returns the ring only when it satisfies type: a public or secret part for the first two
     * selectors, a non-null encryption key for KEY_TYPE_ENCRYPTION_KEY, and any ring for
     * KEY_TYPE_ANY_KEY; a null id or an unknown id returns null.
     */
    public CCPGPKeyRing keyForIdentifier(Long keyIdentifier, int type) {
        if (keyIdentifier == null) {
            return null;
        }

        CCPGPKeyRing keyR = keyRingCollections.getKey(keyIdentifier);

        if ((keyR != null)
                && ((type == KEY_TYPE_PUBLIC_KEY && keyR.hasPublic()) ||
                (type == KEY_TYPE_SECRET_KEY && keyR.hasSecret()) ||
                ((type == KEY_TYPE_ENCRYPTION_KEY) && (keyR.getEncryptionKey() != null)) ||
                (KEY_TYPE_ANY_KEY == type))) {
            return keyR;
        }
        return null;
    }

    /// Method that gets key for the mailbox of the given type of key
    /// - Parameters:
    ///   - mailbox: mailbox we are trying to get key for
    ///   - keyType: type of Key we are trying to get, look at CanaryCorePGPManager types for keys
    /// - Returns: A key for the mailbox of the given type that is neither expired nor revoked

    public CCPGPKeyRing keyForMailbox(String mailbox, int keyType) {
        // Returns the first candidate whose ring has no expiration date or one after now, and is
        // not revoked. Candidates come from a HashSet, so when several qualify the choice follows
        // hash order, not binding priority.
        Set<Long> keyIdentifiers = identifiersForMailbox(mailbox, keyType);
        if (keyIdentifiers == null) return null;

        if (!keyIdentifiers.isEmpty()) {
            for (long keyIdentifier : keyIdentifiers) {
                CCPGPKeyRing keyR = keyForIdentifier(keyIdentifier, keyType);
                if ((keyR != null) && ((keyR.expirationDate() == null) || (keyR.expirationDate().after(new Date()))) && (!keyR.isRevoked())) {
                    return keyR;
                }
            }
        }

        return null;
    }

    /// Returns identifier for the key which was used for encrypting the passed email
    ///
    /// - Parameter mid: mid for the mail we want to get the key identifier for
    /// - Returns: return the keyId for the key, that was used for encrypting the corresponding mail, else return nil
    public Long keyIDForMid(String mid) {
        // The db key is the bare mid, unlike DATA_KEY and VALID_KEY entries in the same store.
        if (mid == null) {
            return null;
        }
        return (Long) db.getObject(mid);
    }

    /**
     * Returns the identifiers of the public keys the given data was encrypted for.
     *
     * @param data Data that was encrypted using PGP keys.
     * @return The key identifiers, or null if the data holds no encrypted data list.
     */
    public ArrayList<Long> keyIDsForEncryptedData(byte[] data) {
        // Returns only public-key recipient ids; an encrypted list with none gives an empty list,
        // while data without an encrypted list or unreadable data gives null. decryptData treats
        // both cases as missing key information.
        try {
            ArrayList<Long> keyIdentifiers = new ArrayList<>();
            Iterator<PGPEncryptedData> encryptedObjects = getEncryptedObjects(data);

            if (encryptedObjects != null) {
                while (encryptedObjects.hasNext()) {
                    PGPEncryptedData ob = encryptedObjects.next();
                    if (ob instanceof PGPPublicKeyEncryptedData) {
                        PGPPublicKeyEncryptedData pbe = (PGPPublicKeyEncryptedData) ob;
                        keyIdentifiers.add(pbe.getKeyID());
                    }
                }
                return keyIdentifiers;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /// Method that gets the encryption keys for the mailboxes
    /// - Parameter mailboxes: mailboxes we are trying to get keys for
    /// - Returns: Keys for the mailboxes
    public Set<CCPGPKeyRing> keysForMailboxes(ArrayList<String> mailboxes) {
        // At most one encryption ring per mailbox; a ring serving several mailboxes appears once
        // because the result is a set.
        HashSet<CCPGPKeyRing> keyRings = new HashSet<>();
        for (String mailbox : mailboxes) {
            CCNullSafety.putSet(keyRings, keyForMailbox(mailbox, KEY_TYPE_ENCRYPTION_KEY));
        }
        return keyRings;
    }

    /// Parse Keyring objects from the data
    ///
    /// - parameter keyData: The data that may or may not be armored
    /// - returns: An array of the public and secret key rings present in the data.
    public ArrayList<CCPGPKeyRing> keysFromData(byte[] keyData) {
        // Splits the data into armored blocks, or keeps unarmored data as one block, and wraps
        // every public or secret key ring found in each block; other packet types are ignored. A
        // block that fails midway keeps the rings read before the failure. Null or empty input
        // gives an empty list.
        ArrayList<byte[]> keyBlocks = separateArmoredBlocks(keyData);
        ArrayList<CCPGPKeyRing> tempKeys = new ArrayList<>();
        if (keyBlocks == null)
            return new ArrayList<>();
        for (byte[] block : keyBlocks) {
            try {
                InputStream stream = PGPUtil.getDecoderStream(new ByteArrayInputStream(block));
                PGPObjectFactory pgpFact = new PGPObjectFactory(stream, new BcKeyFingerprintCalculator());
                Object object = pgpFact.nextObject();
                while (object != null) {
                    if (object instanceof PGPPublicKeyRing) {
                        PGPPublicKeyRing pgpPub = (PGPPublicKeyRing) object;
                        tempKeys.add(new CCPGPKeyRing(pgpPub));
                    } else if (object instanceof PGPSecretKeyRing) {
                        PGPSecretKeyRing pgpPriv = (PGPSecretKeyRing) object;
                        tempKeys.add(new CCPGPKeyRing(pgpPriv));
                    }
                    object = pgpFact.nextObject();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return tempKeys;
    }

    /**
     * Same load as migrateKeys, but it also sets canNotifyRenderer and rebuilds master keys on the
     * main thread, since updateMasterKeys edits the unsynchronized master list.
     */
    void loadKeys() {
        ConcurrentHashMap ringsHashMap = (ConcurrentHashMap) CCRealm.kRealm().fetchAllKeys();
        Enumeration keyId = ringsHashMap.keys();
        while (keyId.hasMoreElements()) {
            String keyIdf = (String) keyId.nextElement();
            byte[] data = (byte[]) ringsHashMap.get(keyIdf);

            if (data == null) {
                continue;
            }
            ArrayList<CCPGPKeyRing> keyRings = keysFromData(data);
            keyRingCollections.importKeys(keyRings);
        }
        validateKeyMaps();
        canNotifyRenderer = true;
        Executor.executeOnMainThread(() -> {
            updateMasterKeys();
        });
    }

    /**
     * Returns the live set stored for the key id, edited in place by saveMailBox and
     * removeMailbox; a null or unknown id gives a new empty set.
     */
    public Set<String> mailboxesForKeyID(Long keyId) {
        if (keyId == null) {
            return new HashSet<String>();
        } else {
            Set<String> mails = keyIdToMailboxMap.get("" + keyId);
            if (mails != null) {
                return mails;
            }
        }
        return new HashSet<String>();
    }

    /**
     * Loads all the keys stored in the realm into the key ring collections.
     */
    public void migrateKeys() {
        // Parses each stored realm entry on its own and imports the rings into keyRingCollections;
        // a ring stored under both its "_1" and "_2" identifiers is parsed from each entry.
        // validateKeyMaps then clears mid entries whose secret key is now loaded.
        Map allKeys = CCRealm.kRealm().fetchAllKeys();
        Set set = allKeys.keySet();
        for (Object keyIdentifier : set) {
            String keyIdentifierString = (String) keyIdentifier;
            byte[] data = (byte[]) allKeys.get(keyIdentifierString);
            if (data == null) {
                continue;
            }
            ArrayList<CCPGPKeyRing> migratedKeys = keysFromData(data);
            keyRingCollections.importKeys(migratedKeys);
        }
        validateKeyMaps();
    }

    //Method determines that if it needs to prompt for key management
    public boolean needsToPromptForPGP() {
        // True as soon as the management preference has been written by any path, including
        // notifyAppUpdated and setState.
        return CanaryCorePreferencesManager.kPreferences().doesKeyExist(CanaryCorePreferencesManager.KEY_PREFS_PGP_MANAGEMENT);
    }

    public void negotiateForSession(CCSession section) {
        // Queues a sync task only for a session that is opted in and not already syncing, so
        // repeated calls do not stack tasks while one is running.
        if ((section != null) && (section.pgpState) && (!section.pgpSyncing)) {
            CCSessionSyncPGPTask task = new CCSessionSyncPGPTask(section);
            queue.queueTask(task, null);
        }
    }

    public void notifyAppUpdated() {
        // Writes manual mode (1) only when no preference exists yet, leaving a user's choice
        // untouched.
        if (!CanaryCorePreferencesManager.kPreferences()
                .doesKeyExist(CanaryCorePreferencesManager.KEY_PREFS_PGP_MANAGEMENT))
            CanaryCorePreferencesManager.kPreferences()
                    .setInteger(CanaryCorePreferencesManager.KEY_PREFS_PGP_MANAGEMENT, 1);
    }

    /**
     * Shows the passphrase window and blocks until it answers: the one-permit semaphore is taken
     * first, so the second acquire waits until the dialog callback releases it. A cancel still
     * releases and returns null, as does an id without a secret ring or an interrupted wait.
     */
    public String passwordFromPrompt(Long keyIdentifier) {
        final AtomicReference<String> value = new AtomicReference<>();
        try {
            PGPSecretKeyRing secRing = keyRingCollections.getSecretKeyRing(keyIdentifier);
            if (secRing == null) return null;
            Semaphore sem = new Semaphore(1);
            sem.acquire();
            CanaryCoreAlertDialogManager.kDialog().showPGPPasswordWindowForIdentifier(secRing, (passPhrase) -> {
                if (passPhrase != null) {
                    value.set(passPhrase);
                }
                sem.release();
            }, false);
            sem.acquire();
            if (value.get() != null) return value.get();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public void pgpPreferenceUpdated() {
        // setState always writes the preference, so after it this branch calls setupAutoPGP, which
        // subscribes accounts only in mode 2; the else branch runs only when the preference is
        // absent.
        if (CanaryCorePreferencesManager.kPreferences().doesKeyExist(CanaryCorePreferencesManager.KEY_PREFS_PGP_MANAGEMENT)) {
            setupAutoPGP();
            CanaryCoreEventsManager.kEvents()
                    .record(CanaryCoreEventsManager.kFeatureEventAutoPGP);
        } else {
            unsetupAutoPGP();
            CanaryCoreEventsManager.kEvents()
                    .record(CanaryCoreEventsManager.kFeatureEventManualPGP);
        }
        updateProperty();
    }

    public int pgpState() {
        // Public accessor for state(), including the 0 returned when encryption is locked.
        return state();
    }

    /**
     * Rebuilds both domain maps from realm; key ids are decimal strings, and values are copied
     * into a HashSet so later in-place edits never touch realm's lists. If two ids list the same
     * domain, the one visited last owns it in domainToKeyIdMap.
     */
    public void prewarmDomains() {
        CCRealm.kRealm().fetchAllKeyDomains().forEach((key, values) -> {
            keyIdToDomainMap.put(key, new HashSet<>(values));
            for (String value : values) {
                domainToKeyIdMap.put(value, key);
            }
        });
    }

    /**
     * Mailbox counterpart of prewarmDomains with the same copy and last-owner rule.
     */
    public void prewarmMailboxes() {
        CCRealm.kRealm().fetchAllKeyMailboxes().forEach((key, values) -> {
            keyIdToMailboxMap.put(key, new HashSet<>(values));
            for (String value : values) {
                mailboxToKeyIdMap.put(value, key);
            }
        });
    }

    /**
     * Finds the secret ring that contains the id, which may be a subkey id.
     */
    public PGPSecretKeyRing privateKeyForIdentifier(long id) {
        return keyRingCollections.getSecretKeyRing(id);
    }

    /**
     * Deletes each ring's stored public and secret entries by identifier, then removes the rings
     * from keyRingCollections; realm changes are not flushed here.
     */
    public void purgeKeys(ArrayList<CCPGPKeyRing> keys) {
        for (CCPGPKeyRing key : keys) {
            if (key.hasPublic()) {
                CCRealm.kRealm().deleteKeyWithIdentifier(KEYID("" + key.getKeyId(), "2"));
            }
            if (key.hasSecret()) {
                CCRealm.kRealm().deleteKeyWithIdentifier(KEYID("" + key.getKeyId(), "1"));
            }
        }
        keyRingCollections.remove(keys);
    }

    /**
     * Ids are parsed as decimal longs, and empty or non-numeric ones are skipped; lookup requires
     * a public part. Realm changes are flushed after the purge.
     */
    public void purgeKeysForIds(ArrayList<String> keyIds) {
        ArrayList<CCPGPKeyRing> keys = new ArrayList<>();
        for (String keyId : keyIds) {
            if (keyId == null || keyId.isEmpty()) continue;
            try {
                CCPGPKeyRing key = keyForIdentifier(Long.valueOf(Long.parseLong(keyId)), KEY_TYPE_PUBLIC_KEY);
                keys.add(key);
            } catch (NumberFormatException nfe) {
                CCLog.d("[PGP]", "Invalid keyId: " + keyId);
            }
        }
        purgeKeys(keys);
        CCRealm.kRealm().synchronizePGPChangesSync();
    }

    public String quickPasswordForKeyId(Long keyId) {
        // Keychain only: no passCache lookup and no prompt.
        return defaultKeychain.getString(PASS_KEY(keyId));
    }

    public void removeDataForMid(String mid) {
        if (mid == null) {
            return;
        }
        // Removes the cached message bytes and the recorded error; the mid's key id and validation
        // flag stay in db.
        db.delObject(DATA_KEY(mid));
        midErrorMap.remove(mid);
    }

    /// Removes a domain from a key ID.
    ///
    /// - parameter domain: The domain to remove
    /// - parameter keyID: The key ID to remove the domain from
    public void removeDomain(String domain, Long keyID) {
        // Returns early unless the lowercase domain is bound to this key. Under the manager lock
        // it edits the live set, drops the reverse entry, writes the set to keyIdToDomainDB and
        // replaces the realm list by deleting then re-saving it.
        if ((domain == null) || (keyID == null)) {
            return;
        }
        String dat = domain.toLowerCase();
        if (!domainsForKeyID(keyID).contains(dat)) {
            return;
        }
        synchronized (this) {
            domain = dat;
            Set<String> domains = domainsForKeyID(keyID);
            domains.remove(domain);
            domainToKeyIdMap.remove(domain);
            keyIdToDomainMap.put("" + keyID, domains);
            keyIdToDomainDB.setObject("" + keyID, domains);
            CCRealm.kRealm().deleteKeyDomainsWithIdentifier("" + keyID);
            CCRealm.kRealm().savePGPKeyDomainsWithIdentifier("" + keyID, new ArrayList<>(domains));
        }
    }

    /**
     * Removes the stored key ID of the message.
     *
     * @param mid Message ID
     */
    public void removeKeyForMid(String mid) {
        // Deletes the bare-mid entry written by setKeyID, nothing else.
        if (mid == null) {
            return;
        }
        db.delObject(mid);
    }

    /**
     * Remove an association from the mailbox to the key ID
     *
     * @param mail   mailbox to remove
     * @param keyIdf key ID to remove the mailbox from
     */
    public void removeMailbox(String mail, Long keyIdf) {
        // Mailbox counterpart of removeDomain with the same early return, lock and three writes.
        if ((mail == null) || (keyIdf == null)) {
            return;
        }
        String dat = mail.toLowerCase();
        if (!mailboxesForKeyID(keyIdf).contains(dat)) {
            return;
        }
        synchronized (this) {
            mail = dat;

            Set<String> mails = mailboxesForKeyID(keyIdf);
            mails.remove(mail);
            mailboxToKeyIdMap.remove(mail);
            keyIdToMailboxMap.put(("" + keyIdf), mails);
            keyIdToMailboxDB.setObject("" + keyIdf, mails);
            CCRealm.kRealm().deleteKeyMailboxesWithIdentifier("" + keyIdf);
            CCRealm.kRealm().savePGPKeyMailboxesWithIdentifier("" + keyIdf, new ArrayList<>(mails));
        }
    }

    /**
     * Works on the public key alone, so no passphrase is requested; the updated ring is persisted
     * and then offered for upload.
     */
    public void removeUserId(String name, CCPGPKeyRing key, CCPGPCompletionBlock completion) {
        PGPPublicKey nKey = BouncyCastlePGP.removeUserId(name, key.getPublicKey());
        key.replaceUpdatedKey(nKey);
        exportKey(key);
        Executor.executeOnMainThread(() -> uploadKeyHelper(key, CCLocalizationManager.STR(LocalStrings.Key_updated_successfully), CCLocalizationManager.STR(LocalStrings.Would_you_like_to_upload_the_updated_public_key_n_n_Alternatively_you_could_inform_your_contacts_privately), completion));
    }


    /// Generates the revocation data of a key with the password of the key and saves it to a URL.
    ///
    /// Utilities manager is used for saving data to the disk
    /// - Parameters:
    ///   - key: Key to revoke
    ///   - fileURL: URL for the file you want to save signed revokation key
    public void revokeKey(CCPGPKeyRing key, URL fileURL) {
        // Fetches the passphrase, prompting if needed, asks BouncyCastlePGP for revocation data
        // and writes it to the URL's path; the ring itself is not changed. On failure only an
        // alert is shown, and there is no completion.
        Long keyId = key.getKeyId();
        passwordForKeyIdentifier(keyId, true, (error, password, counter) -> {
            if (error == null) {
                byte[] revokationData = BouncyCastlePGP.getRevokeData(key, password);
                String filePath = fileURL.getPath();
                CanaryCoreUtilitiesManager.kUtils().writeData(revokationData, filePath);
            } else {
                Executor.executeOnMainThread(() -> {
                    CanaryCoreAlertDialogManager.kDialog().showAlertWithTitle(CCLocalizationManager.STR(LocalStrings.Error), CCLocalizationManager.STR(LocalStrings.Could_not_generate_revokation_certificate), () -> {

                    });
                });
            }
        });
    }

    public void revokeKey(CCPGPKeyRing key, CCPGPCompletionBlock completion) {
        // Shows a confirmation on the main thread. Continue runs revokeKeyHelper on a background
        // executor, since its passphrase prompt blocks the calling thread; Cancel calls completion
        // directly.
        ArrayList<CCAlertAction> revokeKeyAlertActions = CCNullSafety.newList(new CCAlertAction[]{CCAlertAction.actionWithTitle(CCLocalizationManager.STR(LocalStrings.Continue), () -> ParallelExecutor.kAsync().executeAsync(() -> revokeKeyHelper(key, completion))), CCAlertAction.actionWithTitle(CCLocalizationManager.STR(LocalStrings.Cancel), () -> completion.call())});
        Executor.executeOnMainThread(() -> CanaryCoreAlertDialogManager.kDialog().showAlertWithTitle(CCLocalizationManager.STR(LocalStrings.Are_you_sure), CCLocalizationManager.STR(LocalStrings.You_are_about_to_revoke) + "\n\n" + key.getSpacedKeyID() + "\n\n" + CCLocalizationManager.STR(LocalStrings.Once_revoked_this_key_cannot_be_used_to_sign_new_outgoing_emails_and_new_incoming_emails_cannot_be_decrypted_using_it_But_it_can_still_be_used_to_decrypt_old_emails), revokeKeyAlertActions));
    }

    void revokeKeyHelper(CCPGPKeyRing key, CCPGPCompletionBlock completion) {
        // Adds a revocation certification to the public key, replaces the ring's key, persists it
        // and offers the upload; on failure the completion is called after queueing the error
        // alert.
        Long keyId = key.getKeyId();
        passwordForKeyIdentifier(keyId, true, (error, password, counter) -> {
            if (error == null) {
                PGPSignature revokeSignature = BouncyCastlePGP.getRevokeSignature(key, password);
                PGPPublicKey pKey = key.getPublicKey();
                pKey = PGPPublicKey.addCertification(pKey, revokeSignature);
                key.replaceRevokedKey(pKey);
                exportKey(key);
                Executor.executeOnMainThread(() -> uploadKeyHelper(key, CCLocalizationManager.STR(LocalStrings.Key_revoked_successfully), CCLocalizationManager.STR(LocalStrings.Would_you_like_to_upload_the_revoked_public_key_n_n_Alternatively_you_could_inform_your_contacts_privately), completion));
            } else {
                Executor.executeOnMainThread(() -> CanaryCoreAlertDialogManager.kDialog().showAlertWithTitle(CCLocalizationManager.STR(LocalStrings.Error), CCLocalizationManager.STR(LocalStrings.Could_not_revoke_key), () -> {
                }));
                completion.call();
            }
        });
    }

    /**
     * Saves the data of the message to the database.
     *
     * @param data data to save
     * @param mid  Message ID
     */
    public void saveData(byte[] data, String mid) {
        // Both arguments must be non-null or nothing is stored; data goes under DATA_KEY(mid).
        if ((mid == null) || (data == null)) {
            return;
        }
        db.setObject(DATA_KEY(mid), data);
    }

    /// Save the domain to the key ID
    ///
    /// - Parameters:
    ///   - domain: Domain to save
    ///   - keyID: The key ID to save
    ///   - askUser - should we request permission from the user when overwriting existing domain
    ///   - completion - the completion callback for the save operation
    public void saveDomain(String domain, Long keyID, boolean askUser, DomainOrMailboxSaveCompletionBlock completion) {
        // Null arguments or a domain already bound to this key report false with nothing written.
        // Otherwise the binding is written at once, or after the user agrees when askUser is set
        // and another key owns the domain.
        if ((domain == null) || (keyID == null)) {
            completion.call(false);
            return;
        }

        String dat = domain.toLowerCase();
        if (domainsForKeyID(keyID).contains(dat)) {
            completion.call(false);
            return;
        }

        // Perform an overwrite of the domain
        WeakReference reference = new WeakReference(this);
        // Inside the block, any previous owner is unbound first through removeDomain, which locks
        // the same manager instance again; Java monitors are reentrant, so the nested lock does
        // not deadlock. The live set then gains the domain and is written to both maps,
        // keyIdToDomainDB and realm.
        OverWriteBlock overWriteBlock = () -> {
            synchronized ((CanaryCorePGPManager) reference.get()) {
                String oldKeyId = domainToKeyIdMap.get(dat);
                if (oldKeyId != null) {
                    removeDomain(dat, Long.parseLong(oldKeyId));
                }
                Set<String> domains = domainsForKeyID(keyID);
                if (domains == null) {
                    domains = new HashSet<>();
                }
                domains.add(dat);

                keyIdToDomainMap.put(("" + keyID), domains);
                domainToKeyIdMap.put(dat, ("" + keyID));

                keyIdToDomainDB.setObject("" + keyID, domains);

                CCRealm.kRealm().savePGPKeyDomainsWithIdentifier("" + keyID, new ArrayList<>(domains));
            }
        };

        // Execute the working block immediately or on completion of the compeltion block
        if (isDomainSetForAKeyID(dat) && askUser) {
            OverWriteCompletionBlock overwriteBlock = (perform) -> {
                // Just perform a simple overwrite of the domain to keyID binding
                if (perform) {
                    overWriteBlock.call();
                    completion.call(true);
                } else {
                    completion.call(false);
                }
            };
            showAlertForDomain(dat, overwriteBlock);
        } else {
            overWriteBlock.call();
            completion.call(true);
        }
    }

    /// Save the mailbox to the key ID. Confirm wiht the alert in case if the mailbox is present
    ///
    /// - Parameters:
    ///   - mailbox: Mailbox to save
    ///   - keyID: The key ID to save
    ///   - completion - the completion callback for the save operation
    public void saveMailBox(String mailbox, Long keyID, DomainOrMailboxSaveCompletionBlock completion) {
        // Defaults askUser to true, so an existing binding to another key is replaced only after
        // confirmation.
        saveMailBox(mailbox, keyID, true, completion);
    }

    /// Save the mailbox to the key ID
    ///
    /// - Parameters:
    ///   - mailbox: Mailbox to save
    ///   - keyID: The key ID to save
    ///   - askUser - should we request permission from the user when overwriting existing mailbox
    ///   - completion - the completion callback for the save operation
    public void saveMailBox(String mailbox, Long keyID, boolean askUser, DomainOrMailboxSaveCompletionBlock completion) {
        // Mirrors saveDomain for mailboxes, with the same null and already-bound early returns and
        // the same reentrant locking through removeMailbox.
        if ((mailbox == null) || (keyID == null)) {
            completion.call(false);
            return;
        }
        String dat = mailbox.toLowerCase();
        if (mailboxesForKeyID(keyID).contains(dat)) {
            completion.call(false);
            return;
        }

        WeakReference reference = new WeakReference<>(this);
        OverWriteBlock overWriteBlock = () -> {
            synchronized ((CanaryCorePGPManager) reference.get()) {
                String oldKeyId = mailboxToKeyIdMap.get(dat);
                if (oldKeyId != null) {
                    removeMailbox(dat, Long.parseLong(oldKeyId));
                }
                Set<String> mails = mailboxesForKeyID(keyID);
                if (mails == null) {
                    mails = new HashSet<>();
                }
                mails.add(dat);
                keyIdToMailboxMap.put(("" + keyID), mails);
                mailboxToKeyIdMap.put(dat, ("" + keyID));

                keyIdToMailboxDB.setObject("" + keyID, mails);

                CCRealm.kRealm().savePGPKeyMailboxesWithIdentifier("" + keyID, new ArrayList<>(mails));
            }
        };


        // Confirmation is needed only when another key owns the mailbox and askUser is set;
        // completion(true) follows only a performed write.
        if (isMailboxSetForAKeyID(dat) && askUser) {
            OverWriteCompletionBlock overwriteBlock = (perform) -> {
                // Just perform a simple overwrite of the mailbox to keyID binding
                if (perform) {
                    overWriteBlock.call();
                    completion.call(true);
                } else {
                    completion.call(false);
                }
            };
            showAlertForMailbox(dat, overwriteBlock);
        } else {
            overWriteBlock.call();
            completion.call(true);
        }
    }

    /// Searches for a user on the key servers.
    /// - Parameters:
    ///   - email: email to search for
    ///   - completion: return bool value if key is found.
    public void searchForUser(String email) {
        // Starts a key server search for the email without a completion.
        searchForUser(email, null);
    }

    public void searchForUser(String email, CCPGPSearchForUserCompletionBlock completion) {
        // An email with a result still inside fetchResults' 15-second window returns at once
        // without calling completion. Only successful results are cached, keyed by the email, and
        // completion receives whether the result was non-null.
        if (fetchResults.objectForKey(email) != null) {
            return;
        }
        CCPGPFetchTask task = new CCPGPFetchTask(email, true);
        queue.queueTask(task, (result, success, failure) -> {
            if (success) {
                fetchResults.setObject(result, email);
            }
            if (completion != null) {
                completion.call(result != null);
            }
        });
    }

    /// Seprates armored blocks present in the data into multiple blocks, each being a separated armored block.
    ///
    /// - parameter data: Data to separate
    /// - returns: An array of data segments, separated into blocks
    public ArrayList<byte[]> separateArmoredBlocks(byte[] data) {
        // Null or empty data gives null; unarmored data comes back as a single block. Armored text
        // is normalized to CRLF, then markers are paired in order of appearance: each match's
        // start is paired with the next match's end, whether BEGIN or END. Markers BEGIN, END,
        // BEGIN, END give two blocks; an unpaired final marker is logged and the complete blocks
        // are kept.
        if ((data == null) || (data.length == 0)) return null;
        if (containsArmoredData(data)) {
            String dataString = new String(data);
            String nonC = dataString.replace("\r\n", "\n");
            nonC = nonC.replace("\n", "\r\n");
            /// Collapse excessive blank lines
            if (nonC.contains("\r\n\r\n\r\n\r\n")) {
                nonC = nonC.replace("\r\n\r\n", "\r\n");
            }

            ArrayList<byte[]> blocks = new ArrayList<>();
            Pattern pattern = Pattern.compile("-----(BEGIN|END) (PGP)[A-Z ]*-----", Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(nonC);
            while (matcher.find()) {
                int startIndex = matcher.start();
                if (matcher.find()) {
                    int endIndex = matcher.end();
                    String block = nonC.substring(startIndex, endIndex);
                    byte[] blockBytes = block.getBytes();
                    blocks.add(blockBytes);
                } else {
                    CCLog.d("[PGP]", "Error reading separate parts from the data. Data may be corrupted");
                }
            }
            return blocks;
        } else {
            return CCNullSafety.newList(new byte[][]{data});
        }
    }

    /// same as above but only get the encrypted blocks
    ///
    /// - parameter data: Data to separate
    /// - returns: Only the encrypted data blocks, seprated into components
    public ArrayList<byte[]> separateArmoredEncryptedBlocks(byte[] data) {
        // Same pairing as separateArmoredBlocks but only for MESSAGE markers and without
        // collapsing blank lines; an odd number of markers returns an empty list, discarding
        // blocks already found. Unarmored data is returned whole.
        if ((data == null) || (data.length == 0)) return null;

        if (containsArmoredData(data)) {
            String dataString = new String(data);
            String nonC = dataString.replace("\r\n", "\n");
            nonC = nonC.replace("\n", "\r\n");

            ArrayList<byte[]> blocks = new ArrayList<>();
            Pattern pattern = Pattern.compile("-----(BEGIN|END) (PGP) (MESSAGE)-----", Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(nonC);
            while (matcher.find()) {
                int startIndex = matcher.start();
                if (matcher.find()) {
                    int endIndex = matcher.end();
                    String block = nonC.substring(startIndex, endIndex);
                    byte[] blockBytes = block.getBytes();
                    blocks.add(blockBytes);
                } else {
                    CCLog.d("[PGP]", "Error reading separate parts from the data. Data may be corrupted");
                    return CCNullSafety.newList(new byte[0][]);
                }
            }
            return blocks;
        }
        return CCNullSafety.newList(new byte[][]{data});
    }

    /**
     * This function separates message and signature from openPGP signed messages.  Separated data is
     * returned as a ConcurrentHashMap with message property being the actual message without header and
     * footers and signature property is the signature
     *
     * @param data Signed message
     * @return Separated message, or null if the message or the signature is missing
     */
    public ConcurrentHashMap<String, byte[]> separateArmoredSignatureBlocks(byte[] data) {
        // Cuts by marker offsets: the signature block includes its BEGIN and END lines, the
        // message is the text between the signed-message marker and the signature marker. Returns
        // null when either signature marker or the signed-message marker is missing.
        if ((data == null) || (data.length == 0)) return null;
        if (!containsArmoredData(data)) return null;
        String dataString = new String(data);
        ConcurrentHashMap<String, byte[]> separatedData = new ConcurrentHashMap<>();
        int messageBegin = dataString.indexOf("-----BEGIN PGP SIGNED MESSAGE-----");
        int signatureBegin = dataString.indexOf("-----BEGIN PGP SIGNATURE-----");
        int signatureEnd = dataString.indexOf("-----END PGP SIGNATURE-----");
        if (signatureEnd == -1 || signatureBegin == -1) return null;
        byte[] signatureBytes = dataString.substring(signatureBegin, signatureEnd + "-----END PGP SIGNATURE-----".length()).getBytes();
        separatedData.put("signature", signatureBytes);
        if (messageBegin == -1) return null;
        // Example: after the marker the text is "\r\nHash: SHA256\r\n\r\nhello\r\n"; the leading
        // CRLF goes, the Hash header through the first blank line goes, leaving "hello\r\n", and
        // the trailing loop gives "hello".
        String message = dataString.substring(messageBegin + "-----BEGIN PGP SIGNED MESSAGE-----".length(), signatureBegin);
        String nonC = message.replace("\r\n", "\n");
        nonC = nonC.replace("\n", "\r\n");
        message = nonC;
        // Strip off newlines before
        if (message.startsWith("\r\n")) {
            message = message.substring("\r\n".length());
            // Skip the Hash header and the blank line after it
            if (message.startsWith("Hash:")) {
                message = message.substring(message.indexOf("\r\n\r\n") + "\r\n\r\n".length());
            }
        }
        if (message.startsWith("\r\n")) {
            message = message.substring("\r\n".length());
        }
        // Strip off newlines after
        while (message.endsWith("\r\n")) {
            message = message.substring(0, message.length() - "\r\n".length());
        }

        byte[] mesageBytes = message.getBytes();
        separatedData.put("message", mesageBytes);
        return separatedData;
    }

    /**
     * Sets the key ID for the mailbox without asking the user.
     *
     * @param keyID   key ID to set
     * @param mailBox mailbox to set the key ID for
     */
    public void setDefaultKeyID(Long keyID, String mailBox) {
        // Binds without asking, replacing any other key's binding; the save result is ignored.
        saveMailBox(mailBox, keyID, false, (completion) -> {
        });
    }

    /**
     * Sets a generated error string for a given message identifier
     *
     * @param error error to set
     * @param mid   Message ID for the error string
     */
    public void setError(String error, String mid) {
        // Overwrites any earlier error for the mid; null arguments are ignored.
        if (error == null || mid == null) {
            return;
        }
        midErrorMap.put(mid, error);
    }

    public void setKeyID(Long keyIdf, String mid) {
        // Stores the key id under the bare mid in db, read back by keyIDForMid.
        if ((mid == null) || (keyIdf == null)) {
            return;
        }

        db.setObject(mid, keyIdf);
    }

    public void setMid(String mid, Long keyIdentifier) {
        // Adds the pair to both directions under the index lock, creating the inner sets on first
        // use; repeating the same pair changes nothing.
        if (mid == null || keyIdentifier == null) {
            return;
        }

        synchronized (midToKeyIdMap) {
            if (keyIdToMidMap.get(keyIdentifier) == null) {
                keyIdToMidMap.put(keyIdentifier, new HashSet<>());
            }
            keyIdToMidMap.get(keyIdentifier).add(mid);
            if (midToKeyIdMap.get(mid) == null) {
                midToKeyIdMap.put(mid, new HashSet<>());
            }
            midToKeyIdMap.get(mid).add(keyIdentifier);
        }
    }

    public void setPassword(String password, Long keyId) {
        // Writes the keychain only, under the key id given, not every id of its ring as
        // handlePassword does.
        defaultKeychain.putString(PASS_KEY(keyId), password);
    }

    /// Set the background status of PGP
    /// - Parameters:
    ///   - newState: state of PGP
    ///   - completion: completion handler
    ///   - failureHandler: failure handler, if the states requires feature unlock
    public void setState(int newState, CCPGPSetPGPStateCompletion completion, PGPFeatureUnlockFailureBlock failureHandler) {
        // Mode 2 only writes the preference and completes, without pgpPreferenceUpdated or the
        // unlock check. Modes 1 and any other value (stored as 0) write, re-apply the preference,
        // call failureHandler if encryption is locked, and then call completion in either case.
        if (newState == 2) {
            CanaryCorePreferencesManager.kPreferences().
                    setInteger(CanaryCorePreferencesManager.KEY_PREFS_PGP_MANAGEMENT, 2);
            completion.call();
        } else if (newState == 1) {
            CanaryCorePreferencesManager.kPreferences()
                    .setInteger(CanaryCorePreferencesManager.KEY_PREFS_PGP_MANAGEMENT, 1);
            pgpPreferenceUpdated();
            // Validate feature unlock
            validateUnlock(failureHandler);
            completion.call();
        } else {
            CanaryCorePreferencesManager.kPreferences()
                    .setInteger(CanaryCorePreferencesManager.KEY_PREFS_PGP_MANAGEMENT, 0);
            pgpPreferenceUpdated();
            // Validate feature unlock
            validateUnlock(failureHandler);
            completion.call();
        }
    }

    /**
     * Stores the flag under VALID_KEY(mid) for isMidValid; a null mid is ignored.
     */
    public void setValidationState(boolean isValid, String mid) {
        if (mid == null) {
            return;
        }
        db.setObject(VALID_KEY(mid), isValid);
    }

    /**
     * Calls subscribeAccount for each account; that method returns early unless the mode is
     * automatic.
     */
    public void setupAutoPGP() {
        for (CCSession section : CanaryCoreAccountsManager.kAccounts().allAccounts) {
            subscribeAccount(section);
        }
    }

    public boolean shouldSearchAutomatically() {
        // Also true for authenticated enterprise users, whatever the mode.
        if (isPGPAutomatic()) return true;

        return CanaryCoreEnterpriseManager.kEnterprise().isAuthenticated();
    }

    public void showAlertForDomain(String domainName, OverWriteCompletionBlock completion) {
        // Passes the current owner's key id string to the overwrite alert; the completion receives
        // the user's choice.
        String keyID = domainToKeyIdMap.get(domainName);
        CanaryCoreAlertDialogManager.kDialog().showOverwriteDomainAlert(keyID, completion);
    }

    public void showAlertForMailbox(String mailboxName, OverWriteCompletionBlock completion) {
        String keyID = mailboxToKeyIdMap.get(mailboxName);
        CanaryCoreAlertDialogManager.kDialog().showOverwriteMailboxAlert(keyID, completion);
    }

    /**
     * Produces an armored, detached binary signature over fileContent. A null pass looks up the
     * ring's stored passphrase and may prompt; a wrong one makes extractPrivateKey throw, caught
     * into null. A ring without a usable signing key also gives null.
     */
    public byte[] signFileDetached(byte[] fileContent, CCPGPKeyRing signKey, String pass) {

        try {
            ByteArrayOutputStream bOut = new ByteArrayOutputStream();
            OutputStream oStream = new ArmoredOutputStream(bOut);
            PGPSecretKey secrKey = getSignatureKey(signKey);

            if (secrKey == null) {
                CCLog.d("[PGP]", "Couldn't find a signature key in keyRing");
                return null;
            }

            char[] password;
            if (pass == null) {

                password = passwordForKeyRing(signKey.getSecret(), true);
                if (password == null) {
                    CCLog.d("[PGP]", "Couldn't find a pass phrase key in signatureForData");
                    return null;
                }
            } else {
                password = pass.toCharArray();
            }

            PGPPrivateKey key = secrKey.extractPrivateKey(new BcPBESecretKeyDecryptorBuilder(new BcPGPDigestCalculatorProvider()).build(password));

            PGPSignatureGenerator sigGen = signatureGenerator(key, signKey.userID());

            BCPGOutputStream bOutStream = new BCPGOutputStream(oStream);
            InputStream content = new ByteArrayInputStream(fileContent);
            byte[] contents = IOUtils.toByteArray(content);
            sigGen.update(contents);

            PGPSignature sig = sigGen.generate();
            sig.encode(bOutStream);
            content.close();
            bOutStream.close();
            oStream.close();

            byte[] armoredSig = bOut.toByteArray();

            bOut.close();
            return armoredSig;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Signs bytes as BINARY_DOCUMENT, so no line-ending canonicalization is applied, using SHA-1
     * with the key's own algorithm. Hashed subpackets carry the signer user id and the current
     * time; returns null on failure.
     */
    PGPSignatureGenerator signatureGenerator(PGPPrivateKey privateKey, String signUserName) {
        try {
            int pkType = privateKey.getPublicKeyPacket().getAlgorithm();
            PGPContentSignerBuilder contentSigner = new BcPGPContentSignerBuilder(pkType, HashAlgorithmTags.SHA1);
            PGPSignatureGenerator sigGen = new PGPSignatureGenerator(contentSigner);
            sigGen.init(PGPSignature.BINARY_DOCUMENT, privateKey);
            PGPSignatureSubpacketGenerator spGen = new PGPSignatureSubpacketGenerator();
            spGen.addSignerUserID(false, signUserName);
            spGen.setSignatureCreationTime(false, new Date());
            PGPSignatureSubpacketVector packetVect = spGen.generate();
            sigGen.setHashedSubpackets(packetVect);
            return sigGen;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    // PGP management state, 0 when the encryption feature is locked
    int state() {
        // A locked encryption feature forces 0; otherwise the stored preference is used, with 1
        // when it was never set.
        if (CanaryCoreFeatureManager.kFeatures().isFeatureUnlocked(CCFeatureType.kFeatureTypeEncryption)) {
            return CanaryCorePreferencesManager.kPreferences()
                    .intForKey(CanaryCorePreferencesManager.KEY_PREFS_PGP_MANAGEMENT, 1);
        }
        return 0;
    }

    public void subscribeAccount(CCSession section) {
        // Only automatic mode subscribes; the flag is set under the manager lock before
        // negotiateForSession, which checks it.
        if (!isPGPAutomatic()) return;

        synchronized (CanaryCorePGPManager.this) {
            section.pgpState = true;
        }
        negotiateForSession(section);
    }

    /// Unsubscribes all the accounts from automatic PGP
    public void unsetupAutoPGP() {
        // Iterates a copy of the account list and clears each session.
        ArrayList<CCSession> sections = new ArrayList<>(CanaryCoreAccountsManager.kAccounts().allAccounts);
        for (CCSession section : sections) {
            unsubscribeAccount(section);
        }
    }

    /**
     * Besides the flag, clears validation, tokens and modseq and removes the per-user migrate
     * entry built with kKey, so a later subscription starts from nothing.
     */
    public void unsubscribeAccount(CCSession section) {
        synchronized (CanaryCorePGPManager.this) {
            section.pgpState = false;
        }
        section.validatedAutoPGP = false;
        section.pgpAccessToken = null;
        section.pgpRefreshToken = null;
        section.pgpModseq = null;
        CanaryCoreUserDefaults.kDefaults().removeObject(kKey(KEY_MIGRATE_VALIDATE, section.username()));
    }

    @Override
    public void update(Observable o, Object arg) {
        // The preference update is posted through CCHandler rather than run on the notifying
        // thread.
        CCHandler.post(() -> pgpPreferenceUpdated());
    }

    /**
     * Rebuilds the list from the enterprise master keys and flags every imported ring as a master
     * key; loadKeys runs this on the main thread.
     */
    public void updateMasterKeys() {
        /// Clear out the old keys
        master.clear();
        /// Collect the key rings of all the enterprise master keys
        for (CCEnterpriseMasterKey masterKey : CanaryCoreEnterpriseManager.kEnterprise().masterKeys()) {
            master.addAll(masterKey.imports());
        }
        for (CCPGPKeyRing mKey : master) {
            mKey.isMasterKey = true;
        }
    }

    public void updateProperty() {
        // Reports the numeric mode from state(), 0, 1 or 2, as the analytics encryption property.
        CCAnalyticsManager.kAnalytics().updateUserProperty(CCAnalyticsManagerImplementation.kAnalyticsPropertyEncryptionMode, state());
    }

    /**
     * A null title is shown as "Key Server". The queued task's outcome is shown as an alert on the
     * main thread, and completion, if given, is then called. finalServerTitle exists because a
     * lambda can capture only effectively final variables.
     */
    public void uploadKey(CCPGPKeyRing key, String keyUpdateURL, String title, CCPGPCompletionBlock completion) {
        CCPGPUploadTask task = new CCPGPUploadTask(key, keyUpdateURL);
        String serverTitle = title;
        if (title == null) {
            serverTitle = "Key Server";
        }
        String finalServerTitle = serverTitle;
        queue.queueTask(task, (result, success, failure) -> {
            if (success) {
                Executor.executeOnMainThread(() -> CanaryCoreAlertDialogManager.kDialog().warning(CCLocalizationManager.STR(LocalStrings.Success), key.getSpacedKeyID() + " " + CCLocalizationManager.STR(LocalStrings.was_uploaded_to_the) + " " + finalServerTitle));

            } else {
                Executor.executeOnMainThread(() -> CanaryCoreAlertDialogManager.kDialog().warning(CCLocalizationManager.STR(LocalStrings.Failed), CCLocalizationManager.STR(LocalStrings.Failed_to_upload_on) + " " + finalServerTitle));
            }
            if (completion != null) {
                completion.call();
            }
        });
    }


    public void uploadKey(CCPGPKeyRing key, CCPGPCompletionBlock completion) {
        // Passes null for both URL and title.
        uploadKey(key, null, null, completion);
    }

    /**
     * For enterprise users the alert offers one upload action per enterprise key server, or one
     * default upload when none are configured, plus "Maybe later"; other users get the default
     * upload and "Maybe later". The completion runs from whichever action is chosen, through
     * uploadKey's callback for uploads.
     */
    void uploadKeyHelper(CCPGPKeyRing keyR, String title, String message, CCPGPCompletionBlock completion) {
        if (CanaryCoreEnterpriseManager.kEnterprise().isAuthenticated()) {
            ArrayList<CCAlertAction> actions = CCNullSafety.newList(new CCAlertAction[0]);
            for (CCEnterpriseKeyServer keyServer : CanaryCoreEnterpriseManager.kEnterprise().keyServers()) {
                CCAlertAction action = CCAlertAction.actionWithTitle(CCLocalizationManager.STR(LocalStrings.Upload_to) + " " + keyServer.name(), () -> {
                    uploadKey(keyR, keyServer.url(), keyServer.name(), completion);
                });
                actions.add(action);
            }
            if (actions.size() == 0) {
                CCAlertAction action = CCAlertAction.actionWithTitle(CCLocalizationManager.STR(LocalStrings.Upload_Public_Key), () -> {
                    uploadKey(keyR, completion);
                });
                actions.add(action);
            }
            /// Action to dismiss the alert without uploading
            CCAlertAction maybe_later = CCAlertAction.actionWithTitle(CCLocalizationManager.STR(LocalStrings.Maybe_later), () -> {
                completion.call();
            });
            actions.add(maybe_later);
            CanaryCoreAlertDialogManager.kDialog().showAlertWithTitle(title, message, actions);
        } else {
            ArrayList<CCAlertAction> actions = CCNullSafety.newList(new CCAlertAction[]{CCAlertAction.actionWithTitle(CCLocalizationManager.STR(LocalStrings.Upload_Public_Key), () -> {
                uploadKey(keyR, completion);
            }), CCAlertAction.actionWithTitle(CCLocalizationManager.STR(LocalStrings.Maybe_later), () -> {
                completion.call();
            })});
            CanaryCoreAlertDialogManager.kDialog().showAlertWithTitle(title, message, actions);
        }
    }

    public void validateData(byte[] data, byte[] signData, CCPGPValidateEMLSuccessBlock block) {
        // Synchronized on the manager, so only one validation runs at a time. Empty data or
        // signature reports false with kPGPErrorBadSignedData.
        synchronized (CanaryCorePGPManager.this) {
            if ((data == null) || (data.length == 0) ||
                    (signData == null) || (signData.length == 0)) {
                Boolean emlValid = false;
                block.call(emlValid, new PGPException(kPGPErrorBadSignedData));
                return;
            }
            try {
                InputStream sigIn = PGPUtil.getDecoderStream(new ByteArrayInputStream(signData));
                BcPGPObjectFactory pgpFact = new BcPGPObjectFactory(sigIn);
                Object odata = pgpFact.nextObject();
                PGPSignatureList signatureList = null;
                // The signature may arrive compressed; the first inner object is then expected to
                // be the signature list. Any other object type throws on the cast and ends in the
                // catch with that exception.
                if (odata instanceof PGPCompressedData) {
                    PGPCompressedData compressedData = (PGPCompressedData) odata;
                    pgpFact = new BcPGPObjectFactory(compressedData.getDataStream());
                    signatureList = (PGPSignatureList) pgpFact.nextObject();
                } else {
                    signatureList = (PGPSignatureList) odata;
                }

                InputStream sigStream = new ByteArrayInputStream(data);

                PGPException pgpExcep = null;
                boolean savedException = false;

                for (Iterator<PGPSignature> sigIt = signatureList.iterator(); sigIt.hasNext(); ) {
                    PGPSignature sig = sigIt.next();

                    PGPPublicKey publicKey = keyRingCollections.getPublicKeyWithID(sig.getKeyID());
                    // Signatures whose key is not loaded are remembered and skipped, so a later
                    // signature with a known key can still succeed.
                    if (publicKey == null) {
                        pgpExcep = new PGPException(kPGPMissingPublicKey);
                        savedException = true;
                        continue;
                    }

                    sig.init(new BcPGPContentVerifierBuilderProvider(), publicKey);

                    int ch;
                    while ((ch = sigStream.read()) >= 0) {
                        sig.update((byte) ch);
                    }

                    sigStream.close();

                    // The first signature that verifies reports true and returns immediately.
                    if (sig.verify()) {
                        CCLog.d("[PGP]", "validateData: signature verified.");
                        block.call(true, null);
                        return;
                    }
                }
                CCLog.d("[PGP]", "signature verification failed.");
                // A missing public key is reported in preference to the generic failure message.
                if (savedException) {
                    block.call(false, pgpExcep);

                } else {
                    block.call(false, new PGPException("SignatureVerification failed"));
                }

            } catch (Exception ex) {
                ex.printStackTrace();
                block.call(false, ex);
                return;
            }
        }
    }

    /**
     * Validates a PGP Signed message. This should be applied to the bytes of the RFC822 data
     *
     * @param data     bytes of the RFC822 message
     * @param signData signature of the message
     * @param block    output block, the first parameter will be whether or not it is validated, the second
     *                 parameter is an exception if not validated
     */
    public void validateEML(byte[] data, byte[] signData, CCPGPValidateEMLSuccessBlock block) {
        // The relations manager extracts the signed part of the message; if it returns null the
        // block gets false with kPGPErrorBadSignedData, otherwise validateData checks it.
        CanaryCoreRelationsManager.kRelations().extractSignedDataFromData(data, signedData -> {
            if (signedData != null) {
                validateData(signedData, signData, block);
            } else {
                block.call(false, new PGPException(kPGPErrorBadSignedData));
            }
        });
    }

    public void validateKeyMaps() {
        // Snapshots the waiting key ids under the index lock, then, for each id whose secret ring
        // is now loaded, clears the mids waiting on it and on every secret and public key id in
        // that ring. clearMidsForKeyID takes the lock itself, so the loop runs outside it.
        ArrayList<Long> potetialKeys = null;
        synchronized (midToKeyIdMap) {
            potetialKeys = new ArrayList<>(keyIdToMidMap.keySet());
        }
        for (Long keyIdentifier : potetialKeys) {
            PGPSecretKeyRing pkRing = privateKeyForIdentifier(keyIdentifier);
            if (pkRing != null) {
                clearMidsForKeyID(keyIdentifier);
                Iterator<PGPSecretKey> secKRing = pkRing.getSecretKeys();
                Iterator<PGPPublicKey> pKRing = pkRing.getPublicKeys();
                while (secKRing.hasNext()) {
                    clearMidsForKeyID(secKRing.next().getKeyID());
                }
                while (pKRing.hasNext()) {
                    clearMidsForKeyID(pKRing.next().getKeyID());
                }
            }
        }
    }

    public void validatePGP() {

    }

    public void validateUnlock(PGPFeatureUnlockFailureBlock failureHandler) {
        // Calls failureHandler only while encryption is locked, and nothing otherwise.
        if (!CanaryCoreFeatureManager.kFeatures().isFeatureUnlocked(CCFeatureType.kFeatureTypeEncryption)) {
            failureHandler.call();
        }
    }

    public boolean verifySignature(CCPGPContentAndSignature contentAndSignature) {
        // For each one-pass signature entry it looks up the public ring by the first one-pass
        // signature's key id, picks that exact key from the ring, feeds the whole decrypted
        // content and checks it against the signature list entry at the loop index. A missing key
        // sets kPGPMissingPublicKey on the argument and returns false; the first successful check
        // returns true.
        try {
            for (int i = 0; i < contentAndSignature.getOnePassSignatureList().size(); i++) {
                PGPOnePassSignature ops = contentAndSignature.getOnePassSignatureList().get(0);
                CCPGPKeyRing key = keyForIdentifier(ops.getKeyID(), KEY_TYPE_PUBLIC_KEY);
                if (key == null) {
                    contentAndSignature.exception = new PGPException(kPGPMissingPublicKey);
                    CCLog.d("[PGP]", "Failed to find key for key ID " + ops.getKeyID());
                    return false;
                } else {
                    PGPPublicKey publicKey = key.getPublicKey(Long.valueOf(ops.getKeyID()));
                    ops.init(new BcPGPContentVerifierBuilderProvider(), publicKey);
                    ops.update(contentAndSignature.getDecryptedContent());
                    if (ops.verify(contentAndSignature.getSignatureList().get(i))) {
                        return true;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }
}
