/*
 * Plays the boot video in a VideoView and calls start3 with this class when the video finishes or
 * cannot be played. The video lives in a loadingmp4 folder. On the first start, the first file
 * under the loadingmp4 assets is copied there and its name is saved under the wincrm_loading_mp4
 * preference. Later starts build the path from that saved name without copying.
 */
package net.zenvotro.wincrm.frame.main.startup;

import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.VideoView;

import java.io.File;
import java.io.IOException;

import net.zenvotro.winbase.constant.StoragePaths;
import net.zenvotro.winbase.apk.ApkInfoUtils;
import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.util.PreferenceStore;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.main.support.ActivityStarter;
import net.zenvotro.wincrm.frame.main.support.CallbackFragment;

public class BootAnimationFragment extends CallbackFragment{
	
	private static final String TAG = BootAnimationFragment.class.getSimpleName();
	
	private VideoView videoView;
    /**
     * When true the base folder is StoragePaths.appRootDir; when false it is the app's files
     * directory.
     */
    private boolean useAppRootDir = true;

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

        Logger.timeTraceInMain();
		View view=inflater.inflate(R.layout.wincrm_acvt_cmmn_start_fragment_bootanimationlayout, container, false);
	        videoView = (VideoView)view.findViewById(R.id.videoview);
			// Places the video surface above the window's other content and draws it opaque.
			videoView.setZOrderOnTop(true);
			videoView.getHolder().setFormat(PixelFormat.OPAQUE);

            final String fileName = PreferenceStore.getString(BootAnimationFragment.this.getActivity().getApplicationContext(), "wincrm_loading_mp4");
            String folderLoadingMp4;
            if (this.useAppRootDir) {
                folderLoadingMp4 = StoragePaths.appRootDir + File.separator + "loadingmp4" + File.separator;
            } else {
                folderLoadingMp4 = BootAnimationFragment.this.getActivity().getFilesDir() + File.separator + "loadingmp4" + File.separator;
            }
            String videoWelcomePath = folderLoadingMp4;

            if (TextUtils.isEmpty(fileName)) {
                // First start: copy the bundled boot video out of the assets and remember its name
                try {
                    String[] assetsFiles = this.getResources().getAssets().list("loadingmp4");

                    String assetsPathBase = "assets://loadingmp4";
                    String assetsPath = assetsPathBase + File.separator + assetsFiles[0];

                    videoWelcomePath = folderLoadingMp4 + assetsFiles[0];
                    // The name is saved only when the folder exists and the copy returns non-zero,
                    // so a failed copy is tried again on the next start.
                    if (ApkInfoUtils.ensureDirExists(folderLoadingMp4)
                            && 0 != ApkInfoUtils.copyAssetFile(getActivity(), assetsPath, videoWelcomePath)) {
                        PreferenceStore.putString(BootAnimationFragment.this.getActivity().getApplicationContext(), "wincrm_loading_mp4", assetsFiles[0]);
                    }

                } catch (IOException e) {
                    Logger.timeTraceArgs(TAG, e.getMessage());
                    ((ActivityStarter) BootAnimationFragment.this.getActivity()).start3(BootAnimationFragment.class);
                }

            } else {
                // A saved name is used without copying; if the file has gone, the size check below
                // sends control to start3.
                videoWelcomePath = folderLoadingMp4 + fileName;
            }

            // A zero size means there is no usable video, and start3 is called at once without
            // playing.
            if (ApkInfoUtils.getFileSize(this.getActivity(), videoWelcomePath) > 0) {

				Uri uri = Uri.parse(videoWelcomePath);
				videoView.setVideoURI(uri);
				MediaController controller = new MediaController(getActivity());
				// The controller is attached but hidden, so no playback controls appear.
				controller.setVisibility(View.GONE);
				videoView.setMediaController(controller);
				videoView.requestFocus();

	            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

		            @Override
		            public void onCompletion(MediaPlayer mp) {
			            ((ActivityStarter)(getActivity())).start3(BootAnimationFragment.class);
		            }
	            });


				videoView.start();
            } else {
                ((ActivityStarter)(getActivity())).start3(BootAnimationFragment.class);
            }

        Logger.timeTraceInMain();
		return view;
	}
}
