/*
 * Shows a message passed in the launching intent, with one OK button whose action depends on the
 * "pagetype" extra. Type "0" opens the "page" extra in a web content screen when it is an http
 * URL. Type "2" does nothing. Any other value, including a missing one, resolves "page" as a tree
 * code to a TreeItem, maps its fc to an activity class through ViewConfigParser and starts that
 * class. If the tree item is not stored yet, a TreeLoader fetches it and the same navigation runs
 * again once it arrives. onCreate fills the four fields, and the click listener and navigateToPage
 * only read them afterwards.
 */
package net.zenvotro.wincrm.frame.notification;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import net.zenvotro.component.activity.FCNotFoundActivity;
import net.zenvotro.component.libadapter.wincordova.WinCordovaHelper;
import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.resmgr.store.ContentDao;
import net.zenvotro.component.resmgr.tree.TreeItem;
import net.zenvotro.component.resmgr.tree.TreeLoader;
import net.zenvotro.component.xmlparser.ViewConfigParser;
import net.zenvotro.winbase.constant.WinFcConstant;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.prefs.Preferences;
import net.zenvotro.winbase.util.HttpUtil;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.main.StartFragmentActivity;

import org.json.JSONException;

public class AlertActivity extends Activity {

    private final static String TAG = AlertActivity.class.getSimpleName();

    /**
     * Read from the "type" extra, defaulting to 504 when absent; onResume switches on it, but its
     * only case does nothing.
     */
    private int type;
    private String message;
    private String page;
    private String pageType;

    private TextView messageView;
    private Button okButton;

    /**
     * Only a tap on the alert_ok button acts. For pagetype "0" a non-http page is silently
     * ignored.
     */
    private View.OnClickListener okClickListener = new View.OnClickListener() {

        @Override
        public void onClick( View view ) {
            if ( view.getId() == R.id.alert_ok ) {
                if ( "0".equals( pageType ) ) {
                    if ( HttpUtil.isHttpUrl( page ) ) {
                        WinCordovaHelper.startWebContentActivity(
                            AlertActivity.this, page, getString( R.string.lookup_msg ) );
                    }
                } else if ( "2".equals( pageType ) ) {
                    // do nothing
                } else {
                    navigateToPage();
                }
            }
        }
    };

    private void navigateToPage() {
        try {
            // Can throw ContentDao.DaoException when the item is not stored yet; the catch below
            // turns that into an asynchronous load and retry.
            TreeItem ti = TreeItem.getOrLoad(page);

            Bundle pageData = new Bundle();

            Intent intent = null;
            String uiClassName = ViewConfigParser.getInstance().lookupString(ti.getFc());
            // Falls back to FCNotFoundActivity only when no class name is configured and the fc is
            // not a properties value; in every other case a class load is attempted.
            if (TextUtils.isEmpty(uiClassName) && !WinFcConstant.isPropertiesValue(ti.getFc())) {
                Logger.timeTraceInMain(new String[]{FCNotFoundActivity.TAG, ti.getFc(), uiClassName});
                intent = new Intent(AlertActivity.this, FCNotFoundActivity.class);
                NaviEngine.doJumpForward(AlertActivity.this, intent);
            } else {
                Class<?> pageClass = null;
                try {
                    // A failed load is only logged, so pageClass stays null and no screen is
                    // opened.
                    pageClass = getClass().getClassLoader().loadClass(uiClassName);
                } catch (ClassNotFoundException e) {
                    Logger.debugObjects(new String[]{TAG, e.getMessage()});
                }
                if (pageClass != null) {
                    intent = new Intent(AlertActivity.this, pageClass);
                    // With CLEAR_TOP, an existing instance of the target in the task is brought
                    // forward and the activities above it are removed.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // Compared by simple name; StartFragmentActivity is started without the
                    // "bundledata" extras.
                    if (!pageClass.getSimpleName().equals(StartFragmentActivity.class.getSimpleName())) {
                        putPageExtras(ti, pageData);
                        intent.putExtra("bundledata", pageData);
                    }

                    NaviEngine.doJumpForwardFinish(this, intent);
                }
            }
        } catch (JSONException e) {
            Logger.debugObjects(new String[]{TAG, e.getMessage()});
        } catch (ContentDao.DaoException e) {
            // the tree item is not stored yet: load it and retry once it is there
            TreeLoader tl = new TreeLoader(AlertActivity.this, page);
            // Retries only when the load succeeded (result 0), returned the same tree code that
            // was asked for, and that item has both an fc and an fv; otherwise nothing further
            // happens. The retry runs the whole lookup again.
            tl.setListener(new TreeLoader.Listener() {
                @Override
                public void onLoaded(int result, TreeItem data) {
                    if (result == 0) {
                        if (data != null
                                && data.getTreeCode().equals(page)) {
                            if (!TextUtils.isEmpty(data.getFc()) && !TextUtils.isEmpty(data.getFv())){
                                navigateToPage();
                            }
                        }
                    }
                }
            });
            tl.startLoad();

            Logger.debugObjects(new String[]{TAG, e.getMessage()});
        }
    }

    /**
     * Copies the tree item's fields into the bundle under the keys the target screen reads.
     */
    private void putPageExtras(TreeItem t, Bundle pageData) {
        pageData.putString( "treecode", t.getTreeCode() );

        if ( t.getTitle() != null ) {
            pageData.putString( "title", t.getTitle().getNameUrl() );
        }

        pageData.putString( "fccode", t.getFc() );
        pageData.putString( "fvcode", t.getFv() );
        // for debug
        pageData.putString( "cache", "1".equals( Preferences.getString(AlertActivity.this, "wincrm_debug_flag" ) ) ? "1" : t.getCacheValue() );
        // The action type is stored as its enum ordinal, so readers depend on the enum's
        // declaration order.
        if ( t.getAction() != null ) {
            pageData.putInt( "action", t.getAction().getActionType().ordinal() );
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView; Android rejects window features requested after content
        // has been added.
        requestWindowFeature( Window.FEATURE_NO_TITLE );
        setContentView(R.layout.wincrm_acvt_cmmn_alert_layout);

        Intent intent = getIntent();
        // Without an intent the fields keep their defaults (type 0, null strings), and the message
        // view then shows empty text.
        if ( intent != null ) {
            type = intent.getIntExtra( "type", 504 );
            message = intent.getStringExtra("msg");
            page = intent.getStringExtra( "page" );
            pageType = intent.getStringExtra( "pagetype" );
        }

        messageView = (TextView)findViewById( R.id.alert_message );
        okButton = (Button)findViewById( R.id.alert_ok );

        messageView.setText( message );
        okButton.setOnClickListener( okClickListener );
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Only 504 has a case, and it breaks at once, so this switch has no effect for any type.
        switch ( type ) {
        case 504:
            break;
        }
    }
}
