/*
 * Holds one discussion's descriptive fields (name, author, date, ids, area, rate), starting from
 * empty strings, zeros and a null date; the setters are synchronized while the getters are not.
 */
package zaltaro;

import java.util.Date;

class DiscussionInfo
{
	private String 	name = "";
	private String 	author = "";
	private Date 		date = null;
	private long 	id = 0;
	private long 	pointId = 0;
	private byte 	area = 0;
	private byte 	rate = 0;

	public synchronized void setAuthor(String content)
	{
		author = content;
	}

	public synchronized void setName(String content)
	{
		name = content;
	}
	
	public synchronized void setDate(Date content)
	{
		// Stores a new Date built from the millisecond value, so later changes to the caller's
		// Date do not reach this object; a null argument throws NullPointerException.
		date = new Date(content.getTime());
	}
	
	public synchronized void setId(long content)
	{
		id = content;
	}
	
	public synchronized void setPointId(long content)
	{
		pointId = content;
	}
	
	public synchronized void setArea(byte content)
	{
		area = content;
	}
	
	public synchronized void setRate(byte content)
	{
		rate = content;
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
	
	public long getId()
	{
		return id;
	}
	
	public long getPointId()
	{
		return pointId;
	}
	
	public byte getArea()
	{
		return area;
	}
	
	public byte getRate()
	{
		return rate;
	}
}
