/*
 * Draws a scrolling background as a fixed grid of tile cells that stays near the screen and reuses
 * its cells as the view moves across a larger tile map. The constructor reads the grid and tile
 * sizes from the room's background record and places the layer one cell up and left of its origin.
 * setPositionEx jumps to a map position and refills every cell through initCells. movePrecise
 * handles ongoing scrolling: it sets the sub-tile offset and, when a tile boundary is crossed,
 * moveBG shifts existing cells and generateTiles refills the exposed edge. Subclasses supply tile
 * indices through getNewCell and react to whole-tile shifts through updateGrid.
 */
package LorlaTro.tools;

import LorlaTro.events.GameManager;

import platforms.Android.TiledLayer;
import platforms.base.ResourceManager;

public abstract class TiledBackground extends MovableObject implements IUpdatable {
	/************************************************************************************************/
	/***** Properties *******************************************************************************/
	protected int myCurrentTileColumn = -1;
	/**
	 * Map tile coordinates of the tile shown in grid column 0 and row 0; initCells and
	 * generateTiles add a cell index to these before asking getNewCell, and setPositionEx and
	 * moveBG keep them current.
	 */
	protected int myCurrentTileRow = -1;

	/**
	 * movePrecise uses these to find the tile index under the previous world offset, so it can
	 * count how many tiles the view has crossed since then.
	 */
	private int myLastWorldPositionX = 0; // World offset at the last move, tracked for non-static bg
	private int myLastWorldPositionY = 0; // World offset at the last move, tracked for non-static bg

	private int myX = 0;
	private int myY = 0;
	/**
	 * Full grid size in internal units (columns times cell size), which getWidth and getHeight
	 * return.
	 */
	private int myInternalWidth;
	private int myInternalHeight;
	/**
	 * Resting layer position of minus one cell; setPositionPrecise subtracts the sub-tile offset
	 * from it.
	 */
	private int myOriginX;
	private int myOriginY;
	private boolean myIsStatic;
	private boolean myHasEmptyTiles;
	/**
	 * Cell size in logical units, used as the divisor for every tile index and remainder, so it
	 * must not be zero.
	 */
	private int myLogicalCellWidth;
	private int myLogicalCellHeight;

	protected int[] myRoomBg;

	protected TiledLayer myTiledLayer;

	/************************************************************************************************/
	/***** Constructors *****************************************************************************/
	protected TiledBackground(int roomNumber) {
		super(false);

		// The room record has to be loaded first, because getColumns, getRows and the cell size
		// getters all read from it.
		myRoomBg = ResourceManager.getRoomBackground(roomNumber);

		myTiledLayer = new TiledLayer(roomNumber);

		myInternalWidth = getColumns() * getCellWidth();
		myInternalHeight = getRows() * getCellHeight();

		// Any nonzero flag counts as true; a static background ignores GameManager's world offset
		// when it is positioned.
		myIsStatic = (myRoomBg[ResourceManager.ROOM_BG_IS_STATIC] != 0);
		myHasEmptyTiles = (myRoomBg[ResourceManager.ROOM_BG_HAS_EMPTY] != 0);

		initWidthHeight(Defines.internalToLogicalX(myInternalWidth), Defines.internalToLogicalY(myInternalHeight));

		setVelocityX(0);
		setVelocityY(0);

		myLogicalCellWidth = Defines.internalToLogicalX(getCellWidth());
		myLogicalCellHeight = Defines.internalToLogicalY(getCellHeight());

		// The logical position starts one full cell up and left, matching myOriginX and myOriginY
		// below.
		setLogicalX(-myLogicalCellWidth);
		setLogicalY(-myLogicalCellHeight);

		snapToPhysicalGrid();

		myOriginX = -getCellWidth();
		myOriginY = -getCellHeight();
	}

	/************************************************************************************************/
	/***** Public functions *************************************************************************/
	/**
	 * Called to fill whole bg
	 */
	protected void initCells() {
		// Every cell is rewritten from myCurrentTileColumn and myCurrentTileRow, so these must be
		// set before this is called, as setPositionEx does.
		for (int rowIndex = 0; rowIndex < getRows(); rowIndex++) {
			for (int colIndex = 0; colIndex < getColumns(); colIndex++) {
				setCell(colIndex, rowIndex, getNewCell(myCurrentTileColumn + colIndex, myCurrentTileRow + rowIndex));
			}
		}
	}

	/**
	 * Used to move bg by logical values
	 * 
	 * @param originalDx
	 * @param originalDy
	 */
	public final void movePrecise(int originalDx, int originalDy) {
		// Tile index under the previous world offset; it is computed before the stored offset is
		// replaced below.
		int divisionX = ((getLogicalX() + myLastWorldPositionX) / myLogicalCellWidth);
		int divisionY = ((getLogicalY() + myLastWorldPositionY) / myLogicalCellHeight);
		int positionX, positionY;

		// A static background takes its tile index from its own logical position alone.
		if (!myIsStatic) {
			myLastWorldPositionX = GameManager.WorldPositionX;
			myLastWorldPositionY = GameManager.WorldPositionY;

			positionX = getLogicalX() + GameManager.WorldPositionX;
			positionY = getLogicalY() + GameManager.WorldPositionY;
		} else {
			positionX = getLogicalX();
			positionY = getLogicalY();
		}

		// Worked example with a logical cell width of 16, logical X of -16, previous world X of 40
		// and new world X of 60: divisionX = 24/16 = 1, positionX = 44, 44/16 = 2, so tilesLeft =
		// 1 and remainderX = 12. Java division truncates toward zero, so a negative position gives
		// a negative remainder.
		int tilesLeft = (positionX / myLogicalCellWidth) - divisionX;
		int tilesUp = (positionY / myLogicalCellHeight) - divisionY;
		int remainderX = (positionX % myLogicalCellWidth);
		int remainderY = (positionY % myLogicalCellHeight);

		// The sub-tile offset is applied on every call, even when no whole tile was crossed.
		setPositionPrecise(remainderX, remainderY);

		if (tilesLeft != 0 || tilesUp != 0) {
			// Shifting the cells and refilling the edge only happen once the view has crossed at
			// least one tile boundary.
			moveBG(tilesLeft, tilesUp);
		}
	}

	/**
	 * Used to set bg position in logical values
	 * 
	 * @param lX
	 * @param lY
	 */
	public final void setPositionPrecise(int lX, int lY) {
		setPosition(myOriginX - (Defines.logicalToInternalX(lX, false)), myOriginY - (Defines.logicalToInternalY(lY, false)));
	}

	/**
	 * Used to set bg position in logical values with an extra (static or dynamic) offset
	 * @param originalX
	 * @param originalY
	 */
	public void setPositionEx(int originalX, int originalY) {
		if (!myIsStatic) {
			originalX += GameManager.WorldPositionX;
			originalY += GameManager.WorldPositionY;

			myLastWorldPositionX = GameManager.WorldPositionX;
			myLastWorldPositionY = GameManager.WorldPositionY;
		}

		this.myCurrentTileColumn = originalX / myLogicalCellWidth;
		this.myCurrentTileRow = originalY / myLogicalCellHeight;

		setPositionPrecise(originalX % myLogicalCellWidth, originalY % myLogicalCellHeight);

		initCells();
	}

	/**
	 * Used to move background some logical map cells to point
	 * @param tilesLeft
	 * @param tilesUp
	 */
	public void moveBG(int tilesLeft, int tilesUp) {
		// The map coordinates move first, so that generateTiles asks getNewCell for the new
		// positions.
		myCurrentTileColumn += tilesLeft;
		myCurrentTileRow += tilesUp;

		// Each branch walks in the direction that reads a source cell before it is overwritten.
		// For example, with tilesLeft = 2 the loop walks columns upward, so column 0 takes column
		// 2; the last two columns keep stale tiles until generateTiles replaces them.
		if (tilesLeft >= 0 && tilesUp >= 0) {
			for (int rowIndex = 0; rowIndex < getRows() - tilesUp; rowIndex++) {
				for (int colIndex = 0; colIndex < getColumns() - tilesLeft; colIndex++) {
					setCell(colIndex, rowIndex, getCell(colIndex + tilesLeft, rowIndex + tilesUp));
				}
			}
		} else if (tilesLeft >= 0 && tilesUp < 0) {
			for (int rowIndex = getRows() - 1; rowIndex >= -tilesUp; rowIndex--) {
				for (int colIndex = 0; colIndex < getColumns() - tilesLeft; colIndex++) {
					setCell(colIndex, rowIndex, getCell(colIndex + tilesLeft, rowIndex + tilesUp));
				}
			}
		} else if (tilesLeft < 0 && tilesUp >= 0) {
			for (int rowIndex = 0; rowIndex < getRows() - tilesUp; rowIndex++) {
				for (int colIndex = getColumns() - 1; colIndex >= -tilesLeft; colIndex--) {
					setCell(colIndex, rowIndex, getCell(colIndex + tilesLeft, rowIndex + tilesUp));
				}
			}
		} else {
			for (int rowIndex = getRows() - 1; rowIndex >= -tilesUp; rowIndex--) {
				for (int colIndex = getColumns() - 1; colIndex >= -tilesLeft; colIndex--) {
					setCell(colIndex, rowIndex, getCell(colIndex + tilesLeft, rowIndex + tilesUp));
				}
			}
		}

		generateTiles(tilesLeft, tilesUp);
	}

	public void generateTiles(int tilesLeft, int tilesUp) {
		// The shift is taken modulo the grid size, so with 10 columns a shift of 12 refills only 2
		// columns.
		int columnShift = tilesLeft % getColumns();
		int rowShift = tilesUp % getRows();

		// Subclasses are notified with the reduced shift, before any new tile is requested.
		updateGrid(columnShift, rowShift);

		// Worked example with 10 columns and a shift of 2: colIndex runs from 9 down to 8, so the
		// right edge is refilled. A negative shift refills columns 0 to -shift-1 on the left.
		if (columnShift > 0) {
			for (int rowIndex = 0; rowIndex < getRows(); rowIndex++) {
				for (int colIndex = getColumns() - 1; colIndex > (getColumns() - 1 - columnShift); colIndex--) {
					setCell(colIndex, rowIndex, getNewCell(myCurrentTileColumn + colIndex, myCurrentTileRow + rowIndex));
				}
			}
		} else if (columnShift < 0) {
			for (int rowIndex = 0; rowIndex < getRows(); rowIndex++) {
				for (int colIndex = 0; colIndex < -columnShift; colIndex++) {
					setCell(colIndex, rowIndex, getNewCell(myCurrentTileColumn + colIndex, myCurrentTileRow + rowIndex));
				}
			}
		}

		// Rows are refilled after columns, so a corner cell touched by both passes gets its tile
		// from the row pass.
		if (rowShift > 0) {
			for (int colIndex = 0; colIndex < getColumns(); colIndex++) {
				for (int rowIndex = getRows() - 1; rowIndex > (getRows() - 1 - rowShift); rowIndex--) {
					setCell(colIndex, rowIndex, getNewCell(myCurrentTileColumn + colIndex, myCurrentTileRow + rowIndex));
				}
			}
		} else if (rowShift < 0) {
			for (int colIndex = 0; colIndex < getColumns(); colIndex++) {
				for (int rowIndex = 0; rowIndex < -rowShift; rowIndex++) {
					setCell(colIndex, rowIndex, getNewCell(myCurrentTileColumn + colIndex, myCurrentTileRow + rowIndex));
				}
			}
		}
	}

	public int getCellHeight() {
		return myRoomBg[ResourceManager.ROOM_BG_TILE_HEIGHT];
	}

	public int getCellWidth() {
		return myRoomBg[ResourceManager.ROOM_BG_TILE_WIDTH];
	}

	public int getRows() {
		return myRoomBg[ResourceManager.ROOM_BG_ROWS];
	}

	public int getColumns() {
		return myRoomBg[ResourceManager.ROOM_BG_COLUMNS];
	}

	public boolean isBgStatic() {
		return myIsStatic;
	}

	public int getCell(int colIndex, int rowIndex) {
		return this.myTiledLayer.getCell(colIndex, rowIndex);
	}

	public void setCell(int colIndex, int rowIndex, int tile) {
		this.myTiledLayer.setCell(colIndex, rowIndex, tile);
	}

	/**
	 * Composit position
	 */
	protected void setPosition(int x, int y) {
		// The position is cached so that getX and getY can return it without querying the layer.
		myX = x;
		myY = y;
		this.myTiledLayer.setPosition(x, y);
	}

	public int getX() {
		return myX;
	}

	public int getY() {
		return myY;
	}

	public int getWidth() {
		return myInternalWidth;
	}

	public int getHeight() {
		return myInternalHeight;
	}

	/**
	 * All grids are visible
	 */
	public boolean isVisible() {
		return true;
	}

	public boolean hasEmptyTiles() {
		return this.myHasEmptyTiles;
	}

	public TiledLayer getTiledLayer() {
		return this.myTiledLayer;
	}

	public void dispose() {
		this.myTiledLayer.dispose();
	}

	/************************************************************************************************/
	/***** Protected abstract functions **************************************************************/
	/**
	 * Returns cell tile index for column and row of tiled map cell
	 * @param column
	 * @param row
	 */
	public abstract int getNewCell(int column, int row);
	
	/**
	 * Logic processing for data in map when the grid shifts by whole tiles
	 * @param tilesLeft
	 * @param tilesUp
	 */
	public abstract void updateGrid(int tilesLeft, int tilesUp);
}
