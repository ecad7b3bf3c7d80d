/*
 * Downloads the file named by the filePath extra into a fixed subdirectory under FileUtil's base
 * path and reports the outcome with a toast. onCreate derives the file name and calls downloadPdf.
 * downloadPdf does nothing if the file already exists; otherwise it shows a loading dialog and
 * downloads on a new thread. The thread stores the result and runs dismissTask, which posts a
 * message with a two-second delay. handler then closes the dialog and calls onSuccess, unless
 * onDestroy has set destroyed.
 */
package net.zenvotro.wincrm.winjsbridge;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.TimerTask;

import net.zenvotro.component.common.ZipDownloader;
import net.zenvotro.winbase.stat.WinStatBaseActivity;
import net.zenvotro.winbase.util.FileUtil;

public class WebViewPdfActivity  extends WinStatBaseActivity{

    private FileUtil storage;
    private String filePath;
    private Dialog loadingDialog;
    private String subDir;
    private String fileName;
    private String localPath;
    /**
     * The download thread calls run directly instead of scheduling it on a Timer. It only queues
     * message 1 on handler, 2000 ms later.
     */
    TimerTask dismissTask = new TimerTask()
    {
        @Override
        public void run(){
            Message message = new Message();
            message.what = 1;
            handler.sendMessageDelayed(message,2000);
        }
    };
    /**
     * Written by the download thread and read by onSuccess on the main thread. The initial 8
     * matches none of the branches in onSuccess.
     */
    private int downloadResult = 8;

    /**
     * Checked by handler, so a message delivered after onDestroy does nothing.
     */
    private volatile boolean destroyed = false;

    /** Set once a failed download has been started again. */
    private boolean retried = false;

    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (destroyed) {
                return;
            }
            dismissLoadingDialog();
            onSuccess();
        }
    };

    public void onSuccess() {
        if (downloadResult == 0) {
            Toast.makeText(WebViewPdfActivity.this, "下载成功！", Toast.LENGTH_SHORT).show();
        }  else if(downloadResult == 1) {
            Toast.makeText(WebViewPdfActivity.this, "已有文件！", Toast.LENGTH_SHORT).show();
        } else if(downloadResult == -1) {
            // A -1 result starts one more download, which opens a new loading dialog.
            if (!retried) {
                retried = true;
                downloadPdf();
            }
            Toast.makeText(WebViewPdfActivity.this, "下载失败！", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        storage = new FileUtil();
        subDir = "test/";
        if(getIntent().getExtras() != null) {
            filePath = getIntent().getStringExtra("filePath");
        }
        fileName = getFileName(filePath);
        // Example: filePath docs/a.pdf gives fileName a.pdf and localPath set to the base path
        // plus test/a.pdf.
        localPath = storage.getBasePath() + subDir + fileName;
        downloadPdf();
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        // Queued messages are removed as well, so no dialog or toast call runs after destroy.
        handler.removeCallbacksAndMessages(null);
        dismissLoadingDialog();
        super.onDestroy();
    }


    private void downloadPdf() {
        // When the file already exists, no dialog is shown and no toast follows.
        if(!storage.hasFile(subDir + fileName)) {
            showLoading("正在下载请稍后...");
            new Thread(new Runnable() {

                @Override
                public void run() {
                    ZipDownloader downloader = new ZipDownloader();
                    // Blocks this worker thread until the download returns its result code.
                    downloadResult = downloader.downloadFile(filePath, subDir, fileName);
                    dismissTask.run();
                }
            }).start();
        }
    }

    public String getFileName(String pathandname){
        if (pathandname != null && !"".equals(pathandname.trim())) {
            // Takes the text after the last '/': docs/a.pdf gives a.pdf. A name with no '/' is
            // returned whole, because lastIndexOf gives -1 and the substring starts at 0.
            return pathandname.substring(pathandname.lastIndexOf("/") + 1, pathandname.length());
        } else {
            return "";
        }
    }

    public void dismissLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }


    public void showLoading(String msg) {
        // The dialog first gets the bare layout, which is then replaced by an inflated copy whose
        // title shows msg.
        loadingDialog = new Dialog(this, R.style.MyDialog);
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setContentView(R.layout.load);
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View loadingDialogView = inflater.inflate(R.layout.load, null);
        TextView tv = (TextView) loadingDialogView.findViewById(R.id.showLoadTitle);
        tv.setText(msg);
        loadingDialog.setContentView(loadingDialogView);
        loadingDialog.show();
    }

}
