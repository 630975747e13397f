/*
 * Holds one project flypath's name, index, speed and altitude as plain fields. The setters are
 * synchronized and the getters are not, and only the name and index can be read back.
 */
package zaltaro;

/**
 * One flypath of the project, as parseProjectInfo reads it.
 */
class FlyPathInfo
{
    private String name = "";
    /**
     * The index is 0 until setIndex runs, so an unset flypath and the first flypath both read 0.
     */
    private int index = 0;
    private float speed = 0;
    private float altitude = 0;

    public synchronized void setName(String content)
    {
        name = content;
    }

    public synchronized void setIndex(int content)
    {
        index = content;
    }

    public synchronized void setSpeed(float content)
    {
        speed = content;
    }

    public synchronized void setAltitude(float content)
    {
        altitude = content;
    }

    public String getName()
    {
        return name;
    }

    public int getIndex()
    {
        return index;
    }
}
