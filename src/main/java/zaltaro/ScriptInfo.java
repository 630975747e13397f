/*
 * Holds the name, index and animation flag of one project script, where the flag tells an
 * animation from a plain script. The setters are synchronized and the getters are not.
 */
package zaltaro;

/**
 * One script or animation of the project, as parseProjectInfo reads it.
 */
class ScriptInfo
{
    private String name = "";
    private int index = 0;
    /**
     * An entry counts as a plain script until setIsAnimation(true) is called.
     */
    private boolean isAnimation = false;

    public synchronized void setName(String content)
    {
        name = content;
    }

    public synchronized void setIndex(int content)
    {
        index = content;
    }

    public synchronized void setIsAnimation(boolean content)
    {
        isAnimation = content;
    }

    public String getName()
    {
        return name;
    }

    public int getIndex()
    {
        return index;
    }

    public boolean getIsAnimation()
    {
        return isAnimation;
    }
}
