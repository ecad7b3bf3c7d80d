/*
 * Supplies the fixed broadcast action strings for the download code, and sorts a download list
 * response by its category. Two getters also fill a static package-name cache on their first call,
 * which needs AppContext to return a context by then.
 */
package net.zenvotro.winbase.download;

import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.navi.model.DownloadListResponse;

public class DownloadActions
{
    /**
     * Filled on the first call of getDownloadDoneAction or getDownloadServiceAction; the strings
     * returned do not depend on it.
     */
    static private String packageName = null;
    
    static public String getResDownloadedAction()
    {
        return "net.zenvotro.action.ACTION_RES_DOWNLOADED";
    }

    /**
     * Parses the whole response into a DownloadListResponse and is true only when its category is
     * exactly "resource"; a missing category gives false.
     */
    static public boolean isResourceUrl(String response)
    {
        DownloadListResponse r = new DownloadListResponse();
        r.parse(response);
        return "resource".equals(r.category);
    }

    static public String getNewsFilterAction()
    {
        return "net.zenvotro.action.ACTION_NEWS_FILTER";
    }

    static public String getNewDownloadAction()
    {
        return "net.zenvotro.action.ACTION_NEW_DOWNLOAD";
    }

    static public String getDelDownloadAction()
    {
        return "net.zenvotro.action.ACTION_DEL_DOWNLOAD";
    }

    /**
     * On the first call AppContext.getContext() must already be non-null, or fetching the package
     * name throws.
     */
    static public String getDownloadDoneAction()
    {
        if (packageName == null)
        {
            packageName = AppContext.getContext().getPackageName();
        }

        return "net.zenvotro.action.ACTION_DOWNLOAD_DONE";
    }

    static public String getUnzipPkgAction()
    {
        return "net.zenvotro.action.ACTION_UNZIP_PKG";
    }

    static public String getDownloadServiceAction()
    {
        if (packageName == null)
        {
            packageName = AppContext.getContext().getPackageName();
        }

        return "net.zenvotro.action.ACTION_DOWNLOAD_SERVICE";
    }

    static public String getTimeDownloadAction()
    {
        return "net.zenvotro.action.TIME_DOWNLOAD";
    }
}
