/*
 * Action for address book results. At construction it records which contact fields are present and
 * counts them. FIELD_PRESENT lines up by index with BUTTON_LABELS: add contact is always present,
 * followed by map, dial and email.
 */
package net.zenvotro.winscanner.result;

import android.app.Activity;

import com.google.zxing.client.result.ParsedResult;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import net.zenvotro.winscanner.R;

/**
 * Action for an address book result; records which contact fields are present.
 *
 */
public final class ContactAction extends ResultAction {

	private static final int[] BUTTON_LABELS = {
			R.string.button_add_contact,
			R.string.button_show_map,
			R.string.button_dial,
			R.string.button_email
	};

	/**
	 * The static block makes these formats non-lenient, so an out-of-range month or day fails to
	 * parse instead of rolling over.
	 */
	private static final DateFormat[] DATE_FORMATS = {
			new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH),
			new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.ENGLISH),
			new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH),
			new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH)
	};

	private final boolean[] FIELD_PRESENT;
	private int filledCount = 0;

	static {
		for (DateFormat format : DATE_FORMATS) {
			format.setLenient(false);
		}
	}

	public ContactAction(Activity activity, ParsedResult result) {
		super(activity, result);
		// The cast requires an AddressBookParsedResult; ActionFactory builds this class only for
		// ADDRESSBOOK results.
		com.google.zxing.client.result.AddressBookParsedResult contact = (com.google.zxing.client.result.AddressBookParsedResult) result;

		String[] addresses = contact.getAddresses();
		// An address counts only when its first entry is non-null and non-empty. Phones and emails
		// need only a non-empty array.
		boolean hasAddress = addresses != null && addresses.length > 0 && addresses[0] != null && !addresses[0].isEmpty();

		String[] phoneNumbers = contact.getPhoneNumbers();
		boolean hasPhone = phoneNumbers != null && phoneNumbers.length > 0;

		String[] emails = contact.getEmails();
		boolean hasEmail = emails != null && emails.length > 0;

		FIELD_PRESENT = new boolean[]{
				true,
				hasAddress,
				hasPhone,
				hasEmail
		};

		// Counts the true entries. For example, phones and emails but no address gives true,
		// false, true, true, so filledCount is 3.
		for (int i = 0; i < FIELD_PRESENT.length; ++i) {
			if (FIELD_PRESENT[i]) {
				++filledCount;
			}
		}
	}
}
