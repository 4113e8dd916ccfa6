/*
 * Checks that an MD5 hash of the host app's package name, in a fixed form, matches the configured
 * license key or one built-in value, and throws LicenseException otherwise. With no key
 * configured, no check is done.
 */
package com.evdarix.lib.pdfreader.util.display;

import android.content.Context;

import com.evdarix.foundation.Md5Util;
import com.evdarix.lib.pdfreader.ReaderConstants;

public final class LicenseChecker {

    public static void verifyPackage(Context ctx) throws LicenseException {
        if (ReaderConstants.licenseKey == null) return;

        final String packageName = ctx.getPackageName();
        // For a package "a.b.c" the hashed text is "a.b.c ~ abc".
        final String key = Md5Util.md5Hex(packageName + " ~ " + packageName.replace(".", ""));

        // the key derived from the package must match the configured key or the built-in one
        if (!ReaderConstants.licenseKey.equals(key)
                && !"dc67b424bb404883967e3d2a6fd8cf58".equals(key)) {
            throw new LicenseException("Application not allowed to use Northwind reader. Please contact support (support@northwind.example).");
        }

    }

    public static class LicenseException extends Exception {

        LicenseException(String msg) {
            super(msg);
        }

    }
}
