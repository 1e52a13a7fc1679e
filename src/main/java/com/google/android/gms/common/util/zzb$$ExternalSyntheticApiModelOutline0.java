/*
 * Static one-line wrappers that create Android platform objects, such as a media encryption
 * pattern, media-metrics event builders and a class loader, or set a cutout mode on window layout
 * parameters, so callers reach these APIs through one class; the wrappers share no state and need
 * no call order.
 */
package com.google.android.gms.common.util;

import android.media.MediaCodec;
import android.media.metrics.NetworkEvent;
import android.media.metrics.PlaybackErrorEvent;
import android.media.metrics.PlaybackMetrics;
import android.media.metrics.PlaybackStateEvent;
import android.view.WindowManager;

import dalvik.system.DelegateLastClassLoader;

public final /* synthetic */ class zzb$$ExternalSyntheticApiModelOutline0 {
    /**
     * For example, (1, 9) encrypts one block and then leaves nine clear, repeating across the
     * sample.
     */
    public static /* synthetic */ MediaCodec.CryptoInfo.Pattern m(int blocksToEncrypt, int blocksToSkip) {
        return new MediaCodec.CryptoInfo.Pattern(blocksToEncrypt, blocksToSkip);
    }

    public static /* synthetic */ NetworkEvent.Builder m() {
        return new NetworkEvent.Builder();
    }

    public static /* synthetic */ PlaybackErrorEvent.Builder m_2() {
        return new PlaybackErrorEvent.Builder();
    }

    public static /* synthetic */ PlaybackMetrics.Builder m_3() {
        return new PlaybackMetrics.Builder();
    }

    public static /* synthetic */ PlaybackStateEvent.Builder m_4() {
        return new PlaybackStateEvent.Builder();
    }

    /**
     * The returned loader searches dexPath before the parent loader, so classes bundled there
     * override same-named parent classes.
     */
    public static /* synthetic */ DelegateLastClassLoader m(String dexPath, ClassLoader parent) {
        return new DelegateLastClassLoader(dexPath, parent);
    }

    public static /* synthetic */ void m_5() {
    }

    public static /* synthetic */ void m(WindowManager.LayoutParams layoutParams, int cutoutMode) {
        // cutoutMode should be one of the LAYOUT_IN_DISPLAY_CUTOUT_MODE constants; the change
        // reaches the window only once these params are applied to it.
        layoutParams.layoutInDisplayCutoutMode = cutoutMode;
    }
}
