package net.zenvotro.winbase;

import com.google.zxing.BarcodeFormat;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Scanner settings shared by every scan screen.
 */
public class ScannerConfig {

    /**
     * While one of these formats is wanted, the decoders switch between the hybrid and the global
     * histogram binarizer from frame to frame.
     */
    public static final Set<BarcodeFormat> ALTERNATE_BINARIZER_FORMATS =
            Collections.unmodifiableSet(EnumSet.of(BarcodeFormat.QR_CODE));
}
