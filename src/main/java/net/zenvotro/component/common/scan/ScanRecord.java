/*
 * Holds one scanned row; two records are equal when their code strings match, the same column that
 * ScanTable keeps unique.
 */
package net.zenvotro.component.common.scan;

/**
 * 扫描数据模型
 */
public class ScanRecord {
    public String usrId;
    public String activityId;
    public String sku;
    public String code;
    public String status;
    public String time;

    @Override
    public boolean equals(Object o) {
        boolean flag = false;
        // A null or non-ScanRecord argument, or a null code, throws inside the try and leaves the
        // result false.
        try {
            ScanRecord r = (ScanRecord) o;
            flag = code.equals(r.code);
        } catch (Exception e) {}

        return flag;
    }

}
