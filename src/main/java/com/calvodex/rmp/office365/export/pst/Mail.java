/*
 * Builds a PST mail item from the inherited property map. constructMapiMessageItemBase fills an
 * Aspose MailMessage with To, Cc and Bcc recipients and the sender, then converts it to a
 * MapiMessage. It then sets the sent and received times, headers, read receipt and reply-to only
 * when their keys are present. The message is stored in the inherited mapiMessageItemBase field,
 * and any exception is logged rather than thrown.
 */
package com.calvodex.rmp.office365.export.pst;

import com.aspose.email.HeaderCollection;
import com.aspose.email.MailAddressCollection;
import com.aspose.email.MailMessage;
import com.aspose.email.MapiMessage;
import com.calvodex.rmp.common.LogWriter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * <code>Mail</code> represents all mail type of messages in a pst file. It extends
 * <code>AbstractMessage</code> class to store its message properties
 *
 */
public class Mail extends AbstractMessage {

	/**
	 * Constructor for <code>Mail</code> used to initialize mail properties
	 *
	 * @param mailProperties
	 *            property values of the mail, which has to be written in pst
	 */
	Mail(HashMap<String, Object> mailProperties) {
		super(mailProperties);
	}

	/**
	 * Method to construct MapiMessageItem for Mail.
	 */
	@Override
	public void constructMapiMessageItemBase() {
		MapiMessage mapiMail = new MapiMessage();
		try {
			ArrayList<String> toNames = getArrayList("To");
			ArrayList<String> toAddresses = getArrayList("To Address");
			ArrayList<String> ccNames = getArrayList("Cc");
			ArrayList<String> ccAddresses = getArrayList("Cc Address");
			ArrayList<String> bccNames = getArrayList("Bcc");
			ArrayList<String> bccAddresses = getArrayList("Bcc Address");
			MailMessage mailMsg = new MailMessage();
			MailAddressCollection toAddr = new MailAddressCollection();
			// Names and addresses are parallel lists paired by index; for example, names [A, B]
			// with addresses [a, b] give two entries, while a shorter address list makes get
			// throw.
			for (int i = 0; i < toNames.size(); i++) {
				toAddr.addItem(getMailAddress(toAddresses.get(i), toNames.get(i)));
			}
			// Recipient collections are set only when non-empty, so a mail with no Cc or Bcc
			// leaves those fields untouched.
			if (toAddr.size() > 0) {
				mailMsg.setTo(toAddr);
			}
			MailAddressCollection ccAddr = new MailAddressCollection();
			for (int i = 0; i < ccNames.size(); i++) {
				ccAddr.addItem(getMailAddress(ccAddresses.get(i), ccNames.get(i)));
			}
			if (ccAddr.size() > 0) {
				mailMsg.setCC(ccAddr);
			}
			MailAddressCollection bccAddr = new MailAddressCollection();
			for (int i = 0; i < bccNames.size(); i++) {
				bccAddr.addItem(getMailAddress(bccAddresses.get(i), bccNames.get(i)));
			}
			if (bccAddr.size() > 0) {
				mailMsg.setBcc(bccAddr);
			}
			// The sender must be set before conversion because fromMailMessage copies it into the
			// MapiMessage.
			mailMsg.setSender(getMailAddress(getStringProperty("From Address"), getStringProperty("From")));

			// Set properties to MapiMessage item and store MapiMsg.
			mapiMail = MapiMessage.fromMailMessage(mailMsg);
			// Times are set on the converted MapiMessage, not the MailMessage, and only when the
			// key exists.
			if (containsProperty("Sent Time")) {
				mapiMail.setClientSubmitTime(getDateProperty("Sent Time"));
			}
			if (containsProperty("Received Time")) {
				mapiMail.setDeliveryTime(getDateProperty("Received Time"));
			}
			if (containsProperty("MESSAGE_HEADERS")) {
				HeaderCollection headerCollection = new HeaderCollection();
				// The stored header text is passed to the collection in a single add call.
				headerCollection.add(getStringProperty("MESSAGE_HEADERS"));
				mapiMail.setHeaders(headerCollection);
			}
			if (containsProperty("READ_RECEIPT_REQUESTED")) {
				mapiMail.setReadReceiptRequested(getBooleanProperty("READ_RECEIPT_REQUESTED"));
			}
			if (containsProperty("REPLY_RECIPIENT_NAMES")) {
				mapiMail.setReplyTo(getStringProperty("REPLY_RECIPIENT_NAMES"));
			}
		} catch (Exception ex) {
			logger.severe("Exception in Mail.constructMapiMessageItemBase(): " + LogWriter.getStackTrace(ex));
		}
		// On failure this stores an empty message if conversion never ran, otherwise the converted
		// one with only the settings applied so far.
		mapiMessageItemBase = mapiMail;
	}
}
