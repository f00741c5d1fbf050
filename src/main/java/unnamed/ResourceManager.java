package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Static registry of loaders by type, plus a reference-counted cache keyed by the hash of the file
 * name.
 */
public final class ResourceManager extends Storage
{
    public static final Integer TYPE_DEFAULT = new Integer(1);
    public static final Integer TYPE_TEXT = new Integer(3);
    public static final Integer TYPE_SPRITE_SHEET = new Integer(4);
    public static final Integer TYPE_IMAGE = new Integer(8);
    public static final Integer TYPE_ANIMATION = new Integer(9);
    public static final Integer TYPE_PACK = new Integer(16);
    
    /**
     * The underlying sound manager.
     */
    private static SoundPlayer soundManager;
    
    private static Hashtable loaders = new Hashtable();
    
    private static Hashtable cache = new Hashtable();
    
    /**
     * A single reused key for cache lookups, so a lookup allocates nothing. Its value holds only
     * during one load call.
     */
    private static DataStore lookupKey = new DataStore();
    
    private ResourceManager()
    {
    }

    // -------------------------------------------------------------------------
    
    /**
     * Registers a loader for the specified id. The first loader specified will be used.
     *
     * @param _id the id for the new loader {@see declaration of TYPE_XXX}
     * @param _loader the new loader
     * @return {@code true} if registered, {@code false} if there is already a loader with the specified id
     */
    public static boolean registerLoader(Integer _id, BaseList _loader)
    {
        // The first registration wins. init registers nothing for TYPE_DEFAULT or TYPE_PACK.
        if (loaders.containsKey(_id) == false) {
            loaders.put(_id, _loader);
            return true;
        }
        
        return false;
    }
    
    // -------------------------------------------------------------------------

    public static void init()
    {
        // Create the sound manager
        soundManager = SoundPlayer.create();
        
        // Register the loaders
        registerLoader(ResourceManager.TYPE_SPRITE_SHEET, new ChoiceList());
        registerLoader(ResourceManager.TYPE_TEXT, new StringTable());
        registerLoader(ResourceManager.TYPE_IMAGE, new ImageFrame());
        registerLoader(ResourceManager.TYPE_ANIMATION, new SpriteSheet());
    }
    
    // -------------------------------------------------------------------------
    
    /**
     * Get the current sound manager.
     */
    public static SoundPlayer getSoundManager()
    {
        return soundManager;
    }
    
    // -------------------------------------------------------------------------
    
    public static BaseList load(Integer _type, String _fileName)
    {
        return load(_type, _fileName, null, false);
    }
    
    // -------------------------------------------------------------------------
    
    public static BaseList load(Integer _type, String _fileName, byte[] _inData)
    {
        return load(_type, _fileName, _inData, false);
    }
    
    // -------------------------------------------------------------------------

    /**
     * Loads the specified resource. Cached resources are reused and their reference count increased.
     * The return value may be {@code null} if anything goes wrong.
     *
     * @param _type the resource type {@see declaration of TYPE_XXX}
     * @param _fileName the filename. This is used for caching
     * @param _inData input data for the specified loader
     * @param _shouldNotCache whether to prevent caching this resource
     * @return the resource or {@code null}
     * @see #registerLoader(Integer, BaseList)
     */
    public static BaseList load(Integer _type, String _fileName, byte[] _inData, boolean _shouldNotCache)
    {
        // The key is the hash of the name as passed, before any .png substitution. The type is not
        // part of the key, so equal names share one entry whatever type is asked for.
        int keyInt = FrameEntry.hashName(_fileName);
        BaseList loader;
        byte[] data;
        
        // Look in the cache
        lookupKey.key = keyInt;

        // Return the cached resource unless caching is disabled
        if ((_shouldNotCache == false) && (loader = (BaseList)cache.get(lookupKey)) != null) {
            // Every cache hit must be matched by one release.
            loader.refCount++;
            return loader;
        }
        
        // Get the requested resource loader
        if (loaders.containsKey(_type) == false) {
            return null;
        }
        
        if (TYPE_IMAGE.equals(_type)) {
            // Images are stored as PNG files
            final String fileExtension = ".png";
            
            // Swaps the last extension, e.g. "ealogo.raw" becomes "ealogo.png". A name without a
            // dot makes substring throw.
            _fileName = _fileName.substring(0, _fileName.lastIndexOf('.'));
            _fileName += fileExtension;
        }
        
        // Get the requested resource file data
        if ((data = Storage.loadFromPath(_fileName)) == null) {
            return null;
        }
        
        // Text resources get the full file name, others only the directory part
        if (TYPE_TEXT.equals(_type)) {
            loader = (BaseList)((BaseList)loaders.get(_type)).createFromBytes(data, _fileName, _inData);
        }
        else {
            // Non-text loaders get the part before the first slash, e.g. "a/b/c.png" gives "a". A
            // name without a slash gives "".
            int offset = _fileName.indexOf('/');
            
            if (offset < 0) {
                offset = 0;
            }
            
            // Request the loader to load the given file contents
            loader = (BaseList)((BaseList)loaders.get(_type)).createFromBytes(data, _fileName.substring(0, offset), _inData);
        }
        
        // Loader may refuse to create a valid loader/entry
        if (loader == null) {
            return null;
        }
        
        // Cache (hashtable) requires a key object (allocation)
        if (_shouldNotCache == false) {
            // A fresh key object is stored because lookupKey is reused. Uncached resources get no
            // count here and must be released with force.
            cache.put(new DataStore(keyInt), loader);
            loader.refCount = 1;
        }
        
        return loader;
    }

    // -------------------------------------------------------------------------
    
    /**
     * Unloads the specified resource. Its reference count is decreased and at 0 it'll be released.
     *
     * @param _loaded the resource to unload, {@code null} is ignored
     */
    public static void release(BaseList _loaded)
    {
        release(_loaded, false);
    }
    
    // -------------------------------------------------------------------------
    
    /**
     * Unloads the specified resource. Additionally {@code _forceUnload} can be used to force the
     * resource to be unloaded (in this case the reference count will be ignored).
     *
     * @param _loaded the resource to unload, {@code null} is ignored
     * @param _forceUnload {@code true} to force the resource to be unloaded
     */
    public static void release(BaseList _loaded, boolean _forceUnload)
    {
        if (_loaded == null) {
            return;
        }
        
        // A forced release ignores the count and drops any cache entry for the resource.
        if (_forceUnload) {
            Enumeration keys = cache.keys();
            
            while (keys.hasMoreElements()) {
                Object cachedKey = keys.nextElement();
                
                if (cache.get(cachedKey).equals(_loaded)) {
                    cache.remove(cachedKey);
                    break;
                }
            }
            
            if (_loaded != null) {
                _loaded.release();
            }
            
            return;
        }
        
        // Linear search by equals. A resource not found in the cache is left untouched. It is
        // unloaded and removed only when its count reaches 0.
        Enumeration e = cache.keys();
        Object key;
        
        while (e.hasMoreElements()) {
            key = e.nextElement();
            
            if (cache.get(key).equals(_loaded)) {
                _loaded.refCount--;
                
                if (_loaded.refCount == 0) {
                    cache.remove(key);
                    _loaded.release();
                }
                
                return;
            }
        }
    }
}
