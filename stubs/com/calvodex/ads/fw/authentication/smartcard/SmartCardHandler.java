/* Stand-in for the maker's framework class com.calvodex.ads.fw.authentication.smartcard.SmartCardHandler: smart-card
 * logins. The settings are the product parameters IS_SMARTCARD_ENABLED and SMARTCARD_RESTART_REQUIRED ("true" or
 * not). A login is authorized from the client certificate that the server's TLS connector has already verified:
 * the certificate must be within its validity and carry a user principal name (user@domain) in its subject
 * alternative names. */
package com.calvodex.ads.fw.authentication.smartcard;

import com.calvodex.ads.fw.util.CommonUtil;

import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.ASN1TaggedObject;

public class SmartCardHandler {

	private static final Logger LOGGER = Logger.getLogger("ADSLogger");
	private static final String UPN_OID = "1.3.6.1.4.1.311.20.2.3";

	public static boolean isSmartCardEnabled() {
		return "true".equalsIgnoreCase(CommonUtil.getProductParamValue("IS_SMARTCARD_ENABLED"));
	}

	public static boolean getIsRestartRequired() {
		return "true".equalsIgnoreCase(CommonUtil.getProductParamValue("SMARTCARD_RESTART_REQUIRED"));
	}

	/** IS_AUTHORIZED, and LOGIN_NAME and DOMAIN_NAME when authorized; ErrorMessage is left empty on failure. */
	public static Hashtable authorizeUsingCertificates(HttpServletRequest request) {
		Hashtable result = new Hashtable();
		result.put("IS_AUTHORIZED", Boolean.FALSE);
		X509Certificate[] certificates = (X509Certificate[]) request.getAttribute("javax.servlet.request.X509Certificate");
		if (certificates == null || certificates.length == 0) {
			return result;
		}
		try {
			certificates[0].checkValidity();
			String upn = getUserPrincipalName(certificates[0]);
			int at = (upn == null) ? -1 : upn.lastIndexOf('@');
			if (at > 0) {
				result.put("LOGIN_NAME", upn.substring(0, at));
				result.put("DOMAIN_NAME", upn.substring(at + 1));
				result.put("IS_AUTHORIZED", Boolean.TRUE);
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Smart card certificate not accepted", e);
		}
		return result;
	}

	private static String getUserPrincipalName(X509Certificate certificate) throws Exception {
		Collection<List<?>> names = certificate.getSubjectAlternativeNames();
		if (names == null) {
			return null;
		}
		for (List<?> name : names) {
			if (((Integer) name.get(0)) == 0 && name.get(1) instanceof byte[]) {
				ASN1Sequence otherName = ASN1Sequence.getInstance(ASN1Primitive.fromByteArray((byte[]) name.get(1)));
				if (UPN_OID.equals(otherName.getObjectAt(0).toString())) {
					ASN1Encodable value = ((ASN1TaggedObject) otherName.getObjectAt(1)).getBaseObject();
					while (value instanceof ASN1TaggedObject) {
						value = ((ASN1TaggedObject) value).getBaseObject();
					}
					return ((ASN1String) value).getString();
				}
			}
		}
		return null;
	}
}
