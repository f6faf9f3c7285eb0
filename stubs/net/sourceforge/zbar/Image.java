package net.sourceforge.zbar;

/** Stand-in for zbar's Image: a frame to scan, its size and format ("Y800": one grey byte per pixel, row by row). */
public class Image {

    private final int mWidth;
    private final int mHeight;
    private final String mFormat;
    private byte[] mData;

    public Image(int width, int height, String format) {
        mWidth = width;
        mHeight = height;
        mFormat = format;
    }

    public void setData(byte[] data) {
        mData = data;
    }

    public byte[] getData() {
        return mData;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public String getFormat() {
        return mFormat;
    }
}
