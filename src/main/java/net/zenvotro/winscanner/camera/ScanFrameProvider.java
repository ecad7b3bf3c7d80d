package net.zenvotro.winscanner.camera;

import android.graphics.Rect;

/**
 * Where the scan frame lies: on screen, and in the coordinates of the camera preview frames.
 * ViewfinderView draws from it; either rect is null while the camera is not ready.
 */
public interface ScanFrameProvider {

    Rect getFramingRect();

    Rect getFramingRectInPreview();
}
