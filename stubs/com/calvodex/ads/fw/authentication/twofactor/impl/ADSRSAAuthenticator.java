/* Stand-in for the maker's framework class com.calvodex.ads.fw.authentication.twofactor.impl.ADSRSAAuthenticator:
 * the RSA SecurID second factor. The program's subclass talks to RSA through the connectors of the rsa package;
 * this class only places it under the two-factor base. */
package com.calvodex.ads.fw.authentication.twofactor.impl;

import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorAuthenticator;

public class ADSRSAAuthenticator extends ADSTwoFactorAuthenticator {
}
