package io.agora.rtc.video;

import android.view.SurfaceView;

/** Stand-in for Agora's VideoCanvas: the view a video stream is drawn in (the stand-in engine draws none). */
public class VideoCanvas {

    public static final int RENDER_MODE_HIDDEN = 1;

    public final SurfaceView view;
    public final int renderMode;
    public final int uid;

    public VideoCanvas(SurfaceView view) {
        this(view, RENDER_MODE_HIDDEN, 0);
    }

    public VideoCanvas(SurfaceView view, int renderMode, int uid) {
        this.view = view;
        this.renderMode = renderMode;
        this.uid = uid;
    }
}
