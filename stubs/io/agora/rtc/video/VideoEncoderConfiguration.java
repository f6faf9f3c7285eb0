package io.agora.rtc.video;

/** Stand-in for Agora's VideoEncoderConfiguration (plain: the stand-in engine encodes nothing). */
public class VideoEncoderConfiguration {

    public static final VideoDimensions VD_240x240 = new VideoDimensions(240, 240);

    public final VideoDimensions dimensions;
    public final FRAME_RATE frameRate;
    public final int bitrate;
    public final ORIENTATION_MODE orientationMode;

    public VideoEncoderConfiguration(VideoDimensions dimensions, FRAME_RATE frameRate, int bitrate, ORIENTATION_MODE orientationMode) {
        this.dimensions = dimensions;
        this.frameRate = frameRate;
        this.bitrate = bitrate;
        this.orientationMode = orientationMode;
    }

    public static class VideoDimensions {
        public final int width;
        public final int height;

        public VideoDimensions(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Only the 7 fps rate exists here; Agora's enum lists more frame rates.
     */
    public enum FRAME_RATE {
        FRAME_RATE_FPS_7
    }

    public enum ORIENTATION_MODE {
        ORIENTATION_MODE_ADAPTIVE
    }
}
