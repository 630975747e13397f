/*
 * Holds one project road's name, index, length, speed, altitude and off-road flag. The setters are
 * synchronized and the getters are not, and only the name, the index and the flag can be read
 * back.
 */
package zaltaro;

/**
 * One road of the project, as parseProjectInfo reads it.
 */
class RoadInfo
{
    private String name = "";
    private int index = 0;
    private float length = 0;
    private float speed = 0;
    private float altitude = 0;
    /**
     * The off-road flag is a byte that starts at 0, so getIsOffRoad returns a number rather than
     * true or false.
     */
    private byte isOffRoad = 0;

    public synchronized void setName(String content)
    {
        name = content;
    }

    public synchronized void setIndex(int content)
    {
        index = content;
    }

    public synchronized void setLength(float content)
    {
        length = content;
    }

    public synchronized void setSpeed(float content)
    {
        speed = content;
    }

    public synchronized void setAltitude(float content)
    {
        altitude = content;
    }

    public synchronized void setIsOffRoad(byte content)
    {
        isOffRoad = content;
    }

    public String getName()
    {
        return name;
    }

    public int getIndex()
    {
        return index;
    }

    public byte getIsOffRoad()
    {
        return isOffRoad;
    }
}
