/*
 * Keeps download bookkeeping in one SQLite database: item rows in download_items, per-item
 * thumbnail rows in download_thumbnails linked by download_id, and error tallies in
 * download_votes. A single shared instance holds the writable database opened through
 * DownloadDatabaseHelper. Callers insert an item with its thumbnails, then update progress, state,
 * encryption fields and thumbnail paths by row _id. Rows come back either as raw cursors or,
 * through readItem, as DownloadItem, DownloadJob or DownloadTask objects. A download counts as
 * complete when res_completed equals res_size, and a thumbnail when its res_completed is 100.
 */
package net.zenvotro.winbase.download;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.zenvotro.winbase.errors.messages.ErrorInfo;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.model.DownloadItem;
import net.zenvotro.winbase.util.UrlUtils;
import net.zenvotro.winbase.util.IoUtils;

@SuppressWarnings("TryFinallyCanBeTryWithResources")
public class DownloadDatabase {

	/**
	 * Process-wide singleton, created on the first getInstance call; the Context passed on later
	 * calls is ignored.
	 */
	private static DownloadDatabase instance;

	private static final String TAG = DownloadDatabase.class.getSimpleName();

	/**
	 * Writable handle shared by every method; it is opened once in the constructor and never
	 * closed here.
	 */
	private SQLiteDatabase database = null;

	@SuppressLint("NewApi")
	private DownloadDatabase(Context context) {
        database = DownloadDatabaseHelper.getInstance(context)
                .getWritableDatabase();
		// Write-ahead logging is only turned on from API 11, the first level that offers
		// enableWriteAheadLogging.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            database.enableWriteAheadLogging();
        }
	}

	/**
	 * Synchronized so that two threads racing on first use cannot open two separate database
	 * wrappers.
	 */
	public static synchronized DownloadDatabase getInstance(Context context) {
		if (instance == null) {
			instance = new DownloadDatabase(context);
		}
		return instance;
	}
	
	/**
	 * Accepts only "asc" or "desc" in any case, with surrounding spaces allowed; null, empty or
	 * any other text fails, and queryItems then falls back to ASC.
	 */
	private boolean isValidOrder(String order) {
		return (!TextUtils.isEmpty(order)) && (order.trim().equalsIgnoreCase("desc") || order.trim().equalsIgnoreCase("asc"));
	}
	
	
	/**
	 * Takes the text after the last '/', so "/sdcard/dl/a.zip" gives "a.zip". A string with no '/'
	 * gives lastIndexOf -1, so substring(0) returns it whole. An empty input or a trailing slash
	 * falls back to a random UUID plus ".unknown".
	 */
	private String fileNameFrom(String url){
		String name = null;
		if (TextUtils.isEmpty(url)) {
			name = UUID.randomUUID() + ".unknown";
		} else {
			name = url.substring(url.lastIndexOf('/') + 1);
			if (name == null || name.trim().equals("")) {
				name = UUID.randomUUID() + ".unknown";
			}
		}
		return name;
	}

	/**
	 * Counts every item row by fetching all item columns and reading the cursor's row count; no
	 * filter is applied.
	 */
	public int countItems() {
		int count = 0;
		Cursor cursor = null;
		cursor = database.query("download_items", DownloadColumns.ITEM_COLUMNS, null,
				null, null, null, "_id ASC");
		if (null != cursor) {
			count = cursor.getCount();
			cursor.close();
			cursor = null;
		}
		return count;
	}
	
	/**
	 * Looks only at thumbnail rows of the given download whose thumb_url contains
	 * UrlUtils.matchKey(old), then writes old into thumb_url on each of them. Returns the number
	 * of rows changed.
	 */
	public int updateThumbnailUrl(long downloadId, String old) {
        String whereClause = "download_id="
                + downloadId;
        whereClause += " AND thumb_url"
                + " LIKE ?";
        ContentValues cv = new ContentValues();
        cv.put("thumb_url", old);
        return database.update("download_thumbnails", cv, whereClause,
                new String[] { "%" + UrlUtils.matchKey(old) + "%" });
    }
	
	/**
	 * Sets res_completed to 100 on every thumbnail row with this exact URL, which is the value
	 * getThumbnailPaths and hasCompletedThumbnails filter on. Returns the number of rows changed.
	 */
	public int setThumbnailPath(String thumbUrl, String thumbnailPath) {
	    String whereClause = "thumb_url=?";
	    ContentValues cv = new ContentValues();
        cv.put("thumb_path", thumbnailPath);
        cv.put("res_completed", 100);
        return database.update("download_thumbnails", cv, whereClause,
                new String[] { String.valueOf(thumbUrl) });
	}

	/**
	 * Returns the count of item rows updated (0 when the id is unknown), widened to long.
	 */
	public synchronized long updateEncryption(long id, String key, int length) {
		long result = -1L;
		ContentValues cv = new ContentValues();
		cv.put("res_salt", key);
		cv.put("res_enc_len", length);
		result = database.update("download_items", cv,
				"_id=?",
				new String[] { String.valueOf(id) });
		return result;
	}

	/**
	 * Plain pass-through to update on download_items, returning the number of rows affected.
	 */
	public synchronized long updateItems(String whereClause, String[] whereArgs,
			ContentValues cv) {
		long result = -1L;
		result = database.update("download_items", cv,
				whereClause, whereArgs);
		return result;
	}

	/**
	 * Inserts the item as not yet started, with completed and progress at 0 and not yet marked
	 * valid. It then adds one thumbnail row per URL, linked to the new row id. item.thumbnails
	 * must not be null. Returns the id from insert.
	 */
	public synchronized long insertItem(DownloadItem item, String dst, int size) {
		long result = -1L;
		ContentValues cv = toValues(item);
		cv.put("res_size", size);
		cv.put("res_completed", 0);
		cv.put("res_progress", 0);
		cv.put("res_dst", dst);
		// The stored thumbnail count lets readItem skip the thumbnail query entirely when it is 0.
		cv.put("res_thumbnails", item.thumbnails.size());
		cv.put("res_valid_tag", 0);
		// SQLiteDatabase.insert returns -1 on failure, and the loop below still runs, so its
		// thumbnail rows would then carry download_id -1.
		result = database.insert("download_items", null, cv);
		//insert thumbnail rows
		if (item.thumbnails.size() > 0) {
			for (String url : item.thumbnails) {
				cv = new ContentValues();
				cv.put("download_id", result);
				cv.put("thumb_url", url);
				cv.put("res_completed", 0);
				database.insert("download_thumbnails", null, cv);
			}
		}
		return result;
	}

	/**
	 * Maps the item's descriptive fields to columns. info and desc are only written when non-null,
	 * so a null leaves the column at its default on insert. Size, progress, destination and state
	 * are filled in by the callers instead.
	 */
	ContentValues toValues(DownloadItem item) {
		ContentValues cv = new ContentValues();
		cv.put("res_id", item.id);
		cv.put("res_dt", item.type);
		cv.put("res_category", item.category);
		cv.put("res_type", item.fileType);
		if (null != item.info) {
			cv.put("res_info", item.info);
		}
		if (null != item.desc) {
			cv.put("res_desc", item.desc);
		}
		cv.put("res_version", item.version);
		cv.put("res_url", item.url);
		cv.put("res_md5", item.md5);
		cv.put("res_nw", item.networkType);
		cv.put("res_active", item.activeTime);
		cv.put("res_start", item.startTime);
		cv.put("res_end", item.endTime);
		cv.put("res_replace", item.replace);
		cv.put("res_vendor", item.vendor);
		cv.put("res_encrypt", item.encrypt);
		cv.put("res_salt", item.salt);
		cv.put("res_enc_len", item.length);
		cv.put("res_tag", item.tag);
		cv.put("res_validity", item.validity);
		cv.put("res_long_press", item.longPress);
		cv.put("res_effect", item.effect);
		return cv;
	}

	/**
	 * Both branches build the same equality test on res_dst. When loose is false, the row must
	 * also be complete (res_completed equal to res_size). The caller must close the returned
	 * cursor.
	 */
	public Cursor queryByDst(String path, boolean loose) {
		Cursor cursor = null;
		String whereClause = loose ? "res_dst"
				+ " =? " : "res_dst"
				+ " = ?";
		whereClause = loose ? whereClause : (whereClause + " AND "
				+ "res_completed" + "="
				+ "res_size");
		cursor = database.query("download_items", DownloadColumns.ITEM_COLUMNS,
				whereClause, new String[] { path }, null, null, null);
		return cursor;
	}

	/**
	 * Wraps the single tag in a one-element list so the multi-tag matching rules of queryItems
	 * apply unchanged.
	 */
	public Cursor queryByTag(String tag, boolean loose, String addtionalCause,
			String[] args, String order) {
		List<String> tags = new ArrayList<String>();
		tags.add(tag);
		return queryByTags(tags, loose, addtionalCause, args, order);
	}

	public Cursor queryByTags(List<String> tags, boolean loose,
			String addtionalCause, String[] args, String order) {
		return queryItems(DownloadColumns.ITEM_COLUMNS, tags, loose, addtionalCause,
				args, order);
	}

	/**
	 * Raw query over download_items with the caller's columns and filter; the caller closes the
	 * cursor.
	 */
	public Cursor queryColumns(String[] columns, String whereClause,
			String[] whereArgs) {
		return database.query("download_items", columns, whereClause,
				whereArgs, null, null, null);
	}

	public Cursor queryVotes(String[] columns, String selection,
			String[] selectionArgs, String groupBy, String having,
			String orderBy) {
		// A null or empty projection falls back to all vote columns.
		if ((columns == null) || (columns.length == 0)) {
			columns = DownloadColumns.VOTE_COLUMNS;
		}
		return database.query("download_votes", columns, selection, selectionArgs, groupBy, having, orderBy);
	}

	/**
	 * For each tag it builds four alternatives, joined by "or" across tags and wrapped in
	 * parentheses. With tag "x" the arguments are "%|x|%", "%|x", "x|%" and "x", so x matches as a
	 * middle, last, first or only entry in a pipe-separated res_tag. When loose is false, only
	 * complete rows are kept. addtionalCause is ANDed last, so its placeholders must follow the
	 * tag arguments in args.
	 */
	public Cursor queryItems(String[] columns, List<String> tags,
			boolean loose, String addtionalCause, String[] args, String order) {
		String overallWhereClause = "";
		StringBuffer sb = new StringBuffer();
		// tag values are bound ahead of the caller's own arguments
		List<String> whereArgs = new ArrayList<String>();
		if (!isValidOrder(order)) {
			order = "ASC";
		}
		// Results are sorted by version in the validated direction by default.
		String sortOrder = "res_version " + order;
		if ((null != tags) && (!tags.isEmpty())) {
			sb.append("(");
			int tagCount = tags.size();
			for (int index = 0; index < tagCount; index++) {
				String tag = tags.get(index);
				String preciseClause = "res_tag LIKE ? or res_tag LIKE ? or res_tag LIKE ? or res_tag=?";
				whereArgs.add("%|" + tag + "|%");
				whereArgs.add("%|" + tag);
				whereArgs.add(tag + "|%");
				whereArgs.add(String.valueOf(tag));
				sb.append(preciseClause);
				if (index < tagCount - 1) {
					sb.append(" or ");
				}
			}
			sb.append(")");
		}
		if (loose) {
			// Loose queries also return unfinished rows, so the furthest-along downloads are
			// listed first and version breaks ties.
			sortOrder = "res_progress DESC,"
					+ "res_version " + order;
		} else {
			sb.append(sb.length() > 0 ? " AND " : "").append("res_completed=res_size");
		}
		if (null != addtionalCause) {
			sb.append(sb.length() > 0 ? " AND " : "").append(addtionalCause);
		}
		if (null != args) {
			Collections.addAll(whereArgs, args);
		}
		overallWhereClause = sb.toString();
		return database.query("download_items", columns, overallWhereClause,
				whereArgs.isEmpty() ? null : whereArgs.toArray(new String[0]), null, null, sortOrder);
	}

	/**
	 * Expects the cursor already positioned on a row. The first DownloadJob argument is
	 * item.validityTime, which readItem fills from the row's _id.
	 */
	DownloadJob toTask(Cursor cursor) {
		DownloadItem item = readItem(cursor);
		DownloadInfo info = new DownloadInfo();
		info.mode = item.type;
		info.activeTime = item.activeTime;
		info.rangeStart = item.startTime;
		info.rangeEnd = item.endTime;
		info.networkType = item.networkType;
		return new DownloadJob(item.validityTime, item.url, item.size, item.completed, item.dst,
				item.md5, info);
	}

	/**
	 * When several rows share the URL, the lowest _id wins. Returns null when there is no match or
	 * when the query or conversion throws; the exception is only logged.
	 */
	public DownloadJob findByUrl(String url) {
		DownloadJob task = null;
		Cursor c = null;
		try {
			c = database.query("download_items", DownloadColumns.ITEM_COLUMNS,
					"res_url=?", new String[] { url }, null, null,
					"_id ASC");
			if (c == null) {
				return task;
			}
			if (c.getCount() == 0) {
				return task;
			}
			c.moveToFirst();
			task = toTask(c);

		} catch (Exception e) {
			Logger.timeTraceArgs(new String[]{TAG, e.getMessage()});
		} finally {
			IoUtils.closeCursor(c);
		}
		return task;
	}

    /**
     * Upserts one download_votes row per error, keyed by res_id and type, and then a summary row
     * of type "totalRecord" holding totalRecord. A null or empty list returns before anything is
     * written, including the summary row.
     */
    public void saveVotes(String resId, long downloadId, List<ErrorInfo> errorList, int totalRecord) {
        // One ContentValues object is reused for every row, so res_id and download_id set here
        // stay in each write while type, name and num are overwritten per row.
        ContentValues values = new ContentValues();
        values.put("res_id", resId);
        values.put("download_id", downloadId);

        if (null == errorList || 0 == errorList.size()) {
            return;
        }

        // All upserts share one transaction. Any exception skips setTransactionSuccessful, so
        // endTransaction rolls back every row written in this call.
        database.beginTransaction();
        try {
            for (ErrorInfo error : errorList) {
                values.put("type", error.getType());
                values.put("name", error.getName());
                values.put("num", error.getCount());
                // A query before the write picks update or insert. With a null cursor the code
                // inserts.
                Cursor cursor = queryVotes(null,
                        "res_id=? AND type=?",
                        new String[] { resId, error.getType() }, null, null, null);
                if (null != cursor) {
                    if (cursor.getCount() > 0) {
                        database.update(
                                "download_votes",
                                values,
                                "res_id=? AND type=?",
                                new String[] { resId, error.getType() });
                    } else {
                        database.insert("download_votes", null, values);
                    }
                    cursor.close();
				} else {
		            database.insert("download_votes", null, values);
				}
            }

	        values.put("type", "totalRecord");
	        values.put("name", "");
	        values.put("num", totalRecord);
            Cursor cursor = queryVotes(null, "res_id=? AND type=?",
                    new String[] { resId, "totalRecord" }, null, null, null);
            if (null != cursor) {
                if (cursor.getCount() > 0) {
                    database.update("download_votes",
                            values, "res_id=? AND type=?", new String[] {
                                    resId, "totalRecord" });
                } else {
                    database.insert("download_votes", null, values);
                }
                cursor.close();
			} else {
                database.insert("download_votes", null, values);
			}
            database.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.timeTraceArgs(new String[]{TAG, e.getMessage()});
        } finally {
            database.endTransaction();
        }
    }
	
	/**
	 * Thumbnail rows for the id are removed even when no item row matched. The result reflects
	 * only the item delete.
	 */
	public synchronized boolean deleteItem(long id) {
		boolean success = false;
		success = database.delete("download_items",
				"_id=?", new String[] { String.valueOf(id) }) > 0;
		database.delete("download_thumbnails", "download_id=?", new String[] { String.valueOf(id) });
		return success;
	}
	
	public boolean updateState(long id, int state) {
		boolean success = false;
		ContentValues cv = new ContentValues();
		cv.put("res_task_state", state);
		success = database.update("download_items", cv,
				"_id=?", new String[] { String.valueOf(id) }) > 0;
		return success;
	}
	
	public synchronized boolean updateProgress(long id, long fileLength,
			long completedLength) {
		boolean success = false;
		ContentValues cv = new ContentValues();
		cv.put("res_size", fileLength);
		cv.put("res_completed", completedLength);
		// Integer percentage rounded down, e.g. 512 of 2048 bytes gives 25. fileLength must be
		// non-zero, since long division by 0 throws ArithmeticException.
		cv.put("res_progress", (completedLength * 100 / fileLength));
		success = database.update("download_items", cv,
				"_id=?", new String[] { String.valueOf(id) }) > 0;
		return success;
	}

	/**
	 * Deletes only the first matching row, with its thumbnails, through deleteItem. Returns false
	 * when nothing matches.
	 */
	public synchronized boolean deleteByQuery(String whereClause,
			String[] whereArgs) {
		long id = -1L;
		Cursor c = queryWhere(whereClause, whereArgs);
		if (null != c) {
			if (c.getCount() > 0) {
				c.moveToFirst();
				id = c.getLong(c.getColumnIndex("_id"));
			}
			c.close();
			c = null;
		}
		return -1L != id && deleteItem(id);
	}

	public Cursor queryByUrl(String url) {
		return database.query("download_items", DownloadColumns.ITEM_COLUMNS,
                "res_url=?", new String[] { url }, null, null,
				"_id ASC");
	}

	public Cursor queryWhere(String whereClause, String[] whereArgs) {
		return queryColumns(DownloadColumns.ITEM_COLUMNS, whereClause, whereArgs);
	}

	/**
	 * Collects every row whose completed byte count differs from its size, in insertion order,
	 * each converted by toInfo. Returns an immutable empty list when there are none.
	 */
	public List<DownloadTask> listIncomplete() {
		Cursor c = null;
		try {
			c = database.query("download_items", DownloadColumns.ITEM_COLUMNS,
					"res_completed!=res_size", null, null, null, "_id ASC");
			if (c == null || c.getCount() == 0){
				return Collections.emptyList();
			} else {
				c.moveToFirst();
				List<DownloadTask> tasks = new ArrayList<DownloadTask>(c.getCount());
				while (!c.isAfterLast()) {
					tasks.add(toInfo(c));
					c.moveToNext();
				}
				return tasks;
			}
		} finally {
			IoUtils.closeCursor(c);
		}
	}

	/**
	 * Either argument may locate the download. An id of 0 means "look up by url", and both missing
	 * yields the immutable empty list. An unknown url makes findIdByUrl return -1, which is then
	 * used as the download_id.
	 */
	public List<String> getThumbnailPaths(long id, String url) {
	    List<String> paths = Collections.emptyList();
	    if (0L == id && TextUtils.isEmpty(url)) {
	        return paths;
	    }
	    
	    if (0L == id) {
	        id = findIdByUrl(url);
	    }
	    
	    // Only thumbnails marked 100 by setThumbnailPath are returned, in insertion order.
	    String whereClause = "download_id=" + id + " AND res_completed=" + 100;
        Cursor cursor = database.query("download_thumbnails", DownloadColumns.THUMBNAIL_COLUMNS,
                whereClause, null, null, null, "_id ASC");
        if (null != cursor) {
            if (cursor.getCount() > 0) {
                paths = new ArrayList<String>();
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    paths.add(cursor.getString(cursor.getColumnIndex("thumb_path")));
                    cursor.moveToNext();
                }
			}
            cursor.close();
            cursor = null;
        }
        return paths;
	}

	/**
	 * True as soon as at least one thumbnail of the download has reached 100.
	 */
	public boolean hasCompletedThumbnails(long id) {
	    boolean result = false;
	    String whereClause = "download_id=" + id + " AND res_completed=" + 100;
        Cursor cursor = database.query("download_thumbnails", DownloadColumns.THUMBNAIL_COLUMNS,
                whereClause, null, null, null, "_id ASC");
        if (null != cursor) {
            if (cursor.getCount() > 0) {
                result = true;
            }
            cursor.close();
            cursor = null;
        }
        return result;
    }

	/**
	 * item.dst must be set, since new File(null) throws NullPointerException. The task gets the
	 * destination's parent directory and a name derived by fileNameFrom.
	 */
	public DownloadTask toInfo(Cursor cursor) {
		DownloadItem item = readItem(cursor);
		File dst = new File(item.dst);
		String path = dst.getParent();
		DownloadTask info = new DownloadTask(item, path, item.type, item.fileType, fileNameFrom(item.dst));
		info.setTotalBytes(item.size);
		info.setCurrentBytes(item.completed);
		return info;
	}

	/**
	 * Flips res_valid_tag from the 0 written by insertItem to 1. Returns false when no row has
	 * this id.
	 */
	public synchronized boolean markValid(long downloadId) {
		boolean success = false;
		ContentValues cv = new ContentValues();
		cv.put("res_valid_tag", 1);
		success = database.update("download_items", cv,
				"_id=?", new String[] { String.valueOf(downloadId) }) > 0;
		return success;
	}

	public Cursor queryDetailByUrl(String url) {
		return database.query("download_items", DownloadColumns.ITEM_BRIEF_COLUMNS,
                "res_url=?", new String[] { url }, null, null,
				"_id ASC");
	}
	
    /**
     * Returns null for a null or empty cursor; otherwise reads the current row. Each column is
     * read only if present in the projection, so brief projections such as ITEM_BRIEF_COLUMNS
     * leave the other fields at their defaults.
     */
    DownloadItem readItem(Cursor c) {
        DownloadItem item = null;
        if (c != null && c.getCount() > 0) {
            item = new DownloadItem();
            // The row's _id lands in item.validityTime, which toTask and the thumbnail lookup
            // below rely on.
            int idx = c.getColumnIndex("_id");
            if (-1 != idx)
                item.validityTime = c.getLong(idx);
            idx = c.getColumnIndex("res_id");
            if (-1 != idx)
                item.id = c.getString(idx);
            idx = c.getColumnIndex("res_dt");
            if (-1 != idx)
                item.type = c.getInt(idx);
            idx = c.getColumnIndex("res_category");
            if (-1 != idx)
                item.category = c.getString(idx);
            idx = c.getColumnIndex("res_type");
            if (-1 != idx)
                item.fileType = c.getInt(idx);

            idx = c.getColumnIndex("res_info");
            if (-1 != idx)
                item.info = c.getString(idx);
            idx = c.getColumnIndex("res_desc");
            if (-1 != idx)
                item.desc = c.getString(idx);
            idx = c.getColumnIndex("res_version");
            if (-1 != idx)
                item.version = c.getInt(idx);
            idx = c.getColumnIndex("res_url");
            if (-1 != idx)
                item.url = c.getString(idx);
            idx = c.getColumnIndex("res_md5");
            if (-1 != idx)
                item.md5 = c.getString(idx);
            idx = c.getColumnIndex("res_thumbnails");
            // The thumbnail lookup uses item.validityTime, so _id must be read before this point. URLs come
            // back newest first (_id DESC).
            if (-1 != idx) {
            	int thumb_size = c.getInt(idx);
            	if (thumb_size > 0) {
            		//retrieve thumbnails urls
            		String whereClause = "download_id=" + item.validityTime;
            		// This nested cursor is closed here, whereas the outer cursor c stays open and
            		// belongs to the caller.
            		Cursor cursor = database.query("download_thumbnails", DownloadColumns.THUMBNAIL_COLUMNS, whereClause, null, null, null, "_id DESC");
            		if (cursor != null) {
            			cursor.moveToFirst();
            			while (!cursor.isAfterLast()) {
            				idx = cursor.getColumnIndex("thumb_url");
            				String url = cursor.getString(idx);
            				item.thumbnails.add(url);
            				cursor.moveToNext();
            			}
            			cursor.close();
            			cursor = null;
            		}
            	}
            }
            
            idx = c.getColumnIndex("res_nw");
            if (-1 != idx)
                item.networkType = c.getInt(idx);
            idx = c.getColumnIndex("res_active");
            if (-1 != idx)
                item.activeTime = c.getLong(idx);
            idx = c.getColumnIndex("res_start");
            if (-1 != idx)
                item.startTime = c.getInt(idx);
            idx = c.getColumnIndex("res_end");
            if (-1 != idx)
                item.endTime = c.getInt(idx);
            idx = c.getColumnIndex("res_replace");
            if (-1 != idx)
                item.replace = c.getString(idx);
            idx = c.getColumnIndex("res_vendor");
            if (-1 != idx)
                item.vendor = c.getString(idx);

            idx = c.getColumnIndex("res_size");
            if (-1 != idx)
                item.size = c.getInt(idx);
            idx = c.getColumnIndex("res_completed");
            if (-1 != idx)
                item.completed = c.getLong(idx);
            idx = c.getColumnIndex("res_progress");
            if (-1 != idx)
                item.progress = c.getLong(idx);

            idx = c.getColumnIndex("res_dst");
            if (-1 != idx)
                item.dst = c.getString(idx);

            idx = c.getColumnIndex("res_encrypt");
            if (-1 != idx)
                item.encrypt = c.getInt(idx);

            idx = c.getColumnIndex("res_salt");
            if (-1 != idx)
                item.salt = c.getString(idx);
            idx = c.getColumnIndex("res_enc_len");
            if (-1 != idx)
                item.length = c.getInt(idx);
            idx = c.getColumnIndex("res_tag");
            if (-1 != idx)
                item.tag = c.getString(idx);
            idx = c.getColumnIndex("res_unzip_dir");
            if (-1 != idx)
                item.unzipDir = c.getString(idx);
            idx = c.getColumnIndex("res_task_state");
            if (-1 != idx)
            	item.state = c.getInt(idx);
            
            idx = c.getColumnIndex("res_validity");
            if (-1 != idx)
                item.validity = c.getString(idx);
            idx = c.getColumnIndex("res_long_press");
            if (-1 != idx)
                item.longPress = c.getString(idx);
            idx = c.getColumnIndex("res_effect");
            if (-1 != idx)
                item.effect = c.getString(idx);
            
            //reset progress when a finished download's file is gone
            if (item.size != 0 && item.size <= item.completed) {
            	File df = new File(item.dst);
				if (!df.exists()) {
					item.size = 0;
					item.completed = 0;
					item.progress = 0;
				}
            }
        }
        return item;
    }

	/**
	 * Compares size and completed bytes of one row. An unknown id gives false, and a row with both
	 * still at 0 counts as complete.
	 */
	public boolean isComplete(long downloadId) {
		boolean result = false;
		String whereClause = "_id=" + downloadId;
		Cursor cursor = database.query("download_items", new String[] {
				"res_size", "res_completed" },
				whereClause, null, null, null, null);
		if (null != cursor) {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				long update_size = cursor.getLong(cursor.getColumnIndex("res_size"));
				long complete_byte = cursor.getLong(cursor.getColumnIndex("res_completed"));
				result = (update_size == complete_byte);
			}
			cursor.close();
			cursor = null;
		}
		return result;
	}
	
	/**
	 * Returns -1 when no row has this URL; with duplicates, the lowest _id wins.
	 */
	long findIdByUrl(String url) {
        long id = -1L;
        Cursor cursor = null;
        try {
            cursor = database.query("download_items",
                    new String[] { "_id" }, "res_url=?",
                    new String[] { url }, null, null, "_id ASC");
            if (cursor == null) {
                return id;
            }
            if (cursor.getCount() == 0) {
                return id;
            }
            cursor.moveToFirst();
            id = cursor.getLong(cursor.getColumnIndex("_id"));
        } finally {
            IoUtils.closeCursor(cursor);
        }
        return id;
	}
	
	/**
	 * Returns -1 for a null md5 or no match. The query has no ORDER BY, so with duplicates the
	 * first row SQLite yields is used.
	 */
	public long findIdByMd5(String md5) {
		long id = -1L;
		Cursor cursor = null;
		if (null != md5 ) {
			cursor = database.query("download_items", 
					new String[] { "_id" }, "res_md5=?",
					new String[] { md5 }, null, null, null);
			if (null != cursor) {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					id = cursor.getLong(cursor.getColumnIndex("_id"));
				}
				cursor.close();
				cursor = null;
			}
		}
		return id;
	}
	
	/**
	 * Returns 0 for a null md5 or no match.
	 */
	public int getSizeByMd5(String md5) {
		int size = 0;
		Cursor cursor = null;
		if (null != md5) {
			cursor = database.query("download_items",
					new String[] { "res_size" }, "res_md5=?",
					new String[] { md5 }, null, null, null);
			if (null != cursor) {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					size = cursor.getInt(cursor.getColumnIndex("res_size"));
				}
				cursor.close();
				cursor = null;
			}
		}
		return size;
	}

	/**
	 * Returns null instead of a cursor when md5 is null or empty, so callers must check before
	 * use.
	 */
	public Cursor queryByMd5(String md5) {
		Cursor cursor = null;
		if (!TextUtils.isEmpty(md5)) {
			cursor = database.query("download_items", DownloadColumns.ITEM_COLUMNS,
                    "res_md5=?", new String[] { md5 }, null, null, null);
		}
		return cursor;
	}
	
	public Cursor queryByReplace(String replace) {
		Cursor cursor = null;
		cursor = database.query("download_items", DownloadColumns.ITEM_COLUMNS,
				"res_replace=?", new String[] { replace }, null, null, null);
		return cursor;
	}

	/**
	 * Lists thumbnail URLs not yet at 100 for the download with this URL. An unknown URL resolves
	 * to -1 here, and an empty result is the immutable empty list.
	 */
	public List<String> getUnfinishedThumbnails(String url) {
		Cursor c = null;
		try {
			//find the source resource id first.
			long downloadId = findIdByUrl(url);
			String whereClause = "download_id=" + downloadId + " AND res_completed!=" + 100;
			c = database.query("download_thumbnails", DownloadColumns.THUMBNAIL_COLUMNS,
					whereClause, null, null, null, null);
			if (c == null || c.getCount() == 0){
				return Collections.emptyList();
			} else {
				List<String> thumbs = new ArrayList<String>();
				c.moveToFirst();
				while (!c.isAfterLast()) {
					thumbs.add(c.getString(c.getColumnIndex("thumb_url")));
					c.moveToNext();
				}
				return thumbs;
			}
		} finally {
			IoUtils.closeCursor(c);
		}
	}

}
