package net.sourceforge.zbar;

/** Stand-in for zbar's Symbol: one code found in an image, with its decoded text. */
public class Symbol {

    private final String mData;

    Symbol(String data) {
        mData = data;
    }

    public String getData() {
        return mData;
    }
}
