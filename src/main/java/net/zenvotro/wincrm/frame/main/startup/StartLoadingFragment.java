/*
 * Shows the start image for a fixed delay and then calls start3 with this class; the arguments
 * bundle supplies the delay under offset and the setbackground flag.
 */
package net.zenvotro.wincrm.frame.main.startup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.main.support.ActivityStarter;
import net.zenvotro.wincrm.frame.main.support.CallbackFragment;

public class StartLoadingFragment extends CallbackFragment {

    private ImageView startImg;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(
                R.layout.wincrm_acvt_cmmn_start_fragment_loadinglayout, container,
                false);
        startImg = (ImageView) view.findViewById(R.id.startimg);

        // An alpha of 1 to 1 leaves the image fully visible, so the animation only serves as a
        // timer. onAnimationEnd fires after offset plus 1000 ms, about 2000 ms with the default
        // offset of 1000. getArguments must not be null.
        AlphaAnimation alpha = new AlphaAnimation(1.0f, 1.0f);
        alpha.setStartOffset(getArguments().getLong("offset", 1000));
        alpha.setDuration(1000);
        startImg.startAnimation(alpha);
        alpha.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation arg0) {

            }

            @Override
            public void onAnimationRepeat(Animation arg0) {

            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                // setbackground defaults to false when absent. When true, the activity's
                // background view gets the start drawable before start3 runs.
                if (getArguments().getBoolean("setbackground")) {
                    View rootView = getActivity().findViewById(
                            R.id.startfragmentactivity_background);
                    rootView.setBackgroundResource(R.drawable.wincrm_img_start);
                }
                ((ActivityStarter) StartLoadingFragment.this.getActivity())
                        .start3(StartLoadingFragment.class);
            }
        });
        return view;
    }

}
