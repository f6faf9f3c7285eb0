package com.brasavel.capsule.bean;

/**
 * Grid point whose equality is tolerant: positions within buf on both axes compare equal. With buf
 * 2, (10,10) equals (12,9).
 */
public class Position {
    public int x, y;
    private int buf;

    public Position(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * The buffer belongs to the receiver of equals. If two points hold different buffers,
     * a.equals(b) and b.equals(a) can disagree.
     */
    public void setBuffer(int buffer) {
        this.buf = buffer;
    }

    @Override
    public boolean equals(Object other) {
        if(other instanceof Position){
            return  Math.abs(x - ((Position) other).x) <= buf
                    && Math.abs(y - ((Position) other).y) <= buf;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Equality is tolerant and not transitive, so any hash derived from the coordinates could
        // differ for points that compare equal. All points therefore share one hash value.
        return 0;
    }
}
