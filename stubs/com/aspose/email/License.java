/* Stand-in for Aspose.Email's licence class com.aspose.email.License (commercial library, not on
 * Maven Central). There is no Aspose licence on these machines and this stand-in can verify none:
 * setLicense always refuses, so the library stays unlicensed. */
package com.aspose.email;

import java.io.FileNotFoundException;

public class License {

    public void setLicense(String path) throws Exception {
        if (!new java.io.File(path).isFile()) {
            throw new FileNotFoundException("Aspose licence file not found: " + path);
        }
        throw new IllegalStateException("This stand-in cannot verify an Aspose licence: " + path);
    }
}
