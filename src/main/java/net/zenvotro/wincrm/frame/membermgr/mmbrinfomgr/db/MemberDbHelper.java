/*
 * Defines the member database schema and brings older database files up to it. SQLiteOpenHelper
 * calls onCreate for a new file, which builds every table through createTables, or onUpgrade for a
 * file stored at a lower version, which replays the version steps from that version onward. Each
 * CREATE TABLE statement is assembled in a StringBuffer from a column name plus the shared type
 * fragments, then run with execSQL. Every statement uses IF NOT EXISTS, so the coupon, ship point
 * and contact table builders can serve both the create path and the upgrade path without failing
 * on tables that already exist.
 */
package net.zenvotro.wincrm.frame.membermgr.mmbrinfomgr.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MemberDbHelper extends SQLiteOpenHelper {

	@SuppressWarnings("unused") private static final String TAG = MemberDbHelper.class.getSimpleName();

	/**
	 * SQLiteOpenHelper compares DB_VERSION with the version stored in the file and calls onUpgrade
	 * with both numbers when the stored one is lower, so a schema change needs a higher value here
	 * and a matching case in onUpgrade.
	 */
	private static final String DB_NAME = "audia3.db";
	private static final int DB_VERSION = 5;

	private static final String TABLE_NAME_USER = "AudiA3_User";
	private static final String TABLE_NAME_JOURNEY = "AudiA3_Journey";
	private static final String TABLE_NAME_ACTIVITY = "AudiA3_Activity_Info";
	private static final String TABLE_NAME_SIGNIN = "AudiA3_signin";

	/**
	 * Each type fragment starts with a space so it can follow a column name directly: "user_id" +
	 * " TEXT" + " NOT NULL" + "," gives "user_id TEXT NOT NULL,". ITEM_BRACE closes both the
	 * column list and the statement, so it replaces ITEM_COMMA after the last column; a comma left
	 * before it would be an SQL syntax error.
	 */
	private static final String ITEM_COMMA = ",";
	private static final String ITEM_BRACE = ");";
	private static final String ITEM_LEFT_BRACKET = "(";
	private static final String ITEM_TYPE_INTEGER = " INTEGER";
	private static final String ITEM_TYPE_TEXT = " TEXT";
	private static final String ITEM_TYPE_NOT_NULL = " NOT NULL";
	private static final String ITEM_TYPE_PRIMARY_KEY = " PRIMARY KEY";

	/**
	 * Opening is lazy: the file is created or upgraded on the first getWritableDatabase or
	 * getReadableDatabase call, not here. The null argument selects the default cursor factory.
	 */
	public MemberDbHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	/**
	 * Builds all seven tables of a fresh database. The user statement, for example, comes out as
	 * CREATE TABLE IF NOT EXISTS AudiA3_User(_id INTEGER PRIMARY KEY NOT NULL,user_id TEXT NOT
	 * NULL,...,last_update_time TEXT NOT NULL);
	 */
	private void createTables(SQLiteDatabase db) {
		//user
		final StringBuffer userBuffer = new StringBuffer();
		userBuffer.append("CREATE TABLE IF NOT EXISTS ");
		userBuffer.append(TABLE_NAME_USER).append(ITEM_LEFT_BRACKET);
		// _id INTEGER PRIMARY KEY makes it the SQLite rowid, so an insert that leaves it out gets
		// the next id automatically. Every other column of this table is NOT NULL, so an insert
		// whose values hold null or omit a column is rejected.
		userBuffer.append("_id").append(ITEM_TYPE_INTEGER + ITEM_TYPE_PRIMARY_KEY + ITEM_TYPE_NOT_NULL + ITEM_COMMA);
		userBuffer.append("user_id").append(ITEM_TYPE_TEXT + ITEM_TYPE_NOT_NULL + ITEM_COMMA);
		userBuffer.append("user_name").append(ITEM_TYPE_TEXT + ITEM_TYPE_NOT_NULL + ITEM_COMMA);
		userBuffer.append("mobile_number").append(ITEM_TYPE_TEXT + ITEM_TYPE_NOT_NULL + ITEM_COMMA);
		userBuffer.append("is_bind").append(ITEM_TYPE_TEXT + ITEM_TYPE_NOT_NULL + ITEM_COMMA);
		userBuffer.append("bind_time").append(ITEM_TYPE_TEXT + ITEM_TYPE_NOT_NULL + ITEM_COMMA);
		userBuffer.append("app_reg_code").append(ITEM_TYPE_TEXT + ITEM_TYPE_NOT_NULL + ITEM_COMMA);
		userBuffer.append("two2src").append(ITEM_TYPE_TEXT + ITEM_TYPE_NOT_NULL + ITEM_COMMA);
		userBuffer.append("last_update_time").append(ITEM_TYPE_TEXT + ITEM_TYPE_NOT_NULL + ITEM_BRACE);
		db.execSQL(userBuffer.toString());

		//journey
		final StringBuffer journeyBuffer = new StringBuffer();
		journeyBuffer.append("CREATE TABLE IF NOT EXISTS ");
		journeyBuffer.append(TABLE_NAME_JOURNEY).append(ITEM_LEFT_BRACKET);
		// As in the user table, every journey column is NOT NULL, so a row can only be written
		// when all of them carry a value.
		journeyBuffer.append("_id").append(ITEM_TYPE_INTEGER + ITEM_TYPE_PRIMARY_KEY + ITEM_TYPE_NOT_NULL + ITEM_COMMA);
		journeyBuffer.append("journey_id").append(ITEM_TYPE_TEXT + ITEM_TYPE_NOT_NULL + ITEM_COMMA);  //scheduleId 行程单id
		journeyBuffer.append("user_id").append(ITEM_TYPE_TEXT + ITEM_TYPE_NOT_NULL + ITEM_COMMA);        //行程单对应客户id
		journeyBuffer.append("reach_time").append(ITEM_TYPE_TEXT + ITEM_TYPE_NOT_NULL + ITEM_COMMA); //到达时间
		journeyBuffer.append("reach_airline_number").append(ITEM_TYPE_TEXT + ITEM_TYPE_NOT_NULL + ITEM_COMMA); //到达航班号
		journeyBuffer.append("hotleid").append(ITEM_TYPE_TEXT + ITEM_TYPE_NOT_NULL + ITEM_COMMA);           //酒店id
		journeyBuffer.append("hotel_name").append(ITEM_TYPE_TEXT + ITEM_TYPE_NOT_NULL + ITEM_COMMA);               //酒店名称
		journeyBuffer.append("hotel_address").append(ITEM_TYPE_TEXT + ITEM_TYPE_NOT_NULL + ITEM_COMMA);          //酒店地址
		journeyBuffer.append("hotel_startup_time").append(ITEM_TYPE_TEXT + ITEM_TYPE_NOT_NULL + ITEM_COMMA);   //离开酒店时间
		journeyBuffer.append("hotel_startup_point").append(ITEM_TYPE_TEXT + ITEM_TYPE_NOT_NULL + ITEM_COMMA);   //离开酒店地点
		journeyBuffer.append("startup_airline_number").append(ITEM_TYPE_TEXT + ITEM_TYPE_NOT_NULL + ITEM_COMMA);   //离开航班号
		journeyBuffer.append("arrivalAddress").append(ITEM_TYPE_TEXT + ITEM_TYPE_NOT_NULL + ITEM_COMMA);   //到达地
		journeyBuffer.append("airportPickUpInfo").append(ITEM_TYPE_TEXT + ITEM_TYPE_NOT_NULL + ITEM_COMMA);   //机场接车信息
		journeyBuffer.append("airportOffInfo").append(ITEM_TYPE_TEXT + ITEM_TYPE_NOT_NULL + ITEM_COMMA);   //机场送车信息
		journeyBuffer.append("last_update_time").append(ITEM_TYPE_TEXT + ITEM_TYPE_NOT_NULL + ITEM_COMMA);  //最后更新时间
		journeyBuffer.append("hotel_free_Service").append(ITEM_TYPE_TEXT+ITEM_TYPE_NOT_NULL+ITEM_COMMA); //酒店免费服务
		journeyBuffer.append("contact").append(ITEM_TYPE_TEXT+ITEM_TYPE_NOT_NULL+ITEM_COMMA);            //联系人信息
		journeyBuffer.append("hotel_diner_service").append(ITEM_TYPE_TEXT+ITEM_TYPE_NOT_NULL+ITEM_BRACE);  //酒店餐饮服务
		db.execSQL(journeyBuffer.toString());

		//activity
		final StringBuffer activityBuffer = new StringBuffer();
		activityBuffer.append("CREATE TABLE IF NOT EXISTS ");
		activityBuffer.append(TABLE_NAME_ACTIVITY).append(ITEM_LEFT_BRACKET);
		activityBuffer.append("_id").append(ITEM_TYPE_INTEGER + ITEM_TYPE_PRIMARY_KEY + ITEM_TYPE_NOT_NULL + ITEM_COMMA);
		activityBuffer.append("activity_id").append(ITEM_TYPE_TEXT + ITEM_TYPE_NOT_NULL + ITEM_COMMA);
		activityBuffer.append("user_id").append(ITEM_TYPE_TEXT + ITEM_TYPE_NOT_NULL + ITEM_COMMA);
		activityBuffer.append("aggregate_time").append(ITEM_TYPE_TEXT + ITEM_TYPE_NOT_NULL + ITEM_COMMA);
		activityBuffer.append("ground_group_id").append(ITEM_TYPE_TEXT + ITEM_TYPE_NOT_NULL + ITEM_COMMA);
		activityBuffer.append("ground_info").append(ITEM_TYPE_TEXT + ITEM_TYPE_NOT_NULL + ITEM_COMMA);
		activityBuffer.append("road_group_id").append(ITEM_TYPE_TEXT + ITEM_TYPE_NOT_NULL + ITEM_COMMA);
		activityBuffer.append("road_group_info").append(ITEM_TYPE_TEXT + ITEM_TYPE_NOT_NULL + ITEM_COMMA);
		activityBuffer.append("car_number").append(ITEM_TYPE_TEXT + ITEM_TYPE_NOT_NULL + ITEM_COMMA);
		activityBuffer.append("last_update_time").append(ITEM_TYPE_TEXT + ITEM_TYPE_NOT_NULL + ITEM_BRACE);
		db.execSQL(activityBuffer.toString());

		//signin record
		final StringBuffer signinBuffer = new StringBuffer();
		signinBuffer.append("CREATE TABLE IF NOT EXISTS ");
		signinBuffer.append(TABLE_NAME_SIGNIN).append(ITEM_LEFT_BRACKET);
		signinBuffer.append("_id").append(ITEM_TYPE_INTEGER + ITEM_TYPE_PRIMARY_KEY + ITEM_TYPE_NOT_NULL + ITEM_COMMA);
		signinBuffer.append("signin_id").append(ITEM_TYPE_TEXT + ITEM_TYPE_NOT_NULL + ITEM_COMMA);
		signinBuffer.append("user_id").append(ITEM_TYPE_TEXT + ITEM_TYPE_NOT_NULL + ITEM_COMMA);
		signinBuffer.append("signin_status").append(ITEM_TYPE_TEXT + ITEM_TYPE_NOT_NULL + ITEM_COMMA);
		signinBuffer.append("signin_station_id").append(ITEM_TYPE_TEXT + ITEM_TYPE_NOT_NULL + ITEM_COMMA);
		signinBuffer.append("signin_date").append(ITEM_TYPE_TEXT + ITEM_TYPE_NOT_NULL + ITEM_COMMA);
		// signin_type_id has INTEGER affinity, so SQLite stores a text value that reads as a whole
		// number, such as "3", as the integer 3.
		signinBuffer.append("signin_type_id").append(ITEM_TYPE_INTEGER + ITEM_TYPE_NOT_NULL + ITEM_COMMA);
		signinBuffer.append("signin_type_name").append(ITEM_TYPE_TEXT + ITEM_TYPE_NOT_NULL + ITEM_BRACE);
		db.execSQL(signinBuffer.toString());

		// Tables introduced by later versions are also created here so a fresh install matches an
		// upgraded database. The coupon table is built with card_no already included, so this path
		// needs no separate step for the column that addCardNoColumn adds.
		createCouponTable(db);

		createShipPointTable(db);

		createContactInfoTable(db);
	}

	/**
	 * Upgrade step from version 2: adds the coupon and ship point tables, and leaves either one
	 * untouched if it is already present.
	 */
	private void upgradeToV3(SQLiteDatabase db) {
		createCouponTable(db);

		createShipPointTable(db);
	}

	/**
	 * Only for a coupon_info that lacks card_no: ALTER TABLE ... ADD on a column that already
	 * exists makes execSQL throw an SQLException.
	 */
	private void addCardNoColumn(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE coupon_info ADD card_no TEXT;");
	}

	private void upgradeToV5(SQLiteDatabase db) {
		createContactInfoTable(db);
	}

	/**
	 * Unlike the four original tables, the coupon, ship point and contact tables have no NOT NULL
	 * columns apart from _id, so rows may leave any other column empty.
	 */
	private void createCouponTable(SQLiteDatabase db) {
		final StringBuffer couponInfoBuffer = new StringBuffer();
		couponInfoBuffer.append("CREATE TABLE IF NOT EXISTS ");
		couponInfoBuffer.append("coupon_info").append(ITEM_LEFT_BRACKET);
		couponInfoBuffer.append("_id").append(ITEM_TYPE_INTEGER + ITEM_TYPE_PRIMARY_KEY + ITEM_TYPE_NOT_NULL + ITEM_COMMA);
		couponInfoBuffer.append("coupon_id").append(ITEM_TYPE_TEXT + ITEM_COMMA);
		couponInfoBuffer.append("coupon_no").append(ITEM_TYPE_TEXT + ITEM_COMMA);
		couponInfoBuffer.append("coupon_name").append(ITEM_TYPE_TEXT + ITEM_COMMA);
		couponInfoBuffer.append("expire_date").append(ITEM_TYPE_TEXT + ITEM_COMMA);
		couponInfoBuffer.append("card_no").append(ITEM_TYPE_TEXT + ITEM_COMMA);
		couponInfoBuffer.append("_status").append(ITEM_TYPE_TEXT + ITEM_BRACE);
		db.execSQL(couponInfoBuffer.toString());
	}

	private void createShipPointTable(SQLiteDatabase db) {
		final StringBuffer shipPointBuffer = new StringBuffer();
		shipPointBuffer.append("CREATE TABLE IF NOT EXISTS ");
		shipPointBuffer.append("mmbr_ship_point").append(ITEM_LEFT_BRACKET);
		shipPointBuffer.append("_id").append(ITEM_TYPE_INTEGER + ITEM_TYPE_PRIMARY_KEY + ITEM_TYPE_NOT_NULL + ITEM_COMMA);
		shipPointBuffer.append("card_no").append(ITEM_TYPE_TEXT + ITEM_COMMA);
		shipPointBuffer.append("current_cam_point").append(ITEM_TYPE_TEXT + ITEM_COMMA);
		shipPointBuffer.append("current_point").append(ITEM_TYPE_TEXT + ITEM_COMMA);
		shipPointBuffer.append("customer_id").append(ITEM_TYPE_TEXT + ITEM_COMMA);
		shipPointBuffer.append("total_cam_point").append(ITEM_TYPE_TEXT + ITEM_COMMA);
		shipPointBuffer.append("total_point").append(ITEM_TYPE_TEXT + ITEM_BRACE);
		db.execSQL(shipPointBuffer.toString());
	}

	private void createContactInfoTable(SQLiteDatabase db) {
		final StringBuffer contactInfoBuffer = new StringBuffer();
		contactInfoBuffer.append("CREATE TABLE IF NOT EXISTS ");
		contactInfoBuffer.append("contact_info").append(ITEM_LEFT_BRACKET);
		contactInfoBuffer.append("_id").append(ITEM_TYPE_INTEGER + ITEM_TYPE_PRIMARY_KEY + ITEM_TYPE_NOT_NULL + ITEM_COMMA);
		contactInfoBuffer.append("uid").append(ITEM_TYPE_TEXT + ITEM_COMMA);
		contactInfoBuffer.append("adrs").append(ITEM_TYPE_TEXT + ITEM_COMMA);
		contactInfoBuffer.append("avatar").append(ITEM_TYPE_TEXT + ITEM_COMMA);
		contactInfoBuffer.append("email").append(ITEM_TYPE_TEXT + ITEM_COMMA);
		contactInfoBuffer.append("gender").append(ITEM_TYPE_TEXT + ITEM_COMMA);
		contactInfoBuffer.append("name").append(ITEM_TYPE_TEXT + ITEM_COMMA);
		contactInfoBuffer.append("phone").append(ITEM_TYPE_TEXT + ITEM_COMMA);
		contactInfoBuffer.append("title").append(ITEM_TYPE_TEXT + ITEM_BRACE);
		db.execSQL(contactInfoBuffer.toString());
	}
	/**
	 * Runs once, when the database file does not exist yet. SQLiteOpenHelper wraps it in a
	 * transaction, so an exception leaves no partial schema and the version is not recorded.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		createTables(db);
	}

	/**
	 * Runs inside the same kind of transaction when the stored version is below DB_VERSION; the
	 * new version is stored only if every step succeeds.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// each case falls through so that all later upgrade steps are applied
		int version = oldVersion;
		// Cases run from the stored version onward: 2 runs the first and last steps (its new
		// coupon table already has card_no), 3 runs the last two, 4 only adds contact_info. Any
		// other oldVersion matches no case and changes nothing.
		switch (version) {
			case 2:
				upgradeToV3(db);
				version = 3;
			case 3:
				if (oldVersion == 3) {
					addCardNoColumn(db);
				}
				version = 4;
			case 4:
				upgradeToV5(db);
		}
	}

}
