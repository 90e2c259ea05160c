/**
 * A point or vector in 16.16 fixed point.
 */
public class Point3 {
    /**
     * Holds three public 16.16 coordinates, set field by field, through a constructor, or copied
     * from another point.
     */
    public int x;
    public int y;
    public int z;

    public Point3() {
    }

    public Point3(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Copies source's coordinates once, so later changes to source leave this point as it is.
     */
    public Point3(Point3 source) {
        set(source);
    }

    public final void set(Point3 source) {
        x = source.x;
        y = source.y;
        z = source.z;
    }
}
