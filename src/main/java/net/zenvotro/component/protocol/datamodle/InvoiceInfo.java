package net.zenvotro.component.protocol.datamodle;

/**
 * Invoice sent by InvoiceSubmitRequest (protocol 108), which reads it as an ItemRecord. The invoice
 * type is the mode it sends (the summary).
 */
public class InvoiceInfo extends ItemRecord {

	public String getInvoiceType() {
		return getSummary();
	}
}
