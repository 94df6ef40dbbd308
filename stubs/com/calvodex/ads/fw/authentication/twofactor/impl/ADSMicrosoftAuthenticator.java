/* Stand-in for the maker's framework class com.calvodex.ads.fw.authentication.twofactor.impl.ADSMicrosoftAuthenticator:
 * the Microsoft Authenticator second factor. The program's subclass does all of its work (TOTP codes); this
 * class only places it under the two-factor base. */
package com.calvodex.ads.fw.authentication.twofactor.impl;

import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorAuthenticator;

public class ADSMicrosoftAuthenticator extends ADSTwoFactorAuthenticator {
}
