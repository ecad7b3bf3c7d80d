/*
 * Keeps a child's growth-log records in the shared ScheduleDao and turns a birthday into an age in
 * days and in completed months. Every query here skips rows whose status is 2. deleteRecord marks
 * a record with minCount 2 and updates it instead of removing the row. The load methods without a
 * return value run their query on an AsyncTask and hand the result to each registered
 * VaccineRecordListener in onPostExecute; the others return directly. saveRecord stores the
 * day-of-life age in each record's stock, which the height and weight loaders later turn into a
 * month offset so they keep one record per month.
 */
package net.zenvotro.wincrm.frame.calendar.vaccine;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.zenvotro.component.common.ScheduleDao;
import net.zenvotro.component.protocol.award.RecordUpload;
import net.zenvotro.component.protocol.datamodle.ProductSpec;
import net.zenvotro.component.usermgr.CustomerInfo;
import net.zenvotro.component.usermgr.UserAccount2.ChildItem;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.request.BaseRequest.ProtocolListener;
import net.zenvotro.winbase.util.TimeUtils;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.WinCRMApp;

public class GrowthRecordManager {

	private static final String TAG = GrowthRecordManager.class.getSimpleName();
	/**
	 * Static, but only assigned in the private constructor, so no method here works until
	 * getInstance has run once.
	 */
	private static ScheduleDao recordDb;
	private static GrowthRecordManager instance = null;
	private static List<VaccineRecordListener> listeners;
	/**
	 * Holds only the most recent upload started by saveRecord; each new save replaces it.
	 */
	private RecordUpload uploadTask;
	private GrowthRecordManager() {
		recordDb = ScheduleDao.getInstance();
		listeners = new ArrayList<VaccineRecordListener>();
	}

    private int getDayOf(String birthDay) {
        return getDayOf(birthDay, null);
    }

    /**
     * Lazy singleton without locking; the first call also creates the DAO reference and the
     * listener list.
     */
    public static GrowthRecordManager getInstance() {
        if (instance == null) {
            instance = new GrowthRecordManager();
        }

        return instance;
    }
    
    /**
     * Counts completed months of age from a dashed yyyy-MM-dd birthday; unlike getDayOf it does
     * not rewrite the 8-character form. day is a day-of-life number in which 1 is the birthday, so
     * the target date is the birthday plus day - 1 days; a negative day uses the current date
     * instead.
     */
    private int getMonthOffset(String birthDay, int day) {
		int birthShifted = 0;
		int today = 0;

		Date dtBirth = TimeUtils.parseDate(birthDay, "yyyy-MM-dd");

		Calendar lifeBirth = Calendar.getInstance();
		lifeBirth.setTime(dtBirth);

		Calendar targetDay = null;
		if (day < 0)
		{
			targetDay = Calendar.getInstance();
		}
		else
		{
			targetDay = TimeUtils.copyCalendar(lifeBirth);
			targetDay.add(Calendar.DAY_OF_MONTH, day - 1);
		}

		int nBirthYear = lifeBirth.get(Calendar.YEAR);
		int nBirthMonth = lifeBirth.get(Calendar.MONTH);

		int nTodayYear = targetDay.get(Calendar.YEAR);
		int nTodayMonth = targetDay.get(Calendar.MONTH);
		int nTodayDay = targetDay.get(Calendar.DAY_OF_MONTH);
		// Within one year only the month fields differ. Across years, both sides become
		// year*12+month, so the subtraction spans the year boundary.
		if (nBirthYear == nTodayYear) {

			if ((nBirthMonth == nTodayMonth) &&
					(lifeBirth.get(Calendar.DAY_OF_MONTH) == nTodayDay)) {
				// same day; today's zero day
				return 0;
			} else {
				birthShifted = lifeBirth.get(Calendar.MONTH);
				today = targetDay.get(Calendar.MONTH);
			}

		} else {
			birthShifted = (nBirthYear * 12) + nBirthMonth;
			today = (nTodayYear * 12) + nTodayMonth;
		}

		int nOffset = (today - birthShifted);

		// a month not yet completed does not count
		int nBirthDay = lifeBirth.get(Calendar.DAY_OF_MONTH);
		int nTodayDayOfMonth = targetDay.get(Calendar.DAY_OF_MONTH);
		// Example: a child born on day 20 of a month, with a target on day 19 two months later,
		// gives 2 - 1 = 1 completed month.
		if ((nTodayDayOfMonth - nBirthDay) < 0) {
			nOffset--;
		}

		// A target before the birthday would give a negative count, so it is clamped to 0.
		if (nOffset < 0) {
			nOffset = 0;
		}

		return nOffset;
    }

    /**
     * Returns the day of life, counting the birthday itself as day 1, or 0 when birthDay is null
     * or shorter than 8 characters. A null targetDay means today. A parse failure on the targetDay
     * path is only logged and also yields 0.
     */
    public int getDayOf(String birthDay, String targetDay)
    {
        int dayLife = 0;

        if (birthDay == null)
        {
            return 0;
        }

        if (birthDay.length() < 8)
        {
            return 0;
        }

        // An 8-character value is split 4/2/2 and rejoined with dashes, turning yyyyMMdd into
        // yyyy-MM-dd.
        if (birthDay.length() == 8)
        {
            birthDay = birthDay.substring(0, 4) + "-" + birthDay.substring(4, 6)
                    + "-" + birthDay.substring(6);
        }
        if (targetDay == null)
        {
            dayLife = TimeUtils.daysBetween(TimeUtils.parseDate(birthDay), TimeUtils.now());
            // daysBetween gives 0 on the birthday itself. Adding 1 makes that day 1, which
            // getMonthOffset undoes with its day - 1.
            dayLife++;
        }
        else
        {
            try {
                dayLife = TimeUtils.daysBetween(TimeUtils.parseDate(birthDay),
                                                TimeUtils.parseDate(targetDay));
                dayLife++;
            } catch (Exception ex) {
                Logger.timeTraceArgs(new String[]{getClass().getName() + " getDayOf:", ex.getMessage()});
            }
        }

        return dayLife;
    }

    public CharSequence getDaysOfBirthText(Context context, ChildItem baby)
    {
        if (baby == null)
        {
            return "";
        }

        String strDays = String.valueOf(getDayOf(baby.getBirthday()));
        String strText = context.getString(R.string.calendar_days_of_birth, baby.getName(), strDays);
        // lastIndexOf picks the final occurrence of the number, so an earlier run of the same
        // digits in the text is not enlarged.
        int nSpaceOffset = strText.lastIndexOf(strDays);

        SpannableString ss = new SpannableString(strText);
        // Only the day count is drawn 1.5 times larger than the rest of the text.
        ss.setSpan(new RelativeSizeSpan(1.5f), nSpaceOffset, nSpaceOffset + strDays.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        return ss;
    }

    /**
     * Loads at most 10 growth logs of a child, starting at the given offset.
     */
    public List<ProductSpec> loadRecords(String childId, int initColor) {

        // The second value excludes status 2, the mark left on deleted records.
        String[] condition = {childId, String.valueOf(2)};
        // Offset and page size joined as text; for example, an offset of 20 gives "20,10".
        String strColor = initColor + ",10";

        return recordDb.getGrowthLogs("child=? and status!=?", condition, "record_time desc, add_time desc", strColor);
    }

    /**
     * Returns the newest record dated before the first birthday that has a positive height or
     * weight, or null if there is none. The birthday must parse as yyyy-MM-dd.
     */
    public ProductSpec getFirstYearRecord(ChildItem baby) {
        Date dtBirthday = TimeUtils.parseDate(baby.getBirthday(), "yyyy-MM-dd");

        Calendar oneYear = Calendar.getInstance();
        oneYear.setTime(dtBirthday);
        oneYear.add(Calendar.MONTH, 12);

        StringBuffer sb = new StringBuffer();
        sb.append("child").append(" =? and ").append("record_time").append(" <? and ( ")
                .append("height").append(" >0 or ").append("weight").append(" >0) and ")
                .append("status").append(" !=? ");

        String[] nullCondition = {baby.getItemId(), TimeUtils.formatDate(oneYear.getTime()), String.valueOf(2)};

        List<ProductSpec> lstLog = recordDb.getGrowthLogs(sb.toString(), nullCondition, "record_time desc, add_time desc");
        ProductSpec log = null;

        if (lstLog != null && !lstLog.isEmpty()) {
            log = lstLog.get(0);
            lstLog.clear();
        }

        return log;
    }

    /**
     * Collects the distinct record_time values in the inclusive range in the background. It then
     * reports them together with the child and the range, so a listener can match the answer to
     * its request.
     */
    public void loadGrowthLogDates(String childId, final String minRange, final String maxRange)
    {
        new AsyncTask<String, Void, Collection<String>>()
        {

            // Copies of the arguments, set in doInBackground and read in onPostExecute; inside
            // doInBackground these fields shadow the outer parameters of the same names.
            private String childId;
            private String minRange;
            private String maxRange;

            @Override
            protected Collection<String> doInBackground(String... params) {

                this.childId = params[0];
                this.minRange = params[1];
                this.maxRange = params[2];
                String[] cols = {"record_time"};
                Cursor c = null;
                StringBuffer sb = new StringBuffer();
                sb.append("record_time").append(" >=? and ").append("record_time").append(" <=? and ")
                        .append("child").append(" =? and ").append("status").append(" !=? ");

                String[] cons = {minRange, maxRange, childId, String.valueOf(2)};
                // The HashSet drops the repeated date of several records on one day, and its
                // iteration order is undefined.
                Set<String> dates = new HashSet<String>();

                try {
                    c = recordDb.query("growth_log",
                            cols,
                            sb.toString(), cons,
                            null,
                            null);

                    while (c != null && c.moveToNext()) {
                        dates.add(c.getString(0));
                    }

                } catch (Exception ex) {
                    // After a query error, the dates read so far are still returned, and the
                    // finally block closes the cursor in either case.
                    Logger.timeTraceArgs(new String[]{TAG, "getGrowthLogDate ERROR:" + ex.getMessage()});
                } finally {
                    recordDb.closeCursor(c);
                }

                return dates;
            }

            @Override
            protected void onPostExecute(Collection<String> result)
            {
                if (listeners != null)
                {
                    for (VaccineRecordListener lis : listeners)
                    {
                        lis.onGrowthLogDatesLoaded(result, childId, minRange, maxRange);
                    }
                }
            }
        }.execute(childId, minRange, maxRange);
    }

    /**
     * Loads the height records between the two dates, keeping one record per month of age.
     */
    public void loadHeightRecords(ChildItem baby, String strBegin, String strEnd)
    {
        new AsyncTask<Object, Void, List<ProductSpec>>()
        {

            private String childId;
            private String strBirth;

            @SuppressLint("UseSparseArrays") protected List<ProductSpec> doInBackground(Object... params)
            {
                ChildItem baby = (ChildItem)params[0];
                childId = baby.getItemId();
                strBirth = baby.getBirthday();
                StringBuffer sb = new StringBuffer();
                sb.append("record_time").append(">=? and ").append("record_time").append("<=? and ")
                        .append("height").append(">0 and ").append("child").append("=? and ")
                        .append("status").append("!=?");

                String[] cons = {params[1].toString(),
                        params[2].toString(), childId, String.valueOf(2)
                };

                List<ProductSpec> allRecords = recordDb.getGrowthLogs(sb.toString(), cons, "record_time desc, add_time desc");
                List<ProductSpec> rdList = new ArrayList<ProductSpec>();

                // Starts at -1, a value the loop never produces (offsets are 0 or more, or -5), so
                // the first record is always kept.
                int nCurrentOffset = -1;
                for (ProductSpec record : allRecords) {

                    // stock holds the day-of-life age written by saveRecord.
                    int nMonthOffset = getMonthOffset(strBirth, record.getStock());

                    // a record of the first day gets its own slot
                    if ((nMonthOffset == 0) &&
                            (record.getStock() == 1)) {
                        // -5 separates a birthday record from the later records of month 0, so
                        // both can be kept.
                        nMonthOffset = -5;
                    }

                    // Records arrive newest first, so in each run of equal offsets only the first,
                    // newest record is kept. Example: offsets 3, 3, 2, 0 followed by a day-1
                    // record yield 3, 2, 0 and the -5 slot.
                    if (nMonthOffset != nCurrentOffset)
                    {
                        rdList.add(record);
                    }

                    nCurrentOffset = nMonthOffset;
                }

                return rdList;
            }

            @Override
            protected void onPostExecute(List<ProductSpec> rdList)
            {
                // Runs on the main thread, and every listener receives the same list instance.
                for (VaccineRecordListener lis : listeners)
                {
                    lis.onHeightRecordsLoaded(rdList, childId);
                }
            }
        }.execute(baby, strBegin, strEnd);
    }

    /**
     * Returns the records of a child on the given date, newest first.
     */
    public List<ProductSpec> getRecordsOnDate(String strChild, String strBegin)
    {
        StringBuffer sb = new StringBuffer();
        // record_time is matched exactly, so strBegin must have the same text form as the stored
        // dates.
        sb.append("record_time").append(" =? and ").append("child").append(" =? and ")
                .append("status").append(" !=? ");

        String[] cons = {strBegin,
                strChild, String.valueOf(2)
        };

        return recordDb.getGrowthLogs(sb.toString(), cons, "add_time desc");
    }

    /**
     * Loads the weight records between the two dates, keeping one record per month of age.
     */
    public void loadWeightRecords(ChildItem baby, String strBegin, String strEnd)
    {
        // Uses the same month-per-slot filtering as loadHeightRecords, but over records with a
        // positive weight, and reports them through onWeightRecordsLoaded.
        new AsyncTask<Object, Void, List<ProductSpec>>()
        {

            private String childId;
            private String strBirth;

            @SuppressLint("UseSparseArrays") protected List<ProductSpec> doInBackground(Object... params)
            {
                ChildItem baby = (ChildItem)params[0];

                childId = baby.getItemId();
                strBirth = baby.getBirthday();
                StringBuffer sb = new StringBuffer();
                sb.append("record_time").append(">=? and ").append("record_time").append("<=? and ")
                        .append("weight").append(">0 and ").append("child").append("=? and ")
                        .append("status").append("!=?");

                String[] cons = {params[1].toString(),
                        params[2].toString(), childId, String.valueOf(2)
                };

                List<ProductSpec> allRecords = recordDb.getGrowthLogs(sb.toString(), cons, "record_time desc, add_time desc");
                List<ProductSpec> rdList = new ArrayList<ProductSpec>();

                int nCurrentOffset = -1;
                for (ProductSpec record : allRecords) {

                    int nMonthOffset = getMonthOffset(strBirth, record.getStock());

                    // a record of the first day gets its own slot
                    if ((nMonthOffset == 0) &&
                            (record.getStock() == 1)) {
                        nMonthOffset = -5;
                    }

                    if (nMonthOffset != nCurrentOffset)
                    {
                        rdList.add(record);
                    }

                    nCurrentOffset = nMonthOffset;
                }

                return rdList;
            }

            @Override
            protected void onPostExecute(List<ProductSpec> rdList)
            {
                for (VaccineRecordListener lis : listeners)
                {
                    lis.onWeightRecordsLoaded(rdList, childId);
                }
            }
        }.execute(baby, strBegin, strEnd);
    }

    /**
     * Duplicates are not checked, so a listener added twice is called twice per event. Listeners
     * must not add or remove themselves inside a callback, because every notifying loop iterates
     * this ArrayList directly.
     */
    public void addListener(VaccineRecordListener listener)
    {
        listeners.add(listener);
    }
    
    public void removeListener(VaccineRecordListener listener)
    {
        // Removes only the first matching occurrence.
        listeners.remove(listener);
    }
    
    /**
     * Soft delete: sets minCount 2 and maxCount 1 and updates the row. Only when the update
     * succeeds are the local image file at getImageUrl deleted and the listeners told. Returns
     * false for null input.
     */
    public boolean deleteRecord(ProductSpec logInfo) {
    	if (logInfo == null) {
    		return false;
    	}
    	logInfo.setMinCount(2);
    	logInfo.setMaxCount(1);
    	boolean bRet = recordDb.updateGrowthLog(logInfo);
    	if (bRet) {
    		if (logInfo.getImageUrl() != null) {
    			File f = new File(logInfo.getImageUrl());
    			if (f.exists() && f.isFile()) {
    				f.delete();
    			}
    		}
    		for (VaccineRecordListener lis : listeners) {
    			lis.onRecordsChanged();
    		}
    	}
    	return bRet;
    }
    
    /**
     * Fills the record from the child and the customer, then updates it when typeId is positive or
     * inserts it otherwise, and notifies listeners on success. Returns false if any argument is
     * null.
     */
    public boolean saveRecord(ProductSpec data, CustomerInfo info, ChildItem baby) {
    	if (data == null || info==null || baby==null) {
    		return false;
    	}
    	data.setDescription(baby.getItemId());
    	data.setColorName(TimeUtils.getCurrentTime());
    	// stock gets the day of life on the record's date taken from getColorCode, the number the
    	// load methods later turn into a month offset.
    	int nAge = getDayOf(baby.getBirthday(), data.getColorCode());
    	data.setStock(nAge);
    	// unit starts as the customer id and is replaced by the server record id after a
    	// successful upload.
    	data.setUnit(info.getCustomerId());
    	boolean bRet = false;
    	boolean bEdit = false;
    	// A positive typeId marks an existing row: minCount 3 is set for an edit, against 1 for a
    	// new record.
    	if (data.getTypeId() > 0) {
    		bEdit = true;
    		data.setMinCount(3);
    		data.setMaxCount(1);
    		bRet = recordDb.updateGrowthLog(data);
    	} else {
    		data.setMinCount(1);
    		data.setMaxCount(1);
    		bRet = recordDb.saveGrowthLog(data);
    	}
    	if (bRet) {
    		for (VaccineRecordListener lis : listeners) {
    			lis.onRecordsChanged();
    		}
    		// Only new records are uploaded; edits stay local.
    		if (!bEdit) {
                // 上传
                final RecordUpload task = new RecordUpload(WinCRMApp.getAppContext(), info.getCustomerId(), info.getMobile(), data);
                uploadTask = task;
                uploadTask.setListener(new ProtocolListener() {
                    @Override
                    public void onProtocolResult(int errorCode, ResponseParser result, String msg) {
                        // The callback ignores errorCode and relies only on a non-empty record id;
                        // when one is present, the row is rewritten with minCount and maxCount 0.
                        if (!TextUtils.isEmpty(task.getRecordId())) {
                            data.setUnit(task.getRecordId());
                            data.setMinCount(0);
                            data.setMaxCount(0);
                            recordDb.updateGrowthLog(data);
                        }
                    }
                });
                uploadTask.sendForced();
    		}
    	}

    	return bRet;
    }
    
    /**
     * age is a day-of-life number as returned by getDayOf. A negative age means today: it is
     * replaced by today's day of life before the month offset is computed.
     */
    public int getMonthAge(String birthDay, int age) {
    	if (age < 0) {
    		age = getDayOf(birthDay);
    	}
    	return getMonthOffset(birthDay, age);
    }
}
