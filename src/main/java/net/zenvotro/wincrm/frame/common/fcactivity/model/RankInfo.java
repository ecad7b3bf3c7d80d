package net.zenvotro.wincrm.frame.common.fcactivity.model;

/**
 * One row of a ranking list. The ranking rows carry the same fields as CustomerInfo (rank,
 * point, name, image, mobile), which reads them.
 */
public class RankInfo extends CustomerInfo {
}
