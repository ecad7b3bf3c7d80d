/*
 * Starts route guidance to a point sent by a web page in whichever of two map apps is installed,
 * matched by isBaiduMap and isGaoDeMap. The jsbridge entry parses longitude, latitude and name,
 * then scans installed packages for the two package names. It routes at once when one is found and
 * shows a chooser dialog when both are. RouteMapAdapter and RouteMapChooser share one package
 * list, so a tapped row index maps to the same package. routeByBaiduMap and routeByGaoDeMap each
 * build a URI, parse it into an Intent and hand it to NaviEngine.
 */
package net.zenvotro.winwebaction.webaction;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.libadapter.baidulocation.BaiduMapHelper;
import net.zenvotro.component.libadapter.wincordova.WinCordovaCallback;
import net.zenvotro.component.libadapter.winjsbridge.JsBridgeCallback;
import net.zenvotro.component.libadapter.winwebaction.BaseWebAction;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winwebaction.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @desc 获取详细地址，然后启动导航。
 * 
 */
public class routeCall extends BaseWebAction {

    private static final String TAG = routeCall.class.getSimpleName();

    public routeCall() {
    }

    /**
     * Cordova calls are reported as not handled.
     */
    @Override
    public boolean cordova(JSONArray args, WinCordovaCallback callback){

        return false;
    }

    @Override
    public boolean jsbridge(String param, JsBridgeCallback callback) throws JSONException{

        routeCall(param, callback);

        return true;
    }

    /**
     * 
     * @desc jsbridge方式，从param里解析导航目标，然后调用第三方导航。
     */
    private void routeCall(String param, JsBridgeCallback callback) throws JSONException {

        boolean isSuccess = false;
        // This parse sits outside the try, so a malformed param throws out of jsbridge and no
        // callback is made.
        JSONObject js = new JSONObject(param);
        JSONArray jsarray = js.getJSONArray("getInterfaceInfo");
        try {
            // The order is longitude, then latitude, then name, e.g. [121.48, 31.23, "Store"],
            // while RouteTarget takes latitude before longitude.
            double longitude = jsarray.getDouble(0); // 经度
            double latitude = jsarray.getDouble(1);

            String name = jsarray.getString(2);

            RouteTarget target = new RouteTarget(name, latitude, longitude);

            List<PackageInfo> mapInfos = new ArrayList<PackageInfo>();

            PackageManager pm = mActivity.getPackageManager();
            // Every installed package is checked and kept only if its name matches one of the two
            // map apps, in the order the package manager returns them.
            List<PackageInfo> packages = pm.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
            for (PackageInfo packageInfo : packages) {
                // 只选择百度和高德地图
                if (!isGaoDeMap(packageInfo) && !isBaiduMap(packageInfo)) {
                    continue;
                }
                mapInfos.add(packageInfo);
            }

            // With one match, routing starts at once and success follows the route method's
            // result; with no match, isSuccess stays false.
            if (mapInfos.size() == 1) {
                if (isBaiduMap(mapInfos.get(0))) {
                    isSuccess = routeByBaiduMap(target);
                } else if (isGaoDeMap(mapInfos.get(0))) {
                    isSuccess = routeByGaoDeMap(target);
                }
            } else if (mapInfos.size() > 1) {
                // With both apps present, the call counts as successful as soon as the dialog
                // shows, before the user picks one.
                isSuccess = true;
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                builder.setAdapter(new RouteMapAdapter(mapInfos, pm),
                    new RouteMapChooser(mapInfos, target));
                builder.create().show();
            }
        } catch (JSONException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        } finally {
            // The finally block sends a fixed success or failure text, including after a
            // JSONException on the array elements.
            if (isSuccess) {
                callback.onResult("导航获取成功");
            } else {
                callback.onResult("导航获取失败");
            }
        }
    }

    /**
     * 
     * @desc cordova方式，获取导航目标，然后调用第三方导航，第三方有百度地图、高德地图。
     */
    private void routeCall(JSONArray args, WinCordovaCallback callback) {

        // Uses the same app selection as the jsbridge overload over a ready JSONArray, but signals
        // the outcome with onStart on success and onProgress(0) on failure instead of a text.
        boolean isSuccess = false;

        try {
            double longitude = args.getDouble(0); // 经度
            double latitude = args.getDouble(1);

            String name = args.getString(2);

            RouteTarget target = new RouteTarget(name, latitude, longitude);

            List<PackageInfo> mapInfos = new ArrayList<PackageInfo>();

            PackageManager pm = mActivity.getPackageManager();
            List<PackageInfo> packages = pm.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
            for (PackageInfo packageInfo : packages) {

                // 只选择百度和高德地图
                if (!isGaoDeMap(packageInfo) && !isBaiduMap(packageInfo)) {
                    continue;
                }
                mapInfos.add(packageInfo);
            }

            if (mapInfos.size() == 1) {

                if (isBaiduMap(mapInfos.get(0))) {

                    isSuccess = routeByBaiduMap(target);
                } else if (isGaoDeMap(mapInfos.get(0))) {

                    isSuccess = routeByGaoDeMap(target);
                }
            } else if (mapInfos.size() > 1) {

                isSuccess = true;
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                builder.setAdapter(new RouteMapAdapter(mapInfos, pm),
                    new RouteMapChooser(mapInfos, target));
                builder.create().show();
            }
        } catch (JSONException e) {
            Logger.timeTraceArgs(TAG, e.getMessage());
        } finally {
            if (isSuccess) {
                callback.onStart();
            } else {
                callback.onProgress(0);
            }
        }
    }

    /**
     * Holds the destination name and coordinates, filled by the constructor.
     */
    static class RouteTarget {

        public RouteTarget(String name, double latitude, double longitude) {

            this.name = name;
            this.latitude = latitude;
            this.longitude = longitude;
        }

        public String name;
        public double latitude;
        public double longitude;
    }

    /**
     * which is the tapped row and is used as an index into the list the adapter shows, so both
     * must get the same list in the same order.
     */
    class RouteMapChooser implements DialogInterface.OnClickListener {

        public RouteMapChooser(List<PackageInfo> mapInfos, RouteTarget target) {
            packages = mapInfos;
            this.target = target;
        }

        private List<PackageInfo> packages;
        private RouteTarget target;

        @Override
        public void onClick(DialogInterface dialog, int which) {

            // The route methods' return values are ignored here, and parse failures are only
            // logged inside them.
            if (isBaiduMap(packages.get(which))) {

                routeByBaiduMap(this.target);
            } else if (isGaoDeMap(packages.get(which))) {

                routeByGaoDeMap(this.target);
            }
        }
    }

    /**
     * Lists the matched map apps in the chooser dialog, each with its icon and label loaded from
     * the package manager.
     */
    class RouteMapAdapter extends BaseAdapter {
        private List<PackageInfo> packages;
        private PackageManager packageManager;

        public RouteMapAdapter(List<PackageInfo> packages, PackageManager packageManager) {
            this.packages = packages;
            this.packageManager = packageManager;
        }

        public PackageInfo getPackageInfo(int position) {
            return this.packages.get(position);
        }

        @Override
        public int getCount() {
            return this.packages.size();
        }

        @Override
        public Object getItem(int position) {
            return getPackageInfo(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is just the position.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Reuses a recycled row when one is given and inflates the row layout only otherwise.
            if (convertView == null) {
                convertView = LayoutInflater.from(mActivity).inflate(
                    R.layout.wincrm_item_cmmn_routemap_layout, null);
            }

            ImageView icon = (ImageView) convertView.findViewById(R.id.routemap_iv);
            TextView label = (TextView) convertView.findViewById(R.id.routemap_tv);

            PackageInfo packageInfo = getPackageInfo(position);
            icon.setImageDrawable(packageInfo.applicationInfo.loadIcon(this.packageManager));
            label.setText(packageInfo.applicationInfo.loadLabel(this.packageManager));
            return convertView;
        }
    }

    /**
     * 判断是否为百度地图
     */
    private boolean isBaiduMap(PackageInfo info) {

        // Exact package name match; this and isGaoDeMap decide which apps are listed and which
        // route method runs.
        return info.packageName.equals("com.baidu.BaiduMap");
    }

    /**
     * 判断是否为高德地图
     */
    private boolean isGaoDeMap(PackageInfo info) {

        return info.packageName.equals("com.autonavi.minimap");
    }

    /**
     * 调用百度地图导航
     */
    private boolean routeByBaiduMap(RouteTarget target) {

        // Returns false only when the URI fails to parse; whether the map app then opens is not
        // checked.
        boolean isSuccess = true;
        try {
            StringBuffer dataBuffer = new StringBuffer();
            dataBuffer.append("intent://map/direction?");
            dataBuffer.append("destination=");
            // The destination name is the app name followed directly by the URL-encoded target
            // name, with no separator between them.
            dataBuffer.append("name:").append(this.mActivity.getString(R.string.app_name)).append(
                Uri.encode(target.name));
            dataBuffer.append("|latlng:").append(target.latitude).append(",").append(
                target.longitude);
            dataBuffer.append("&src=");
            dataBuffer.append("companyName");
            dataBuffer.append("|");
            dataBuffer.append("appName");
            // This intent: URI names the bdapp scheme and the map package, so parseUri with
            // URI_INTENT_SCHEME builds an Intent aimed at that package.
            dataBuffer.append("#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end");

            Intent intent = Intent.parseUri(dataBuffer.toString(), Intent.URI_INTENT_SCHEME);
            NaviEngine.doJumpForward(this.mActivity, intent);
        } catch (URISyntaxException e) {
            isSuccess = false;
            Logger.timeTraceArgs(TAG, e.getMessage());
        }

        return isSuccess;
    }

    /**
     * 调用高德地图导航
     */
    private boolean routeByGaoDeMap(RouteTarget target) {

        boolean isSuccess = true;
        try {
            // The start and end points are shifted by the same constants, so a target of 31.236,
            // 121.4865 becomes 31.230, 121.480.
            Location location = BaiduMapHelper.getLocation(this.mActivity);
            double slat = location.getLatitude() - 0.006;
            double slon = location.getLongitude() - 0.0065;
            double dlat = target.latitude - 0.006;
            double dlon = target.longitude - 0.0065;
            StringBuffer dataBuffer = new StringBuffer();
            dataBuffer.append("androidamap://route?sourceApplication=softname");
            dataBuffer.append("&slat=").append(slat).append("&slon=").append(slon);
            // The start label is fixed text, and the end label reuses the app name plus the
            // encoded target name.
            dataBuffer.append("&sname=").append("当前位置");
            dataBuffer.append("&dlat=").append(dlat).append("&dlon=").append(dlon);
            dataBuffer.append("&dname=").append(this.mActivity.getString(R.string.app_name)).append(
                Uri.encode(target.name));
            dataBuffer.append("&dev=0&m=0&t=2&showType=1");

            // This URI has no intent: prefix, so parseUri returns an ACTION_VIEW intent with the
            // whole string as its data.
            Intent intent = Intent.parseUri(dataBuffer.toString(), Intent.URI_INTENT_SCHEME);
            NaviEngine.doJumpForward(this.mActivity, intent);
        } catch (URISyntaxException e) {
            isSuccess = false;
            Logger.timeTraceArgs(TAG, e.getMessage());
        }

        return isSuccess;
    }
}
