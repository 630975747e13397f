/*
 * Stores the name, author, date and id of one slide; the setters lock on this instance and the
 * getters do not.
 */
package zaltaro;

import java.util.Date;

class SlideInfo
{
    //private
    private String name = "";
    private String author = "";
    private Date date = null;
    private int id = 0;

    public SlideInfo()
    {
        //do nothing
    }

    public synchronized void setAuthor(String content)
    {
        author = content;
    }

    public synchronized void setName(String content)
    {
        name = content;
    }

    /**
     * Copies the timestamp so later changes to the caller's Date do not reach this slide. A null
     * argument throws NullPointerException.
     */
    public synchronized void setDate(Date content)
    {
        date = new Date(content.getTime());
    }

    /**
     * Narrowing keeps only the low 32 bits of the long.
     */
    public synchronized void setId(long content)
    {
        id = (int)content;
    }

    public String getName()
    {
        return name;
    }

    public String getAuthor()
    {
        return author;
    }

    public Date getDate()
    {
        return date;
    }

    public int getId()
    {
        return id;
    }
}
