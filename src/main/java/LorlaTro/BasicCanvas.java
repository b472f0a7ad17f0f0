/*
 * Runs the game's single canvas: it owns the handlers updated on each tick, switches rooms,
 * preloads room resources behind a loading room, and builds and reacts to the menus. A room change
 * is requested through setNextLevel and carried out only in afterLogicRun, once the tick's destroy
 * and removal queues are flushed; levelChanged then resets the manager, handlers, key state and
 * screens and runs the room's initializer. Menus live on a screen stack, and closing one is
 * deferred through myMenuEnded to the end of a tick. Lives, score and global variable arrays are
 * backed up when the loading room hands over to a room, and a level restart copies them back.
 */
package LorlaTro;

import LorlaTro.events.AnimationEndedEventHandler;
import LorlaTro.events.CollisionEventHandler;
import LorlaTro.events.CustomEventHandler;
import LorlaTro.events.FrameEventHandler;
import LorlaTro.events.GameManager;
import LorlaTro.events.KeyPressEventHandler;
import LorlaTro.events.DalrodexInitEventHandler;
import LorlaTro.events.PositionEventHandler;
import LorlaTro.events.TimerEventHandler;
import LorlaTro.events.TouchEventHandler;
import LorlaTro.menus.BasicMenu;
import LorlaTro.menus.BasicScreen;
import LorlaTro.menus.ChoiceGroup;
import LorlaTro.menus.Highscores;
import LorlaTro.menus.IMenuItemListener;
import LorlaTro.menus.MenuItem;
import LorlaTro.menus.TitlesScreen;
import LorlaTro.tasks.TimerTaskDescription;
import LorlaTro.tools.Actions;
import LorlaTro.tools.BasicSprite;
import LorlaTro.tools.Command;
import LorlaTro.tools.CommandListener;
import LorlaTro.tools.Configuration;
import LorlaTro.tools.Defines;
import LorlaTro.tools.IntVector;
import LorlaTro.tools.Log;
import LorlaTro.tools.TiledBackground;
import LorlaTro.tools.Variables;
import LorlaTro.tools.java.MutableInteger;

import java.io.IOException;
import java.util.Stack;

import platforms.Android.Canvas;
import platforms.Android.LorlaTro_2;
import platforms.base.GraphicFont;
import platforms.base.GraphicsEx;
import platforms.base.ResourceManager;

public final class BasicCanvas extends AbstractCanvas implements IMenuItemListener, CommandListener
{
    //Rooms Identifiers
    public static int                       LOADING_ROOM                   = 0;

    //Menus
    public static BasicCanvas       Canvas;
    /**
     * Vertical margin above and below the in-game menu. -1 means not yet computed; the first use
     * sets it to a fifth of InternalHeight, e.g. 800 gives 160.
     */
    public static int               INGAME_STRIPE_HEIGHT = -1;

    public static int               ScreenDrawingOffsetX = 0;
    public static int               ScreenDrawingOffsetY = 0;
    public static int               ScreenDrawingWidth   = 0;
    public static int               ScreenDrawingHeight  = 0;
    public static int               ScreenDrawingScaleRatioX   = Defines.PRECISION;
    public static int               ScreenDrawingScaleRatioY   = Defines.PRECISION;

    /**
     * Filled by backupGlobalContext when the loading room passes control to a room, and copied
     * back by restoreGlobalContext when the player restarts the level.
     */
    private static int              myLivesBackup              = 0;
    private static int              myScoreBackup              = 0;
    private static boolean          myIsLoading                = false;
    /**
     * arraycopy uses the lengths of the Variables arrays, so these backups must be at least as
     * long as global_intCloud and global_intVolatile. gameStarting writes indices 0 to 5 of
     * global_intVolatile, which matches the six slots here.
     */
    private static int[]            global_intCloudBackup      = new int[1];
    private static int[]            global_intVolatileBackup   = new int[6];


    // Menu components
    private MenuItem                btnAbout;
    private MenuItem                btnExitGame;
    private MenuItem                btnGetMoreGames;
    private MenuItem                btnHighscores;
    private MenuItem                btnInstructions;
    private MenuItem                btnMainMenu;
    private MenuItem                btnNewGame;
    private MenuItem                btnNo;
    private MenuItem                btnOptions;
    private MenuItem                btnRestartLevel;
    private MenuItem                btnResume;
    private MenuItem                btnSkipLevel;
    private MenuItem                btnYes;
    /**
     * Package-private and shared: the same item is appended to both the options menu and the
     * in-game menu. It is created in initMenusCommonComponents, which must run before either menu
     * is built.
     */
    ChoiceGroup             cgMusic;
    private TitlesScreen            myAboutMenu;
    private Highscores              myHighscores;
    private TitlesScreen            myInstructionsMenu;
    private BasicMenu               myInvisibleMenu;
    private BasicMenu               myMainMenu;
    private BasicMenu               myMenuInGame;
    private BasicMenu               myOptionsMenu;
    private BasicMenu               myYesnoMessageBox;
    /**
     * Question text of the yes/no box currently shown. handleStateChange compares it with
     * Strings[21] to send Yes/No clicks to the exit handling, then clears it to null.
     */
    private String                  myYesnoMessageBoxText;
    /**
     * Records whether the banner was up when the in-game menu opened, so hideInGameMenu reshows it
     * only in that case.
     */
    private boolean                 myShowBannerOnResume       = false;
	/**
	 * The back buffer is fetched once, on the first levelChanged, and reused for every later room.
	 */
	private boolean					myIsBackBufferObtained     = false;
    /**
     * Timer tasks queued during a tick. afterLogicRun hands them to TimerEventHandler, and
     * levelChanged discards any still waiting.
     */
    public Stack<TimerTaskDescription> myTimedTasksToAdd     = new Stack<TimerTaskDescription>();
    
    // Screen special rooms loading state
    public int                      myLevelToLoad                  = 0;
    /**
     * Compared with myLevelToLoad. When the two are equal, the loading room keeps cached images
     * and sprites and skips preloading.
     */
    public int                      myLevelWeCameFrom              = 0;    
    /**
     * -1 until the first room is entered.
     */
    public int                      myCurrentLevel                 = -1;
    /**
     * Pending room change; -1 means none. setNextLevel keeps the first request and afterLogicRun
     * consumes it.
     */
    private int                     myNextLevel                    = -1;
    
    public boolean                  myShowAd                       = false;

    //Current Room
    public int                      myCurrentRoomLogicalWidth      = 0;
    public int                      myCurrentRoomLogicalHeight     = 0;
    /**
     * Clear color passed to GameManager.renderScene on every paint.
     */
    public int                      myCurrentBackColor             = 0x00FFFFFF;
   
    /**
     * Deferred close request. afterLogicRun pops the screen at the end of the tick and resets the
     * flag.
     */
    boolean                         myMenuEnded                    = false;

    //Constants
    private final int               MENU_BACKGROUND_COLOR          = 0xFF000000;    
    /**
     * Stays false in the shown code, so initMainMenu never adds the get-more-games button.
     */
    private boolean                 myDisplayGetMoreGames          = false;
    private boolean                 myEnableIngameMenu             = true;
    /**
     * Lets showNotify skip the first show event.
     */
    private boolean                 myFirstShow                    = true;

    
    // Special requests
    public boolean                  myHighScoreRequested           = false;
    public boolean                  myTitlesRequested              = false;
    public boolean                  myHasRestarted                 = false;

    // Screen commands
    private Command                 cmdShowIngameMenu              = new Command(ResourceManager.Strings[41], 8, 1);
    private Command                 cmdExit                        = new Command(ResourceManager.Strings[42], 7, 1);
    private Command                 cmdSelect                      = new Command(ResourceManager.Strings[43], 8, 1);
    private Command                 cmdBack                        = new Command(ResourceManager.Strings[15], 2, 1);
    private Command                 cmdChange                      = new Command(ResourceManager.Strings[44], 8, 1);
    private TiledBackground myInGameMenuBackground       = null;
    /**
     * Room ids in which isIngameMenuAllowed returns false.
     */
    private int[]                   myRoomsWithDisableInGameMenu   = Variables.__arraydataInt[12];

    /**
     * Manager and myManager point to the same GameManager instance.
     */
    public GameManager              Manager;
    private GameManager             myManager;
    public LevelInitData            myLevelInitData;

    /**
     * Private; the only instance is built through init and kept in the static Canvas field.
     */
    private BasicCanvas(Canvas canvas)
    {
        super(canvas);

        // The manager is the first updatable, so it is updated before any event handler.
        Manager = GameManager.getInstance();
        myManager = Manager;
        this.myUpdatables.addElement(Manager);
        this.myLevelInitData = new LevelInitData(this, Manager);

        // Creates the TimerEventHandler singleton with its manager and canvas; the parameterless
        // getInstance call below depends on this.
        TimerEventHandler.getInstance(Manager, this);

        // Construct all event handlers; the order matters
        this.myUpdatables.addElement(new FrameEventHandler(this, Manager, true));
        this.myUpdatables.addElement(AnimationEndedEventHandler.Instance);
        this.myUpdatables.addElement(new TouchEventHandler(this, myManager));
        this.myUpdatables.addElement(new KeyPressEventHandler(this, myManager));
        this.myUpdatables.addElement(new CollisionEventHandler(this, myManager));
        this.myUpdatables.addElement(new PositionEventHandler(this, myManager));
        this.myUpdatables.addElement(TimerEventHandler.getInstance());
        this.myUpdatables.addElement(new DalrodexInitEventHandler(this, Manager));
        // Built but not added to myUpdatables. Its static methods, such as _progressUpdate__1, are
        // called directly instead.
        new CustomEventHandler(this, Manager);
        this.myUpdatables.addElement(new FrameEventHandler(this, Manager, false));
    }




    //----------------------------------------------------------------
    public static final BasicCanvas getInstance()
    {
        // Returns null until init has run.
        return Canvas;
    }



    //----------------------------------------------------------------
    public static void init(Canvas canvas)
    {
        // The first call builds the canvas. Later calls keep all game state and only rebind the
        // platform Canvas.
        if (Canvas == null)
        {
            Canvas = new BasicCanvas(canvas);
        }
        else
        {
            Canvas.setCanvas(canvas);
        }
    }



    //----------------------------------------------------------------
    public final void gameEnding()
    {
        // Logic stops before the configuration is written. A failed write is logged and not
        // rethrown.
        this.stopLogic();

        // Save configuration
        try
        {
            Configuration.storeConfiguration();
        }
        catch(IOException ex)
        {
            Log.e("Exception", ex);
        }
    }



    //----------------------------------------------------------------
    @Override
    public final void gameStarting()
    {
        // Called from levelChanged on entering room 2, so each visit to that room zeroes score and
        // lives and resets the six volatile globals.
        Actions.setScoreAction(0);
        AbstractCanvas.myLives = 0;
        this.myHasRestarted = false;
        Variables.global_intVolatile[0] = 864000;
        Variables.global_intVolatile[1] = 0;
        Variables.global_intVolatile[2] = 0;
        Variables.global_intVolatile[3] = 0;
        Variables.global_intVolatile[4] = 0;
        Variables.global_intVolatile[5] = 0;
    }



    //----------------------------------------------------------------
    protected final void hideNotify()
    {
        // Any hide of the platform view is treated as a pause.
        this.gameEnteringPause();
    }



    //----------------------------------------------------------------
    protected final void showNotify()
    {
        //Ignore the first show event at startup (only occurs once)
        if (!this.myFirstShow)
        {
            // Later show events resume the game. The first one only clears the flag.
            this.gameReturningFromPause();
        }
        else
        {
            this.myFirstShow = false;
        }
    }



    //----------------------------------------------------------------
    @Override
    public final void gameEnteringPause()
    {
        // Shares the monitor with gameReturningFromPause, so a pause and a resume never
        // interleave. Clearing key presses stops a key held at pause time from still counting as
        // held afterwards.
        synchronized (this.myPauseMonitor)
        {
            ResourceManager.onGameEnteringPause();
            this.myIsPaused = true;
            ResourceManager.pauseAll();
            ResourceManager.purgeAllSounds();
            this.clearKeyPresses();
        }
    }



    //----------------------------------------------------------------
    @Override
    public final void gameReturningFromPause()
    {
        // onPauseEvent runs before myIsPaused drops, so the in-game menu is already on the stack
        // when logic resumes. notifyAll wakes any thread waiting on myPauseMonitor.
        synchronized (this.myPauseMonitor)
        {
            ResourceManager.onGameReturningFromPause();
            this.returnFromPause();
            this.onPauseEvent();
            this.clearKeyPresses();

            this.myIsPaused = false;
            this.myIsGainVisibility = true;
            this.myPauseMonitor.notifyAll();
        }
    }
    
    
    /**
     * When the room allows the menu and it is not already showing, resuming opens it. Otherwise
     * the manager's DispatchPauseEvent flag is set instead.
     */
    public final void onPauseEvent()
    {
        if ((this.isIngameMenuAllowed()) && (!this.isIngameMenuVisible()))
        {
            this.showInGameMenu();
        }
        else
        {
            GameManager.getInstance().DispatchPauseEvent = true;
        }        
    }



    //----------------------------------------------------------------
    public final void showInGameMenu()
    {
        // Goes through commandAction, so the room and myEnableIngameMenu checks apply here too.
        this.commandAction(this.cmdShowIngameMenu, null);
    }



    //----------------------------------------------------------------
    public final void hideInGameMenu()
    {
        // Sound resumes at once, but the menu is popped later in afterLogicRun through
        // myMenuEnded.
        this.myMenuEnded = true;

        ResourceManager.resumeAll();
        if (this.myShowBannerOnResume)
        {
            LorlaTro_2.Instance.reshowBanner(); 
        }
    }



    //----------------------------------------------------------------
    public final void variableChangedEvent(int variableIndex, int spriteId)
    {
    	// Saves the shared Variables cursor (first sprite, group index, group vector) and points
    	// it at the changed sprite. It restores the cursor afterwards, so a handler called in the
    	// middle of a caller's group loop leaves that loop's state untouched.
    	int tempFirstSpriteVariable = Variables.firstSprite;
    	int tempElementGroup = Variables.groupElementIndex;
    	IntVector tempElementGroupVector = Variables.groupElements;
        Variables.firstSprite = spriteId;
        BasicSprite spriteObject = this.Manager.getSprite(spriteId);
        
        switch(variableIndex)
        {
            // Only variable index 1 is handled, and only for sprites in group 6.
            case 1:
                if (spriteObject.isInGroup((short)6))
                {
                    this.varHandler_property_status_6__6();
                }
                break;                   
        }
        
        Variables.firstSprite = tempFirstSpriteVariable;
        Variables.groupElementIndex = tempElementGroup;
        Variables.groupElements = tempElementGroupVector;
    }

    /**
     * Requests the room after the current one when the sprite's property3 holds the tested value.
     * Through setNextLevel the request is dropped if another change is already pending, unless
     * that target is room 2.
     */
    private final void varHandler_property_status_6__6()
{
    if(((MutableInteger)Variables.property3.get(Variables.firstSprite)).Value == 31680)
	{
		Canvas.setNextLevel(Canvas.myCurrentLevel + 1);
	}
}
    

    //----------------------------------------------------------------
    public final void performProgressBarStep(int progress)
    {
        // Derives the room number from myLevelToLoad, clamped at zero, in fixed point. For
        // example, myLevelToLoad 3 gives 3 - 2 + 1 = 2, stored as 2 * Defines.PRECISION;
        // myLevelToLoad 0 gives -1, which is clamped to 0.
        int loadedRoom = myLevelToLoad - 2 + 1;

        if (loadedRoom < 0)
        {
            loadedRoom = 0;
        }

        loadedRoom *= Defines.PRECISION;

        // _progressUpdate__1 reads Variables.firstSprite, so the cursor is moved to each sprite
        // and restored after the loop.
        int previousFirstSprite = Variables.firstSprite;

        //Perform regular event
        IntVector group = GameManager.groupsArray[1];
        // The lock counter for group 1 is raised while the group is walked. It is lowered
        // afterwards and clamped so it never goes below zero.
        GameManager.groupsLocked[1]++;
        for (int i = 0; i < group.Size; i++)
        {
            // Skips empty slots (-1), instances added this tick, and frozen sprites.
            if ((group.Array[i] != -1) &&
                (! (GameManager.myNewlyAddedInstance.containsKey(group.Array[i]))) &&
                (! this.myManager.getSprite(group.Array[i]).isFrozen()))
            {
                Variables.firstSprite = group.Array[i];
                CustomEventHandler._progressUpdate__1(Variables.firstSprite, progress, loadedRoom);
            }
        }

        Variables.firstSprite = previousFirstSprite;

        GameManager.groupsLocked[1]--;
        if (GameManager.groupsLocked[1] < 0)
        {
            GameManager.groupsLocked[1] = 0;
        }

        //Flush GM List creation
        Manager.update(0);

        //Render
        this.paintOnBuffer(this.myBackBuffer);
        // Runs in the middle of levelChanged, so it updates the manager and paints and flushes the
        // frame itself.
        myCanvas.flushGraphics();
    }

    public final void levelChanged(int level, int prevLevel)
    {
    	// The back buffer is fetched only on the first room change and also becomes
    	// Defines.TargetGraphics.
    	if(!myIsBackBufferObtained)
        {
        	this.myIsBackBufferObtained = true;
            myBackBuffer = myCanvas.getBackbufferGraphics();
            Defines.TargetGraphics = myBackBuffer;        	
        }
    	
        myIsLoading = true;
        
        // Resets sounds, resources, elapsed time, destroy queue, sprites and timer tasks, so
        // nothing from the previous room survives.
        ResourceManager.purgeAllSounds();        
        ResourceManager.initializeBase();

        //Reset basic variables
        this.myTotalTimeElapsed = 0;
        this.Manager.clearDestroyedEventQueue();
        this.Manager.removeAll();
        TimerEventHandler.getInstance().clearTasksStack();

        // Images and the sprite cache are purged only when the loading room is about to load a
        // room other than the one just left. Restarting the same level therefore keeps them
        // cached.
        if ((level == LOADING_ROOM) && (myLevelToLoad != myLevelWeCameFrom))
        {
            ResourceManager.purgeAllImages();
            ResourceManager.purgeSpritesCache();
        }

        // Clears the state of each input and collision handler whose singleton exists.
        if (CollisionEventHandler.getInstance() != null)
        {
            CollisionEventHandler.clearState();
        }
        if (KeyPressEventHandler.getInstance() != null)
        {
            KeyPressEventHandler.getInstance().clearState();
        }
        if (TouchEventHandler.getInstance() != null) {
            TouchEventHandler.getInstance().clearState();
        }
        if (PositionEventHandler.getInstance() != null) {
            PositionEventHandler.getInstance().clearState();
        }
        this.Manager.setWorldVelocityX(0);
        this.Manager.setWorldVelocityY(0);
        this.Manager.setRelativeSprite(null, false);

        // Zeroing both key masks stops a key pressed in the old room from reaching the new one.
        Defines.KeyMask         = 0;
        Defines.UpcomingKeyMask = 0;
        
        //Clear TimedTasks
        myTimedTasksToAdd.removeAllElements();

        //Invalidate all screens and clean the screen
        this.clearScreens();
        //clear off-screen
        myCanvas.clearScreen();

		// A collection and a short sleep follow the purges, before the new room is set up.
		System.gc();

		try
        {
        	Thread.sleep(80);
        }
        catch(InterruptedException ex)
        {
            Log.e("Exception", ex);
        }

		// In rooms that allow it, the invisible and in-game menus are rebuilt and the main-menu
		// screens dropped. The invisible menu is pushed so its soft keys raise the in-game menu.
		if (this.isIngameMenuAllowed())
        {
            this.enableIngameMenu(true);
            this.initInvisibleMenu();
            this.initIngameMenu();
            this.cleanupMainMenuScreens();           

            this.pushScreen(myInvisibleMenu);
        }
		
		// Entering room 2 resets the session before that room's initializer runs.
		if(level == 2)
		{
			this.gameStarting(); //call onGameStarting
		}

        // Ids 0 to 6 run their LevelInitData initializer. Any other id pops the top screen and
        // requests room 2, which replaces any pending change.
        if (level == 6)
            LevelInitData.levelChangedTo6();
        else if (level == 5) 
            LevelInitData.levelChangedTo5();
        else if (level == 4) 
            LevelInitData.levelChangedTo4();
        else if (level == 3) 
            LevelInitData.levelChangedTo3();
        else if (level == 2) 
            LevelInitData.levelChangedTo2();
        else if (level == 1) 
            LevelInitData.levelChangedTo1();
        else if (level == 0) 
            LevelInitData.levelChangedTo0();
    	else
        {
        	this.popScreen();
        	this.setNextLevel(2,true,false);        	
        }

        // In the loading room, one frame is drawn, then the progress step runs with 0, the
        // requested room's resources are preloaded unless it is the room just left, and a final
        // progress step runs. Room 0 has no preload routine.
        if (level == LOADING_ROOM)
        {
            //render here once
            paintOnBuffer(myBackBuffer);
            myCanvas.flushGraphics();
            
        	//Load the level specified in myLevelToLoad
    		Log.d("Preloading level " + myLevelToLoad);
            
    		this.performProgressBarStep(0);
    		
    		if(myLevelToLoad != myLevelWeCameFrom)
            {
                if (myLevelToLoad == 6)
                    BasicCanvas.preloadLevel6();
                else if (myLevelToLoad == 5)
                    BasicCanvas.preloadLevel5();
                else if (myLevelToLoad == 4)
                    BasicCanvas.preloadLevel4();
                else if (myLevelToLoad == 3)
                    BasicCanvas.preloadLevel3();
                else if (myLevelToLoad == 2)
                    BasicCanvas.preloadLevel2();
                else if (myLevelToLoad == 1)
                    preloadLevel1();
            }

    		this.performProgressBarStep(288000);
    		
    		Log.d("Done Preloading level " + myLevelToLoad);
        }
        else if( level >= 2 )//we only report room views when user actually sees a room
        {        	
            //Report the room view to analytics
            Actions.reportAnalyticsPageView(ResourceManager.getMutableString().append("/room/").append(level - 2));
        }

        // The next update measures time from the end of loading, so the load duration is not
        // counted as elapsed game time.
        System.gc();
        try
        {
        	Thread.sleep(80);
        }
        catch(InterruptedException ex)
        {
            Log.e("Exception", ex);
        }

        myIsLoading = false;

        //Reset timer values
        this.myLastUpdateTime           = System.currentTimeMillis();
        this.myLogicalIterationsInLevel = 0;
    }
    
    //Preloading Functions
	public static final void preloadLevel6() 
	{
    	// Each preload routine queues a resource list for its room, loads everything queued, and
    	// then calls returnFromPause on the canvas. Room 6 passes a single value where the others
    	// pass an entry of Variables.__arraydataInt.
    	ResourceManager.requestResourcePreload(1245217,0);
    	ResourceManager.preloadResources();
        Canvas.returnFromPause();
	}
	public static final void preloadLevel5() 
	{
    	ResourceManager.requestResourcePreload(Variables.__arraydataInt[8],0);
    	ResourceManager.preloadResources();
        Canvas.returnFromPause();
	}
	public static final void preloadLevel4() 
	{
    	ResourceManager.requestResourcePreload(Variables.__arraydataInt[7],0);
    	ResourceManager.preloadResources();
        Canvas.returnFromPause();
	}
	public static final void preloadLevel3() 
	{
    	ResourceManager.requestResourcePreload(Variables.__arraydataInt[5],0);
    	ResourceManager.preloadResources();
        Canvas.returnFromPause();
	}
	public static final void preloadLevel2() 
	{
    	ResourceManager.requestResourcePreload(Variables.__arraydataInt[4],0);
    	ResourceManager.preloadResources();
        Canvas.returnFromPause();
	}
    public static final void preloadLevel1() 
    {
    	ResourceManager.requestResourcePreload(Variables.__arraydataInt[3],0);
    	ResourceManager.preloadResources();
        Canvas.returnFromPause();
    }



    //----------------------------------------------------------------
    @Override
    protected final void afterLogicRun()
    {
        // Positions of newly created objects are settled before the world position is updated.
        PositionEventHandler peh = PositionEventHandler.getInstance();
        if (peh != null)
        {
            peh.updateNewObjectsPosition();
        }

        this.myManager.updateWorldPosition();
        // The room and the score are read before any pending change is applied, so the highscore
        // and titles checks below use the room this tick ran in.
        int currentLevel = this.myCurrentLevel;

        // Flush pending destruction and removal
        this.Manager.flushDestroyedEventQueue();
        this.Manager.flushRemovalQueue();

        //Cleanup temporary variables
        Variables.tempBasicSprite = null;

        int score = this.getUnprecisedScore();

        // myNextLevel is reset before the change is applied, so a request made while the new room
        // sets up is accepted instead of being ignored.
        if (this.myNextLevel != -1)
        {
            int temp = this.myNextLevel;
            this.myNextLevel = -1;
            // Leaving the loading room backs up the global context if cloud variables are already
            // loaded, and loads them otherwise.
            if (Canvas.myCurrentLevel == LOADING_ROOM)
            {
                if (Variables.CloudVariablesLoaded)
                {
                    BasicCanvas.backupGlobalContext();
                }
                else
                {
                    Variables.loadCloudVariables();
                }
            }
            Actions.setLevelAction(temp);
        }

        //Add pending timer tasks
        for (int i = 0;
             i < this.myTimedTasksToAdd.size();
             i++)
        {
            TimerEventHandler.getInstance().addTask(this.myTimedTasksToAdd.elementAt(i));
        }

        this.myTimedTasksToAdd.removeAllElements();

        // The request waits while the loading room is current. In any other room it is consumed,
        // but the screen is only shown when the room is not 2. The Highscores screen is built on
        // demand because levelChanged may have dropped it.
        if (this.myHighScoreRequested && (this.myCurrentLevel != LOADING_ROOM))
        {
            if (currentLevel != 2)
            {
                if (myHighscores == null)
                {
                    this.initHighscoresScreen();
                }

                this.pushScreen(myHighscores);
                myHighscores.addNewScore(score);
            }

            this.myHighScoreRequested = false;
        }

        // Same rule as the highscore request, for the about screen.
        if (this.myTitlesRequested && (this.myCurrentLevel != LOADING_ROOM))
        {
            if (currentLevel != 2)
            {
                if (myAboutMenu == null)
                {
                    this.initAboutScreen();
                }
                this.pushScreen(myAboutMenu);
            }

            this.myTitlesRequested = false;
        }

        // Pops the closing screen. If that uncovers the in-game menu, it is popped too, so closing
        // a box opened from the in-game menu returns straight to play.
        if (this.myMenuEnded)
        {
            ResourceManager.onGameReturningFromPause();
            this.popScreen();

            if (this.getBasicScreen() == this.myMenuInGame)
            {
                this.popScreen();
            }

            myCanvas.clearScreen();
            try
            {
            	Thread.sleep(10);
            } catch (InterruptedException ex1)
            {
            	Log.e("Exception", ex1);
            }

            this.myMenuEnded = false;
        }
    }



    //----------------------------------------------------------------
    @Override
    protected final boolean updateObjects()
    {
        return super.updateObjects();
    }
    
    
    
    //----------------------------------------------------------------
    @Override
    public final void paintOnBuffer(GraphicsEx g)
    {
        // Renders the scene with myCurrentBackColor. When the in-game menu or the yes/no box is on
        // top, the stripe height is set if still unset, and the buffer color is read and written
        // back.
        this.Manager.renderScene(g, this.myCurrentBackColor);

        BasicScreen currentScreen = this.getBasicScreen();
        BasicScreen toPaintScreen = null;
        
        if (currentScreen == this.myMenuInGame)
        {
            toPaintScreen = this.myMenuInGame;
        }
        else if (currentScreen == this.myYesnoMessageBox)
        {
            toPaintScreen = this.myYesnoMessageBox;
        }
        
        if (toPaintScreen != null)
        {
            int color = this.myBackBuffer.getColor();

            if (INGAME_STRIPE_HEIGHT < 0)
            {
                INGAME_STRIPE_HEIGHT = InternalHeight / 5;
            }

            this.myBackBuffer.setColor(color);
        }
    }


    /**
     * Also saves the persistent variables. The copied array lengths follow the same rule as the
     * backup fields.
     */
    private static final void backupGlobalContext()
    {
        myLivesBackup = AbstractCanvas.myLives;
        myScoreBackup = AbstractCanvas.myScore;
        System.arraycopy(Variables.global_intCloud, 0, global_intCloudBackup, 0, Variables.global_intCloud.length);
        System.arraycopy(Variables.global_intVolatile, 0, global_intVolatileBackup, 0, Variables.global_intVolatile.length);
        Variables.savePersistentVariables();
    }
    
    //----------------------------------------------------------------
    private static final void restoreGlobalContext()
    {
        // Restores lives directly and the score through setScore, along with both global arrays.
        AbstractCanvas.myLives = myLivesBackup;
        setScore(myScoreBackup);
        System.arraycopy(global_intCloudBackup, 0, Variables.global_intCloud, 0, Variables.global_intCloud.length);
        System.arraycopy(global_intVolatileBackup, 0, Variables.global_intVolatile, 0, Variables.global_intVolatile.length);
    }
    
    //----------------------------------------------------------------
    public final void setNextLevel(int nextLevel, boolean supportMenus, boolean showAd)
    {
        // A request for the main menu always overrides a pending level change
        if ((myNextLevel == -1) || (2 == nextLevel))
        {
            this.myNextLevel = nextLevel;
            myShowAd = showAd;
        }
    }
    
    //----------------------------------------------------------------
    public final void setNextLevel(int nextLevel)
    {
    	// Passes showAd false, so an accepted request also clears myShowAd.
    	this.setNextLevel(nextLevel,false,false);
    }
   

    /**
     * Order matters: initMainMenu reads myOptionsMenu, myAboutMenu and myInstructionsMenu, so
     * those must be built first.
     */
    private final void initMainMenuScreens()
    {
        this.initAboutScreen();
        this.initInstructionsScreen();
        this.initHighscoresScreen();
        this.initOptionMenu();
        this.initMainMenu();
    }
    
    
    
    /**
     * Only drops references; myMainMenu and the in-game menus are kept.
     */
    private final void cleanupMainMenuScreens()
    {
        this.myAboutMenu = null;
        this.myInstructionsMenu = null;
        this.myHighscores = null;
        this.myOptionsMenu = null;
        this.myYesnoMessageBox = null;
    }
    

    private final void initHighscoresScreen()
    {
        // Full-screen, using font 0.
        this.myHighscores = new Highscores(0,
                                      0,
                                      BasicCanvas.getInstance().InternalWidth,
                                      BasicCanvas.getInstance().InternalHeight,
                                      BasicCanvas.getInstance(),
                                      GraphicFont.Fonts[0]);
    }


    private final void initAboutScreen()
    {
        String[] aboutLines = (new String[7]);

        aboutLines[0]  = "Love is in the air";
        aboutLines[1]  = "";
        aboutLines[2]  = "Help cupid hit the hearts";
        aboutLines[3]  = " and bring the two lovers ";
        aboutLines[4]  = "together";
        aboutLines[5]  = "";
        aboutLines[6]  = "Created by studio.example";

        aboutLines        = new String[1];
        aboutLines[0] =
                "Разработчики игры:\n" +
                "Иванов Сергей - программирование\n" +
                "Петрова Ольга - графика";

        // Built full-screen from the last array assigned to aboutLines.
        this.myAboutMenu = new TitlesScreen(
                                         0,
                                         0,
                                         BasicCanvas.getInstance().InternalWidth,
                                         BasicCanvas.getInstance().InternalHeight,
                                         aboutLines,
                                         this.Canvas,
                                         GraphicFont.Fonts[0], true);
    }



    private final void initInstructionsScreen()
    {
        String[] instructions = (new String[1]);

        instructions[0] = "No instructions, the game is easy...";
        instructions [0] = "";

        // Full-screen, like the about screen, but with the final flag set to false.
        this.myInstructionsMenu = new TitlesScreen(
                                             0,
                                             0,
                                             BasicCanvas.getInstance().InternalWidth,
                                             BasicCanvas.getInstance().InternalHeight,
                                             instructions,
                                             this.Canvas,
                                                  GraphicFont.Fonts[0], false);
    }



    private final void setYesNoMenuText(String name)
    {
        // The box is built once, at 80% of the screen width, and later calls only clear its items.
        // For example, a width of 480 gives 384, centered at x = (480 - 384) / 2 = 48.
        if (this.myYesnoMessageBox == null)
        {
            this.myYesnoMessageBox = new BasicMenu(
                                              0,
                                              0,
                                              BasicCanvas.getInstance().InternalWidth * 8 / 10,
                                              BasicCanvas.getInstance().InternalHeight,
                                              2,
                                              1,
                                              7,
                                              this.Canvas,
                                              GraphicFont.Fonts[0]);
        }
        else
        {
            this.myYesnoMessageBox.clearItems();
        }

        MenuItem questionLabel = new MenuItem(
                                     name,
                                     MenuItem.LAYOUT_CENTER,
                                     false,
                                     GraphicFont.Fonts[0]);

        myYesnoMessageBox.appendItem(questionLabel);

        // btnYes and btnNo are replaced on every call; handleStateChange compares clicks against
        // these latest instances.
        this.btnYes = this.registerButtonToMainMenu(this.myYesnoMessageBox, ResourceManager.Strings[32], MenuItem.LAYOUT_CENTER, true);
        this.btnYes.setUseFontInversing(false);

        this.btnNo = this.registerButtonToMainMenu(this.myYesnoMessageBox, ResourceManager.Strings[33], MenuItem.LAYOUT_CENTER, true);
        this.btnNo.setUseFontInversing(false);

        this.myYesnoMessageBox.enableBackground();
        // Centering happens after the items are added, so getHeight reflects the label and both
        // buttons.
        this.myYesnoMessageBox.setY((BasicCanvas.getInstance().InternalHeight - this.myYesnoMessageBox.getHeight()) / 2);
        this.myYesnoMessageBox.setX((BasicCanvas.getInstance().InternalWidth - this.myYesnoMessageBox.getWidth()) / 2);

        this.myYesnoMessageBoxText = name;
    }



    private final void initOptionMenu()
    {
        // The options menu holds only the shared music choice and a Back command, which sets
        // myMenuEnded in commandAction.
        this.myOptionsMenu = new BasicMenu(
                                        0,
                                        0,
                                        BasicCanvas.getInstance().InternalWidth,
                                        BasicCanvas.getInstance().InternalHeight,
                                        2,
                                        1,
                                        6,
                                        this.Canvas,
                                        GraphicFont.Fonts[0]);

        this.myOptionsMenu.appendItem(this.cgMusic);
        this.myOptionsMenu.setLeftCommand(this.cmdBack);

        this.myOptionsMenu.setCommandListener(this);
    }



    private final void initMainMenu()
    {
        this.myMainMenu = new BasicMenu(
                                     0,
                                     0,
                                     BasicCanvas.getInstance().InternalWidth,
                                     BasicCanvas.getInstance().InternalHeight,
                                     2,
                                     1,
                                     6,
                                     this.Canvas,
                                     GraphicFont.Fonts[0]);

        // The left soft key asks the exit question.
        this.myMainMenu.setLeftCommand(this.cmdExit);

        this.btnNewGame = this.registerButtonToMainMenu(this.myMainMenu, ResourceManager.Strings[23], MenuItem.LAYOUT_CENTER, true);
        // Each optional button is added only when its screen has content or its feature is on.
        // These checks read screens built earlier in initMainMenuScreens.
        if (this.myOptionsMenu.getItemCount() > 0)
        {
            this.btnOptions = this.registerButtonToMainMenu(this.myMainMenu, ResourceManager.Strings[24], MenuItem.LAYOUT_CENTER, true);
        }
        if (Defines.showHighScores)
        {
            this.btnHighscores = this.registerButtonToMainMenu(this.myMainMenu, ResourceManager.Strings[17], MenuItem.LAYOUT_CENTER, true);
        }
        if (!this.myAboutMenu.isEmpty())
        {
            this.btnAbout = this.registerButtonToMainMenu(this.myMainMenu, ResourceManager.Strings[25], MenuItem.LAYOUT_CENTER, true);
        }
        if (!this.myInstructionsMenu.isEmpty())
        {
            this.btnInstructions = this.registerButtonToMainMenu(this.myMainMenu, ResourceManager.Strings[26], MenuItem.LAYOUT_CENTER, true);
        }
        if (this.myDisplayGetMoreGames)
        {
            this.btnGetMoreGames = this.registerButtonToMainMenu(this.myMainMenu, ResourceManager.Strings[27], MenuItem.LAYOUT_CENTER, true);
        }

        this.myMainMenu.setCommandListener(this);
    }



    private final void initIngameMenu()
    {
        if (INGAME_STRIPE_HEIGHT < 0)
        {
            INGAME_STRIPE_HEIGHT = InternalHeight / 5;
        }

        // The box is inset by an eighth of the width on each side and by the stripe height at top
        // and bottom. For 480 by 800, the stripe is 160, giving x 60, y 160, width 360 and height
        // 480. Its position is recentered below once the items are added.
        this.myMenuInGame = new BasicMenu(
                                       BasicCanvas.getInstance().InternalWidth / 8,
                                       INGAME_STRIPE_HEIGHT,
                                       BasicCanvas.getInstance().InternalWidth - (BasicCanvas.getInstance().InternalWidth / 4),
                                       BasicCanvas.getInstance().InternalHeight - (INGAME_STRIPE_HEIGHT * 2),
                                       2,
                                       1,
                                       7,
                                       this,
                                       GraphicFont.Fonts[0]);

        // False makes registerButtonToMainMenu pass null as the second font, so these buttons get
        // no inverse font.
        boolean flipFonts = false;
        this.btnResume = this.registerButtonToMainMenu(this.myMenuInGame, ResourceManager.Strings[28], MenuItem.LAYOUT_CENTER, flipFonts);
        this.myMenuInGame.appendItem(this.cgMusic);
        this.btnRestartLevel = this.registerButtonToMainMenu(this.myMenuInGame, ResourceManager.Strings[29], MenuItem.LAYOUT_CENTER, flipFonts);
        this.btnMainMenu = this.registerButtonToMainMenu(this.myMenuInGame, ResourceManager.Strings[30], MenuItem.LAYOUT_CENTER, flipFonts);
        this.btnExitGame = this.registerButtonToMainMenu(this.myMenuInGame, ResourceManager.Strings[42], MenuItem.LAYOUT_CENTER, flipFonts);
        // This label is a literal, not an entry of ResourceManager.Strings.
        this.btnSkipLevel = this.registerButtonToMainMenu(this.myMenuInGame, "Skip", MenuItem.LAYOUT_CENTER, flipFonts);

        this.myMenuInGame.enableBackground();
        this.myMenuInGame.setY((BasicCanvas.getInstance().InternalHeight - this.myMenuInGame.getHeight()) / 2);
        this.myMenuInGame.setX((BasicCanvas.getInstance().InternalWidth - this.myMenuInGame.getWidth()) / 2);

        this.myMenuInGame.setCommandListener(this);
    }



    private final void initInvisibleMenu()
    {
        // Full-screen and hidden. It exists so that both soft keys issue cmdShowIngameMenu while a
        // room is playing.
        this.myInvisibleMenu = new BasicMenu(
                                          0,
                                          0,
                                          BasicCanvas.getInstance().InternalWidth,
                                          BasicCanvas.getInstance().InternalHeight,
                                          3,
                                          2,
                                          0,
                                          this.Canvas,
                                          GraphicFont.Fonts[0]);

        this.myInvisibleMenu.setLeftCommand(this.cmdShowIngameMenu);
        this.myInvisibleMenu.setRightCommand(this.cmdShowIngameMenu);
        this.myInvisibleMenu.setVisible(false);
        this.myInvisibleMenu.setSuppressKeys(false);

        this.myInvisibleMenu.setCommandListener(this);
    }



    /**
     * Used for every menu here, not only the main one. Fonts[1] is passed as the second font only
     * when isInverse is true. The returned item is stored so handleStateChange can identify clicks
     * by reference.
     */
    private final MenuItem registerButtonToMainMenu(BasicMenu menu, String name, int layout, boolean isInverse)
    {
        MenuItem newItem;

        if (!isInverse)
        {
            newItem = new MenuItem(name, layout, GraphicFont.Fonts[0], null);
        }
        else
        {
            newItem = new MenuItem(name, layout, GraphicFont.Fonts[0], GraphicFont.Fonts[1]);
        }

        newItem.setButtonListener(this);
        menu.appendItem(newItem);

        return newItem;
    }



    @Override
    protected final void initMenusCommonComponents()
    {
        //Initialize components
        this.cgMusic = new ChoiceGroup(
                                 ResourceManager.Strings[31],
                                 MenuItem.LAYOUT_CENTER,
                                 GraphicFont.Fonts[0], null);

        // Five steps of 25. The start index is the stored volume divided by 25 with integer
        // division, e.g. 75 gives 3 and 60 gives 2.
        this.cgMusic.append("0");
        this.cgMusic.append("25");
        this.cgMusic.append("50");
        this.cgMusic.append("75");
        this.cgMusic.append("100");
        this.cgMusic.setIndex((Configuration.getMusicVolume()) / 25);
        this.cgMusic.setButtonListener(this);
    }



    @Override
    public final void handleStateChange(MenuItem item, int event)
    {
        // While the exit question is showing, every event goes to this branch. Yes stops logic, No
        // pops the box, and the stored text is cleared either way.
        if (ResourceManager.Strings[21].equals(this.myYesnoMessageBoxText))
        {
            if (item == this.btnYes)
            {
                this.stopLogic();
            }
            else if (item == this.btnNo)
            {
                this.popScreen();
            }

            this.myYesnoMessageBoxText = null;
        }
        else
        {
            // FIRE_PRESSED is the click event, the same value commandAction passes to handleClick.
            if ((item == this.btnNewGame) && (event == AbstractCanvas.FIRE_PRESSED))
            {
                this.setNextLevel(3,true,false);
            }
            else if ((item == this.btnOptions) && (event == AbstractCanvas.FIRE_PRESSED))
            {
                this.cgMusic.setUseFontInversing(true);
                this.pushScreen(this.myOptionsMenu);
            }
            else if ((item == this.btnAbout) && (event == AbstractCanvas.FIRE_PRESSED))
            {
                this.myAboutMenu.initRuntime();
                this.pushScreen(this.myAboutMenu);
            }
            else if ((item == this.btnInstructions) && (event == AbstractCanvas.FIRE_PRESSED))
            {
                this.myInstructionsMenu.initRuntime();
                this.pushScreen(this.myInstructionsMenu);
            }
            else if ((item == this.btnHighscores) && (event == AbstractCanvas.FIRE_PRESSED))
            {
                this.pushScreen(this.myHighscores);
            }
            else if ((item == this.btnGetMoreGames) && (event == AbstractCanvas.FIRE_PRESSED))
            {
                //Nothing to do for this item
            }
            else if ((item == this.btnResume) && (event == AbstractCanvas.FIRE_PRESSED))
            {
                this.hideInGameMenu();
            }
            else if ((item == this.btnMainMenu) && (event == AbstractCanvas.FIRE_PRESSED))
            {
                // Room 2 replaces any pending change.
                ResourceManager.onGameReturningFromPause();
                this.setNextLevel(2,true,false);
            }
            else if ((item == this.btnRestartLevel) && (event == AbstractCanvas.FIRE_PRESSED))
            {
                // Requests the current room again and copies back the lives, score and globals
                // saved when the loading room handed over.
                this.myHasRestarted = true;
                ResourceManager.onGameReturningFromPause();
                this.setNextLevel(this.myCurrentLevel,true,false);
                BasicCanvas.restoreGlobalContext();
            }
            else if ((item == this.btnSkipLevel) && (event == AbstractCanvas.FIRE_PRESSED))
            {
                ResourceManager.onGameReturningFromPause();
                // Uses the plain overload, so it is ignored while another change, other than to
                // room 2, is pending.
                this.setNextLevel(this.myCurrentLevel+1);
            }
            else if (item == this.cgMusic)
            {
                // Converts the index back to a volume, e.g. index 2 gives 50, applies it to volume
                // category 1, and saves it right away; a failed save is only logged.
                Configuration.setMusicVolume((this.cgMusic.getIndex()) * 25); 
                ResourceManager.setCategoryVolume(1, Configuration.getMusicVolume());

                try 
                {
                    Configuration.storeConfiguration();
				} catch (IOException e) {
					Log.e("Exception", e);
				}
            }
            else if ((item == this.btnExitGame) && (event == AbstractCanvas.FIRE_PRESSED))
            {
                // Shows the same exit question that the Exit soft key shows.
                this.setYesNoMenuText(ResourceManager.Strings[21]);
                this.pushScreen(this.myYesnoMessageBox);
            }
        }
    }



    @Override
    public final void commandAction(Command cmd, Object context)
    {
        if (cmd == this.cmdExit)
        {
            this.setYesNoMenuText(ResourceManager.Strings[21]);
            this.pushScreen(this.myYesnoMessageBox);
        }
        else if ((cmd == this.cmdSelect) || (cmd == this.cmdChange))
        {
            // Assumes the current screen is a BasicMenu. The hovered item receives the same
            // FIRE_PRESSED event that handleStateChange checks for.
            MenuItem item = ((BasicMenu)this.getBasicScreen()).getHoveredItem();

            if (item != null)
            {
                item.handleClick(AbstractCanvas.FIRE_PRESSED);
            }
        }
        else if (cmd == this.cmdBack)
        {
            // Closing is deferred to afterLogicRun; the configuration is saved immediately.
            this.myMenuEnded = true;

            try
            {
                Configuration.storeConfiguration();
            }
            catch(IOException ex)
            {
                Log.e("Exception", ex);
            }
        }
        else if ((cmd == this.cmdShowIngameMenu) && this.isIngameMenuAllowed() && this.myEnableIngameMenu)
        {
            // Remembers and hides the banner, pauses resources, and resyncs the music choice to
            // the stored volume before the menu is pushed.
            this.myShowBannerOnResume = LorlaTro_2.Instance.isBannerShown();  
            LorlaTro_2.Instance.hideBanner();
            ResourceManager.onGameEnteringPause();

            if(this.cgMusic != null){
            	this.cgMusic.setIndex((Configuration.getMusicVolume()) / 25);
            }

            ResourceManager.pauseAll();
            this.pushScreen(this.myMenuInGame);
        }
    }


    private static final String getValueForUrlToken(String token)
    {
        throw new IllegalArgumentException("Error: The specified token is invalid");
    }



    public static final String getUrl(String url)
    {
        return url;
    }



    /**
     * Linear scan of the disabled-room list. An empty list allows the menu in every room.
     */
    private final boolean isIngameMenuAllowed()
    {
        boolean allowed = true;

        for (int i = 0; i < this.myRoomsWithDisableInGameMenu.length; i++)
        {
            if (this.myRoomsWithDisableInGameMenu[i] == this.myCurrentLevel)
            {
                allowed = false;

                break;
            }
        }

        return allowed;
    }



    public void enableIngameMenu(boolean enable)
    {
        this.myEnableIngameMenu = enable;
    }



    /**
     * True only when some other screen is on top, such as options, highscores, about or the yes/no
     * box.
     */
    public boolean isUserScreenVisible()
    {
        BasicScreen currentScreen = this.getBasicScreen();

        return (currentScreen != this.myInvisibleMenu &&
                currentScreen != this.myMenuInGame &&
                currentScreen != this.myMainMenu &&
                currentScreen != null);
    }



    public boolean isIngameMenuVisible()
    {
        // The null check keeps this false before the in-game menu exists, even when no screen is
        // on the stack.
        return ((this.myMenuInGame != null) && (this.getBasicScreen() == this.myMenuInGame));
    }
    
    
    
    public boolean isDefaultMainMenuVisible()
    {
        return false;
    }



    public void triggerExitCommand()
    {
        // Same path as the Exit soft key: pushes the exit question.
        this.commandAction(this.cmdExit, this);
    }



    public void triggerBackCommand()
    {
        // Same path as the Back command: defers closing the top screen and saves the
        // configuration.
        this.commandAction(this.cmdBack, this);
    }
    

    
}
