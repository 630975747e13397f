/*
 * Represents one forum comment as a node of a reply tree: comments points to the first reply and
 * next to the following sibling, so a whole thread is walked by following both links. depth holds
 * the indentation level; callers set it, and nothing here derives it from the links.
 */
package zaltaro;

import java.util.Date;

public class ForumComment
{
	private int 				depth = 0; // le niveau d'indentation
	private int 				id = 0;
	private int 				pId = 0;
	/**
	 * Unlike the other text fields, author starts as null until setAuthor is called.
	 */
	private String 		author;
	private String 		content = "";
	private String 		password = "";
	private Date 				date = null;
	private ForumComment 	comments = null; // reponses a ce commentaire
	private ForumComment 	next = null; // commentaire 'voisin" (qui n'est pas le premier)

	public int getID()
	{
		return id;
	}

	public int getPID()
	{
		return pId;
	}

	public String getAuthor()
	{
		return author;
	}

	public String getContent()
	{
		return content;
	}

	public String getPassword()
	{
		return password;
	}

	public ForumComment getComments()
	{
		return comments;
	}

	public ForumComment getNextComment()
	{
		return next;
	}

	public int getDepth()
	{
		return depth;
	}

	public Date getDate()
	{
		return date;
	}

	public synchronized void setID(int newId)
	{
		id = newId;
	}

	public synchronized void setPID(int newPId)
	{
		pId = newPId;
	}

	public synchronized void setAuthor(String newAuthor)
	{
		author = newAuthor;
	}

	public synchronized void setContent(String newContent)
	{
		content = newContent;
	}

	public synchronized void setPassword(String newPassword)
	{
		password = newPassword;
	}

	public void setComments(ForumComment content)
	{
		comments = content;
	}

	public void setNextComment(ForumComment content)
	{
		next = content;
	}

	public void setDepth(int d)
	{
		depth = d;
	}

	/**
	 * Keeps the caller's Date reference as is, so later changes to that object show through
	 * getDate.
	 */
	public void setDate(Date d)
	{
		date = d;
	}

}
