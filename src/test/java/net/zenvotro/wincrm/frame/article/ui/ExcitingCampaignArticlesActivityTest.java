package net.zenvotro.wincrm.frame.article.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;


import java.util.ArrayList;
import java.util.List;

import net.zenvotro.component.naviengine.NaviEngine;
import net.zenvotro.component.widget.TitleBarView;
import net.zenvotro.component.xmlparser.ViewConfigParser;
import net.zenvotro.stubserver.StubServer;
import net.zenvotro.wincrm.Jobs;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.membermgr.sign.FC_2132_Login;
import net.zenvotro.wincrm.frame.newsmsg.FC_2D00_MyFavorites;
import net.zenvotro.wincrm.winjsbridge.WebJsBridgeArticleDetailsActivity;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Articles: for a member signed in as the app's start leads to (login type 4), Home's
 * "Campaign articles" entry (FC_ARTICLE_LIST) lists the campaign articles with their praise row
 * (voters, praise and browse counts) and opens one, whose heart keeps it under My favorites, and
 * "Members' photos" (FC_UGC_LIST) lists the members' photo posts.
 */
@RunWith(RobolectricTestRunner.class)
public class ExcitingCampaignArticlesActivityTest {

    /** The manifest's application and WinConfig, which the app finds by name only. */
    static final Class<?>[] LOADED_BY_NAME = {net.zenvotro.wincrm.WinCRMApp.class,
            net.zenvotro.config.WinConfig.class};

    private StubServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        app = RuntimeEnvironment.getApplication();
        // the screen is the top task, as when the user opens it
        Jobs.runningTask(app);
        assertEquals(0, Jobs.login(app, "13800000000", "123456", 4));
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
        ExcitingCampaignArticlesActivity activity = campaignArticles();
        ListView list = (ListView) activity.findViewById(R.id.excitcamp_lv);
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

        // a tap opens the article's page
        Shadows.shadowOf(list).performItemClick(0);
        Intent detail = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(WebJsBridgeArticleDetailsActivity.class.getName(), detail.getComponent().getClassName());
        WebJsBridgeArticleDetailsActivity page =
                Robolectric.buildActivity(WebJsBridgeArticleDetailsActivity.class, detail).setup().get();

        // its heart keeps it among the member's favourites, which News digest > My favorites lists
        final TitleBarView bar = (TitleBarView) page.findViewById(R.id.title_bar);
        Jobs.until("article details not shown", new Jobs.Condition() {
            public boolean holds() {
                return "Article 1".equals(bar.getCenterTitle());
            }
        });
        bar.getRightButton().getDefaultView().performClick();
        final String collected = app.getString(R.string.collection) + app.getString(R.string.success);
        Jobs.until("article not collected", new Jobs.Condition() {
            public boolean holds() {
                List<String> toast = new ArrayList<String>();
                if (ShadowToast.getLatestToast() != null) {
                    collectTexts(ShadowToast.getLatestToast().getView(), toast);
                }
                return toast.contains(collected);
            }
        });
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        NaviEngine.doAction(Jobs.node(app, "news_digest"), Jobs.node(app, "digest_favorites"), host, null, null);
        Intent opened = Shadows.shadowOf(host).getNextStartedActivity();
        assertEquals(FC_2D00_MyFavorites.class.getName(), opened.getComponent().getClassName());
        final FC_2D00_MyFavorites favorites = Robolectric.buildActivity(FC_2D00_MyFavorites.class, opened).setup().get();
        Jobs.until("favourite not listed", new Jobs.Condition() {
            public boolean holds() {
                return Jobs.texts(favorites).contains("Article 1");
            }
        });
    }

    /** Back from the login a praise asks for, the list is loaded again from its first page. */
    @Test
    public void campaignArticlesAreListedAgainAfterLogin() throws Exception {
        ExcitingCampaignArticlesActivity activity = campaignArticles();
        ListView list = (ListView) activity.findViewById(R.id.excitcamp_lv);

        // as LoginChecker opens the login screen
        NaviEngine.doJumpForwardWithResult(activity, new Intent(activity, FC_2132_Login.class), 21792);
        Intent login = Shadows.shadowOf(activity).getNextStartedActivity();
        Shadows.shadowOf(activity).receiveResult(login, Activity.RESULT_OK, null);
        Jobs.until("campaign articles not listed again", new Jobs.Condition() {
            public boolean holds() {
                return list.getAdapter().getCount() >= 3;
            }
        });
    }

    @Test
    public void membersPhotosAreListed() throws Exception {
        SunLieUgcListActivity activity = membersPhotos();
        ListView list = (ListView) activity.findViewById(R.id.sunlie_lv);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Amy", ((TextView) row.findViewById(R.id.sunlie_mmbr_name)).getText().toString());
    }

    @Test
    public void membersPhotosAreListedAgainAfterSigningIn() throws Exception {
        SunLieUgcListActivity activity = membersPhotos();
        ListView list = (ListView) activity.findViewById(R.id.sunlie_lv);

        // a visitor taps a heart, signs in (LoginChecker's request 21792) and comes back
        activity.onActivityResult(21792, Activity.RESULT_OK, null);
        Jobs.until("members' photos not listed again", new Jobs.Condition() {
            public boolean holds() {
                return list.getAdapter().getCount() >= 1;
            }
        });
    }

    /** A tapped post opens with its summary as the title, kept when the user comes back to it. */
    @Test
    public void aMembersPhotoOpensWithItsSummaryAsTitle() throws Exception {
        SunLieUgcListActivity activity = membersPhotos();
        ListView list = (ListView) activity.findViewById(R.id.sunlie_lv);
        Shadows.shadowOf(list).performItemClick(0);
        Intent detail = Shadows.shadowOf(activity).getNextStartedActivity();
        ActivityController<WebJsBridgeArticleDetailsActivity> page =
                Robolectric.buildActivity(WebJsBridgeArticleDetailsActivity.class, detail).setup();
        final TitleBarView bar = (TitleBarView) page.get().findViewById(R.id.title_bar);
        assertEquals("Sunny day in the park", bar.getCenterTitle());

        page.pause().resume();
        assertEquals("Sunny day in the park", bar.getCenterTitle());
    }

    /** Opens the campaign articles screen, as its navigation node does, once it lists them. */
    private static ExcitingCampaignArticlesActivity campaignArticles() throws Exception {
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
        return activity;
    }

    /** Opens the members' photos screen, once it lists a member's photo post. */
    private SunLieUgcListActivity membersPhotos() throws Exception {
        // a member's photo post (as TakePhoto's 424 leaves it): an article of type 0
        server.getData().add("articles", new JSONObject().put("articleid", "UP1").put("id", "UP1")
                .put("title", "Our picnic").put("summury", "Sunny day in the park").put("article_type", "0")
                .put("username", "Amy").put("time", "2026-03-01 10:00").put("image", ""));
        Bundle bundle = new Bundle();
        bundle.putString("fccode", "FC_UGC_LIST");
        bundle.putString("title", "Members' photos");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SunLieUgcListActivity.class);
        intent.putExtra("bundledata", bundle);
        SunLieUgcListActivity activity = Robolectric.buildActivity(SunLieUgcListActivity.class, intent).setup().get();

        final ListView list = (ListView) activity.findViewById(R.id.sunlie_lv);
        Jobs.until("members' photos not listed", new Jobs.Condition() {
            public boolean holds() {
                return list.getAdapter().getCount() >= 1;
            }
        });
        return activity;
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
