/*
 * Transforms points from world space into camera space and projects them onto a render target,
 * using integer fixed-point math. setOrigin and setAngles define the view, and setTarget supplies
 * the screen centre and the projection scales. A point first goes through a transform method,
 * which subtracts the origin, turns by yaw about the vertical axis, flips y and tilts by pitch. It
 * then goes through project or projectTo, which drop points nearer than minDepth. setTarget must
 * run before any projection, because project reads target.
 */
package unnamed;

public class Camera2
{
    private Vec3 origin;
    protected final Vec2 screenPos;
    protected int minDepth;
    protected int maxDepth;
    private int sinYaw;
    private int cosYaw;
    private int sinPitch;
    private int cosPitch;
    private int offsetX;
    private int offsetY;
    protected Target target;
    /**
     * Scratch vectors shared by all three transforms, so concurrent calls on one camera overwrite
     * each other's intermediate values.
     */
    private Vec3 tmpA;
    private Vec3 tmpB;

    public Camera2()
    {
        this.origin = new Vec3();
        this.screenPos = new Vec2();
        this.tmpA = new Vec3();
        this.tmpB = new Vec3();
        new Vec3();
        // This is 2 << 4 << 8 = 8192. A positive minDepth keeps z non-zero where project divides
        // by it.
        this.minDepth = MathUtil.toFixed8( MathUtil.toFixed( 2 ) );
        this.maxDepth = MathUtil.toFixed8( MathUtil.toFixed( 2 ) );
        this.cosYaw = MathUtil.cos( 0 );
        this.cosPitch = MathUtil.cos( 0 );
        this.origin.x = 0;
        this.origin.y = 0;
        this.origin.z = 0;
        this.screenPos.x = 0;
        this.screenPos.y = 0;
    }

    public final void setOrigin( final int x, final int y, final int z )
    {
        this.origin.x = x;
        this.origin.y = y;
        this.origin.z = z;
    }

    /**
     * Angles are quarter degrees, as MathUtil.sin expects; x drives yaw and y drives pitch.
     * Caching the trig values here leaves only multiplies and shifts per point.
     */
    public final void setAngles( final int dx, final int dy )
    {
        this.screenPos.x = dx;
        this.screenPos.y = dy;
        this.cosYaw = MathUtil.cos( this.screenPos.x );
        this.sinYaw = MathUtil.sin( this.screenPos.x );
        this.cosPitch = MathUtil.cos( this.screenPos.y );
        this.sinPitch = MathUtil.sin( this.screenPos.y );
    }

    public final Vec3 getOrigin()
    {
        return this.origin;
    }

    public final Vec2 getScreenPos()
    {
        return this.screenPos;
    }

    public final void setTarget( final Target target, final int hSize, final int vSize )
    {
        this.target = target;
        this.offsetX = hSize;
        this.offsetY = vSize;
    }

    public final void transformWorldPoint( final Vec3 vec3, final Vec3 vec4 )
    {
        // Only the input is shifted; the origin is used as stored, so setOrigin needs coordinates
        // already shifted left by 4. Example with both angles 0 and origin 0: point (1,2,3) gives
        // tmpA (16,32,48), tmpB (256,-32,768) and output (256,-512,768).
        this.tmpA.x = MathUtil.intToFixed( vec3.x ) - MathUtil.keep( this.origin.x );
        this.tmpA.y = MathUtil.intToFixed( vec3.y ) - MathUtil.keep( this.origin.y );
        this.tmpA.z = MathUtil.intToFixed( vec3.z ) - MathUtil.keep( this.origin.z );
        this.tmpB.x = this.cosYaw * this.tmpA.x - this.sinYaw * this.tmpA.z >> 4;
        this.tmpB.y = -this.tmpA.y;
        this.tmpB.z = this.sinYaw * this.tmpA.x + this.cosYaw * this.tmpA.z >> 4;
        vec4.x = this.tmpB.x;
        vec4.y = this.cosPitch * this.tmpB.y - (this.sinPitch * this.tmpB.z >> 4) >> 4;
        vec4.z = this.sinPitch * this.tmpB.y + (this.cosPitch * this.tmpB.z >> 4) >> 4;
    }

    public final void transformVertex( final ShortVec3 vec3, final Vec3 vec4 )
    {
        this.tmpA.x = MathUtil.intToFixed( vec3.x ) - MathUtil.keep( this.origin.x );
        this.tmpA.y = MathUtil.intToFixed( vec3.y ) - MathUtil.keep( this.origin.y );
        this.tmpA.z = MathUtil.intToFixed( vec3.z ) - MathUtil.keep( this.origin.z );
        this.tmpB.x = this.cosYaw * this.tmpA.x - this.sinYaw * this.tmpA.z >> 4;
        this.tmpB.y = -this.tmpA.y;
        this.tmpB.z = this.sinYaw * this.tmpA.x + this.cosYaw * this.tmpA.z >> 4;
        vec4.x = this.tmpB.x;
        vec4.y = this.cosPitch * this.tmpB.y - (this.sinPitch * this.tmpB.z >> 4) >> 4;
        vec4.z = this.sinPitch * this.tmpB.y + (this.cosPitch * this.tmpB.z >> 4) >> 4;
    }

    public final void transformPoint( final Vec3 vec3, final Vec3 vec4 )
    {
        // The input is taken in the origin's units, so neither side is shifted.
        this.tmpA.x = vec3.x - this.origin.x;
        this.tmpA.y = vec3.y - this.origin.y;
        this.tmpA.z = vec3.z - this.origin.z;
        this.tmpB.x = this.cosYaw * this.tmpA.x - this.sinYaw * this.tmpA.z >> 4;
        this.tmpB.y = -this.tmpA.y;
        this.tmpB.z = this.sinYaw * this.tmpA.x + this.cosYaw * this.tmpA.z >> 4;
        vec4.x = this.tmpB.x;
        vec4.y = this.cosPitch * this.tmpB.y - (this.sinPitch * this.tmpB.z >> 4) >> 4;
        vec4.z = this.sinPitch * this.tmpB.y + (this.cosPitch * this.tmpB.z >> 4) >> 4;
    }

    public boolean project( final Vec3 vec3, final Vec2 vec4 )
    {
        // Rejects points nearer than minDepth, including any behind the camera, and leaves vec4
        // untouched.
        if ( vec3.z < this.minDepth )
        {
            return false;
        }
        // mulDiv multiplies in 64 bits before dividing. Example: x 256, offsetX 100, z 8192 and
        // centerX 120 give 25600 / 8192 = 3, then 123.
        vec4.x = MathUtil.mulDiv( vec3.x, this.offsetX, vec3.z ) + this.target.centerX;
        vec4.y = MathUtil.mulDiv( vec3.y, this.offsetY, vec3.z ) + this.target.centerY;
        return true;
    }

    public boolean projectTo( final Vec3 vec3, final Vec3 vec4 )
    {
        if ( vec3.z < this.minDepth )
        {
            return false;
        }
        // Only x and y of vec4 are written; its z is left as it was.
        vec4.x = MathUtil.mulDiv( vec3.x, this.offsetX, vec3.z ) + this.target.centerX;
        vec4.y = MathUtil.mulDiv( vec3.y, this.offsetY, vec3.z ) + this.target.centerY;
        return true;
    }

    public final void setMinDepth( final int i )
    {
        // Clamping to 1 covers zero, negative and overflowing input.
        this.minDepth = MathUtil.toFixed8( i );
        if ( this.minDepth <= 0 )
        {
            this.minDepth = 1;
        }
    }

    public final void setMaxDepth( final int i )
    {
        this.maxDepth = MathUtil.toFixed8( i );
        if ( this.maxDepth <= 0 )
        {
            this.maxDepth = 1;
        }
    }

    public char getKind()
    {
        return '\0';
    }
}
