package net.sourceforge.zbar;

/** Stand-in for zbar's Config: the scanner settings the app names. */
public class Config {

    public static final int X_DENSITY = 256;
    public static final int Y_DENSITY = 257;
}
