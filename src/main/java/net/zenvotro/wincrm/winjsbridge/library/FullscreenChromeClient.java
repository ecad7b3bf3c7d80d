/*
 * Chrome client for a BridgeWebView. It draws a loading bar and text over the page, forwards page
 * titles, and moves fullscreen video into a separate container. onShowCustomView hides the normal
 * content, adds the video frame to rootContainer and listens to its VideoView. onHideCustomView
 * undoes those steps; it can be reached from exitCustomView, from the end of playback or from the
 * WebView. inCustomView stops the undo from running twice and lets exitCustomView report whether
 * anything was closed.
 */
package net.zenvotro.wincrm.winjsbridge.library;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import net.zenvotro.wincrm.winjsbridge.R;

public class FullscreenChromeClient extends WebChromeClient implements
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {

    public static interface FullscreenListener {
        public void onFullscreenChanged(boolean fullscreen);
    }

    private boolean inCustomView;
    private CustomViewCallback customViewCallback;
    private FrameLayout customViewContainer;
    private View contentView;
    private ViewGroup rootContainer;
    private View videoLoadingView;
    private TitleListener titleListener;
    private FullscreenListener fullscreenListener;
    private TextView loadingText;
    public ProgressBar progressBar;

    public FullscreenChromeClient() {
    }


    /**
     * WebView extends AbsoluteLayout, so each layout gives pixel x and y positions: a 4-pixel-high
     * bar at the top and the loading text directly below it at y 4.
     */
    public FullscreenChromeClient(BridgeWebView webView, View view, ViewGroup rootContainer, Context context) {
        contentView = view;
        this.rootContainer = rootContainer;
        videoLoadingView = null;
        inCustomView = false;
        // A spinner handed to the WebView while fullscreen video prepares; onPrepared hides it.
        videoLoadingView = new ProgressBar(context);
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setLayoutParams(new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 4, 0, 0));
        webView.addView(progressBar);
        loadingText = new TextView(context);
        loadingText.setLayoutParams(new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 4));
        loadingText.setGravity(Gravity.CENTER_HORIZONTAL);
        loadingText.setText(context.getString(R.string.mall_product_loading));
        loadingText.setTextColor(Color.GRAY);
        webView.addView(loadingText);
    }


    public void clearTitleListener() {
        titleListener = null;
    }


    public void setTitleListener(TitleListener titleListener) {
        this.titleListener = titleListener;
    }


    public void setFullscreenListener(FullscreenListener listener) {
        fullscreenListener = listener;
    }

    /**
     * Returns whether a fullscreen view was open and has now been closed.
     */
    public boolean exitCustomView() {

        if (inCustomView) {
            onHideCustomView();
            return true;
        } else {
            return false;
        }
    }

    public View getVideoLoadingProgressView() {

        View returnView;

        // Made visible each time the WebView asks for it, because onPrepared may have hidden it
        // during earlier playback.
        if (videoLoadingView != null) {
            videoLoadingView.setVisibility(View.VISIBLE);
            returnView = videoLoadingView;
        } else {
            returnView = super.getVideoLoadingProgressView();
        }

        return returnView;
    }


    public void onCompletion(MediaPlayer mp) {
        onHideCustomView();
    }


    public boolean onError(MediaPlayer mp, int what, int extra) {
        return false;
    }


    public void onHideCustomView() {

        // Returns at once when no fullscreen view is shown, so a late or repeated call changes
        // nothing.
        if (!inCustomView) {
            return;
        }

        // The container is hidden and emptied, and the normal content is shown again.
        rootContainer.setVisibility(View.INVISIBLE);
        rootContainer.removeView(customViewContainer);
        contentView.setVisibility(View.VISIBLE);
        if (this.customViewCallback != null) {
            if (!this.customViewCallback.getClass().getName().contains(".chromium.")) {
                this.customViewCallback.onCustomViewHidden();
            }
        }


        // Cleared after the callback runs, so the next onShowCustomView starts from empty state.
        inCustomView = false;
        customViewContainer = null;
        customViewCallback = null;
        if (fullscreenListener != null) {
            fullscreenListener.onFullscreenChanged(false);
        }
    }


    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {
        // Every prompt() from the page is cancelled, so it returns null there without showing a
        // dialog.
        result.cancel();
        return true;
    }


    public void onPrepared(MediaPlayer mp) {
        if (videoLoadingView != null) {
            videoLoadingView.setVisibility(View.GONE);
        }
    }

    public void onProgressChanged(WebView view, int newProgress) {
        // At 100 the bar and text are hidden; below 100 both are shown again, and the text fades
        // as loading advances.
        if (newProgress == 100) {
            progressBar.setVisibility(View.GONE);
            loadingText.setVisibility(View.GONE);
        } else {
            if (progressBar.getVisibility() == View.GONE) {
                progressBar.setVisibility(View.VISIBLE);
            }
            if (loadingText.getVisibility() == View.GONE) {
                loadingText.setVisibility(View.VISIBLE);
            }

            // Alpha falls with progress: at 40 it is 255 times 60 over 100, which is 153, and at
            // 99 integer division gives 2.
            loadingText.setTextColor(Color.argb(255 * ((100 - newProgress)) / 100, 128, 128, 128));
            progressBar.setProgress(newProgress);
        }
        super.onProgressChanged(view, newProgress);
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        super.onReceivedTitle(view, title);
        if (titleListener != null) {
            titleListener.onTitleReceived(title);
        }
    }

    /**
     * Ignores the requested orientation and takes the same path as the two-argument form.
     */
    public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
        onShowCustomView(view, callback);
    }

    public void onShowCustomView(View view, CustomViewCallback callback) {

        // Only a FrameLayout is taken over. Any other view is ignored and inCustomView stays
        // false, so a later onHideCustomView returns at once.
        if (view instanceof FrameLayout) {

            FrameLayout frame = (FrameLayout) view;
            View focusedChild = frame.getFocusedChild();

            this.inCustomView = true;
            customViewContainer = frame;
            customViewCallback = callback;
            contentView.setVisibility(View.INVISIBLE);

            rootContainer.addView(customViewContainer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            rootContainer.setVisibility(View.VISIBLE);

            // When the focused child is a VideoView, this client handles its prepare, completion
            // and error events, so readiness hides the spinner and the end of playback closes
            // fullscreen.
            if (focusedChild instanceof VideoView) {

                VideoView videoView = (VideoView) focusedChild;
                videoView.setOnPreparedListener(this);
                videoView.setOnCompletionListener(this);
                videoView.setOnErrorListener(this);

            }

            if (fullscreenListener != null) {
                fullscreenListener.onFullscreenChanged(true);
            }

        }


    }
}
