package zaltaro;

import java.util.Date;

/**
 * Metadata for one photo. Fields start as empty strings, 0 and a null date until they are set.
 */
class PhotoInfo {

   private String name = "";
   private String author = "";
   private Date date = null;
   private String pass = "";
   private long id = 0;
   private int color = 0;

   public PhotoInfo() {
   }

   /**
    * @param content the name to set
    */
   public synchronized void setName(String content) {
      this.name = content;
   }

   /**
    * @param content the author to set
    */
   public synchronized void setAuthor(String content) {
      this.author = content;
   }

   /**
    * @param content the date to set
    */
   public synchronized void setDate(Date content) {
      // Stores a copy, so later changes to the caller's Date do not reach this object. A null
      // argument throws NullPointerException.
      this.date = new Date(content.getTime());
   }

   /**
    * @param content the pass to set
    */
   public synchronized void setPass(String content) {
      this.pass = content;
   }

   /**
    * @param content the id to set
    */
   public synchronized void setId(long content) {
      this.id = content;
   }

   /**
    * @param content the color to set
    */
   public synchronized void setColor(int content) {
      this.color = content;
   }

   /**
    * @return the name
    */
   public String getName() {
      return name;
   }

   /**
    * @return the author
    */
   public String getAuthor() {
      return author;
   }

   /**
    * @return the date
    */
   public Date getDate() {
      // Returns the stored Date object itself, or null if it was never set.
      return date;
   }

   /**
    * @return the pass
    */
   public String getPass() {
      return pass;
   }

   /**
    * @return the id
    */
   public long getId() {
      return id;
   }

   /**
    * @return the color
    */
   public int getColor() {
      return color;
   }
}
