/* Stand-in for the server API (org.bukkit): a mutable 3D vector. */
package org.bukkit.util;

public class Vector {
    private double x, y, z;

    public Vector(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }

    public Vector normalize() {
        double len = Math.sqrt(x * x + y * y + z * z);
        x /= len; y /= len; z /= len;
        return this;
    }
}
