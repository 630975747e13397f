/*
 * Represents one forum discussion: its own fields, a link to the first comment of its ForumComment
 * reply tree, and a next link that chains discussions into a singly linked list. The static
 * currentAuthor is shared by every instance rather than stored per discussion.
 */
package zaltaro;

import java.util.Date;

public class ForumDiscussion
{
	/**
	 * ID and TITLE share the value 0; only PASSWORD differs.
	 */
	public static final int ID = 0;
	public static final int PASSWORD = 1;
	public static final int TITLE = 0;
	
	private static String currentAuthor = "";

	private int 			id = 0;
	private String 	author = "";
	private String 	title = "";
	private String 	password = "";
	private Date 			date = null;
	private ForumComment comments = null;

	private ForumDiscussion next = null;

	public static String getCurrentAuthor()
	{
		return currentAuthor;
	}

	public int getID()
	{
		return id;
	}

	public String getAuthor()
	{
		return author;
	}

	public String getTitle()
	{
		return title;
	}

	public String getPassword()
	{
		return password;
	}

	public Date getDate()
	{
		return date;
	}

	public ForumComment getComments()
	{
		return comments;
	}

	public ForumDiscussion getNextDiscussion()
	{
		return next;
	}

	/**
	 * Changes the value seen by all discussions at once, and unlike the instance setters it is not
	 * synchronized.
	 */
	public static void setCurrentAuthor(String value)
	{
		currentAuthor = value;
	}
	
	public synchronized void setID(int newId)
	{
		id = newId;
	}
	
	public synchronized void setAuthor(String newAuthor)
	{
		author = newAuthor;
	}
	
	public synchronized void setTitle(String newTitle)
	{
		title = newTitle;
	}
	
	public synchronized void setPassword(String newPassword)
	{
		password = newPassword;
	}
	
	public synchronized void setDate(Date newDate)
	{
		date = newDate;
	}
	
	public synchronized void setComments(ForumComment newComments)
	{
		comments = newComments;
	}
	
	public synchronized void setNextDiscussion(ForumDiscussion newNext)
	{
		next = newNext;
	}
}
