package net.zenvotro.wincrm.frame.article.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.xmlparser.ViewConfigParser;
import net.zenvotro.stubserver.StubServer;
import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.errorcode.ErrorCodeManager;
import net.zenvotro.winbase.navi.ChannelConfig;
import net.zenvotro.winbase.navi.RequestManager;
import net.zenvotro.wincrm.Jobs;
import net.zenvotro.wincrm.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Job 9 (articles): Home's "Campaign articles" entry (FC_ARTICLE_LIST) lists the campaign articles
 * with their praise row (voters, praise and browse counts).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ExcitingCampaignArticlesActivityTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        // what WinCRMApp does at start for the network layer and the image loader
        AppContext.init(app);
        ErrorCodeManager.getInstance().init(app);
        ChannelConfig.init(app);
        RequestManager.init(app);
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(app));
        // the screen is the top task, as when the user opens it
        Jobs.runningTask(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void campaignArticlesShowWithTheirPraiseRow() throws Exception {
        // the navigation node's fc code opens this screen
        assertEquals(ExcitingCampaignArticlesActivity.class.getName(),
                ViewConfigParser.getInstance().lookupString("FC_ARTICLE_LIST"));
        Bundle bundle = new Bundle();
        bundle.putString("fccode", "FC_ARTICLE_LIST");
        bundle.putString("title", "Campaign articles");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExcitingCampaignArticlesActivity.class);
        intent.putExtra("bundledata", bundle);
        ExcitingCampaignArticlesActivity activity =
                Robolectric.buildActivity(ExcitingCampaignArticlesActivity.class, intent).setup().get();

        final ListView list = (ListView) activity.findViewById(R.id.excitcamp_lv);
        Jobs.until("campaign articles not listed", new Jobs.Condition() {
            public boolean holds() {
                return list.getAdapter().getCount() >= 3;
            }
        });
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            titles.add(((TextView) row.findViewById(R.id.excitcamp_title)).getText().toString());
        }
        // the campaign articles are those of type 1
        assertEquals("[Article 1, Article 3, Article 5]", titles.toString());
        View row = list.getAdapter().getView(0, null, list);
        List<String> texts = new ArrayList<String>();
        collectTexts(row, texts);
        assertTrue(texts.toString(), texts.contains("0 people praised, 0 browsed"));
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collectTexts(((android.view.ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
