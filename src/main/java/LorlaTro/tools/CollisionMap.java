package LorlaTro.tools;

import platforms.base.GraphicsEx;

/**
 * This class provides basic pixelwise collision between non-
 * transparent regions of two CollisionMap objects.
 */
public class CollisionMap {
    
     int mWidth, mHeight;
         
     /**
      * One bit per pixel, with the first pixel of a cell in its top bit. Every row starts on a new
      * cell, and unused trailing bits stay zero.
      */
     int[] mBits;
     
     static int mColor = 0x7FFF0000;
     
     int myColor; 
     
     /** The number of pixels from each row that can be stored in each cell */
     int pixelsPerCell = 32;

    /**
     * The # of bits per row in memory.  This is at least mWidth, rounded up
     * in order to align the first row pixel in each row with a cell.
     */
    private int mStride;

    /**
     * Creates a map with the contents of image and the given transformation
     */
    public CollisionMap(int[] rgba, int u, int v, int transform) {
         
         // Each new map takes the next color from the shared counter, so colors are 0xF0 apart.
         mColor += 0xF0;
         myColor = mColor;
         
         // Init's last three arguments are the source index of the first pixel, the step per
         // output column and the step per output row. Cases 4 to 7 swap width and height. For u=3
         // and v=2, case 1 starts at index 3 with a row step of -3, so it reads rows bottom-up.
         // Any other transform skips Init and leaves mBits null.
         switch (transform) {
        case 0: Init(rgba, u, v,   0,  1,  u); break; // normal
        case 1: Init(rgba, u, v, u*v - u,  1, -u); break;
        case 2: Init(rgba, u, v, u - 1, -1,  u); break; 
        case 3: Init(rgba, u, v, u*v - 1, -1, -u); break;
        case 4: Init(rgba, v, u, 0, u, 1);         break;
        case 5: Init(rgba, v, u, u*v - u,  -u, 1);  break;
        case 6: Init(rgba, v, u, u - 1, u, -1); break;
        case 7: Init(rgba, v, u, u*v - 1, -u, -1);  break;
        default: break;
        }
    }

    public final void Init(int[] rgba, int width, int height, int offset, int xc, int yc)
    {
        mWidth = width;
        mHeight = height;
        // Rounds the width up to a whole number of cells, which needs pixelsPerCell to be a power
        // of two. Width 33 gives 64, and width 32 gives 32.
        mStride = (mWidth - 1 & ~(pixelsPerCell - 1)) + pixelsPerCell;
        mBits = new int[(mStride * mHeight + (pixelsPerCell - 1)) / pixelsPerCell];

        
        int pattern;

        int src = offset;  // index in src
        int dest = 0;
        
        boolean append_last = (mWidth % pixelsPerCell != 0);
        // Left-aligns a partial last cell. Width 40 leaves 8 pixels, which are shifted up by 24.
        int shift = pixelsPerCell - mWidth % pixelsPerCell;
        
        // src restarts from offset on each row because stepping by xc has walked past the row.
        for (int y = 0; y < mHeight; ++y, src = offset + (y * yc))
        {
            pattern = 0;
            for (int x = 0; x < mWidth; src += xc)
            {
                // any non-zero alpha counts as solid
                pattern = (pattern << 1)
                        | (((rgba[src] & 0xFF000000) == 0) ? 0 : 1);

                ++x;

                if (x % pixelsPerCell == 0)
                {
                    mBits[dest] = pattern;
                    ++dest;
                    pattern = 0;
                }
            }

            if (append_last)
            {
                mBits[dest] = pattern << shift;
                ++dest;
                pattern = 0;
            }
        }
    }
    
    
    public void Paint(GraphicsEx g, int x_offset, int y_offset)
    {
        int oldColor = g.getColor();
        g.setColor(myColor);
        int bits, bitcell;
        for (int j = 0; j < mHeight; j++)
        {
            for (int i = 0; i < mWidth; i++)
            {
                int index = j*mStride + i;
                
                bits = mBits[index / pixelsPerCell];
                // The top bit holds the leftmost pixel, so the bit is 31 - index % 32.
                bitcell = ((pixelsPerCell-1) - (index - (index / pixelsPerCell) * pixelsPerCell));
                if (((bits >> bitcell) & 1) != 0)
                {
                    g.fillRect(x_offset + i, y_offset + j, 1, 1);
                }
            }
        }
        g.setColor(oldColor);  // reset color
    }
    

    
    /**
     * xOffs and yOffs place other's top-left corner inside this map. Only yOffs may be negative;
     * xOffs is used directly as a column.
     */
    public final boolean collidesWith(CollisionMap other, int xOffs, int yOffs)
    {
        int u0 = xOffs;
        int v0 = Math.max(yOffs, 0);
        int s0 = 0;
        int t0 = 0;
        if (yOffs < 0)
            t0 = -yOffs;
        
        // This is the overlap size. For a 40x40 map and a 20x20 other at (30, -5), width is 10 and
        // height is 15.
        int width =     Math.min(other.mWidth, mWidth - u0);
        int height =    Math.min(other.mHeight - t0, mHeight - v0);
        
        if (width > 0 &&    height > 0)
        {
            // start cell index of the first overlapping row in each map
            int sx1 = (u0 + v0 * mStride) / pixelsPerCell;
            int sx2 = (s0 + t0 * other.mStride) / pixelsPerCell;
            
            // bit offset of the overlap inside the cells of this map
            u0 = u0 % pixelsPerCell;
            
            int x1, x2;
            int r1a, r2a;
            int offset_left = pixelsPerCell - u0;
            int cells_per_row1 = (mStride + pixelsPerCell - 1) / pixelsPerCell;
            int cells_per_row2 = (other.mStride + pixelsPerCell - 1) / pixelsPerCell;
            
            for (int v = 0; v < height; ++v, sx1 += cells_per_row1, sx2 += cells_per_row2)
            {
                x1 = sx1;
                x2 = sx2;
                if(x1 >= mBits.length)
                    Log.d("myCellIndex: "+x1+"; mBits.length: "+ mBits.length);
                
                r1a = mBits[x1];
                r2a = other.mBits[x2];
                
                for (int u = 0; u < width; )
                {
                    // Shifting by u0 lines up this map's column u0 with other's column 0.
                    if (((r1a << u0) & r2a) != 0)
                        return true;
                    u += pixelsPerCell - u0;

                    if (u >= width)
                        break;
                    r1a = mBits[++x1];

                    // without a bit offset the current cell of other was already fully compared
                    if (u0 != 0 && ((r2a << offset_left) & r1a) != 0)
                        return true;
                    
                    // u0 more columns finish the current cell of other.
                    u += u0;
                    
                    if (u >= width)
                        break;
                    r2a = other.mBits[++x2];
                }
            }
            return false;
        }
        
        return false;
    
    }
}
