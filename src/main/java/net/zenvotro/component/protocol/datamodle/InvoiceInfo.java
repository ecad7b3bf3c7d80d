package net.zenvotro.component.protocol.datamodle;

/**
 * Invoice operation sent by InvoiceSubmitRequest (protocol 108), which reads it as an ItemRecord.
 * The invoice type is the operation it sends as "opType" (the value): 1 submit, 2 delete,
 * 3 bill contents, 4 invoice list.
 */
public class InvoiceInfo extends ItemRecord {

	public String getInvoiceType() {
		return getValue();
	}
}
