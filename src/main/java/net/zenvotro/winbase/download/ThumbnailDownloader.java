/*
 * Downloads a list of thumbnail URLs into the thumbnails directory, one at a time on a single
 * priority-4 worker thread shared by every instance, and records each valid saved file's path in
 * the DownloadDatabase. downloadMissing asks the database which URLs under baseUrl are still
 * unfinished, resets the progress count from that, and submits a task for each one that is also in
 * this instance's list. Each task skips the network when a valid file already exists; otherwise it
 * fetches the file with the shared HttpClient, saves it through the StreamFileSaver, and resubmits
 * itself on an IOException while the network is up. Successful tasks raise downloadedCount and
 * report it with totalCount to the listener, and cancelAll cancels futures not yet done.
 */
package net.zenvotro.winbase.download;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.zip.GZIPInputStream;

import net.zenvotro.winbase.util.FileUtil;
import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.constant.StoragePaths;
import net.zenvotro.winbase.apk.ApkInfoUtils;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.util.NetworkUtils;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ThumbnailDownloader
{
    private static final String TAG = ThumbnailDownloader.class.getSimpleName();

    /**
     * Static and created by the first constructor call, so every instance shares one client and
     * its thread-safe connection manager.
     */
    private static volatile HttpClient httpClient;

    /**
     * One worker thread for all instances, so thumbnails download strictly one after another in
     * submission order, retries included.
     */
    private static volatile ExecutorService executor;

    private String baseUrl;

    private List<String> urls;

    private StreamFileSaver streamSaver;

    /**
     * Written by the worker thread after each success and reset by downloadMissing; reported to
     * the listener against totalCount.
     */
    private int downloadedCount = 0;

    private int totalCount = 0;

    /**
     * Keyed by task, which compares by URL, so at most one callable is kept per URL; an entry is
     * removed only when that URL downloads successfully.
     */
    private ConcurrentHashMap<ThumbnailTask, Callable<ThumbnailTask>> pendingTasks;

    /**
     * Holds the first future submitted for each URL; putIfAbsent in submit keeps it even when a
     * retry submits a new one, and cancelAll walks these.
     */
    private ConcurrentHashMap<ThumbnailTask, Future<ThumbnailTask>> futures;

    private DownloadStatusListener listener;

    private DownloadDatabase cache;

    /**
     * totalCount is taken from urls.size() once here; later changes to the passed list are seen by
     * urls.contains but not by totalCount.
     */
    public ThumbnailDownloader(String subBaseUrl, List<String> urls, DownloadDatabase cache)
    {
        this.baseUrl = subBaseUrl;
        this.cache = cache;
        this.urls = urls;
        this.totalCount = urls.size();

        this.streamSaver = new FileStreamWriter();

        this.pendingTasks = new ConcurrentHashMap<ThumbnailDownloader.ThumbnailTask, Callable<ThumbnailTask>>();
        this.futures = new ConcurrentHashMap<ThumbnailDownloader.ThumbnailTask, Future<ThumbnailTask>>();
        // The executor and client are each built by the first instance to find them null and then
        // reused by all later instances.
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor(new ThreadFactory() {

                @Override
                public Thread newThread(Runnable r) {
                   Thread thread = new Thread(r);
                   // Priority 4 is one below Thread.NORM_PRIORITY, so thumbnail work yields to
                   // normal-priority threads where the scheduler honours priorities.
                   thread.setPriority(4);
                   return thread;
                }
            });
        }

        if (httpClient == null) {

            HttpParams params = new BasicHttpParams();
            HttpConnectionParams.setStaleCheckingEnabled(params, false);
            // Connecting may take up to 30 s and a read may stall up to 10 s before an
            // IOException, which then triggers the retry in the task.
            HttpConnectionParams.setConnectionTimeout(params, 30 * 1000);
            HttpConnectionParams.setSoTimeout(params, 10 * 1000);
            HttpConnectionParams.setSocketBufferSize(params, 8192);

            // The scheme is taken from the baseUrl of whichever instance runs first; later
            // instances reuse that client whatever their own baseUrl.
            if (this.baseUrl.startsWith(NetworkUtils.httpsPrefix)) {
                httpClient = NetworkUtils.createSecureHttpClient(params);
            }
            else {
                httpClient = createHttpClient(params);
            }
        }
    }

    /**
     * Wraps the body in a GZIPInputStream when Content-Encoding contains gzip, which the request
     * asks for with Accept-Encoding; any failure, checked or not, propagates unwrapped.
     */
    private InputStream openContent(HttpEntity entity)
    {
        try {
            InputStream in = entity.getContent();
            Header encoding = entity.getContentEncoding();

            if (encoding != null) {
                String encodingValue = encoding.getValue();
                if (encodingValue != null) {
                    if (encodingValue.contains("gzip")) {
                        in = new GZIPInputStream(in);
                    }
                }
            }
            return in;
        }
        catch(Throwable t) {
            // The throw keyword only satisfies the compiler: sneakyThrow throws by itself, so an
            // IOException from getContent still reaches the task's IOException handler.
            throw ThumbnailDownloader.<RuntimeException>sneakyThrow(t);
        }
    }

    private HttpClient createHttpClient(HttpParams params) {
        SchemeRegistry registry = new SchemeRegistry();
        PlainSocketFactory plain = PlainSocketFactory.getSocketFactory();
        // Plain http on port 80 and https on port 443 are registered here.
        registry.register(new Scheme("http", plain, 80));
        registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

        ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(params, registry);
        // Adds the user agent to the same params object the manager was built with, so the client
        // created next still sees it.
        NetworkUtils.appendUserAgentToParams(params);
        return new DefaultHttpClient(manager, params);
    }

    /**
     * Reuses the callable already stored for this URL when there is one, so a retry resubmits the
     * same callable rather than building another.
     */
    private void submit(ThumbnailTask work)
    {
        Callable<ThumbnailTask> callable = this.pendingTasks.get(work);
        if (callable == null) {
            callable = this.createTask(work);
        }

        // putIfAbsent followed by get makes every caller submit whichever callable won the map,
        // even if another thread stored one between the get and the put.
        this.pendingTasks.putIfAbsent(work, callable);
        callable = this.pendingTasks.get(work);

        Future<ThumbnailTask> future = executor.submit(callable);
        // Only the first future per URL is recorded; a retry's future is submitted but not tracked
        // here.
        this.futures.putIfAbsent(work, future);
    }

    /**
     * Each callable captures one task and runs entirely on the executor thread, touching the
     * shared counters, maps and listener from there.
     */
    private Callable<ThumbnailTask> createTask(final ThumbnailTask task) {
        return new Callable<ThumbnailTask>()
        {
            public ThumbnailTask downloadThumbnail()
            {
                Logger.error(TAG, "start download thumbnail:" + task.url);

                boolean downloadResult = false;

                String thumbName = FileUtil.getFileName(task.url);
                // The target path is the thumbnails directory joined with a name derived from the
                // URL by FileUtil.getFileName.
                File picture = new File(StoragePaths.thumbsDir + thumbName);
                File parent = picture.getParentFile();
                if (!parent.exists()) {
                    // mkdir creates only the last directory level, so the thumbnails directory's
                    // own parent must already exist.
                    parent.mkdir();
                }

                // Download again when the file is missing or not valid
                if (!(picture.exists() && ApkInfoUtils.isValidFile(picture.getPath()))) {

                    InputStream in = null;
                    try {
                        // createNewFile returns false and leaves the file as is when it already
                        // exists, which is the case when an invalid earlier file is being
                        // replaced.
                        picture.createNewFile();

                        HttpGet request = new HttpGet(task.url);
                        request.addHeader("Accept-Encoding", "gzip");
                        HttpResponse response = httpClient.execute(request);

                        HttpEntity entity = response.getEntity();
                        in = openContent(entity);
                        streamSaver.saveStreamToFile(picture, in);

                        // A saved file that fails the validity check leaves downloadResult false
                        // without a retry, so the task stays in both maps and no count is added.
                        if (ApkInfoUtils.isValidFile(picture.getAbsolutePath())) {
                            cache.setThumbnailPath(task.url, picture.getAbsolutePath());
                            downloadResult = true;
                        }
                    }
                    catch (IOException e) {
                        Logger.timeTraceArgs(TAG, e.getMessage());
                        // Retry while the network is still available
                        if (NetworkUtils.isNetworkAvailable(AppContext.getContext())) {
                            // The retry goes to the back of the single-thread queue, so it runs
                            // after every task already waiting; without network the task just ends
                            // with result false.
                            ThumbnailDownloader.this.submit(task);
                        }
                    }
                    finally {
                        if (in != null) {
                            try {
                                in.close();
                            }
                            catch (IOException e) {
                                Logger.timeTraceArgs(TAG, e.getMessage());
                            }
                        }
                    }
                }
                else {
                    // An existing valid file counts as downloaded without any request, and its
                    // path is still written to the database.
                    cache.setThumbnailPath(task.url, picture.getAbsolutePath());
                    downloadResult = true;
                }

                if (downloadResult == true) {

                    // Removing the task from both maps lets a later submit for the same URL build
                    // a fresh callable.
                    downloadedCount++;
                    pendingTasks.remove(task);
                    futures.remove(task);
                }

                if (downloadResult == true && listener != null) {
                    listener.onStatusChanged(
                            baseUrl, totalCount,  downloadedCount);
                }

                Logger.error(TAG, "  end download thumbnail:" + task.url + " result:" + downloadResult);

                return task;
            }

            @Override
            public ThumbnailTask call() throws Exception {
                return this.downloadThumbnail();
            }
        };
    }

    /**
     * Does nothing once downloadedCount equals totalCount; otherwise the database's unfinished
     * list for baseUrl decides both the new count and which tasks run.
     */
    public void downloadMissing() {

        if (totalCount != downloadedCount) {
            // Despite its name, this list holds the URLs the database reports as unfinished for
            // baseUrl.
            List<String> downloadedUrls = this.cache.getUnfinishedThumbnails(this.baseUrl);
            List<ThumbnailTask> missingTasks = new ArrayList<ThumbnailDownloader.ThumbnailTask>();
            if (downloadedUrls.size() > 0) {
                for (String url : downloadedUrls) {
                    // URLs not in this instance's list are not submitted but still lower the count
                    // computed below.
                    if (this.urls.contains(url)) {
                        ThumbnailTask work = new ThumbnailTask();
                        work.url = url;
                        missingTasks.add(work);
                    }
                }
            }

            // Example: with 10 URLs and 3 unfinished in the database, downloadedCount becomes 7
            // and the listener reports 10 and 7 before any of the three tasks finishes.
            downloadedCount = totalCount - downloadedUrls.size();
            if (missingTasks.size() > 0) {
                for (ThumbnailTask task : missingTasks) {
                    this.submit(task);
                }
            }

            if (this.listener != null) {
                this.listener.onStatusChanged(
                        this.baseUrl, this.totalCount,  this.downloadedCount);
            }
        }
    }

    /**
     * Equality and hash depend only on url, which lets both maps treat tasks for the same URL as
     * one key; url must be set before the task is used as a key.
     */
    static class ThumbnailTask
    {
        String url;

        @Override
        public boolean equals(Object o) {
            boolean result = false;

            if (o != null) {

                if (o == this) {
                    result = true;
                }
                else if (o instanceof ThumbnailTask) {
                    if (this.url.equals(((ThumbnailTask)o).url)) {
                        result = true;
                    }
                }
            }

            return result;
        }

        @Override
        public int hashCode() {
            return url.hashCode();
        }
    }

    public void setListener(DownloadStatusListener listener){
        this.listener = listener;
    }

    /**
     * cancel(false) stops queued tasks from starting but lets a running download finish; cancelled
     * futures stay in the map.
     */
    public void cancelAll() {
        if (!this.futures.isEmpty()) {
            Enumeration<Future<ThumbnailTask>> elements = this.futures.elements();
            while (elements.hasMoreElements()) {
                Future<ThumbnailTask> future = elements.nextElement();
                if (!future.isDone()) {
                    future.cancel(false);
                }
            }
        }
    }

    // Rethrows any throwable unchanged, without wrapping checked exceptions
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast to T is erased at runtime, so the original throwable is thrown as is
        // and this method never returns normally.
        throw (T) thrown;
    }
}
