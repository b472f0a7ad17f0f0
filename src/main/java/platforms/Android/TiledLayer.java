/*
 * Draws a room's tiled background as textured quads. The constructor loads the room's tile
 * textures and sizes a grid of cells, and setCell records tile numbers. paint rebuilds the quad
 * meshes only when a cell has changed since the last build, then draws each mesh offset by the
 * layer position plus the screen drawing offset. Each tile set gets one ImmutableGLSprite that
 * collects the quads using that set's texture. dispose resets the meshes and releases the images
 * once.
 */
package platforms.Android;

import LorlaTro.BasicCanvas;

import javax.microedition.khronos.opengles.GL11;

import platforms.Android.tools.GLPerf;
import platforms.Android.tools.ImmutableGLSprite;
import platforms.Android.tools.Texture;
import platforms.base.GraphicsEx;
import platforms.base.ResourceManager;

public class TiledLayer {
	/**
	 * Starts true so the first paint builds the mesh.
	 */
	private  boolean mIsDirty=true;
    private int mX=0;
    private int mY=0;
    boolean mDisposed=false;
    private ResourceManager.BackgroundDescriptor mDesc;
    private Texture[] mTextures;
    private int mCols;
    private int mRows;
    /**
     * One mesh per tile set, indexed like mTextures and mDesc.Tiles.
     */
    private ImmutableGLSprite[]mBackground; 
    private int mTileWidth;
    private int mTileHeight;
    /**
     * Indexed [column][row]; 0 means an empty cell and any other value n selects tile n-1.
     */
    private int[][] mCells;
    public int TileCount;

    public TiledLayer(int roomNumber,int cols, int rows)
    {
        mDesc = ResourceManager.getBackgroundDescriptor(roomNumber);
        
        mTextures = new Texture[mDesc.Tiles.length];

        final int[] descVector = ResourceManager.getRoomBackground(roomNumber);

        // A column or row count of 0 falls back to the dimensions stored for the room.
        this.mCols = cols == 0 ? descVector[ResourceManager.ROOM_BG_COLUMNS] : cols;
        this.mRows = rows == 0 ? descVector[ResourceManager.ROOM_BG_ROWS] : rows;
        final int tileWidth = descVector[ResourceManager.ROOM_BG_TILE_WIDTH];
        final int tileHeight = descVector[ResourceManager.ROOM_BG_TILE_HEIGHT];
        mBackground = new ImmutableGLSprite[mDesc.Tiles.length];
        for (int its = 0; its < mTextures.length; its++) {
            mTextures[its] = ResourceManager.getImage(mDesc.Tiles[its].ImageId, ResourceManager.IMAGES_SUBFOLDER, true);
            // The size given is the most quads the whole grid can produce, e.g. 10 columns by 8
            // rows with 4 sub-tiles per tile gives 320.
            mBackground[its] = new ImmutableGLSprite(mCols * mRows * mDesc.SubTilesPerTile, mTextures[its]);
        }

        this.mTileWidth = tileWidth;
        this.mTileHeight = tileHeight;

        mCells = new int[this.mCols][];

        for (int i = 0; i < this.mCols; i++)
        {
            mCells[i] = new int[this.mRows];
        }

        TileCount = 0;

        if (mDesc.Tiles != null)
        {
            for (int i = 0; i < mDesc.Tiles.length; i++)
            {
                // TileCount is the sum of every tile set's TilesCount.
                TileCount += mDesc.Tiles[i].TilesCount;
            }
        }
    }

    public TiledLayer(int roomNumber) {
        this(roomNumber, 0, 0);
    }
    
    public void move(int dx, int dy) {
    	mX+=dx;
    	mY+=dy;
    }

    public int getCell(int colIndex, int rowIndex) {
        return mCells[colIndex][rowIndex];
    }

    public void setCell(int colIndex, int rowIndex, int tile) {
        int[] col = mCells[colIndex];
        // Only a real change marks the layer dirty, so writing the same value again does not force
        // a mesh rebuild.
        if (col[rowIndex] != tile) {
            mIsDirty = true;
            col[rowIndex] = tile;
        }
    }

    private void paintMesh() {
    	if (mIsDirty) {
    		rebuildMesh();
    	}
    	
    	final GL11 gl = GraphicsEx.GL11;
    	for (int ii = 0; ii < mBackground.length; ++ii) { 
    		  // The quads hold layer-local coordinates, so move and setPosition take effect here
    		  // on every draw without a rebuild.
    		  mBackground[ii].setPosition(BasicCanvas.ScreenDrawingOffsetX + mX,  BasicCanvas.ScreenDrawingOffsetY + mY);
    		  mBackground[ii].draw();
    	}
    }
    
    public void paint(GraphicsEx g) {
        long time = System.currentTimeMillis();
        
        paintMesh();
        
        GLPerf.addStat(GLPerf.BACKGROUND_DRAW, (int)(System.currentTimeMillis() - time));
    }
    
    /**
     * Draws each non-empty cell as one full-tile image at its grid position, picking the texture
     * through the tile-to-set mapping.
     */
    private void paintDrawTexture(GraphicsEx g) {
    	for (int ii = 0; ii < mCells.length; ++ii) {
            final int[] currCol = mCells[ii];
            for (int jj = 0; jj < currCol.length; ++jj) {
            	int tileIndex = currCol[jj];
                if (tileIndex != 0) {
                	tileIndex--;
                	final int tileDescIndex = mDesc.IndexToTileDescriptorMapping[tileIndex];
                	g.drawImage(mTextures[tileDescIndex], ii * mTileWidth, jj * mTileHeight, mTileWidth, mTileHeight);
                }
            }    		
    	}
    }
    
    /**
     * Clears every mesh, then adds quads for each non-empty cell. Each tile splits into
     * SubTilesPerTile sub-tiles laid out row by row inside the cell, and each sub-tile goes to the
     * mesh of the tile set that owns it.
     */
    private void rebuildMesh() {
        reset();
    	final int subTilesPerTile = mDesc.SubTilesPerTile;

    	for (int ii = 0; ii < mCells.length; ++ii) {
            final int[] currCol = mCells[ii];
            for (int jj = 0; jj < currCol.length; ++jj) {
                int tileIndex = currCol[jj];
                if (tileIndex != 0) {
                	tileIndex--;
                	final int tileX = ii * mTileWidth;
                    final int tileY = jj * mTileHeight;
                	int x = 0;
                	int y = 0;
                	for (int kk = 0; kk < mDesc.SubTilesPerTile; ++kk) {
                        // With 4 sub-tiles per tile, cell value 3 gives tileIndex 2 and sub-tile
                        // indices 8 through 11.
                        final int subTileIndex = tileIndex * subTilesPerTile + kk;
                        
                        final int tileDescIndex = mDesc.IndexToTileDescriptorMapping[subTileIndex];
                        final ResourceManager.TileSetDescriptor tileDesc = mDesc.Tiles[tileDescIndex];
                        final ImmutableGLSprite sprite = mBackground[tileDescIndex];
                		
                		// Wraps to the next sub-tile row once x reaches the tile width. For
                		// example, a 32-wide tile with 16-wide sub-tiles puts sub-tiles 0 and 1 on
                		// the first row and 2 and 3 on the second.
                		if(x >= mTileWidth) {
                			x = 0;
                			y += mDesc.SubTileHeight;
                		}
                		int quadWidth = mDesc.SubTileWidth;
                        int quadHeight = mDesc.SubTileHeight;
                		// Sub-tiles on the right or bottom edge are clipped to stay inside the
                		// cell, e.g. x 16, sub-tile width 24 and tile width 32 give a quad width
                		// of 16.
                		if (mDesc.SubTileWidth + x > mTileWidth) quadWidth = mTileWidth - x;
                		if (mDesc.SubTileHeight + y > mTileHeight) quadHeight = mTileHeight - y;
                		final int quadIndex = sprite.addQuad(tileX + x, tileY + y, quadWidth, quadHeight);
                        // UV tables are stored per tile set, so the global sub-tile index is
                        // shifted by the set's start index.
                        final short[] uv = tileDesc.UVMappings[subTileIndex - tileDesc.TilesStartIndex];
                        sprite.mapTexture(quadIndex, uv[0], uv[1], uv[2], uv[3]);
                        x += mDesc.SubTileWidth;
                	}
                }
            }
    	}
    	
        mIsDirty = false;
    }

    
    private void reset() {
        for (int i = 0; i < mBackground.length; i++) {
        	if (mBackground[i] != null) {
        		mBackground[i].resetToNew();
        	}
        }
    }

    public void setPosition(int x, int y) {
    	mX = x;
        mY = y;
    }

    public void dispose() {
        // The flag makes repeated dispose calls do nothing, so images are released only once.
        if (!mDisposed) {
            if (mBackground != null) {
                for (int i = 0; i < mBackground.length; i++) {
                	if (mBackground[i] != null) {
                		mBackground[i].resetToNew();
                	}
                }
                mBackground = null;
            }

            for (int i = 0; i < mDesc.Tiles.length; i++) {
                ResourceManager.releaseImage(mDesc.Tiles[i].ImageId);
            }
            mDisposed = true;
        }
    }
    
}
