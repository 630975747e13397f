/*
 * Holds the settings and collections that describe one project, filled in by callers through
 * setters and add methods and read back through getters. Scalar values start at zero, strings
 * start empty and the image starts null until a setter replaces them. Each add method appends a
 * default entry to its list; the caller then fills that entry by fetching it by position. The
 * setters, add methods and clear methods lock on this instance, but the getters take no lock. The
 * road and photo counts are separate fields that the list operations never update.
 */
package zaltaro;

import java.util.ArrayList;
import java.util.Date;

public class ProjectInfo
{
    //private
    private int video = 0;
    private int audio = 0;
    private int data = 0;
    private int control = 0;
    private int serverWidth = 0;
    private int serverHeight = 0;
    /**
     * Both read-only flags are raw bytes passed through without interpretation, so any byte value
     * is accepted and returned unchanged.
     */
    private byte forumReadOnly = 0;
    /**
     * Set independently of mVisibilityLists; nothing checks that it is a valid position in that
     * list.
     */
    private int currentVisibilityList = 0;
    /**
     * Independent of mPhotos: addPhoto never changes it, and getPhotoCount returns this field, not
     * the list size.
     */
    private int photoCount = 0;
    private byte photoReadOnly = 0;
    private double latitudeOrigin = 0.0;
    private double latitudeEnd = 0.0;
    private double longitudeOrigin = 0.0;
    private double longitudeEnd = 0.0;
    /**
     * Independent of mDrivePoints in the same way; getDrivePointCount reports the list size
     * instead.
     */
    private int roadCount = 0;
    /**
     * Text fields start as empty strings, so their getters return "" until set; the setters store
     * whatever they are given, null included.
     */
    private String mTitle = "";
    private String mURL = "";
    private String mDescription = "";
    private String mCopyright = "";
    /**
     * Stays null until setImage is called, so callers of getImage must handle null.
     */
    private byte[] mImage = null;
    /**
     * Each list is created once and never replaced. Only slides, discussions and local opinions
     * have clear methods, so the other lists can only grow.
     */
    private ArrayList<String> mCameras = new ArrayList<String>();
    private ArrayList<RoadInfo> mDrivePoints = new ArrayList<RoadInfo>();
    private ArrayList<VehicleInfo> mVehicles = new ArrayList<VehicleInfo>();
    private ArrayList<FlyPathInfo> mFlyPaths = new ArrayList<FlyPathInfo>();
    private ArrayList<ScriptInfo> mScripts = new ArrayList<ScriptInfo>();
    private ArrayList<String> mScenarii = new ArrayList<String>();
    private ArrayList<String> mContexts = new ArrayList<String>();
    private ArrayList<DiscussionInfo> mDiscussions = new ArrayList<DiscussionInfo>();
    /**
     * Holds the same DiscussionInfo type as mDiscussions, but its accessors read a rate where the
     * discussion accessors read an area flag.
     */
    private ArrayList<DiscussionInfo> mLocalOpinions = new ArrayList<DiscussionInfo>();
    private ArrayList<SlideInfo> mSlides = new ArrayList<SlideInfo>();
    private ArrayList<PhotoInfo> mPhotos = new ArrayList<PhotoInfo>();
    private ArrayList<String> mVisibilityLists = new ArrayList<String>();

    //public
    public ProjectInfo()
    {
        //do nothing
    }

    /**
     * Appends an empty RoadInfo at the end of the list. To fill it, fetch
     * getRoad(getDrivePointCount() - 1); for example, after two calls on an empty project the new
     * entry sits at index 1.
     */
    public synchronized void addRoad()
    {
        mDrivePoints.add(new RoadInfo());
    }

    public synchronized void addVehicle()
    {
        mVehicles.add(new VehicleInfo());
    }

    public synchronized void addFlyPath()
    {
        mFlyPaths.add(new FlyPathInfo());
    }

    /**
     * The string is stored as given, so duplicates and null are kept as separate entries.
     */
    public synchronized void addCamera(String content)
    {
        mCameras.add(content);
    }

    public synchronized void addScript()
    {
        mScripts.add(new ScriptInfo());
    }

    public synchronized void addScenario(String content)
    {
        mScenarii.add(content);
    }

    public synchronized void addContext(String content)
    {
        mContexts.add(content);
    }

    public synchronized void addVisibility(String content)
    {
        mVisibilityLists.add(content);
    }

    public synchronized void addDiscussion()
    {
        mDiscussions.add(new DiscussionInfo());
    }

    public synchronized void addLocalOpinion()
    {
        mLocalOpinions.add(new DiscussionInfo());
    }

    public synchronized void addSlide()
    {
        mSlides.add(new SlideInfo());
    }

    public synchronized void addPhoto()
    {
        mPhotos.add(new PhotoInfo());
    }

    /**
     * Removes every slide, so any index obtained before the call no longer refers to an entry.
     */
    public synchronized void clearSlides()
    {
        mSlides.clear();
    }

    public synchronized void clearDiscussions()
    {
        mDiscussions.clear();
    }

    public synchronized void clearLocalOpinions()
    {
        mLocalOpinions.clear();
    }

    public synchronized void setCurrentVisibilityList(int content)
    {
        currentVisibilityList = content;
    }

    public synchronized void setForumReadOnly(byte content)
    {
        forumReadOnly = content;
    }

    public synchronized void setVideo(int content)
    {
        video = content;
    }

    public synchronized void setAudio(int content)
    {
        audio = content;
    }

    public synchronized void setData(int content)
    {
        data = content;
    }

    public synchronized void setControl(int content)
    {
        control = content;
    }

    public synchronized void setServerWidth(int content)
    {
        serverWidth = content;
    }

    public synchronized void setServerHeight(int content)
    {
        serverHeight = content;
    }

    public synchronized void setPhotoCount(int content)
    {
        photoCount = content;
    }

    public synchronized void setPhotoReadOnly(byte content)
    {
        photoReadOnly = content;
    }

    public synchronized void setLatitudeOrigin(double content)
    {
        latitudeOrigin = content;
    }

    public synchronized void setLatitudeEnd(double content)
    {
        latitudeEnd = content;
    }

    public synchronized void setLongitudeOrigin(double content)
    {
        longitudeOrigin = content;
    }

    public synchronized void setLongitudeEnd(double content)
    {
        longitudeEnd = content;
    }

    public synchronized void setTitle(String title)
    {
        mTitle = title;
    }

    public synchronized void setURL(String url)
    {
        mURL = url;
    }

    public synchronized void setDescription(String desc)
    {
        mDescription = desc;
    }

    public synchronized void setCopyright(String copyright)
    {
        mCopyright = copyright;
    }

    /**
     * Stores the caller's array itself rather than a copy, so later changes to that array show
     * through getImage.
     */
    public synchronized void setImage(byte image[])
    {
        mImage = image;
    }

    /**
     * Like every indexed getter here, this throws IndexOutOfBoundsException when index is negative
     * or not below the matching list size. It returns the stored object itself, so changes made to
     * it are changes to this project.
     */
    public RoadInfo getRoad(int index)
    {
        return mDrivePoints.get(index);
    }

    /**
     * Name, index and flag getters read straight from the entry at that position without copying.
     */
    public String getRoadName(int index)
    {
        return mDrivePoints.get(index).getName();
    }

    public int getRoadIndex(int index)
    {
        return mDrivePoints.get(index).getIndex();
    }

    public byte getRoadIsOffRoad(int index)
    {
        return mDrivePoints.get(index).getIsOffRoad();
    }

    public VehicleInfo getVehicle(int index)
    {
        return mVehicles.get(index);
    }

    public String getVehicleName(int index)
    {
        return mVehicles.get(index).getName();
    }

    public int getVehicleIndex(int index)
    {
        return mVehicles.get(index).getIndex();
    }

    public FlyPathInfo getFlyPath(int index)
    {
        return mFlyPaths.get(index);
    }

    public String getFlyPathName(int index)
    {
        return mFlyPaths.get(index).getName();
    }

    public int getFlyPathIndex(int index)
    {
        return mFlyPaths.get(index).getIndex();
    }

    public String getCamera(int index)
    {
        return mCameras.get(index);
    }

    public ScriptInfo getScript(int index)
    {
        return mScripts.get(index);
    }

    public String getScriptName(int index)
    {
        return mScripts.get(index).getName();
    }

    public boolean getScriptIsAnimation(int index)
    {
        return mScripts.get(index).getIsAnimation();
    }

    public int getScriptIndex(int index)
    {
        return mScripts.get(index).getIndex();
    }

    public String getScenario(int index)
    {
        return mScenarii.get(index);
    }

    public String getContext(int index)
    {
        return mContexts.get(index);
    }

    public String getVisibility(int index)
    {
        return mVisibilityLists.get(index);
    }

    public DiscussionInfo getDiscussion(int index)
    {
        return mDiscussions.get(index);
    }

    public String getDiscussionName(int index)
    {
        return mDiscussions.get(index).getName();
    }

    public String getDiscussionAuthor(int index)
    {
        return mDiscussions.get(index).getAuthor();
    }

    public Date getDiscussionDate(int index)
    {
        return mDiscussions.get(index).getDate();
    }

    /**
     * If the stored id is wider than int, the cast keeps only its low 32 bits; the other id
     * getters with a cast behave the same way.
     */
    public int getDiscussionId(int index)
    {
        return (int)mDiscussions.get(index).getId();
    }

    public int getDiscussionPointId(int index)
    {
        return (int)mDiscussions.get(index).getPointId();
    }

    public byte getDiscussionIsArea(int index)
    {
        return mDiscussions.get(index).getArea();
    }

    public DiscussionInfo getLocalOpinion(int index)
    {
        return mLocalOpinions.get(index);
    }

    public String getLocalOpinionName(int index)
    {
        return mLocalOpinions.get(index).getName();
    }

    public String getLocalOpinionAuthor(int index)
    {
        return mLocalOpinions.get(index).getAuthor();
    }

    public Date getLocalOpinionDate(int index)
    {
        return mLocalOpinions.get(index).getDate();
    }

    public int getLocalOpinionId(int index)
    {
        return (int)mLocalOpinions.get(index).getId();
    }

    public int getLocalOpinionPointId(int index)
    {
        return (int)mLocalOpinions.get(index).getPointId();
    }

    public byte getLocalOpinionRate(int index)
    {
        return mLocalOpinions.get(index).getRate();
    }

    /**
     * Returns one slide at the given position despite the plural name.
     */
    public SlideInfo getSlides(int index)
    {
        return mSlides.get(index);
    }

    public String getSlideName(int index)
    {
        return mSlides.get(index).getName();
    }

    public String getSlideAuthor(int index)
    {
        return mSlides.get(index).getAuthor();
    }

    public Date getSlideDate(int index)
    {
        return mSlides.get(index).getDate();
    }

    public int getSlideId(int index)
    {
        return mSlides.get(index).getId();
    }

    /**
     * Each count reflects the list size at the moment of the call, so a later add or clear changes
     * it.
     */
    public int getCameraCount()
    {
        return mCameras.size();
    }

    /**
     * Returns the stored field, which only setRoadCount changes, not the number of road entries.
     */
    public int getRoadCount()
    {
        return roadCount;
    }

    /**
     * Unlike the other setters, this one is not synchronized.
     */
    public void setRoadCount(int value)
    {
        roadCount = value;
    }

    public int getDrivePointCount()
    {
        return mDrivePoints.size();
    }

    public int getVehicleCount()
    {
        return mVehicles.size();
    }

    public int getFlyPathCount()
    {
        return mFlyPaths.size();
    }

    public int getScriptCount()
    {
        return mScripts.size();
    }

    public int getScenariiCount()
    {
        return mScenarii.size();
    }

    public int getContextCount()
    {
        return mContexts.size();
    }

    public int getVisibilityListCount()
    {
        return mVisibilityLists.size();
    }

    public int getSlideCount()
    {
        return mSlides.size();
    }

    public int getCurrentVisibilityList()
    {
        return currentVisibilityList;
    }

    public byte getForumReadOnly()
    {
        return forumReadOnly;
    }

    public int getVideo()
    {
        return video;
    }

    public int getAudio()
    {
        return audio;
    }

    public int getData()
    {
        return data;
    }

    public int getControl()
    {
        return control;
    }

    public int getServerWidth()
    {
        return serverWidth;
    }

    public int getServerHeight()
    {
        return serverHeight;
    }

    public int getDiscussionCount()
    {
        return mDiscussions.size();
    }

    public int getLocalOpinionCount()
    {
        return mLocalOpinions.size();
    }

    public PhotoInfo getPhoto(int index)
    {
        return mPhotos.get(index);
    }

    public String getPhotoName(int index)
    {
        return mPhotos.get(index).getName();
    }

    public String getPhotoAuthor(int index)
    {
        return mPhotos.get(index).getAuthor();
    }

    /**
     * Returns the stored string as it is, with no processing.
     */
    public String getPhotoPass(int index)
    {
        return mPhotos.get(index).getPass();
    }

    public int getPhotoId(int index)
    {
        return (int)mPhotos.get(index).getId();
    }

    public int getPhotoColor(int index)
    {
        return mPhotos.get(index).getColor();
    }

    public Date getPhotoDate(int index)
    {
        return mPhotos.get(index).getDate();
    }

    /**
     * Returns the field set by setPhotoCount. For example, after three addPhoto calls with no
     * setPhotoCount call it returns 0, while getPhoto(2) still succeeds.
     */
    public int getPhotoCount()
    {
        return photoCount;
    }

    public byte getPhotoReadOnly()
    {
        return photoReadOnly;
    }

    /**
     * The coordinates are returned exactly as set; no ordering between origin and end values is
     * enforced.
     */
    public double getLatitudeOrigin()
    {
        return latitudeOrigin;
    }

    public double getLatitudeEnd()
    {
        return latitudeEnd;
    }

    public double getLongitudeOrigin()
    {
        return longitudeOrigin;
    }

    public double getLongitudeEnd()
    {
        return longitudeEnd;
    }

    public String getTitle()
    {
        return mTitle;
    }

    public String getURL()
    {
        return mURL;
    }

    public String getDescription()
    {
        return mDescription;
    }

    public String getCopyright()
    {
        return mCopyright;
    }

    public byte[] getImage()
    {
        return mImage;
    }
}
