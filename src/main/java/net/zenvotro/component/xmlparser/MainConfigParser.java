/*
 * Maps names from the configuration_main XML resource to LifecycleCallback classes and creates an
 * instance of the matching class on request. A lazily created singleton parses the resource on the
 * first lookup into a list of rows. Each view_fc element yields one map from its first attribute
 * to its second, plus one entry per nested viewloader, keyed by the view_fc name joined to the
 * loader's first attribute. findView and findViewByKeys build a key, take the first row that
 * contains it and instantiate the class through InstanceFactory, returning null when no row
 * matches.
 */
package net.zenvotro.component.xmlparser;

import android.content.Context;
import android.content.res.XmlResourceParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.callback2.LifecycleCallback;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.util.ResourceIds;

import org.xmlpull.v1.XmlPullParser;

public class MainConfigParser {
    static final String TAG = MainConfigParser.class.getSimpleName();

    private static MainConfigParser instance;
    /**
     * Null until the first parse. A parse that yields an empty list is run again on every lookup,
     * because both finders re-parse when the list is null or empty.
     */
    private List<HashMap<String,String>> mainRows = null;
    private Context context;

    private MainConfigParser() {
        context = AppContext.getContext();
    }

    public static MainConfigParser getInstance() {
        if (instance == null) {
            instance = new MainConfigParser();
        }

        return instance;
    }

    private List<HashMap<String,String>> parseMainConfig() {
        XmlResourceParser configParser = null;
        try {
            configParser = context.getResources().getXml(ResourceIds.getXmlId(
                    "configuration_main"));
            HashMap<String,String> record = null;
            // Cleared before reading, so the list holds only rows from the current pass.
            mainRows = null;
            String fcClz = null;
            int eventType = configParser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch(eventType){
                    case XmlPullParser.START_DOCUMENT:
                        // The list is created only on START_DOCUMENT, which getEventType reports
                        // before the first next(), so rows always go into a fresh list.
                        mainRows = new ArrayList<HashMap<String,String>>();
                        break;
                    case XmlPullParser.START_TAG:
                        if(configParser.getName().equals("view_fc")){
                            record = new HashMap<String,String>();
                            // Attributes are read by position, not by name, so in the XML the name
                            // must be the first attribute and the class the second.
                            fcClz = configParser.getAttributeValue(0).trim();
                            record.put(fcClz, configParser.getAttributeValue(1).trim());
                        } else if (configParser.getName().equals("viewloader")) {
                            // Loader keys are prefixed with the enclosing view_fc name
                            record.put(fcClz + configParser.getAttributeValue(0).trim(),
                                    configParser.getAttributeValue(1).trim());
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if(configParser.getName().equals("view_fc")){
                            // A row joins the list only when its view_fc closes, so a document cut
                            // short by an exception leaves its last open row out.
                            mainRows.add(record);
                            record = null;
                        }
                        break;
                }
                eventType = configParser.next();
            }
        } catch (Exception e) {
            // Any parse or resource error stops reading; the rows already added stay in mainRows
            // and are used by the lookup.
            Logger.timeTraceArgs(new String[]{TAG, e.getMessage()});
        }
    	return mainRows;
    }

    public LifecycleCallback findView(String fc) {
        LifecycleCallback viewLoader = null;
        // Callers read the mainRows field rather than the return value, so the parse must come
        // first.
        if ( mainRows == null || mainRows.size() == 0) {
        	parseMainConfig();
        }

        String loadName = fc.trim();
        String viewClz = null;
        // The first row holding the key wins. For example, fc " Home " trims to "Home" and matches
        // a row built from view_fc with attributes "Home" and a class name.
        for ( HashMap<String,String> row : mainRows) {
            if ( row.containsKey(loadName)) {
            	viewClz = row.get(loadName);
            	break;
            }
        }
        if (viewClz == null) {
            viewLoader = null;
        } else {
        	// Each call creates a new instance; nothing is cached per name.
        	InstanceFactory<LifecycleCallback> vFactory = new InstanceFactory<LifecycleCallback>();
        	vFactory.addInstanceByName(viewClz);
        	viewLoader = vFactory.getFirst();
        }

        return viewLoader;
    }

    public LifecycleCallback findViewByKeys(String fc,String fv) {
        LifecycleCallback viewLoader = null;
        if (mainRows == null || mainRows.size() == 0) {
            parseMainConfig();
        }

        String loadName;
        try {
            // Keys join without a separator: fc "Home" and fv "List" give "HomeList", which
            // matches a viewloader whose first attribute is "List" inside view_fc "Home". If
            // either argument is null, the error is logged and the method returns null.
            loadName = fc.trim() + fv.trim();
        } catch (NullPointerException e) {
        	Logger.timeTraceArgs(new String[]{TAG, e.getMessage()});
        	return null;
        }

        String viewClz = null;
        for ( HashMap<String,String> row : mainRows) {
            if (row.containsKey(loadName)) {
                viewClz = row.get(loadName);
                break;
            }
        }

        if ( viewClz == null) {
            viewLoader = null;
        } else {
        	InstanceFactory<LifecycleCallback> vFactory = new InstanceFactory<LifecycleCallback>();
        	vFactory.addInstanceByName(viewClz);
        	viewLoader = vFactory.getFirst();
        }

        return viewLoader;
    }
}
