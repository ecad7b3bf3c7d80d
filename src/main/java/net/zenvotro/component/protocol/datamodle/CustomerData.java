package net.zenvotro.component.protocol.datamodle;

/**
 * The same customer record as CustomerInfo (parsed by parseJson), under the name used where
 * usermgr's CustomerInfo is already imported.
 */
public class CustomerData extends CustomerInfo {
}
