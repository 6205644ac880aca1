/*
 * Checks that a jar or zip archive matches the per-entry digests listed in its
 * META-INF/MANIFEST.MF, and separately hashes a single file with SHA-256. checkJarFile parses the
 * manifest name/digest pairs, recomputes a Base64 digest for every other entry, and needs each
 * manifest pair to have a computed entry with an equal digest. A mismatch or a missing entry
 * throws ShaCheckException; archive entries the manifest does not list are not reported.
 * EncodeHash returns lowercase hex.
 */
package com.cymerio.engineermode.utils;

import android.util.Base64;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Sha {

    private final static String TAG = "Sha-";
    private static final String TAG_NAME = "Name:";
    private static final String TAG_SHA1 = "SHA1-Digest:";
    private static final String TAG_SHA256 = "SHA-256-Digest:";
    private static final String SHA_LIST_PATH = "META-INF/MANIFEST.MF";

    /**
     * Returns true or throws, never false. For each manifest pair, the first computed entry with
     * the same name decides the outcome.
     */
    public static boolean checkJarFile(String filePath) throws Exception, ShaCheckException {
        List<ShaElement> shaListRead = readShaDigests(filePath);
        List<ShaElement> shaListEncode = encodeShaDigests(filePath);

        for (ShaElement shaRead : shaListRead) {
            boolean lostFile = true;

            for (ShaElement shaEncode : shaListEncode) {
                if (shaRead.mFilename.equals(shaEncode.mFilename)) {
                    lostFile = false;

                    // Compares the Base64 text from the manifest with the computed Base64 text
                    // exactly.
                    if (!shaRead.mSha.equals(shaEncode.mSha)) {
                        LogUtil.d(TAG, "shaRead:" + shaRead.toString() + ", length:" + shaRead.mSha.length());
                        LogUtil.d(TAG, "shaEncode:" + shaEncode.toString() + ", length:" + shaEncode.mSha.length());

                        throw new ShaCheckException("shaRead:" + shaRead.toString() +
                                "shaEncode:" + shaEncode.toString());
                    }

                    break;
                }
            }

            // Reached when the manifest names an entry that the archive no longer contains.
            if (lostFile) {
                throw new ShaCheckException("Lost File:" + filePath + "/" + shaRead.mFilename );
            }
        }
        return true;
    }

    /**
     * read the manifest stored the SHA digests
     *
     * @param filePath
     * @return
     * @throws Exception
     */
    private static List<ShaElement> readShaDigests(String filePath) throws Exception {
        LogUtil.v(TAG, "readShaDigests frome :" + filePath + "/" + SHA_LIST_PATH);
        List<ShaElement> mShaList = new ArrayList<ShaElement>();

        ZipFile zipfile = new ZipFile(new File(filePath));
        ZipEntry zipEntry = zipfile.getEntry(SHA_LIST_PATH);
        if (null == zipEntry) {
            LogUtil.d(TAG, "not found "+ SHA_LIST_PATH +" in " + filePath);
            throw new ShaCheckException("Not found "+ SHA_LIST_PATH +" in " + filePath);
        }

        InputStream in = zipfile.getInputStream(zipEntry);
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));

        String oneline = reader.readLine();
        // A digest line seen before any Name: line is recorded under the name "name".
        String fileName = "name";

        while (null != oneline) {
            if (oneline.startsWith(TAG_NAME)) {
                // Keeps the text after the tag, colons included. The leading space is trimmed
                // when the element is built.
                fileName = oneline.substring(TAG_NAME.length());
            } else if (oneline.startsWith(" ")) {
                // A continuation line carries on the name after its single leading space.
                fileName += oneline.substring(1);
            } else if (oneline.startsWith("SHA")) {
                // For "SHA-256-Digest: abc=", the split gives "SHA-256-Digest" and " abc=", and
                // index 1 trimmed is "abc=". Base64 has no colon, so index 1 holds the whole
                // value.
                String shas[] = oneline.split(":");
                String sha = shas[1];

                // Each digest line adds one element, so a section with two digest lines gives two
                // pairs with the same name.
                ShaElement shaElement = new ShaElement(fileName.trim(), sha.trim());
                mShaList.add(shaElement);
            }

            oneline = reader.readLine();
        }
        in.close();
        reader.close();

        LogUtil.v(TAG, "size() :" + mShaList.size());
        return mShaList;
    }

    /**
     * Calculate digest of every file in the jar file
     *
     * @param filePath
     * @return list of filename and sha pairs
     * @throws Exception
     */
    private static List<ShaElement> encodeShaDigests(String filePath) throws Exception {
        LogUtil.v(TAG, "encodeShaDigests():" + filePath);
        // Opened with verification off, so reading entries does not trigger the jar's own
        // signature checks.
        JarFile jarp = new JarFile(new File(filePath), false);

        byte[] buffer = new byte[4096];
        String shaFilePath = SHA_LIST_PATH;
        InputStream is = jarp.getInputStream(new JarEntry(shaFilePath));

        // The algorithm is picked from this first read of at most 4096 bytes. SHA1-Digest wins if
        // present; otherwise either SHA-256 spelling selects SHA-256.
        is.read(buffer);
        is.close();
        String sha = new String(buffer);

        MessageDigest md_sha = null;
        if (-1 != sha.indexOf(TAG_SHA1)) {
            md_sha = MessageDigest.getInstance("SHA1");
        } else if (-1 != sha.indexOf(TAG_SHA256) || -1 != sha.indexOf("SHA256-Digest:")) {
            md_sha = MessageDigest.getInstance("SHA256");
        } else {
            LogUtil.d(TAG, "SHA not found!");
            throw new Exception("SHA not found!");
        }

        // Use a TreeMap so that we iterate over entries in a predictable order
        TreeMap<String, JarEntry> byName = new TreeMap<String, JarEntry>();
        // A later entry with the same name replaces the earlier one in the map.
        for (Enumeration<JarEntry> e = jarp.entries(); e.hasMoreElements();) {
            JarEntry entry = e.nextElement();
            byName.put(entry.getName(), entry);
        }

        List<ShaElement> mShaList = new ArrayList<ShaElement>();

        for (JarEntry entry : byName.values()) {
            String name = entry.getName();
            // The manifest itself is skipped since it holds the digests; every other entry,
            // signature files included, gets a digest.
            if (!SHA_LIST_PATH.equals(name)) {
                InputStream data = jarp.getInputStream(entry);
                int num;
                while ((num = data.read(buffer)) > 0) {
                    md_sha.update(buffer, 0, num);
                }
                data.close();

                // digest() also resets md_sha, so the same instance serves the next entry.
                // Directories hash as empty input.
                byte[] digest = md_sha.digest();
                // Flag 0 is Base64 DEFAULT, which ends with a line break. The break is cut so the
                // text matches the manifest value.
                sha = new String(Base64.encode(digest, 0), "ASCII");
                if(sha.endsWith("\n"))
                    sha = sha.substring(0,sha.length() - 1);

                ShaElement shaElement = new ShaElement(name, sha.trim());
                mShaList.add(shaElement);
            }
        }

        LogUtil.v(TAG, "size() :" + mShaList.size());
        return mShaList;
    }

    /**
     * Calculate digest of the file, using SHA256
     *
     * @param filePath
     * @return
     * @throws Exception
     */
    public static String EncodeHash(String filePath) throws Exception {
        LogUtil.v(TAG, "EncodeHash :" + filePath);
        // Reads the file in 4096-byte chunks. The 32-byte result becomes 64 hex characters.
        MessageDigest mdInst = MessageDigest.getInstance("SHA-256");

        FileInputStream is = new FileInputStream(new File(filePath));
        byte[] buffer = new byte[4096];
        int num;
        while((num = is.read(buffer)) > 0) {
            mdInst.update(buffer, 0, num);
        }
        is.close();
        String hash = bytes2String(mdInst.digest());

        LogUtil.v(TAG, "hash :" + hash);
        return hash;
    }

    /**
     * Two lowercase hex digits per byte, negative bytes included; for example bytes 0xAB and 0x05
     * give "ab05". Null gives "".
     */
    private static String bytes2String(byte[] bytes) {
        String string = "";
        if(bytes != null) {
            for (byte b : bytes) {
                string += String.format("%02x", b);
            }
        }
        return string;
    }

    /**
     * Immutable name/digest pair; toString builds the text used in mismatch messages.
     */
    private final static class ShaElement {
        public final String mFilename;
        public final String mSha;

        ShaElement(String filename, String sha) {
            mFilename = filename;
            mSha = sha;
            LogUtil.v(TAG, "mFilename:" + mFilename +
                ", mSha:" + mSha);
        }

        @Override
       public String toString() {
           return "(" + mFilename +"," + mSha + ")";
      }
    }
}
