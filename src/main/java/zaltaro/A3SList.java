package zaltaro;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.ArrayList;

/**
 * A content list, or the favourites or history, read from XML text:
 * an a3slist element holding one item element an entry, each with title, url, description,
 * copyright, date, image and new.
 */
public class A3SList {

	private static final String TAG = "A3SList";

	private Context ctx;
	private String url;
	private ArrayList<A3SListItem> items = new ArrayList<A3SListItem>();

	/**
	 * @param context the activity that loads the list
	 * @param source the URL or the private file name that the text came from; save() writes there
	 * @param text the XML text, "" for an empty list
	 */
	public A3SList(Context context, String source, String text){
		ctx = context.getApplicationContext();
		url = source;
		if(text == null || text.length() == 0)
			return;
		try{
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(text));
			A3SListItem item = null;
			String tag = null;
			for(int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()){
				if(type == XmlPullParser.START_TAG){
					tag = parser.getName();
					if(tag.equals("item"))
						item = new A3SListItem();
				}else if(type == XmlPullParser.END_TAG){
					if(parser.getName().equals("item") && item != null)
						items.add(item);
					tag = null;
				}else if(type == XmlPullParser.TEXT && item != null && tag != null){
					String value = parser.getText().trim();
					if(tag.equals("title")) item.setTitle(value);
					else if(tag.equals("url")) item.setURL(value);
					else if(tag.equals("description")) item.setDescription(value);
					else if(tag.equals("copyright")) item.setCopyright(value);
					else if(tag.equals("date")) item.setDate(value);
					else if(tag.equals("image")) item.setImage(value);
					else if(tag.equals("new")) item.setIsNew(value.equals("1"));
				}
			}
		}catch(Exception e){
			Log.e(TAG, String.format("List %s cannot be parsed", source));
		}
	}

	public String getURL(){ return url; }
	public int size(){ return items.size(); }
	public A3SListItem get(int index){ return items.get(index); }
	public void add(int index, A3SListItem item){ items.add(index, item); }
	public void remove(int index){ items.remove(index); }

	/**
	 * Writes the list back to its private file.
	 * @return 0 on success, -1 otherwise
	 */
	public int save(){
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<a3slist>\n");
		for(A3SListItem item : items){
			sb.append("<item>\n");
			sb.append("<title>").append(TextUtils.htmlEncode(item.getTitle())).append("</title>\n");
			sb.append("<url>").append(TextUtils.htmlEncode(item.getURL())).append("</url>\n");
			sb.append("<description>").append(TextUtils.htmlEncode(item.getDescription())).append("</description>\n");
			sb.append("<copyright>").append(TextUtils.htmlEncode(item.getCopyright())).append("</copyright>\n");
			sb.append("<date>").append(TextUtils.htmlEncode(item.getDate())).append("</date>\n");
			sb.append("<image>").append(TextUtils.htmlEncode(item.getImage())).append("</image>\n");
			sb.append("<new>").append(item.getIsNew() ? 1 : 0).append("</new>\n");
			sb.append("</item>\n");
		}
		sb.append("</a3slist>\n");
		if(url.contains("/"))
			return -1;
		return FileManager.Save(ctx, url, sb.toString().getBytes(), Context.MODE_PRIVATE) ? 0 : -1;
	}

	public class A3SListItem {
		private String title = "";
		private String url = "";
		private String description = "";
		private String copyright = "";
		private String date = "";
		private String image = "";
		private boolean isNew = false;

		public void setTitle(String content){ title = content; }
		public String getTitle(){ return title; }
		public void setURL(String content){ url = content; }
		public String getURL(){ return url; }
		public void setDescription(String content){ description = content; }
		public String getDescription(){ return description; }
		public void setCopyright(String content){ copyright = content; }
		public String getCopyright(){ return copyright; }
		public void setDate(String content){ date = content; }
		public String getDate(){ return date; }
		/** An http URL for content list entries, a private file name for favourites and history. */
		public void setImage(String content){ image = content; }
		public String getImage(){ return image; }
		public void setIsNew(boolean content){ isNew = content; }
		public boolean getIsNew(){ return isNew; }

		/**
		 * @return the entry's image, or null when it has none or it cannot be loaded
		 */
		public Bitmap getBitmap(){
			if(image.length() == 0)
				return null;
			if(image.startsWith("http://") || image.startsWith("https://"))
				return HTTPDownloader.DownloadAsImage(image);
			return HTTPDownloader.DownloadAsImageFromLocal(ctx.getFileStreamPath(image).getPath());
		}
	}
}
