/*
 * Stand-in for the recipient types of a commercial Outlook .msg reader that no registry serves:
 * the MAPI recipient type values (PR_RECIPIENT_TYPE) of To, Cc and Bcc.
 */
package com.independentsoft.msg;

public enum RecipientType {
	TO, CC, BCC;

	static RecipientType of(Object mapiType) {
		if (mapiType instanceof Number) {
			int type = ((Number) mapiType).intValue() & 0x0F;
			if (type >= 1 && type <= 3) {
				return values()[type - 1];
			}
		}
		return null;
	}
}
