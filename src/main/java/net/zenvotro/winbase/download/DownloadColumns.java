/*
 * Column-name projections for the three download tables that DownloadDatabaseHelper creates. The
 * names must match the SQL in that helper, and _ID comes from BaseColumns as "_id".
 */
package net.zenvotro.winbase.download;

import android.provider.BaseColumns;

public interface DownloadColumns extends BaseColumns
{
    /**
     * Holds all 33 columns of download_items from the helper's onCreate, in its own order, so a
     * cursor is read by column name, not by onCreate's positions.
     */
    public static final String[] ITEM_COLUMNS =
        new String[] {
            _ID,
            "res_id",
            "res_dt",
            "res_category",
            "res_type",
            "res_info",
            "res_desc",
            "res_version",
            "res_url",
            "res_md5",
            "res_thumbnails",
            "res_nw",
            "res_active",
            "res_start",
            "res_end",
            "res_replace",
            "res_vendor",
            "res_size",
            "res_completed",
            "res_progress",
            "res_dst",
            "res_encrypt",
            "res_salt",
            "res_enc_len",
            "res_tag",
            "res_unzip_dir",
            "res_alert_tag",
            "res_task_state",
            "res_status_tag",
            "res_validity",
            "res_long_press",
            "res_valid_tag", 
            "res_effect"
    };

    /**
     * The same table without res_dt, res_nw, res_active, res_start, res_end, res_unzip_dir,
     * res_task_state and res_effect, which leaves 25 names.
     */
    public static final String[] ITEM_BRIEF_COLUMNS =
        new String[] {
            _ID,
            "res_id",
            "res_category",
            "res_type",
            "res_info",
            "res_desc",
            "res_version",
            "res_url",
            "res_md5",
            "res_thumbnails",
            "res_replace",
            "res_vendor",
            "res_size",
            "res_completed",
            "res_progress",
            "res_dst",
            "res_encrypt",
            "res_salt",
            "res_enc_len",
            "res_tag",
            "res_alert_tag",
            "res_status_tag",
            "res_validity",
            "res_long_press",
            "res_valid_tag"
    };

    /**
     * Matches download_thumbnails column for column; download_id is stored as a plain INTEGER with
     * no declared key constraint.
     */
    public static final String[] THUMBNAIL_COLUMNS =
        new String[] {
            _ID,
            "download_id",
            "thumb_url",
            "thumb_path",
            "res_completed"
    };
    
    /**
     * Matches download_votes, which databases upgraded from version 5 or older get only through
     * the version 6 step.
     */
    public static final String[] VOTE_COLUMNS =
        new String[] {
            _ID,
            "res_id",
            "download_id",
            "type",
            "name",
            "num"
    };
}
