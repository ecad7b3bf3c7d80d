/*
 * Resolves activity and view names to LifecycleCallback classes, and activity names to strings,
 * using a static list of XML resource ids. At class load the list is seeded with
 * configuration_fcfv and with one configuration_fcfv_<name> for each entry of the libsName string
 * array; registerResource can add more ids. The lazily created singleton scans every listed
 * resource in list order. parseFcViewMap fills a flat fc_activity map for lookupString.
 * parseFcRows builds per-activity rows for findView when a view name is given, and findViewEntries
 * rescans the resources for fv_view children when none is given. Both caches are rebuilt only
 * while null or empty, so ids registered after a non-empty cache is built do not reach that cache.
 */
package net.zenvotro.component.xmlparser;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.callback2.LifecycleCallback;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.util.ResourceIds;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ViewConfigParser {
    static final String TAG = ViewConfigParser.class.getSimpleName();

    /**
     * List order matters: findView returns the first matching row, so earlier resources win there,
     * while in fcViewMap a later resource overwrites an earlier one with the same activity name.
     */
    private static List<Integer> resourceIds = new ArrayList<Integer>();
    private static ViewConfigParser instance;

    private List<HashMap<String,String>> fcRows = null;
    private HashMap<String,String> fcViewMap = null;

    /**
     * Element names read from every resource: an fc_activity element holds name then class, and
     * its nested fv_view elements hold view name then value.
     */
    private String activityTag = "fc_activity";
    private String viewTag = "fv_view";
    private Context context;

    private ViewConfigParser() {
        context = AppContext.getContext();
    }

    static {
        int id = ResourceIds.getXmlId("configuration_fcfv");
        // An id of 0 is treated as "no such resource" here and in registerResource and
        // registerLibrary.
        if (id != 0) {
            resourceIds.add(id);
        }

        // Auto load libs' configuration_fcfv_[lib's name].xml
        int libsId = ResourceIds.getArrayId("libsName");
        if (libsId != 0) {
            Resources resources = AppContext.getContext().getResources();
            String[] libs = resources.getStringArray(libsId);
            if (libs != null) {
                for (String lib : libs) {
                    // Names are lowercased before the lookup, so a library entry "Chart" resolves
                    // configuration_fcfv_chart.
                    registerLibrary(lib.toLowerCase());
                }
            }
        }
    }

    /**
     * Synchronized so that concurrent first calls share one instance.
     */
    public synchronized static ViewConfigParser getInstance() {
        if (instance == null) {
            instance = new ViewConfigParser();
        }

        return instance;
    }

    /**
     * Ignores zero and ids already present; the name is only logged, and it is logged even when
     * nothing is added.
     */
    public static void registerResource(String name, int resId) {
        if (!resourceIds.contains(resId)
            &&  resId != 0) {
            resourceIds.add(resId);
        }
        Logger.timeTraceInMain(new String[]{name});
    }

    private HashMap<String,String> getFcViewMap() {
        if (fcViewMap == null || fcViewMap.size() == 0) {
            parseFcViewMap();
        }
        return fcViewMap;
    }

    /**
     * Registers the library's resource only if ResourceIds finds it, so a library without its own
     * file is skipped.
     */
    private static void registerLibrary(String name) {
        int id = ResourceIds.getXmlId("configuration_fcfv_" + name);
        if (id != 0) {
            registerResource(name, id);
        }
    }

    private HashMap<String,String> parseFcViewMap() {
        XmlResourceParser parser = null;
        int eventType = 0;

        try {
            // The map is replaced on each parse, so entries from earlier parses do not linger.
            fcViewMap = new HashMap<String, String>();
            for (Integer resId : resourceIds) {
                try {
                    // A missing or null resource skips just that id, and the remaining resources
                    // are still read.
                    parser = context.getResources().getXml(resId);
                    if (parser == null) {
                        continue;
                    }
                } catch (Resources.NotFoundException e) {
                    Logger.timeTraceError(e);
                    continue;
                }

                try {
                    eventType = parser.getEventType();
                } catch (XmlPullParserException e) {
                    Logger.timeTraceError(e);
                    continue;
                }
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                        case XmlPullParser.START_DOCUMENT:
                            break;
                        case XmlPullParser.START_TAG:
                            if (parser.getName().equals(activityTag)) {
                                // Only fc_activity elements are read here; fv_view children do not
                                // appear in this map, and a repeated activity name keeps the last
                                // value read.
                                fcViewMap.put(parser.getAttributeValue(0).trim(), parser
                                        .getAttributeValue(1).trim());
                            }
                            break;
                    }

                    try {
                        eventType = parser.next();
                    } catch (XmlPullParserException e) {
                        Logger.timeTraceError(e);
                        // A read error ends this resource only; entries read before it are kept,
                        // and the loop moves on to the next id.
                        break;
                    } catch (IOException e) {
                        Logger.timeTraceError(e);
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // Catches anything else, for example a missing attribute, and returns the map as
            // filled up to that point.
            Logger.timeTraceArgs(new String[]{TAG, e.getMessage()});
        }
        return fcViewMap;
    }


    /**
     * Used when no view name is given: the default view of an activity is its first fv_view across
     * all resources, taken from that element's second attribute.
     */
    private LifecycleCallback createViewLoader(String fc) {
        LifecycleCallback viewLoader = null;
        List<ViewEntry> entries = findViewEntries(fc);
        if ( entries != null && entries.size() != 0) {
            // For an activity "Home" whose first fv_view is list then a class name, that class
            // name is instantiated.
            String viewClz = entries.get(0).value;
            InstanceFactory<LifecycleCallback> vFactory = new InstanceFactory<LifecycleCallback>();
            vFactory.addInstanceByName(viewClz);
            viewLoader = vFactory.getFirst();
        }

        return viewLoader;
    }

    private List<HashMap<String,String>> parseFcRows() {
        // Rebuilt from scratch. loadName is declared outside the resource loop, so an fv_view read
        // before any fc_activity in a resource takes the last activity name from the previous
        // resource.
        fcRows = new ArrayList<HashMap<String,String>>();
        String loadName = null;
        for (Integer resId : resourceIds) {
            XmlResourceParser configParser =  null;
            try {
                configParser = context.getResources().getXml(resId);
                if (configParser == null) {
                    continue;
                }
            } catch (Resources.NotFoundException e) {
                Logger.timeTraceError(e);
                continue;
            }

            HashMap<String,String> row = null;
            int eventType = 0;
            try {
                eventType = configParser.getEventType();
            } catch (XmlPullParserException e) {
                Logger.timeTraceError(e);
                continue;
            }
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                     case XmlPullParser.START_TAG:
                        if (configParser.getName().equals(activityTag)) {
                            row = new HashMap<String,String>();
                            // Positions 0 and 1 hold the activity name and class; values are
                            // trimmed so that the lookup keys in findView compare cleanly.
                            loadName = configParser.getAttributeValue(0).trim();
                            row.put(loadName, configParser.getAttributeValue(1).trim());
                         } else if (configParser.getName().equals(viewTag)) {
                             // View keys are prefixed with the enclosing activity name
                             row.put(loadName + configParser.getAttributeValue(0).trim(),
                                     configParser.getAttributeValue(1).trim());
                         }
                        break;
                    case XmlPullParser.END_TAG:
                        if (configParser.getName().equals(activityTag)) {
                            // Rows are added when an activity closes; a read error that breaks the
                            // loop leaves the open row out.
                            fcRows.add(row);
                            row = null;
                         }
                        break;
                }
                try {
                    eventType = configParser.next();
                } catch (XmlPullParserException e) {
                    Logger.timeTraceError(e);
                    break;
                } catch (IOException e) {
                    Logger.timeTraceError(e);
                    break;
                }
            }
        }
        return fcRows;
    }

    /**
     * A key and value pair read from one fv_view element.
     */
    private class ViewEntry {
        String key, value;
        public ViewEntry(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    /**
     * Not cached: every call reads all resources again. It returns null for an empty or null fc,
     * and an empty list when no view matches.
     */
    private List<ViewEntry> findViewEntries(String fc) {
        XmlResourceParser parser = null;
        List<ViewEntry> entries = new ArrayList<ViewEntry>();
        if (TextUtils.isEmpty(fc)) {
            entries = null;
        } else {
            for (Integer resId : resourceIds) {
                try {
                    parser = context.getResources().getXml(resId);
                    if (parser == null) {
                        continue;
                    }
                } catch (Resources.NotFoundException e) {
                    Logger.timeTraceError(e);
                    continue;
                }
                int eventType = 0;
                String currentFc = null;
                try {
                    eventType = parser.getEventType();
                } catch (XmlPullParserException e) {
                    Logger.timeTraceError(e);
                    continue;
                }
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                        case XmlPullParser.START_DOCUMENT:
                            break;
                        case XmlPullParser.START_TAG:
                            if (TextUtils.equals(parser.getName(), activityTag)) {
                                // The activity name is kept untrimmed, so it must equal fc
                                // exactly, surrounding whitespace included, for its views to be
                                // collected.
                                currentFc = parser.getAttributeValue(0);
                            } else if (TextUtils.equals(parser.getName(),viewTag)) {
                                // Matching views from every resource are appended in resource
                                // order, so entry 0 comes from the earliest resource that has one.
                                if (TextUtils.equals(currentFc, fc)) {
                                    entries.add(new ViewEntry(parser.getAttributeValue(0).trim(),
                                            parser.getAttributeValue(1).trim()));
                                }
                            }
                            break;
                    }
                    try {
                        eventType = parser.next();
                    } catch (XmlPullParserException e) {
                        Logger.timeTraceError(e);
                        break;
                    } catch (IOException e) {
                        Logger.timeTraceError(e);
                        break;
                    }
                }
            }
        }

        return entries;
    }

    public String lookupString(String key) {
        // Null when no fc_activity has this name.
        String value = getFcViewMap().get(key);

        return value;
    }

    public LifecycleCallback findView(String fc, String fv) {
        LifecycleCallback viewLoader = null;
        // A non-empty view name uses the cached rows; a null or empty one falls back to the
        // activity's first view.
        if (!TextUtils.isEmpty(fv)) {
            if (fcRows == null || fcRows.size() == 0) {
                parseFcRows();
            }

            // For example, fc "Home" and fv "List" form the key "HomeList", stored by parseFcRows
            // for an fv_view "List" inside the fc_activity "Home".
            String loadName = fc.trim() + fv.trim();
            String viewClz = null;
            for (HashMap<String,String> row : fcRows) {
                if (row.containsKey(loadName)) {
                    viewClz = row.get(loadName);
                    break;
                }
            }
            if (viewClz == null) {
                viewLoader = null;
            } else {
                // A new instance per call, through InstanceFactory, so a class that is not on the
                // classpath throws instead of returning null.
                InstanceFactory<LifecycleCallback> vFactory = new InstanceFactory<LifecycleCallback>();
                vFactory.addInstanceByName(viewClz);
                viewLoader = vFactory.getFirst();
            }
        } else {
            // Also returns null when fc has no fv_view children.
            viewLoader = createViewLoader(fc);
        }

        return viewLoader;
    }
}
