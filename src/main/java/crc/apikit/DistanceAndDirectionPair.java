package crc.apikit;

/**
 * A distance (metres) and a compass direction (degrees clockwise from north, in [0, 360)).
 */
public class DistanceAndDirectionPair
{
    public final double distance;
    public final double direction;

    public DistanceAndDirectionPair(double distance, double direction)
    {
        this.distance = distance;
        this.direction = direction;
    }
}
