package net.zenvotro.component.protocol.datamodle;

/**
 * A clerk of the same store: the same customer record as CustomerInfo (parsed by parseJson, passed
 * on as CustomerInfo), under the name used where usermgr's CustomerInfo is already imported.
 */
public class ClerkInfo extends CustomerInfo {
}
