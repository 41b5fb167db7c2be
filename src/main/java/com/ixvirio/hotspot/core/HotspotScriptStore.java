/*
 * Keeps two stores of hotspot login data: per-SSID scripts and credential ids in a private
 * SharedPreferences file, and usernames and passwords in a KeyStore file under the app's files
 * directory. The constructor opens both stores. If the context cannot be cast, mPrefs and keyStore
 * stay null, and every public method then returns false, null or -1. A script entry points to its
 * credentials by an integer id, and that id is also the prefix of the two keystore aliases.
 * Credential strings are DES-encrypted by CredKey before they enter the keystore, and
 * extractSecret decrypts them on the way out with the same static cipher.
 */
package com.ixvirio.hotspot.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class HotspotScriptStore {

    private static final String SCRIPT_STORE = "script-store"; //$NON-NLS-1$

    private static final String KEYSTORE_FILE = "creds.keystore"; //$NON-NLS-1$
    private static final String CREDS_PASSWORD_RANDOM_STRING = "eureka"; //$NON-NLS-1$
    /**
     * Per-entry password given to both setKeyEntry and getKey. Reads must use the same value as
     * writes, or getKey fails and the getters return null.
     */
    private static final char[] KEY_PASSWORD = CoreUtils.md5("akerue").toCharArray(); //$NON-NLS-1$
    private Context mContext;
    private SharedPreferences mPrefs;
    /**
     * One editor is reused by every write. It is created only when mPrefs is non-null, so the
     * mPrefs null checks in each method also guard it.
     */
    private SharedPreferences.Editor mPrefsEditor;

    // Keystore state
    private KeyStore keyStore;
    /**
     * Stays null until credStoreInit reaches the path step, and credStoreSave refuses to write
     * while it is null.
     */
    private File keyStoreFile;
    /**
     * Derived from the device id, so loading and storing the file depend on that id staying the
     * same.
     */
    private char [] keyStorePassword;

    public HotspotScriptStore(Object context) {
        try {
            mContext = (Context)context;
        } catch (ClassCastException e) {
            return;
        }

        scriptStoreInit();
        credStoreInit();
    }

    private void scriptStoreInit() {
        mPrefs = mContext.getSharedPreferences(SCRIPT_STORE, Context.MODE_PRIVATE);
        if (mPrefs != null)
            mPrefsEditor = mPrefs.edit();
    }

    /**
     * Both values are keyed by the SSID string and committed together with a synchronous commit.
     * The id links this script to the keystore aliases "<id>-username" and "<id>-password". A true
     * result only means the prefs exist, since commit's own result is not checked.
     */
    public boolean scriptStoreSet(String ssid, String script, int id) {
        if (mPrefs == null)
            return false;

        mPrefsEditor.putString(ssid + "-script", script); //$NON-NLS-1$
        mPrefsEditor.putInt(ssid + "-credential-id", id); //$NON-NLS-1$
        mPrefsEditor.commit();
        return true;
    }

    public String scriptStoreGetScript(String ssid) {
        if (mPrefs == null)
            return null;

        return mPrefs.getString(ssid + "-script", null); //$NON-NLS-1$
    }

    /**
     * -1 serves as the "no credential" value, both when the prefs are missing and when no id was
     * stored for this SSID.
     */
    public int scriptStoreGetCredentialId(String ssid) {
        if (mPrefs == null)
            return -1;

        return mPrefs.getInt(ssid + "-credential-id", -1); //$NON-NLS-1$
    }


    /**
     * Removes every key in the preferences file, scripts and credential ids alike. Keystore
     * entries are not touched.
     */
    public boolean scriptStoreClearScripts() {
        if (mPrefs == null) {
            return false;
        }
        mPrefsEditor.clear();
        mPrefsEditor.commit();
        return true;
    }



    /*
     * credStore* methods keep credentials in a keystore file in the app's files directory
     */

    private static final class CredKey implements Key {
        private static final long serialVersionUID = 1L;
        private String payload;
        private static Key cipherKey;
        private static Cipher cipher;

        static {
            // Key material is the first 8 characters of "eu" followed by the device id, giving the
            // 8-byte key length DES uses.
            String tmpkey = "eu" + Hotspot.deviceId(); //$NON-NLS-1$
            tmpkey = tmpkey.substring(0, 8);
            cipherKey = new SecretKeySpec(tmpkey.getBytes(), "DES"); //$NON-NLS-1$
            try {
                cipher = Cipher.getInstance("DES/ECB/PKCS5Padding"); //$NON-NLS-1$
            } catch (NoSuchAlgorithmException e) {
                // When the cipher cannot be created it stays null. getEncoded and extractSecret
                // then both fall back to raw bytes, so what is written and what is read still
                // agree.
                cipher = null;
            } catch (NoSuchPaddingException e) {
                cipher = null;
            }
        }

        CredKey(String s) {
            payload = s;
        }

        @Override
        public String getAlgorithm() {
            return "DES"; //$NON-NLS-1$
        }

        @Override
        public byte[] getEncoded() {
            try {
                if (cipher != null) {
                    // init runs before each doFinal because the shared cipher may last have been
                    // put into decrypt mode by extractSecret.
                    cipher.init(Cipher.ENCRYPT_MODE, cipherKey);
                    return cipher.doFinal(payload.getBytes());
                }

                return payload.getBytes();
            } catch (InvalidKeyException e) {
                return null;
            } catch (IllegalBlockSizeException e) {
                return null;
            } catch (BadPaddingException e) {
                return null;
            }

        }

        @Override
        public String getFormat() {
            return "RAW"; //$NON-NLS-1$
        }

    }

    /**
     * Loading with a null stream, when no file exists yet, gives an empty keystore that
     * credStoreSave later writes out. Load exceptions are caught and ignored.
     */
    private void credStoreInit() {
        try {
            keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        } catch (KeyStoreException e) {
            return;
        }

        keyStorePassword = CoreUtils.md5(Hotspot.deviceId() + CREDS_PASSWORD_RANDOM_STRING).toCharArray();

        // Builds the path as the getFileStreamPath entry for "ixvirio", then "/", then
        // KEYSTORE_FILE.
        keyStoreFile = new File(mContext.getFileStreamPath("ixvirio").getAbsolutePath() + "/" + KEYSTORE_FILE); //$NON-NLS-1$ //$NON-NLS-2$

        FileInputStream stream = null;

        try {
            if (keyStoreFile.exists())
                stream = new FileInputStream(keyStoreFile);

            keyStore.load(stream, keyStorePassword);
        } catch (NoSuchAlgorithmException e) {
        } catch (CertificateException e) {
        } catch (EOFException e) {
        } catch (IOException e) {
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Rewrites the whole keystore each time: FileOutputStream truncates the file, and store
     * serializes every entry with keyStorePassword. Any failure returns false, and the stream is
     * closed in the finally block on both the success and the failure path.
     */
    private boolean credStoreSave() {
        if (keyStoreFile == null)
            return false;

        if (keyStoreFile.exists() == false) {
            try {
              keyStoreFile.createNewFile();
            } catch (IOException e) {
                return false;
            }
        }

        FileOutputStream stream;

        try {
            stream = new FileOutputStream(keyStoreFile);
        } catch (FileNotFoundException e) {
            return false;
        }

        try {
            keyStore.store(stream, keyStorePassword);
        } catch (KeyStoreException e) {
            return false;
        } catch (NoSuchAlgorithmException e) {
            return false;
        } catch (CertificateException e) {
            return false;
        } catch (IOException e) {
            return false;
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
            }
        }

        return true;
    }

    /**
     * Both entries are set in the in-memory store first, and only then is the whole store
     * persisted to disk. An existing id is overwritten.
     */
    public boolean credStoreCredSet(String username, String password, int id) {
        if (keyStore == null)
            return false;

        // Save the username/password in the keystore
        try {
            keyStore.setKeyEntry(id + "-username", new CredKey(username), KEY_PASSWORD, (Certificate[]) null); //$NON-NLS-1$
            keyStore.setKeyEntry(id + "-password", new CredKey(password), KEY_PASSWORD, (Certificate[]) null); //$NON-NLS-1$
        } catch (KeyStoreException e) {
            return false;
        }

        // And then save to disk
        return credStoreSave();
    }

    /**
     * If the username delete throws, the password delete is skipped and nothing is saved.
     */
    public boolean credStoreCredDelete(int id) {
        if (keyStore == null)
            return false;

        try {
            keyStore.deleteEntry(id + "-username"); //$NON-NLS-1$
            keyStore.deleteEntry(id + "-password"); //$NON-NLS-1$
        } catch (KeyStoreException e) {
            return false;
        }

        // And then save to disk
        return credStoreSave();
    }

    /**
     * Returns null when no entry exists (getKey gives null and extractSecret passes it through),
     * when the key cannot be recovered, or when decryption fails.
     */
    public String credStoreGetUsername(int id) {
        if (keyStore == null)
            return null;

        Key key;

        try {
            key = keyStore.getKey(id + "-username", KEY_PASSWORD); //$NON-NLS-1$
        } catch (UnrecoverableKeyException e) {
            return null;
        } catch (KeyStoreException e) {
            return null;
        } catch (NoSuchAlgorithmException e) {
            return null;
        }

        return extractSecret(key);
    }

    /**
     * Works the same way as credStoreGetUsername, but reads the "-password" alias.
     */
    public String credStoreGetPassword(int id) {
        if (keyStore == null)
            return null;

        Key key;

        try {
            key = keyStore.getKey(id + "-password", KEY_PASSWORD); //$NON-NLS-1$
        } catch (UnrecoverableKeyException e) {
            return null;
        } catch (KeyStoreException e) {
            return null;
        } catch (NoSuchAlgorithmException e) {
            return null;
        }

        return extractSecret(key);
    }

    /*
     * Decrypts a stored entry back into its string, using the DES key derived from the device id.
     */
    private static String extractSecret(Key key) {
        if (key == null)
            return null;

        try {
            byte[] decipherBytes;

            if (CredKey.cipher != null) {
                CredKey.cipher.init(Cipher.DECRYPT_MODE, CredKey.cipherKey);
                decipherBytes = CredKey.cipher.doFinal(key.getEncoded());
                return new String(decipherBytes);
            }

            return new String(key.getEncoded());
        } catch (InvalidKeyException e) {
            return null;
        } catch (IllegalBlockSizeException e) {
            return null;
        } catch (BadPaddingException e) {
            return null;
        }
    }
}
