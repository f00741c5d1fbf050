/*
 * Wraps one loaded image or animation plus its tile index, and draws a single frame at an anchored
 * position. Everything is handed back to ResourceManager on release. The constructors choose the
 * resource kind and whether the image is pooled. draw and the size getters read fields that
 * release sets to null.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Sprite
{
    ImageFrame frame;
    SpriteAnimation animation;
    TileData index;
    private boolean pooled;

    public Sprite()
    {
    }

    public Sprite( String s )
    {
        init( s, null, (byte) 0 );
    }

    public Sprite( String s, byte abyte0[], byte byte0 )
    {
        init( s, abyte0, byte0 );
    }

    private void init( String s, byte abyte0[], byte byte0 )
    {
        // Type 1 loads an .spr animation and any other value loads a .png image. The .pck index is
        // loaded in every case, without the byte data.
        boolean flag = byte0 == 1;
        String s1 = s + (flag ? ".spr" : ".png");
        if ( flag )
        {
            animation = (SpriteAnimation)ResourceManager.load( ResourceManager.TYPE_SPRITE, s1, abyte0 );
        }
        else
        {
            frame = (ImageFrame)ResourceManager.load( ResourceManager.TYPE_IMAGE, s1, abyte0 );
        }
        String s2 = s + ".pck";
        index = (TileData)ResourceManager.load( ResourceManager.TYPE_PACK, s2 );
        pooled = false;
    }

    public Sprite( String s, byte abyte0[], boolean flag )
    {
        String s1 = s + ".png";
        // Reads the image through loadInternal and marks it pooled; release passes that flag back
        // when freeing the image.
        frame = (ImageFrame)ResourceManager.loadInternal( ResourceManager.TYPE_IMAGE, s1, abyte0, true );
        String s2 = s + ".pck";
        index = (TileData)ResourceManager.load( ResourceManager.TYPE_PACK, s2, abyte0 );
        pooled = true;
    }

    /**
     * k selects the frame in row 0 of the index tables. Flag 0x10 shifts x left by half of
     * mapWidth, otherwise 0x20 shifts it by mapWidth - 1; flags 2 and 4 do the same to y with
     * mapHeight. Example: i 100, frame offset 0, mapWidth 20 and flag 0x10 draw from x 90.
     */
    public final void draw( Graphics g, int i, int j, int k, int l, int i1 )
    {
        ImageFrame imageframe = animation != null ? animation.image : frame;
        int j1 = i + index.tileHeights[ 0 ][ k ];
        int k1 = j + index.tileWidths[ 0 ][ k ];
        if ( (i1 & 0x10) != 0 )
        {
            j1 -= index.mapWidth >> 1;
        }
        else
        {
            if ( (i1 & 0x20) != 0 )
            {
                j1 -= index.mapWidth - 1;
            }
        }
        if ( (i1 & 2) != 0 )
        {
            k1 -= index.mapHeight >> 1;
        }
        else
        {
            if ( (i1 & 4) != 0 )
            {
                k1 -= index.mapHeight - 1;
            }
        }
        if ( animation != null )
        {
            // An animation's pivot is subtracted last, after the anchor shift.
            j1 -= animation.pivotX;
            k1 -= animation.pivotY;
        }
        imageframe.drawRegion( g, j1, k1, index.sourceX[ 0 ][ k ], index.sourceY[ 0 ][ k ], index.tileIds[ 0 ][ k ], index.tileData[ 0 ][ k ] );
    }

    /**
     * Sets each field to null after releasing it, so a second call does nothing.
     */
    public final void release()
    {
        if ( frame != null )
        {
            ResourceManager.releaseResource( frame, pooled );
            frame = null;
        }
        if ( animation != null )
        {
            ResourceManager.release( animation );
            animation = null;
        }
        if ( index != null )
        {
            ResourceManager.release( index );
            index = null;
        }
    }

    public final Anchor findAnchor( String s )
    {
        Anchor anchor;
        // Returns null when find fails, so callers must check the result before use.
        if ( !(anchor = new Anchor( this )).find( s ) )
        {
            return null;
        }
        else
        {
            return anchor;
        }
    }

    public final int getFrameCount()
    {
        return index.tileCount;
    }

    public final int getWidth()
    {
        // Prefers the still image. A sprite with neither an image nor an animation throws
        // NullPointerException.
        if ( frame != null )
        {
            return frame.getWidth();
        }
        else
        {
            return animation.getFrameWidth();
        }
    }

    public final int getHeight()
    {
        if ( frame != null )
        {
            return frame.getHeight();
        }
        else
        {
            return animation.getFrameHeight();
        }
    }
}
