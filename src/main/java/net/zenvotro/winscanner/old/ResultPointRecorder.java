package net.zenvotro.winscanner.old;

import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;

import net.zenvotro.winscanner.ViewfinderView;

/**
 * Hands the candidate points the decoder finds to the viewfinder, which draws them.
 */
public final class ResultPointRecorder implements ResultPointCallback {

    private final ViewfinderView viewfinderView;

    public ResultPointRecorder(ViewfinderView viewfinderView) {
        this.viewfinderView = viewfinderView;
    }

    @Override
    public void foundPossibleResultPoint(ResultPoint point) {
        viewfinderView.addPossibleResultPoint(point);
    }
}
