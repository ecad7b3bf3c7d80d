/*
 * Bound service that queues upload jobs in UploadDatabase and sends them one at a time through
 * RequestManager. Binder calls insert and query rows, while all sending happens on one background
 * HandlerThread driven by MESSAGE_UPLOAD. RequestManager reports back through onResponse, which
 * hands the result to that thread as MESSAGE_RESULTED. That step marks the row with status 0 or 1,
 * sends a local broadcast, and triggers the next upload. onStartCommand must run before the
 * worker, database, connectivity and uploader fields exist.
 */
package net.zenvotro.winbase.upload;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.net.ConnectivityManagerCompat;

import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.apk.ApkInfoUtils;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.navi.ChannelListener;
import net.zenvotro.winbase.navi.RequestManager;
import net.zenvotro.winbase.navi.ResponseParser;
import net.zenvotro.winbase.upload.db.UploadDatabase;
import net.zenvotro.winbase.util.StreamUtils;

import java.io.File;

public class UploadService extends Service implements ChannelListener {

    private static final String TAG = UploadService.class.getSimpleName();

	// 上传上来的结果响应广播
	public static final String uploadedAction = AppContext.getContext().getPackageName() + ".ACTION_UPLOADED";

	/**
	 * Stays null until onStartCommand runs, which is why most binder methods check it.
	 */
	private UploadDatabase database = null;

	/**
	 * Carries one onResponse callback across to the worker thread in Message.obj.
	 */
	private static class UploadRequest {
		int type;
		int code;
		ResponseParser result;
		// 错误信息
		String message;
	}

	/**
	 * Service端口，提供文件上传服务
	 */
	private final IUploadInterface.Stub binder = new IUploadInterface.Stub() {

		/**
		 * 插入一条上传记录
		 *
		 * @param type  上传类型
		 * @param url   上传地址
		 * @param info  上传数据
		 * @param file  上传文件
		 * @param account    是否使用账户信息
		 * @param enc 是否上传加密
		 * @param del 是否上传成功后，删除文件
		 * @return 记录 id，失败返回 -1
		 */
		@Override
		public long insertUpload(int type, String url, String info, String file, boolean account, boolean enc, boolean del) {
			// -1 is returned both when the database is not ready and when the insert fails.
			long id = -1;
			if (database != null) {
				ContentValues values = new ContentValues();
				values.put("type", type);
				values.put("url", url);
				values.put("info", info);
				values.put("file", file);
				values.put("account", account?1:0);
				values.put("enc", enc?1:0);
				values.put("isdel", del?1:0);
				// A status of -1 marks a row that has not been attempted yet. The worker later
				// writes 1 for failure, or 0 and the response for success.
				values.put("status", -1);

				id = database.insert(values);
			}

			if (-1 != id) {
				// The empty message has arg1 0, so a fresh query on the worker covers every type.
				handler.sendEmptyMessage(MESSAGE_UPLOAD);
			}

			return id;
		}

		/**
		 * 启动上传
		 *
		 * @param type  大于 0 时只上传该类型的任务
		 */
		@Override
		public void startUploads(int type) {
			// The type reaches the worker as arg1. It only filters when it is above 0 and a new
			// cursor is being built. If a cursor is already open, it keeps walking its old rows.
			handler.sendMessage(handler.obtainMessage(MESSAGE_UPLOAD, type, 0));
		}

		/**
		 * 上传队列是否有指定 id 的任务
		 * @param id 任务 id
		 * @return
		 */
		@Override
		public boolean hasUpload(long id) {
			boolean has = false;

			if (database != null) {
				String[] conditionArgs = { String.valueOf(id) };
				int idCount = database.count("_id=?",
						conditionArgs);

				has = (idCount != 0);
			}

			return has;
		}

		/**
		 * 获取指定任务的上传响应
		 * @param id 任务 id
		 * @return
		 */
		@Override
		public String getResponse(long id) {
			String result = null;

			String[] fields = { "response" };
			String[] conditionArgs = { String.valueOf(id) };
			Cursor cursor = database.query(fields,
					"_id=?", conditionArgs);

			// Returns null when no row has this id or when the row has no stored response.
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					result = cursor.getString(cursor.getColumnIndex("response"));
				}
				cursor.close();
			}

			return result;
		}

		/**
		 * 上传队列是否有指定 type 的任务
		 * @param type
		 * @return
		 */
		@Override
		public boolean hasUploadsOfType(int type) {
			boolean has = false;

			if (database != null) {
				String[] conditionArgs = { String.valueOf(type) };
				int idCount = database.count("type=?",
						conditionArgs);

				has = (idCount != 0);
			}

			return has;
		}

		/**
		 * 上传队列是否存在任务
		 * @return
		 */
		@Override
		public boolean hasPendingUploads() {
		    boolean has = false;
		    
			if (database != null) {
				// No selection is passed, so rows of every type count.
				int idCount = database.count(null, null);

				has = (idCount != 0);
			}

			return has;		    
		}
		
	};

	/**
	 * 用于发送上传结果的广播管理器
	 */
	private LocalBroadcastManager localBroadcastManager = null;

	private RequestManager uploader = null;

	/**
	 * One id per service instance. It is used both to register as the listener and to tag every
	 * send, so responses for these uploads come back to onResponse.
	 */
	private int uploaderId = RequestManager.generateRequestId();

	/**
	 * A null manager is treated as offline by MESSAGE_UPLOAD.
	 */
	private ConnectivityManager connectivityManager = null;

    /**
     * Runs only on the worker thread, so the cursor and in-flight id below are read and written by
     * that one thread.
     */
    private Handler.Callback messageCallback = new Handler.Callback() {

        // Kept open between messages so that each MESSAGE_UPLOAD handles one row and advances. It
        // is closed when offline, when a send is in flight, or when it runs out of rows.
        Cursor mCursor = null;
        
        // Id of the row in flight, -1 when none. One request is in flight at a time, so
        // MESSAGE_RESULTED writes its result against this row.
        private int mCurrentId = -1;

        /**
         * handle message
         * @param msg 消息
         */
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                // 上传文件动作
                case MESSAGE_UPLOAD: {
                    // Offline passes drop the cursor and do nothing else; the connectivity
                    // receiver wakes the worker again on reconnect.
                    NetworkInfo activeInfo = connectivityManager != null
                            ? connectivityManager.getActiveNetworkInfo() : null;
                    boolean isConnected = activeInfo != null && activeInfo.isConnected();
                    
                    if (!isConnected) {
                        if (mCursor != null) {
                            mCursor.close();
                            mCursor = null;
                        }
                        break;
                    }

                    // A row in flight: its result chains the next one. The cursor is dropped, so
                    // that pass queries again and sees rows inserted meanwhile.
                    if (mCurrentId != -1) {
                        if (mCursor != null) {
                            mCursor.close();
                            mCursor = null;
                        }
                        break;
                    }

                    // 没有游标时重新查询
                    if (mCursor == null) {
                        // 根据上传类型构造数据库查询字符串
                        int argType = msg.arg1;
                        String condition = null;
                        String[] conditionArgs = null;
                        // startUploads(3) gives "type=?" with "3". An empty message (arg1 0)
                        // leaves the condition null, so every row is queried.
                        if (argType > 0) {
                            condition = "type=?";
                            conditionArgs = new String[] { String.valueOf(argType) };
                        }

                        // 准备获取游标
                        mCursor = database.query(condition, conditionArgs);

                        if (mCursor != null) {
                            if (mCursor.getCount() > 0) {
                                // An empty cursor is not moved and falls through to be closed
                                // below.
                                mCursor.moveToFirst();
                            }
                        }
                    }

                    if (mCursor != null) {
                        if (mCursor.getCount() > 0) {
                            // 索引没有到末尾
                            if (!mCursor.isAfterLast()) {
                                // Set before the send, so MESSAGE_RESULTED updates this row and
                                // further MESSAGE_UPLOAD passes wait.
                                mCurrentId = mCursor.getInt(mCursor.getColumnIndex("_id"));
                                int type = mCursor.getInt(mCursor.getColumnIndex("type"));
                                String url = mCursor.getString(mCursor.getColumnIndex("url"));
                                String info = mCursor.getString(mCursor.getColumnIndex("info"));
                                String file = mCursor.getString(mCursor.getColumnIndex("file"));
                                boolean account = (mCursor.getInt(mCursor.getColumnIndex("account")) != 0 ? true : false);
                                boolean isNeedEncrypt = (mCursor.getInt(mCursor.getColumnIndex("enc")) != 0 ? true : false);
                                
                                try {
                                    // RequestManager encrypts every request it sends, so the enc and
                                    // account flags take no call of their own.
                                    byte[] data = StreamUtils.readFile(new File(ApkInfoUtils.getLocalFilePath(getApplicationContext(), file)));
                                    // The whole file is read into memory. Its path comes from the
                                    // stored name through ApkInfoUtils.
                                    uploader.sendBytesRequest(uploaderId, type, url, info, data, false);
                                } catch (Throwable e) {
                                    Logger.error(TAG, e.toString());
                                    ContentValues failed = new ContentValues();
                                    failed.put("status", 1);
                                    database.update(failed, "_id=?", new String[] { String.valueOf(mCurrentId) });
                                    mCurrentId = -1;
                                    handler.sendEmptyMessage(MESSAGE_UPLOAD);
                                }
                                // Advances now so the next pass that finds this cursor still open
                                // sends the following row.
                                mCursor.moveToNext();
                                break;
                            }
                        }

                        // 没有数据，关闭游标
                        mCursor.close();
                        // Dropping the exhausted cursor makes the next pass query again and pick
                        // up newly inserted rows.
                        mCursor = null;
                        Logger.debug(TAG, "nothing to upload");
                    } else {
                        Logger.debug(TAG, "nothing to upload");
                        break;
                    }
                    break;
                }

                // 上传结果
                case MESSAGE_RESULTED: {
                    // Put here by onResponse on whatever thread RequestManager used.
                    UploadRequest job = (UploadRequest) msg.obj;

                    // 更新当前数据库项目的状态值
                    ContentValues values = new ContentValues();
                    // A non-null message counts as failure. Only a success stores the response
                    // content.
                    if (job.message != null) {
                        values.put("status", 1);
                    } else {
                        values.put("status", 0);
                        values.put("response", job.result.content);
                    }
                    // Relies on mCurrentId still naming the row sent by the last MESSAGE_UPLOAD.
                    String[] conditionArgs = { String.valueOf(mCurrentId) };
                    database.update(values, "_id=?", conditionArgs);

                    // 触发响应广播
                    Intent intent = new Intent();
                    intent.setAction(UploadService.uploadedAction);
                    intent.putExtra("id", mCurrentId);
                    // The code extra comes from the parsed result's error field, not from the code
                    // passed to onResponse.
                    intent.putExtra("code", job.result.error);
                    intent.putExtra("response", job.result.content);
                    intent.putExtra("message", job.message);
                    localBroadcastManager.sendBroadcast(intent);
                    // Clearing the id before queuing MESSAGE_UPLOAD lets that pass start the next
                    // row.
                    mCurrentId = -1;

                    handler.sendEmptyMessage(MESSAGE_UPLOAD);
                    break;
                }

            }
            // Returning true for every message, including unknown ones, keeps Handler from passing
            // them to its own handleMessage.
            return true;
        }

    };

	/**
	 * 工作线程消息句柄
	 */
	private Handler handler = null;

	private static final int MESSAGE_UPLOAD = 0;

	private static final int MESSAGE_RESULTED = 1;
	
	/**
	 * 启动工作线程
	 */
	private void startWorkerThread() {
		// 启动工作线程
		HandlerThread handlerThread = new HandlerThread(TAG
				, Process.THREAD_PRIORITY_BACKGROUND);
		handlerThread.start();
		Looper workerThreadLooper = handlerThread.getLooper();
		// One looper thread processes all messages serially, which is what keeps a single upload
		// in flight.
		handler = new Handler(workerThreadLooper, messageCallback);
	}

	/**
	 * 通知上传响应结果
	 * @param requestId
	 * @param code
	 * @param result
	 * @param message
	 */
	@Override
	public void onResponse(int requestId, int code, ResponseParser result,
                  String message) {
		UploadRequest job = new UploadRequest();
		// The request id is stored in the type field, and the worker reads neither it nor
		// job.code.
		job.type = requestId;
		job.code = code;
		job.result = result;
		job.message = message;
		// Only the worker thread touches the database status and the cursor state for results.
		handler.sendMessage(handler.obtainMessage(MESSAGE_RESULTED, job));
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Every bind gets the same Stub instance.
		return binder;
	}

	/**
	 * 创建服务
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * 销毁服务
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(handler != null) {
			// Pending upload passes are removed before the looper quits. Quitting then discards
			// whatever is left, including undelivered results.
			handler.removeMessages(MESSAGE_UPLOAD);
			handler.getLooper().quit();
			handler = null;
		}
		
		if (uploader != null) {
			// Stops RequestManager from calling onResponse on this destroyed instance.
			uploader.unregisterListener(uploaderId);
		}

		unregisterReceiver(connectivityReceiver);
	}

	/**
	 * 服务启动命令
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on every start request. The worker thread starts only once; the rest of this setup
		// repeats, including another receiver registration.
		try {
			connectivityManager = (ConnectivityManager) 
			        getSystemService(Context.CONNECTIVITY_SERVICE);
			database = UploadDatabase.getInstance(getApplicationContext());
			// Only the first start creates the worker thread, so all starts share one queue.
			if (handler == null) {
				startWorkerThread();
			}
			localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());

			// 创建网络变化事件过滤器并注册监听器
			IntentFilter filter = new IntentFilter();
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			registerReceiver(connectivityReceiver, filter);

			uploader = RequestManager.getInstance(getApplicationContext());
			// Registration must exist before any send, or responses for uploaderId have no
			// listener.
			uploader.registerListener(uploaderId, this);
		} catch (Exception e) {
			// Any setup failure is only logged. The service still reports itself as sticky.
			Logger.error(TAG, e.toString());
		}

		// START_STICKY asks the system to recreate the service after it is killed and call
		// onStartCommand again, which repeats this setup.
		return START_STICKY;
	}

	/**
	 * 网络连接状况变动监听器
	 */
	private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {

		/**
		 * 接收网络连接状况广播
		 *
		 * @param context
		 *            广播发送上下文
		 * @param intent
		 *            广播消息
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// 网络连接状况变动
			if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
				// 取得网络状况
				NetworkInfo info = ConnectivityManagerCompat.getNetworkInfoFromBroadcast(connectivityManager, intent);
				// Only a connected network wakes the worker, with arg1 0 so a fresh query covers
				// every type.
				if (info.isConnected()) {
					handler.sendEmptyMessage(MESSAGE_UPLOAD);
				}
			}
		}
	};

}
