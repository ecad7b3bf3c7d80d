/*
 * Runs on the thread DownloadJob creates and blocks in waitUntilRunnable until applySchedule
 * delivers a DownloadState. It then either reports position 3 through filter, when canRunNow
 * holds, or fetches bytes offset to offset+length-1 of tag with a Range request. URLs starting
 * with NetworkUtils.httpsPrefix use HttpClient; others use HttpURLConnection. readSegment hands
 * each full buffer to the filter as position 0; failures reach the filter as position 1 or 2 with
 * count 0. After each fetch, run waits for the next schedule, so one thread serves repeated runs.
 */
package net.zenvotro.winbase.download;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Semaphore;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

import net.zenvotro.winbase.constant.ActionNames;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.util.NetworkUtils;

public class RangeDownloadTask
extends CategoryItem {

    private static final String TAG = RangeDownloadTask.class.getSimpleName();

    /**
     * Starts with no permits, so run blocks until the first applySchedule. Each applySchedule adds
     * one permit, so several quick schedules queue that many wake-ups.
     */
    private Semaphore wakeSignal = new Semaphore(0);

    RangeDownloadTask(DownloadFilter listener,
                      String url, int contentLength) {
        super(listener, url, contentLength);
    }

    /**
     * Reads schedule.getLength() bytes into the shared queue buffer one full buffer at a time,
     * handing each to the filter. Returns false on early end of stream or IOException, and true
     * when all bytes were read or the filter refused more data.
     */
    private boolean readSegment(InputStream input) {

        byte[] buffer = queue.getData();
        long offset   = 0;
        long length   = schedule.getLength();
        long count    = 0;
        long readed   = 0;
        long delay    = 0;
        boolean completedOk = true;
        BufferedInputStream bufferedInput;
        try {
            bufferedInput = new BufferedInputStream(input, ActionNames.bufferSize * 2);

            while (length > offset) {
                // For example, with a 8192-byte buffer and length 20000, chunks are 8192, 8192 and
                // 3616 bytes.
                if (length - offset > buffer.length) {
                    readed = buffer.length;
                }
                else {
                    readed = length - offset;
                }
    
                count = 0;
                // read may return fewer bytes than asked, so the loop keeps filling until the
                // chunk is complete; end of stream stops it early.
                do {
                    long readedNow;
                    readedNow = bufferedInput.read(buffer, (int)count, (int)(readed - count));
                    if (-1 == readedNow) {
                        // transmission was broke
                        completedOk = false;
                        break;
                    } else {
                        count += readedNow;
                    }
                } while (count != readed);
    
                if (count != readed) {
                    completedOk = false;
                    break;
                } else {
                    queue.setPosition(0);
                    // totalLength is the absolute file position of this chunk's first byte:
                    // schedule offset plus bytes already handed over.
                    queue.setTotalLength(schedule.getOffset() + offset);
                    queue.setCount((int)readed);
                    offset += count;
    
                    // the listener refuses further data: stop reading
                    if (false == this.filter.accept(queue)) {
                        break;
                    }
    
                    // A nonzero delay from the schedule pauses between chunks; an interrupt during
                    // the sleep is logged and reading continues.
                    delay = schedule.getDelay();
    
                    if (0 != delay) {
                        try {
                            Thread.sleep(delay);
                        } catch (InterruptedException e) {
                            Logger.timeTraceArgs(TAG, e.getMessage());
                        }
                    }
                }
            }
        } catch (IOException e) {
            completedOk = false;
            Logger.timeTraceArgs(TAG, e.getMessage());
        }

        return completedOk;
    }

    /**
     * Plain HTTP path; exceptions from building or connecting escape to run, which reports
     * position 1.
     */
    private void downloadViaConnection() throws IOException {
        URL u = new URL(tag);
        HttpURLConnection connection = (HttpURLConnection) u.openConnection();
        connection.setDoInput(true);
        connection.setConnectTimeout(60000);
        connection.setReadTimeout(60000);

        // Inclusive byte range. For example, offset 400 and length 600 request bytes=400-999.
        connection.setRequestProperty("Range", "bytes=" + schedule.getOffset() + "-" + ( schedule.getOffset() + schedule.getLength() - 1));
        NetworkUtils.appendUserAgentToConnection(connection);
        connection.connect();

        InputStream inputStream = null;

        try {
            queue.setTotalLength(schedule.getOffset());
            int status = connection.getResponseCode();
            // A 200 reply ignores the Range header and sends the whole body, so it is accepted
            // only when the range starts at byte 0.
            if (HttpURLConnection.HTTP_PARTIAL != status
                    && !(HttpURLConnection.HTTP_OK == status && 0 == schedule.getOffset())) {
                throw new IOException("unexpected response status " + status);
            }
            inputStream = connection.getInputStream();
            if (true == readSegment(inputStream)) {
                inputStream.close();
            } else {
                // Position 1 reports a short read; position 2 in the catch below reports a network
                // or status failure.
                queue.setPosition(1);
                queue.setCount(0);
                inputStream.close();
                this.filter.accept(queue);
            }
            connection.disconnect();
        } catch (IOException e) {
            if (null != inputStream) {
                inputStream.close();
            }
            Logger.timeTraceArgs(TAG, e.getMessage());
            connection.disconnect();
            queue.setPosition(2);
            queue.setCount(0);
            this.filter.accept(queue);
        }
    }

    /**
     * Used for URLs starting with httpsPrefix, with 30-second timeouts and stale-connection checks
     * turned off. Any exception, not only IOException, becomes position 2.
     */
    private void downloadViaHttpClient() throws IOException {
        InputStream inputStream = null;
        HttpClient httpClient = null;

        try {
            Logger.debug(TAG, "get address-------" + tag);
            HttpGet request = new HttpGet(tag);
            request.addHeader("Range", "bytes=" + schedule.getOffset() + "-" + ( schedule.getOffset() + schedule.getLength() - 1));
            BasicHttpParams params = new BasicHttpParams();
            HttpConnectionParams.setStaleCheckingEnabled(params, false);
            HttpConnectionParams.setConnectionTimeout(params, 30000);
            HttpConnectionParams.setSoTimeout(params, 30000);
            httpClient = NetworkUtils.createSecureHttpClient(params);

            HttpResponse response = httpClient.execute(request);

            this.queue.setTotalLength(schedule.getOffset());

            int status = response.getStatusLine().getStatusCode();
            if (HttpURLConnection.HTTP_PARTIAL != status
                    && !(HttpURLConnection.HTTP_OK == status && 0 == schedule.getOffset())) {
                throw new IOException("unexpected response status " + status);
            }

            inputStream = response.getEntity().getContent();
            if (true == readSegment(inputStream)) {
                inputStream.close();
            } else {
                queue.setPosition(1);
                queue.setCount(0);
                inputStream.close();
                this.filter.accept(queue);
            }
        } catch (Exception e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
            queue.setPosition(2);
            queue.setCount(0);
            this.filter.accept(queue);
        } finally {
            if (null != inputStream) {
                inputStream.close();
            }

            if (null != httpClient) {
                httpClient.getConnectionManager().closeExpiredConnections();
                httpClient.getConnectionManager().shutdown();
            }
        }
    }

    // Blocks until a schedule arrives whose action lets the task run or ends it.
    private boolean waitUntilRunnable() {
        
        boolean runnable = true;
        boolean loop     = true;
        
        while (true == loop) {

            try {
                wakeSignal.acquire();
            } catch (InterruptedException e) {
                Logger.timeTraceArgs(TAG, e.getMessage());
                runnable = false;
                loop     = false;
            }

            switch (schedule.getState()) {

            case 1:
                loop = false;
                break;

            case 3:
                loop = false;
                break;

            case 4:
                runnable = false;
                loop     = false;
                break;
            }
        }
        return runnable;
    }

    @Override
    public void applySchedule(DownloadState schedule) {
        // The wake permit is released only after the superclass has handled the new DownloadState,
        // so the woken thread reads the updated state.
        super.applySchedule(schedule);

        wakeSignal.release();
    }

    @Override
    public void run() {
        try {
            // Each pass serves one schedule. After a fetch ends, the thread waits again, and a
            // later action 4, such as the one chunkListener sends on completion, ends the loop.
            while (true == waitUntilRunnable()) {
                if (true == canRunNow()) {
                    // tell listener that the task is completed
                    queue.setPosition(3);
                    this.filter.accept(queue);
                    break;
                } else {

                    if (tag.startsWith(NetworkUtils.httpsPrefix)) {
                        downloadViaHttpClient();
                    } else {
                        downloadViaConnection();
                    }
                }
            }
        } catch (Exception e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
            queue.setPosition(1);
            queue.setCount(0);
            this.filter.accept(queue);
        }
    }
}
