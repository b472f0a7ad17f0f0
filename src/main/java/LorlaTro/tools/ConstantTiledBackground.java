package LorlaTro.tools;

import platforms.base.ResourceManager;

/**
 * A room background whose cells never change: each map cell comes from the room's fixed cells
 * (ResourceManager.getRoomTiles, stored [row][column]). Cells outside the room, such as the
 * column and row -1 the layer starts with, are empty (0).
 */
public class ConstantTiledBackground extends TiledBackground
{
	private final int[][] myRoomCells;

	protected ConstantTiledBackground(int roomNumber)
	{
		super(roomNumber);
		myRoomCells = ResourceManager.getRoomTiles(roomNumber);
		initCells();
		setPositionPrecise(0, 0);
	}

	public static ConstantTiledBackground CreateInstance(int roomNumber)
	{
		return new ConstantTiledBackground(roomNumber);
	}

	public int getNewCell(int column, int row)
	{
		if (row < 0 || row >= myRoomCells.length || column < 0
				|| column >= myRoomCells[row].length)
		{
			return 0;
		}
		return myRoomCells[row][column];
	}

	public void updateGrid(int tilesLeft, int tilesUp)
	{
		// The cells are fixed, so a shift of the grid needs no update of map data.
	}
}
