/*
 * Holds a list of simple vector shapes (ellipses, rectangles, rounded rectangles, polylines and
 * text frames) for a BasicSprite and draws them at the sprite's physical position, clipped to its
 * bounds. Each shape is an int row whose slots hold geometry in logical units, plus slot numbers
 * into shared tables of outline colors, background colors, line points, fonts and strings. Callers
 * run initCanvasManager first to lay out rows and tables, then fill them through initParams or the
 * setters, and then call drawCanvas. Transformations restore the working rows from an
 * untransformed snapshot taken on first use, then mirror and/or rotate each shape about the
 * sprite's logical center. The object is poolable: resetToNew clears per-use state but keeps
 * allocated arrays for reuse.
 */
package LorlaTro.tools;

import LorlaTro.tools.java.MutableString;

import java.lang.reflect.Array;

import platforms.base.GraphicFont;
import platforms.base.GraphicsEx;
import platforms.base.IPoolable;
import platforms.base.ResourceManager;

/**
 * Arrays grown by initCanvasManager are kept across resetToNew and reused whenever they are
 * already large enough.
 */
public final class CanvasManager implements IPoolable {
    /**
     * Stored in the red slot of a color row, this value makes the draw methods skip the fill or
     * outline that uses that row; the green and blue slots are then ignored.
     */
    public static final int TRANSPARENT_COLOR = -1;

    /**
     * Shape type codes, stored in slot SHAPE_INDEX of each row and passed to initCanvasManager.
     */
    public static final int ELLIPSE = 0;
    public static final int RECTANGLE = 1;
    public static final int ROUNDED_RECTANGLE = 2;
    public static final int LINE = 3;
    public static final int TEXT_FRAME = 4;

    /**
     * Slots of a shape row. OUTLINE_COLOR_INDEX and BACKGROUND_COLOR_INDEX hold row numbers into
     * the color tables, not colors. Some slots are shared by type: 6 is the background slot for
     * non-line shapes and the points slot for lines, 7 is the corner radius for rounded rectangles
     * and the font slot for text frames, and 11 is the value-text flag, which initParams also
     * reads as the font-style key.
     */
    public static final int OUTLINE_COLOR_INDEX = 5;
    public static final int BACKGROUND_COLOR_INDEX = 6;
    public static final int ROUNDED_RECT_RADIUS_INDEX = 7;
    public static final int TEXT_ALIGNMENT_INDEX = 9;
    public static final int TEXT_WRAP_INDEX = 10;
    public static final int TEXT_IS_VALUE_TEXT = 11;
    /**
     * Used only as a key in initParams rows; text frame rows have slots 0 to 11, so this index is
     * never stored in a row.
     */
    public static final int TEXT_ID = 12;

    /**
     * Row length per shape type is the highest slot that type uses plus one, e.g. a text frame's
     * value-text flag at 11 needs 12 slots, and a rounded rectangle's radius at 7 needs 8.
     */
    private static final int ELLIPSE_PARAMS_NUM = 7;
    private static final int RECTANGLE_PARAMS_NUM = 7;
    private static final int ROUNDED_RECTANGLE_PARAMS_NUM = 8;
    private static final int LINE_PARAMS_NUM = 7;
    private static final int TEXT_FRAME_PARAMS_NUM = 12;

    private static final int SHAPE_INDEX = 0;
    public static final int XPOS_INDEX = 1;
    public static final int YPOS_INDEX = 2;
    public static final int WIDTH_INDEX = 3;
    public static final int HEIGHT_INDEX = 4;

    private static final int POINTS_INDEX = 6;

    private static final int TEXT_FONT_INDEX = 7;
    private static final int TEXT_INDEX = 8;
    public static final int FONT_STYLE_INDEX = 11;

    /**
     * Working rows, one per shape, holding the possibly transformed geometry that the draw methods
     * read.
     */
    private int[][] myShapes;
    /**
     * Untransformed snapshot of myShapes, created by initOriginalShapes on the first setParam or
     * setTransform; null until then and after resetToNew.
     */
    private int[][] myOriginalShapes;

    /**
     * Point lists of line shapes as x,y pairs in logical units, indexed by a line row's
     * POINTS_INDEX slot.
     */
    private int[][] myLines;
    private int[][] myOriginalLines;

    /**
     * Indexed by a text frame's TEXT_FONT_INDEX and TEXT_INDEX slots, which initCanvasManager sets
     * to the same counter.
     */
    private GraphicFont[] myFonts;
    private MutableString[] myStrings;

    /**
     * One {r,g,b} row per shape, addressed by the shape's own index; background rows exist only
     * for non-line shapes and are counted separately.
     */
    private int[][] myOutlineColors;
    private int[][] myBackgroundColors;

    private BasicSprite myFather;

    /**
     * True until the first setParam or setTransform takes the snapshot of original coordinates.
     */
    private boolean myIsFirstCoordinateBackup = true;

    /**
     * Pivot for mirroring and rotation in logical units, set to the sprite's logical center when
     * the snapshot is taken.
     */
    int myRotationPointX;
    int myRotationPointY;

    /**
     * Transformation code currently applied to myShapes and myLines; 0 means none.
     */
    private int myCurrentTransformation = 0;

    /**
     * Count of shapes in use; arrays may be longer after reuse, so loops are bounded by this value
     * rather than by array length.
     */
    int myNumShapes = 0;

    public static void initStrings() {
    }

    /**
     * Lays out rows for the given type codes and sizes the side tables, numbering slots in order.
     * For types {RECTANGLE, LINE, TEXT_FRAME} the outline rows are 0, 1, 2; the rectangle and text
     * frame get background rows 0 and 1; the line gets points row 0; the text frame gets font/text
     * row 0. Rows and tables are reused when long enough, so values left from an earlier use stay
     * until overwritten.
     */
    public void initCanvasManager(BasicSprite father, int[] shapes) {
        myFather = father;

        int linesCounter = 0;
        int textFramesCounter = 0;
        int backgroundShapesCounter = 0;
        myNumShapes = shapes.length;

        if (myShapes == null || myShapes.length < myNumShapes) {
            myShapes = new int[myNumShapes][];
        }

        for (int i = 0; i < myNumShapes; i++) {
            final int currentShape = shapes[i];

            switch (currentShape) {
                case ELLIPSE: {
                    if (myShapes[i] == null || myShapes[i].length < ELLIPSE_PARAMS_NUM) {
                        myShapes[i] = new int[ELLIPSE_PARAMS_NUM];
                    }

                    break;
                }

                case RECTANGLE: {
                    if (myShapes[i] == null || myShapes[i].length < RECTANGLE_PARAMS_NUM) {
                        myShapes[i] = new int[RECTANGLE_PARAMS_NUM];
                    }

                    break;
                }

                case ROUNDED_RECTANGLE: {
                    if (myShapes[i] == null || myShapes[i].length < ROUNDED_RECTANGLE_PARAMS_NUM) {
                        myShapes[i] = new int[ROUNDED_RECTANGLE_PARAMS_NUM];
                    }

                    break;
                }

                case LINE: {
                    if (myShapes[i] == null || myShapes[i].length < LINE_PARAMS_NUM) {
                        myShapes[i] = new int[LINE_PARAMS_NUM];
                    }

                    break;
                }

                // Last case in the switch, so control simply leaves it without a break.
                case TEXT_FRAME: {
                    if (myShapes[i] == null || myShapes[i].length < TEXT_FRAME_PARAMS_NUM) {
                        myShapes[i] = new int[TEXT_FRAME_PARAMS_NUM];
                    }
                }
            }

            myShapes[i][SHAPE_INDEX] = currentShape;
            myShapes[i][OUTLINE_COLOR_INDEX] = i;

            // Lines have no fill, so slot 6 carries their points row instead of a background row.
            if (currentShape != LINE) {
                myShapes[i][BACKGROUND_COLOR_INDEX] = backgroundShapesCounter++;
            } else {
                myShapes[i][POINTS_INDEX] = linesCounter++;
            }

            if (currentShape == TEXT_FRAME) {
                myShapes[i][TEXT_FONT_INDEX] = textFramesCounter;
                myShapes[i][TEXT_INDEX] = textFramesCounter++;
            }

        }

        // Array.newInstance with dimensions {n, 3} builds n rows of three ints, one per color
        // channel.
        if (myOutlineColors == null || myOutlineColors.length < myNumShapes) {
            int[] dimensions = new int[]{myNumShapes, 3};
            myOutlineColors = (int[][]) Array.newInstance(int.class, dimensions);
        }

        if (myBackgroundColors == null || myBackgroundColors.length < backgroundShapesCounter) {
            int[] dimensions = new int[]{backgroundShapesCounter, 3};
            myBackgroundColors = (int[][]) Array.newInstance(int.class, dimensions);
        }

        if (myFonts == null || myFonts.length < textFramesCounter) {
            myFonts = new GraphicFont[textFramesCounter];
        }

        if (myStrings == null || myStrings.length < textFramesCounter) {
            myStrings = new MutableString[textFramesCounter];
        }

        // Only the outer array is sized here; each points array is supplied later through
        // setPoints.
        if (myLines == null || myLines.length < linesCounter) {
            myLines = new int[linesCounter][];
        }
    }

    /**
     * Saves the clip, narrows it to the sprite's on-screen box, and draws shapes in index order so
     * later shapes paint over earlier ones. It then restores the saved clip so drawing done after
     * this call is not cut to the sprite.
     */
    public void drawCanvas(GraphicsEx g) {
        if (myShapes != null && myShapes.length > 0) {
            g.flushPendingGraphics();
            final int clipX = g.getClipX();
            final int clipY = g.getClipY();
            final int clipHeight = g.getClipHeight();
            final int clipWidth = g.getClipWidth();

            PhysicalSprite physicalSprite = myFather.myPhysicalSprite;
            g.clipRect(physicalSprite.getX(), physicalSprite.getY(),
                    Defines.logicalToInternalX(physicalSprite.getLogicalWidth(), true),
                    Defines.logicalToInternalY(physicalSprite.getLogicalHeight(), true));

            for (int index = 0; index < myNumShapes; index++) {
                if (myShapes[index] == null || myShapes[index].length == 0) {
                    continue;
                }

                final int[] shape = myShapes[index];
                if (shape == null) {
                    throw new RuntimeException("Error: shape is null, index - " + index);
                }
                if (shape.length <= SHAPE_INDEX) {
                    throw new RuntimeException("Shape index out of bounds");
                }
                switch (shape[SHAPE_INDEX]) {
                    case ELLIPSE: {
                        drawEllipse(g, shape);
                        break;
                    }

                    case RECTANGLE: {
                        drawRectangle(g, shape);
                        break;
                    }

                    case ROUNDED_RECTANGLE: {
                        drawRoundedRectangle(g, shape);
                        break;
                    }

                    case LINE: {
                        drawLine(g, shape);
                        break;
                    }

                    case TEXT_FRAME: {
                        drawTextFrame(g, shape);
                        break;
                    }
                }
            }

            g.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    /**
     * Converts logical size and offset to internal units and adds the sprite position, then fills
     * and outlines a full 0 to 360 degree arc; the outline comes after the fill so it stays
     * visible on top.
     */
    private void drawEllipse(GraphicsEx g, int[] shape) {
        final int width = Defines.logicalToInternalX(shape[WIDTH_INDEX], true);
        final int height = Defines.logicalToInternalY(shape[HEIGHT_INDEX], true);
        final int x = Defines.logicalToInternalX(shape[XPOS_INDEX], false) + myFather.myPhysicalSprite.getX();
        final int y = Defines.logicalToInternalY(shape[YPOS_INDEX], false) + myFather.myPhysicalSprite.getY();

        final int[] backgroundColor = myBackgroundColors[shape[BACKGROUND_COLOR_INDEX]];

        if (TRANSPARENT_COLOR != backgroundColor[0]) {
            g.setColor(backgroundColor[0], backgroundColor[1], backgroundColor[2]);
            g.fillArc(x, y, width, height, 0, 360);
        }

        final int[] outlineColor = myOutlineColors[shape[OUTLINE_COLOR_INDEX]];

        if (TRANSPARENT_COLOR != outlineColor[0]) {
            g.setColor(outlineColor[0], outlineColor[1], outlineColor[2]);
            g.drawArc(x, y, width, height, 0, 360);
        }
    }

    /**
     * Same order as drawEllipse: fill first, then the outline over it, each skipped when its red
     * slot is TRANSPARENT_COLOR.
     */
    private void drawRectangle(GraphicsEx g, int[] shape) {
        final int[] backgroundColor = myBackgroundColors[shape[BACKGROUND_COLOR_INDEX]];
        final int width = Defines.logicalToInternalX(shape[WIDTH_INDEX], true);
        final int height = Defines.logicalToInternalY(shape[HEIGHT_INDEX], true);
        final int x = Defines.logicalToInternalX(shape[XPOS_INDEX], false) + myFather.myPhysicalSprite.getX();
        final int y = Defines.logicalToInternalY(shape[YPOS_INDEX], false) + myFather.myPhysicalSprite.getY();

        if (TRANSPARENT_COLOR != backgroundColor[0]) {
            g.setColor(backgroundColor[0], backgroundColor[1], backgroundColor[2]);
            g.fillRect(x, y, width, height);
        }

        final int[] outlineColor = myOutlineColors[shape[OUTLINE_COLOR_INDEX]];

        if (TRANSPARENT_COLOR != outlineColor[0]) {
            g.setColor(outlineColor[0], outlineColor[1], outlineColor[2]);
            g.drawRect(x, y, width, height);
        }
    }

    /**
     * Geometry is converted only when at least one of the two colors will actually be drawn.
     */
    private void drawRoundedRectangle(GraphicsEx g, int[] shape) {
        final int[] backgroundColor = myBackgroundColors[shape[BACKGROUND_COLOR_INDEX]];
        final int[] outlineColor = myOutlineColors[shape[OUTLINE_COLOR_INDEX]];

        if ((TRANSPARENT_COLOR != backgroundColor[0]) || (TRANSPARENT_COLOR != outlineColor[0])) {
            // The stored value is a radius while the arc arguments are diameters, so it is
            // doubled: a radius of 5 gives an arc of logicalToInternalX(10).
            final int arcWidth = Defines.logicalToInternalX(shape[ROUNDED_RECT_RADIUS_INDEX] * 2, true);
            final int arcHeight = Defines.logicalToInternalY(shape[ROUNDED_RECT_RADIUS_INDEX] * 2, true);
            final int x = Defines.logicalToInternalX(shape[XPOS_INDEX], false) + myFather.myPhysicalSprite.getX();
            final int y = Defines.logicalToInternalY(shape[YPOS_INDEX], false) + myFather.myPhysicalSprite.getY();
            final int width = Defines.logicalToInternalX(shape[WIDTH_INDEX], true);
            final int height = Defines.logicalToInternalY(shape[HEIGHT_INDEX], true);

            if (TRANSPARENT_COLOR != backgroundColor[0]) {
                g.setColor(backgroundColor[0], backgroundColor[1], backgroundColor[2]);
                g.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
            }

            if (TRANSPARENT_COLOR != outlineColor[0]) {
                g.setColor(outlineColor[0], outlineColor[1], outlineColor[2]);
                final int halfArcWidth = arcWidth / 2;
                final int halfArcHeight = arcHeight / 2;
                g.drawRoundRect(x, y, width, height, arcWidth, arcHeight);
            }
        }
    }

    /**
     * Draws the frame's background and outline as a rectangle, then narrows the clip to the frame
     * so the text stays inside it, draws the text, and restores the previous clip.
     */
    private void drawTextFrame(GraphicsEx g, int[] shape) {
        drawRectangle(g, shape);

        final int clipX = g.getClipX();
        final int clipY = g.getClipY();
        final int clipHeight = g.getClipHeight();
        final int clipWidth = g.getClipWidth();

        g.clipRect(Defines.logicalToInternalX(shape[XPOS_INDEX], false) + myFather.myPhysicalSprite.getX(),
                Defines.logicalToInternalY(shape[YPOS_INDEX], false) + myFather.myPhysicalSprite.getY(),
                Defines.logicalToInternalX(shape[WIDTH_INDEX], true),
                Defines.logicalToInternalY(shape[HEIGHT_INDEX], true));

        GraphicFont font = myFonts[shape[TEXT_FONT_INDEX]];
        MutableString string = myStrings[shape[TEXT_INDEX]];

        // A wrap slot of 0 turns wrapping on, and any nonzero value-text slot sets isValueText.
        font.draw(g, string,
                // X
                Defines.logicalToInternalX(shape[XPOS_INDEX], false) + myFather.myPhysicalSprite.getX(),
                // Y
                Defines.logicalToInternalY(shape[YPOS_INDEX], false) + myFather.myPhysicalSprite.getY(),
                // Width
                Defines.logicalToInternalX(shape[WIDTH_INDEX], true),
                // Height
                Defines.logicalToInternalY(shape[HEIGHT_INDEX], true),
                // Text alignment
                shape[TEXT_ALIGNMENT_INDEX],
                // Wrap text
                (shape[TEXT_WRAP_INDEX] == 0),
                // isValueText
                (shape[TEXT_IS_VALUE_TEXT] != 0));

        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Draws the points row as a connected polyline in the outline color; {0,0, 10,0, 10,10} gives
     * segments (0,0)-(10,0) and (10,0)-(10,10). The loop stops two entries before the end because
     * each segment reads the next pair, so a row holding one point draws nothing.
     */
    private void drawLine(GraphicsEx g, int[] shape) {
        final int spritePosX = myFather.myPhysicalSprite.getX();
        final int spritePosY = myFather.myPhysicalSprite.getY();

        final int[] outlineColor = myOutlineColors[shape[OUTLINE_COLOR_INDEX]];

        if (TRANSPARENT_COLOR != outlineColor[0]) {
            g.setColor(outlineColor[0], outlineColor[1], outlineColor[2]);
            final int[] points = myLines[shape[POINTS_INDEX]];

            for (int i = 0; i < points.length - 2; i += 2) {
                g.drawLine(Defines.logicalToInternalX(points[i], false) + spritePosX,
                        Defines.logicalToInternalY(points[i + 1], false) + spritePosY,
                        Defines.logicalToInternalX(points[i + 2], false) + spritePosX,
                        Defines.logicalToInternalY(points[i + 3], false) + spritePosY);
            }
        }
    }

    /**
     * Sets the position and size of a shape, or adds to them when relative is true. Only the
     * working row changes; setParam and setTransform rebuild working rows from the snapshot once
     * it exists.
     */
    public void setRect(int index, int x, int y, int width, int height, boolean relative) {
        if (!relative) {
            myShapes[index][XPOS_INDEX] = x;
            myShapes[index][YPOS_INDEX] = y;
            myShapes[index][WIDTH_INDEX] = width;
            myShapes[index][HEIGHT_INDEX] = height;
        } else {
            myShapes[index][XPOS_INDEX] += x;
            myShapes[index][YPOS_INDEX] += y;
            myShapes[index][WIDTH_INDEX] += width;
            myShapes[index][HEIGHT_INDEX] += height;
        }
    }

    /**
     * colorIndex selects the table, OUTLINE_COLOR_INDEX or BACKGROUND_COLOR_INDEX, and the shape's
     * slot at that index gives the row to overwrite; any other value throws. Passing r as
     * TRANSPARENT_COLOR hides that part.
     */
    public void setColor(int index, int colorIndex, int r, int g, int b) {
        final int[] colorsArray;
        switch (colorIndex) {
            case OUTLINE_COLOR_INDEX: {
                colorsArray = myOutlineColors[myShapes[index][colorIndex]];
                break;
            }

            case BACKGROUND_COLOR_INDEX: {
                colorsArray = myBackgroundColors[myShapes[index][colorIndex]];
                break;
            }

            default: {
                throw new RuntimeException();
            }
        }

        colorsArray[0] = r;
        colorsArray[1] = g;
        colorsArray[2] = b;
    }

    /**
     * Same lookup as the overload above, copying the first three entries of rgb into the selected
     * row.
     */
    public void setColor(int index, int colorIndex, int[] rgb) {
        switch (colorIndex) {
            case OUTLINE_COLOR_INDEX: {
                System.arraycopy(rgb, 0, myOutlineColors[myShapes[index][colorIndex]], 0, 3);
                break;
            }

            case BACKGROUND_COLOR_INDEX: {
                System.arraycopy(rgb, 0, myBackgroundColors[myShapes[index][colorIndex]], 0, 3);
                break;
            }

            default: {
                throw new RuntimeException();
            }
        }
    }

    /**
     * Both tables are written, so the shape needs a background slot as well as an outline slot.
     */
    public void setColors(int index, int[] rgbOutline, int[] rgbBackground) {
        System.arraycopy(rgbOutline, 0, myOutlineColors[myShapes[index][OUTLINE_COLOR_INDEX]], 0, 3);
        System.arraycopy(rgbBackground, 0, myBackgroundColors[myShapes[index][BACKGROUND_COLOR_INDEX]], 0, 3);
    }

    public void setFont(int index, GraphicFont font) {
        myFonts[myShapes[index][TEXT_FONT_INDEX]] = font;
    }

    /**
     * styleIndex indexes the shared GraphicFont.Fonts table.
     */
    public void setFont(int index, int styleIndex) {
        myFonts[myShapes[index][TEXT_FONT_INDEX]] = GraphicFont.Fonts[styleIndex];
    }

    /**
     * Returns the frame's current string to the MutableString pool before storing the new one, so
     * the previous string belongs to the pool after this call.
     */
    public void setText(int index, MutableString text, boolean isValueText) {
        ResourceManager.MutableStringPool.recycle(myStrings[myShapes[index][TEXT_INDEX]]);
        myStrings[myShapes[index][TEXT_INDEX]] = text;
        myShapes[index][TEXT_IS_VALUE_TEXT] = isValueText ? 1 : 0;
    }

    /**
     * The array is kept by reference, so transformations and snapshot restores write into it in
     * place.
     */
    public void setPoints(int index, int[] points) {
        myLines[myShapes[index][POINTS_INDEX]] = points;
    }

    /**
     * values[0] lists shape indices; each later row i is a run of key/value pairs for shape
     * values[0][i-1]. A color key takes two entries when its value is -1, which marks the color
     * transparent through the red slot alone; otherwise it takes six: key, red, one skipped entry,
     * green, one skipped entry, blue. FONT_STYLE_INDEX picks a font, TEXT_ID fills the text from
     * ResourceManager.Strings, and any other key is written straight into that slot.
     */
    public void initParams(int[][] values) {
        for (int i = 1; i < values.length; i++) {
            for (int j = 0; j < values[i].length; j += 2) {
                if (values[i][j] == BACKGROUND_COLOR_INDEX) {
                    final int[] colors = myBackgroundColors[myShapes[values[0][i - 1]][values[i][j]]];

                    if (values[i][j + 1] == -1) {
                        colors[0] = CanvasManager.TRANSPARENT_COLOR;
                    } else {
                        colors[0] = values[i][j + 1];
                        colors[1] = values[i][j + 3];
                        colors[2] = values[i][j + 5];
                        // Together with the loop's own +2, this moves six entries past the key.
                        j += 4;
                    }
                } else if (values[i][j] == OUTLINE_COLOR_INDEX) {
                    final int[] colors = myOutlineColors[myShapes[values[0][i - 1]][values[i][j]]];

                    if (values[i][j + 1] == -1) {
                        colors[0] = CanvasManager.TRANSPARENT_COLOR;
                    } else {
                        colors[0] = values[i][j + 1];
                        colors[1] = values[i][j + 3];
                        colors[2] = values[i][j + 5];
                        j += 4;
                    }
                } else if (values[i][j] == FONT_STYLE_INDEX) {
                    myFonts[myShapes[values[0][i - 1]][TEXT_FONT_INDEX]] =
                            GraphicFont.Fonts[values[i][j + 1]];
                } else if (values[i][j] == TEXT_ID) {
                    // Takes a string from the pool and appends the resource text to it.
                    myStrings[myShapes[values[0][i - 1]][TEXT_INDEX]] =
                            ResourceManager.getMutableString().append(
                                    ResourceManager.Strings[values[i][j + 1]]);
                } else {
                    // Because FONT_STYLE_INDEX equals TEXT_IS_VALUE_TEXT, this path never sets the
                    // value-text flag; setText does that.
                    myShapes[values[0][i - 1]][values[i][j]] = values[i][j + 1];
                }
            }
        }
    }

    /**
     * Changes one slot in the untransformed snapshot, rebuilds the working rows from it, and
     * reapplies the current transformation, so the new value is transformed like the rest. With
     * transformation 5 active and x set to 10, the snapshot gets 10 and the shape is then rotated
     * again from there.
     */
    public void setParam(int shapeIndex, int paramIndex, int value, boolean relative) {
        if (myIsFirstCoordinateBackup) {
            myIsFirstCoordinateBackup = false;

            initOriginalShapes();
        }

        final int oldTransformation = myCurrentTransformation;
        // Cleared first because setTransform returns without work when the requested code equals
        // the current one.
        myCurrentTransformation = 0;

        if (!relative) {
            myOriginalShapes[shapeIndex][paramIndex] = value;
        } else {
            myOriginalShapes[shapeIndex][paramIndex] += value;
        }

        // Lines are not restored here; setTransform restores them when it reapplies a
        // transformation.
        copyAndOverrideArray(myOriginalShapes, myShapes);

        if (oldTransformation != 0) {
            setTransform(oldTransformation);
        }
    }

    /**
     * Returns false whatever sprite is passed; the argument is not read.
     */
    public static final boolean collidesWith(BasicSprite sprite) {
        return false;
    }

    /**
     * True for codes 4 to 7, the ones transformShape turns by 90 or 270 degrees, which swaps a
     * shape's width and height.
     */
    public static boolean isOnSide(int transformation) {
        return (transformation == 5) || (transformation == 7)
                || (transformation == 6) || (transformation == 4);
    }

    /**
     * Gives the number of 90 degree counterclockwise turns transformShape applies for a code: 5
     * and 7 give 1, 1 and 3 give 2, 4 and 6 give 3, and any other code gives 0.
     */
    public static int getNumRotations(int transformation) {
        final int numRotations;
        if ((transformation == 5) || (transformation == 7))
            numRotations = 1;
        else if ((transformation == 3) || (transformation == 1))
            numRotations = 2;
        else if ((transformation == 6) || (transformation == 4))
            numRotations = 3;
        else
            numRotations = 0;
        return numRotations;
    }

    /**
     * True for the codes that transformShape mirrors before rotating: 1, 2, 4 and 7.
     */
    public static boolean isMirrored(int transformation) {
        return (transformation == 2)
                || (transformation == 1)
                || (transformation == 4)
                || (transformation == 7);
    }

    /**
     * Applies a transformation code to every shape. Working rows and lines are restored from the
     * snapshot first, so transforms never stack: going from 5 to 3 gives a 180 degree turn of the
     * originals, not 270. Code 0 leaves the restored originals unchanged.
     */
    public void setTransform(int transformation) {
        if (myCurrentTransformation != transformation) {
            if (myIsFirstCoordinateBackup) {
                myIsFirstCoordinateBackup = false;
                initOriginalShapes();
            }

            copyAndOverrideArray(myOriginalShapes, myShapes);
            copyAndOverrideArray(myOriginalLines, myLines);

            if (transformation != 0) {
                for (int i = 0; i < myNumShapes; i++) {
                    transformShape(myShapes[i], transformation, myRotationPointX, myRotationPointY, myLines);
                }
            }

            myCurrentTransformation = transformation;
        }
    }

    /**
     * Mirrors horizontally first for codes 1, 2, 4 and 7, then rotates counterclockwise by 90 for
     * 5 and 7, by 180 for 1 and 3, and by 270 for 4 and 6. Codes outside these, including 0, leave
     * the shape untouched.
     */
    public static void transformShape(int[] shape, int transformation, int rotationPointX, int rotationPointY, int[][] lines) {
        switch (transformation) {
            case 4: {
                mirrorShape(shape, rotationPointX, rotationPointY, lines);

                // 270 degrees (negative 90)
                rotateShapeCounterclockwise(shape, 270, rotationPointX, rotationPointY, lines);

                break;
            }

            case 1: {
                mirrorShape(shape, rotationPointX, rotationPointY, lines);

                // 180 degrees
                rotateShapeCounterclockwise(shape, 180, rotationPointX, rotationPointY, lines);

                break;
            }

            case 7: {
                mirrorShape(shape, rotationPointX, rotationPointY, lines);

                rotateShapeCounterclockwise(shape, 90, rotationPointX, rotationPointY, lines);

                break;
            }

            case 2: {
                mirrorShape(shape, rotationPointX, rotationPointY, lines);

                break;
            }

            case 6: {
                // 270 degrees (negative 90)
                rotateShapeCounterclockwise(shape, 270, rotationPointX, rotationPointY, lines);

                break;
            }

            case 3: {
                // 180 degrees
                rotateShapeCounterclockwise(shape, 180, rotationPointX, rotationPointY, lines);

                break;
            }

            case 5: {
                rotateShapeCounterclockwise(shape, 90, rotationPointX, rotationPointY, lines);

                break;
            }
        }
    }

    /**
     * Rotates the shape's bounding box and, for lines, its points. The new box is the min and max
     * of three rotated corners: after a multiple of 90 degrees every extreme lies along a whole
     * edge, and each edge holds one of the first three corners, so the fourth corner adds nothing.
     */
    private static void rotateShapeCounterclockwise(int[] shape, int angle, int rotationPointX, int rotationPointY, int[][] lines) {
        final int[] vertices = new int[]{shape[XPOS_INDEX], shape[YPOS_INDEX],
                shape[XPOS_INDEX] + shape[WIDTH_INDEX], shape[YPOS_INDEX],
                shape[XPOS_INDEX], shape[YPOS_INDEX] + shape[HEIGHT_INDEX],
                shape[XPOS_INDEX] + shape[WIDTH_INDEX], shape[YPOS_INDEX] + shape[HEIGHT_INDEX]};

        rotateVertices(vertices, angle, rotationPointX, rotationPointY);

        if (shape[SHAPE_INDEX] == LINE) {
            rotateVertices(lines[shape[POINTS_INDEX]], angle, rotationPointX, rotationPointY);
        }

        shape[XPOS_INDEX] = Math.min(Math.min(vertices[0], vertices[2]), vertices[4]);
        shape[YPOS_INDEX] = Math.min(Math.min(vertices[1], vertices[3]), vertices[5]);
        shape[WIDTH_INDEX] = Math.max(Math.max(vertices[0], vertices[2]), vertices[4]) - shape[XPOS_INDEX];
        shape[HEIGHT_INDEX] = Math.max(Math.max(vertices[1], vertices[3]), vertices[5]) - shape[YPOS_INDEX];
    }

    /**
     * Shifts each point so the pivot is the origin, rotates it with SuperMath, then shifts it
     * back. For 90 and 270 degrees the pivot coordinates are swapped because the sprite's width
     * and height swap: on a 40 by 20 sprite the pivot is (20,10), and a quarter turn adds 10 to x
     * and 20 to y, centering the result in a 20 by 40 frame.
     */
    private static void rotateVertices(int[] vertices, int angle, int rotationPointX, int rotationPointY) {
        final int xCorrection;
        final int yCorrection;

        if (angle % 180 == 0) {
            xCorrection = rotationPointX;
            yCorrection = rotationPointY;
        } else {
            xCorrection = rotationPointY;
            yCorrection = rotationPointX;
        }

        int temp;
        for (int i = 0; i < vertices.length; i += 2) {
            vertices[i] = vertices[i] - rotationPointX;
            vertices[i + 1] = vertices[i + 1] - rotationPointY;

            // The rotated x is held in temp because the y formula on the next line still needs the
            // unrotated x.
            temp = (int) SuperMath.rotateAndGetX(vertices[i], vertices[i + 1], angle);
            vertices[i + 1] = (int) SuperMath.rotateAndGetY(vertices[i], vertices[i + 1], angle);
            vertices[i] = temp + xCorrection;
            vertices[i + 1] += yCorrection;
        }
    }

    /**
     * Reflects the box horizontally about x equal to the pivot: the new x is twice the pivot minus
     * the old right edge. With pivot 20, x 5 and width 10, the span 5..15 becomes 25..35. Y and
     * size stay as they are, and line points have only their x values reflected.
     */
    private static void mirrorShape(int[] shape, int rotationPointX, int rotationPointY, int[][] linesParam) {
        shape[XPOS_INDEX] = rotationPointX - (shape[XPOS_INDEX] + shape[WIDTH_INDEX]) + rotationPointX;

        if (shape[SHAPE_INDEX] == LINE) {
            int[] lines = linesParam[shape[POINTS_INDEX]];
            for (int i = 0; i < lines.length; i += 2) {
                lines[i] = rotationPointX - lines[i] + rotationPointX;
            }
        }
    }

    /**
     * Multiplies before dividing so integer division loses less: x of 10 scaled by 3/2 gives 15,
     * where dividing first would give 10.
     */
    private static final void scaleShape(int[] shape, int multiplier, int divisor) {
        shape[XPOS_INDEX] = shape[XPOS_INDEX] * multiplier / divisor;
        shape[YPOS_INDEX] = shape[YPOS_INDEX] * multiplier / divisor;
        shape[WIDTH_INDEX] = shape[WIDTH_INDEX] * multiplier / divisor;
        shape[HEIGHT_INDEX] = shape[HEIGHT_INDEX] * multiplier / divisor;
    }

    /**
     * Deep-copies the working rows and every points array into the snapshot, then fixes the pivot
     * at the sprite's logical center. It runs once per use, before any transform, so the snapshot
     * holds untransformed values; every points row must already be set through setPoints.
     */
    private void initOriginalShapes() {
        myOriginalShapes = new int[myNumShapes][];

        for (int i = 0; i < myNumShapes; i++) {
            myOriginalShapes[i] = new int[myShapes[i].length];
            for (int j = 0; j < myShapes[i].length; j++) {
                myOriginalShapes[i][j] = myShapes[i][j];
            }
        }

        myOriginalLines = new int[myLines.length][];
        for (int i = 0; i < myLines.length; i++) {
            myOriginalLines[i] = new int[myLines[i].length];
            for (int j = 0; j < myLines[i].length; j++) {
                myOriginalLines[i][j] = myLines[i][j];
            }
        }

        myRotationPointX = myFather.myPhysicalSprite.getLogicalWidth() / 2;
        myRotationPointY = myFather.myPhysicalSprite.getLogicalHeight() / 2;
    }

    /**
     * Writes values into the existing destination arrays instead of replacing them, so arrays
     * referenced elsewhere, such as those from setPoints, see the new values; each destination row
     * must be at least as long as its source row.
     */
    private static final void copyAndOverrideArray(int[][] source, int[][] destination) {
        for (int i = 0, firstDimension = source.length; i < firstDimension; i++) {
            for (int j = 0, secondDimension = source[i].length; j < secondDimension; j++) {
                destination[i][j] = source[i][j];
            }
        }
    }

    /**
     * Clears transform state, the snapshot and the owner for pool reuse, while shape rows and
     * tables stay allocated for the next initCanvasManager; the next transform then takes a fresh
     * snapshot.
     */
    @Override
    public void resetToNew() {
        myIsFirstCoordinateBackup = true;
        myCurrentTransformation = 0;
        myRotationPointX = 0;
        myRotationPointY = 0;
        myNumShapes = 0;
        myOriginalShapes = null;
        myOriginalLines = null;
        myFather = null;
    }
}
