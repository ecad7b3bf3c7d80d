/*
 * Holds a mutable list of ProdDetail activities, filled and read directly through its public
 * field.
 */
package com.drarevio.gskedp.net.zenvotro.wincrm.protocol.datamodel;

import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.protocol.datamodle.ProdDetail;

public class ActivityList {
	
	public List<ProdDetail> activities = new ArrayList<ProdDetail>();
}
