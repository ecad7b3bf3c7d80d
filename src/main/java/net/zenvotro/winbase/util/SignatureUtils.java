/*
 * Reads APK signing data three ways: through the package manager for an installed package, through
 * reflective calls into the framework's PackageParser for an APK file, and from the JAR signature
 * on an APK's manifest entry. The first two return the first signature as a character string. The
 * third path runs getApkCertificateHashes, then getCertificates, then toHexString, and turns any
 * failure into an empty list.
 */
package net.zenvotro.winbase.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class SignatureUtils {
    public static String getInstalledSignature(Context context, String packageName) {
        String signature = null;
        PackageManager pm = context.getPackageManager();
        // Scans installed packages and stops at the first name match; returns null when none
        // matches.
        List<PackageInfo> pis = pm.getInstalledPackages(PackageManager.GET_SIGNATURES);
        for (PackageInfo pi : pis) {
            if (pi.packageName.equals(packageName)) {
                // Only the first signer is returned, even when there are several.
                signature = pi.signatures[0].toCharsString();
                break;
            }
        }
        return signature;
    }
    public static String getApkSignature(String apkPath) throws ClassNotFoundException, IllegalAccessException,
            InstantiationException, NoSuchFieldException, NoSuchMethodException, InvocationTargetException {
        String PATH_PackageParser = "android.content.pm.PackageParser";
        // The class, its constructor, parsePackage, collectCertificates and the mSignatures field
        // are all looked up by name at run time, so any one that is absent surfaces as one of the
        // declared reflective exceptions.
        Class pkgParserCls = Class.forName(PATH_PackageParser);
        Object pkgParser = pkgParserCls.getConstructor(String.class).newInstance(apkPath);

        DisplayMetrics metrics = new DisplayMetrics();
        metrics.setToDefaults();

        Method pkgParser_parsePackageMtd = pkgParserCls.getDeclaredMethod("parsePackage", File.class, String.class,
                DisplayMetrics.class, int.class);
        Object pkgParser_Pkg = pkgParser_parsePackageMtd.invoke(pkgParser, new File(apkPath), apkPath, metrics, PackageManager.GET_SIGNATURES);
        Method pkgParser_collectCertificatesMtd = pkgParserCls.getDeclaredMethod("collectCertificates",
                pkgParser_Pkg.getClass(), int.class);

        // Called only for its effect on the parsed package object; its return value is ignored,
        // and the signatures are then read from mSignatures.
        pkgParser_collectCertificatesMtd.invoke(pkgParser, pkgParser_Pkg, PackageManager.GET_SIGNATURES);

        Signature[] signatures = (Signature[]) pkgParser_Pkg.getClass().getDeclaredField("mSignatures").get(pkgParser_Pkg);
        return signatures[0].toCharsString();
    }

    private static String toHexString(byte[] block) {
        int len = block.length;
        char[] buf2 = new char[len * 2];

        for (int i = 0; i < len; ++i) {
            byte b = block[i];

            // Masking with 0xf drops the sign extension of negative bytes. Adding 87 maps 10..15
            // to 'a'..'f', and adding 48 maps 0..9 to '0'..'9'. For example, 0xAB (-85) gives
            // nibbles 10 and 11, which become "ab", so each byte always yields two characters.
            int n = (b >> 4) & 0xf;
            int i2 = i * 2;
            if (n >= 10) {
                n += 97 - 10;
            } else {
                n += 48;
            }
            buf2[i2] = (char) n;

            n = b & 0xf;
            ++i2;
            if (n >= 10) {
                n += 97 - 10;
            } else {
                n += 48;
            }
            buf2[i2] = (char) n;
        }
        return new String(buf2);
    }

    public static ArrayList<String> getApkCertificateHashes(File apkFile) {
        ArrayList<String> certificateHashes = new ArrayList();
        try {
            JarFile apkJar = new JarFile(apkFile);
            JarEntry anyJarEntry = apkJar.getJarEntry("AndroidManifest.xml");
            Certificate[] certs = getCertificates(apkJar, anyJarEntry, new byte[8192]);
            if (certs != null) {
                for (Certificate cert : certs) {
                    // Hex-encodes each certificate's whole encoded form, not a digest of it.
                    certificateHashes.add(toHexString(cert.getEncoded()));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return certificateHashes;
    }

    private static Certificate[] getCertificates(JarFile apkJar, JarEntry je, byte[] readBuffer) {
        Certificate[] certs = null;
        try {
            InputStream is = apkJar.getInputStream(je);
            while (is.read(readBuffer, 0, readBuffer.length) != -1) ;
            is.close();
            // Null here means the entry is unsigned.
            certs = (je != null) ? je.getCertificates() : null;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return certs;
    }
}
