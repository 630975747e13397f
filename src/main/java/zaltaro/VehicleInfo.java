package zaltaro;

/**
 * One vehicle of the project, as parseProjectInfo reads it.
 */
class VehicleInfo
{
    private String name = "";
    private int index = 0;

    public synchronized void setName(String content)
    {
        name = content;
    }

    public synchronized void setIndex(int content)
    {
        index = content;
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
