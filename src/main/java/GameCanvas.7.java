import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class GameCanvas extends Canvas implements Runnable,PlayerListener {
    static int gameTick;
    public static int maxSpawnDelay;
    public static int minSpawnDelay;
    static Graphics graphics;
    static short[][][] buildingData;
    public static int[] levelStates;
    static long countdownMillis;
    public static final int DEFAULT_COUNT = 10;
    static String textBuffer;
    static int cursorX;
    static int cursorY;
    public static final int INVALID_INDEX = -2;
    public static final int BIT_6 = 64;
    public static final int BIT_13 = 8192;
    static short[][] routeTable;
    public static final int BIT_10 = 1024;
    static long playTimeMillis;
    public static final int VIEW_HEIGHT = 136;
    public static final int SCREEN_LEFT = 0;
    public static final int SCREEN_WIDTH = 176;
    static byte[][][] groups;
    public static final int PLAYER_COUNT = 2;
    public static final int[] levelParams;
    static byte[][] mapData;
    public static final int BIT_15 = 32768;
    static TiledLayer mapLayer;
    static int scrollSpeed;
    static int mapSize;
    public static final int MAX_PERCENT = 100;
    static int subState;
    static byte[][] tileFlags;
    static int viewX;
    static int viewY;
    static byte[] markBits;
    static Vector listValues;
    static Vector listNames;
    static int loadingStep;
    public static final byte[] typeParams;
    public static final int BOTTOM_GAUGE_X = 23;
    public static final int LEFT_GAUGE_X = 5;
    public static final int RIGHT_GAUGE_X = 156;
    static String tipText;
    static int tipTimer;
    public static final int BASE_INTERVAL = 60;
    public static final int BIT_14 = 16384;
    public static final int SCREEN_TOP = 0;
    public static final int TERRAIN_KINDS = 3;
    public static final int SOUND_COUNT = 5;
    public static int[] itemStates;
    static int selectedBuilding;
    static int enemySelectedBuilding;
    static int enemySelectedUnit;
    public static final int SIDE_COUNT = 2;
    public static final int MAX_DIFFICULTY = 4;
    public static final byte[] unitSizes;
    static int[][] spawnTable;
    static int[][] sightRanges;
    static short[][][] unitData;
    static byte[] fogBits;
    static int voiceCooldown;
    static boolean logicLoopRunning;
    static boolean logicActive;
    static boolean tickEnabled;
    static byte[][][] buildingInfo;
    static boolean gameActive;
    static boolean redrawPending;
    static boolean running;
    static boolean soundBusy;
    static boolean musicEnabled;
    static byte[][][] unitInfo;
    static int gameState;
    static int[] scoreTable;
    static int[] statTable;
    public static final int[] levelTiles;
    static int paintCount;
    int lastState;
    static int menuIndex;
    static int busyCount;
    static int menuOffset;
    static int menuCount;
    static String[] texts;
    static boolean gameStarted;
    static InputStream resourceStream;
    public static int[] commandQueue;
    public static int commandCount;
    static long frameMillis;
    public static final String LANGUAGE = "en";
    static int commandObject;
    static int currentCommand;
    static int commandFlags;
    static Image backgroundImage;
    static int currentLevel;
    static byte selectedMode;
    static int regionCount;
    static Player musicPlayer;
    static int targetId;
    static int targetCol;
    static int targetRow;
    static byte[][][] regionData;
    static byte[][] regionBounds;
    static byte playerSide;
    static int animFrame;
    public static final int MAX_ITEMS = 10;
    static Thread gameThread;
    static int alertCooldown;
    static int clickCooldown;

    void drawFrame(Graphics g){
        try {
		    	paintCount++;
		    	graphics = g;
		    	// While a busy operation is pending, only the wait banner is painted. The dots
		    	// blink, shown for 10 of every 20 paints.
		    	if(busyCount>0 && gameState>1 && getImage(14)!=null){
			    int y = 2;
			    int color = 12713984;
			    g.setColor(color);
			    g.fillRect(0, y - 2, 176, 21);
			    g.setColor(color >> 1);
			    g.drawRect(0, y - 2, 176, 21);
			    Graphics saved = graphics;
			    graphics = g;
			    drawText(88, y, "\u8bf7\u7a0d\u4faf", 1, 0);
			    if(paintCount % 20 < 10){
			    	drawText(0, y, "...", 0, 0);
			    	drawText(176, y, "...", 2, 0);
			    }
			    graphics = saved;
			    System.out.println("cGameStatus1 = "+gameState);
				return;
		    }
		    // Coming from state 9 into 0, or from 3 into 10, the state is forced back to 3.
		    if(gameState!=lastState){
		    	if((gameState==0&&lastState==9)||(gameState==10&&lastState==3)) gameState=3;
		    	lastState=gameState;
		    }
		    // State 16 is shown as the main menu.
		    if(gameState == 16) gameState = 2;
		    switch (gameState) {
		    	case -1:
		    	backgroundImage = null;
		    	resetGame();
		    	break;
		    	case 0:
						splashFrames++;
						if(splashFrames<50) drawSplash(1);	
						else if(splashFrames<70) drawSplash(2);	
						else drawSplash(3);	
					break;
		    	case 1:
		    		backgroundImage = null;
	    		loadGame();
		    	break;
		    	case 2:
		    		backgroundImage = null;
	    			playMusic();   
		    		Game.drawMenu();
	    		break;
		    	case 3:
	    			drawGame();
	    		break;
		    	case 4:
	    			Game.drawPauseMenu();
	    		break;
	    		case 5:
	    			drawBriefing();
	    		break;
	    		case 6:
	    			drawVictory();
	    		break;
	    		case 7:
	    			drawDefeat();
	    		break;
	    		case 8:
	    			drawScore();
	    		break;
	    	    case 9:
	    	        drawLevelSelect();
	    		break;
	    		case 10:
	    			drawStory();
	    		break;
	    		case 11:
	    			drawOptions();
	    		break;
	    		case 12:
	    			drawHelp();
	    		break;
	    		case 13:
	    			drawAbout();
	    		break;
	    		case 14:
	    			Game.drawSettings();
	    		break;
	    		case 15:
	    			Game.drawRecords();
	    		break;
	    		case 16:
	    			try{Game.drawSaveSlots();
	    		}catch (Exception e) {}
	    		break;
	    		case 17:
	    			drawCredits();
	    		break;
	    		
	    	}
    	
    	}catch ( Exception ex ) {
    	}
    	
    }
    
    static void drawFullImage(Graphics g, Image t) {
    	g.drawImage(t,  0,  0, Graphics.TOP | Graphics.LEFT );
    	}
    /**
     * Clips the source rectangle to the 176x204 screen before drawing. Example: nDestX = -10,
     * nSrcW = 30 becomes nSrcW = 20, nSrcX += 10, nDestX = 0. The clip is reset to the full screen
     * afterwards.
     */
    static void drawClipped(Graphics g, Image t, int nDestX, int nDestY, int nSrcX, int nSrcY, int nSrcW, int nSrcH){
        if ( t == null )
        	return;
    	//按照设备的屏幕的宽高信息,分开处理绘图的各种可能的错误情况
        if ( nDestX < 0 ) {
        	if ( nDestX <= -nSrcW )
        		return;
        	nSrcW += nDestX;
        	nSrcX -= nDestX;
        	nDestX = 0;
        } else if ( nDestX + nSrcW > SCREEN_WIDTH ) {
        	if ( nDestX >= SCREEN_WIDTH )
        		return;
    		nSrcW = SCREEN_WIDTH - nDestX;
        }
    	if ( nDestY < 0 ) {
    		if ( nDestY <= -nSrcH )
    			return;
        	nSrcH += nDestY;
        	nSrcY -= nDestY;
    		nDestY = 0;
        } else if ( nDestY + nSrcH > 204 ) {
        	if ( nDestY >= 204 )
        		return;
    		nSrcH = 204 - nDestY;    		
        }
        g.setClip(nDestX, nDestY, nSrcW, nSrcH);
        g.drawImage( t, nDestX - nSrcX, nDestY - nSrcY, 0x10 | 4 );
        g.setClip(0, 0, SCREEN_WIDTH,  204);
    }
    /**
     * Direction 0 draws the left vertical gauge, 1 the right vertical gauge, and any other value
     * the bottom horizontal gauge.
     */
    static void drawGauge(int step,int health,int direction){
    	if(direction ==0){
    		drawBar(5,33,15,33,step,health);
    	}
    	else if (direction == 1){
    		drawBar(156,33,15,33,step,health);
    	}
    	else{
    		drawBar(23,10,130,6,step,health);
    	}
    }
    
    
    /**
     * When the bar is taller than wide it fills from the bottom up, otherwise from left to right.
     * Example: h = 33, step = 10, health = 33 gives hh = 10 and moves y down by 23. The gauge area
     * starts 126 pixels down the screen.
     */
    static void drawBar(int x, int y, int w, int h, int step, int health ){
	  	
   int hw=w,hh=h;
 		if(h>w){
	 		hh=h*step/health;
	 		y+=h-hh;
		}
	else	 hw=w*step/health;
	 graphics.setClip(x,y+126,w,h);
	 graphics.setColor(0xff00);
	 	graphics.fillRect(x,y+126,hw,hh);
	 graphics.drawImage(getImage(9) ,0,126,Graphics.TOP | Graphics.LEFT);
		graphics.setClip(0,0,SCREEN_WIDTH,204);
	 }
    static void markStarted() {
        GameMidlet.started=true;
        gameStarted = true;
        beginPlay();
    }
       
 
    
static void playSoundSync(int flag){
	 // wait until no other sound request is in progress
	 while(soundBusy){}
	 soundBusy=true;
	 playSound(flag);
	 soundBusy=false;
 }    
    
  /** Starts the background music if it is enabled. */
  static void playMusic() {
    
    try {
      if ( !musicEnabled )
        return;
      // The player is created once and reused on later calls.
      if(musicPlayer==null)
      {
    	  musicPlayer = Manager.createPlayer( "".getClass().getResourceAsStream("/res/09.mid"),
        "audio/midi");
    	  musicPlayer.setLoopCount(0);
      }
        
    if(musicPlayer!=null)	musicPlayer.start();
    } catch (Exception ex) {
    	}
  }
    public void playerUpdate(Player player, String eventType,Object eventData) {
    }
		int splashFrames=0;
	    /**
	     * The top four bits are kept as flags before the command is decoded. The queue is emptied
	     * only after every entry has run.
	     */
	    static void flushCommands(){
	    	for(int i=0;i<commandCount;i++){
	    	currentCommand=commandQueue[i];

	    	commandFlags = currentCommand&0xf000;

	    	currentCommand=decodeCommand(currentCommand);
	    	commandObject = commandObjectOf(currentCommand);
	    	executeCommand();
	    	}
	    	commandCount=0;
	    }
	    
	    static int maxSpawnCount(int i,int count){
			return 31;
	    }
	    /**
	     * listNames and listValues are kept index-aligned, so both are removed together.
	     */
	    static void removeListEntry(int at){
	        listNames.removeElementAt(at);
	        listValues.removeElementAt(at);
	        refreshList();
	    	
	    }
    static void resetLevelStates(){
    	for(int i=0;i<levelStates.length;i++) levelStates[i]=1;
    }
    /**
     * The low two bits of tileFlags hold the terrain kind. A region cell of 0 gives kind 1, a cell
     * below 65 gives kind 2, and any other value gives kind 3. Cells that fall outside the map are
     * skipped.
     */
    static void refreshTerrainFlags(){
    	for(int i = 0;i < regionCount ; i++){
    		byte soil[][] = regionData[i];
    		byte x = regionBounds[i][0];
    		byte y = regionBounds[i][1];
    		byte width = regionBounds[i][2];
    		byte height = regionBounds[i][3];
    		for(byte yy = 0;yy < height;yy++)
    			for(byte xx = 0; xx< width;xx++){
    				byte num = soil[yy][xx];
    				if(num ==0){
    					if(isInMap(y+yy,x+xx)){
    						tileFlags[y+yy][x+xx] &= ~3;
    						tileFlags[y+yy][x+xx] |= 1;
    						updateMapCell(y+yy ,x+xx);
    					}
    				}
    				else if(num <65){
    					if(isInMap(y+yy,x+xx)){
    						tileFlags[y+yy][x+xx] &= ~3;
    						tileFlags[y+yy][x+xx] |= 2;
    						updateMapCell(y+yy ,x+xx);
    					}
    				}
    				else{
    					if(isInMap(y+yy,x+xx)){
    						tileFlags[y+yy][x+xx] &= ~3;
    						tileFlags[y+yy][x+xx] |= 3;
    						updateMapCell(y+yy ,x+xx);
    					}
    				}
    			}
    	}
    }
    /**
     * Levels 0..4 shorten the spawn delays as they rise. Any other value uses the level 2 delays.
     */
    static void applyDifficulty(){
    	switch (Game.settings[2]) {
		case 0:
			minSpawnDelay=400;
			maxSpawnDelay=800;
			break;
		case 1:
			minSpawnDelay=300;
			maxSpawnDelay=700;
			break;
		case 2:
			minSpawnDelay=200;
			maxSpawnDelay=500;
			break;
		case 3:
			minSpawnDelay=150;
			maxSpawnDelay=400;
			break;
		case 4:
			minSpawnDelay=100;
			maxSpawnDelay=300;
			break;
		default:
			minSpawnDelay=200;
			maxSpawnDelay=500;
		break;
		}
    	
    }
    static void clearCommands(){
		commandObject=0;
		commandCount=0;
    }
static void reloadLevel(){
	loadLevel(currentLevel);
	refreshTerrainFlags();
}

static void resetItemStates(){
	for(int i=0;i<itemStates.length;i++){
		itemStates[i]=1;
	}
}
static void idleUpdate(){
	
}
    static void revealOwnSight(){
    	// Side 0 has 50 unit slots and 50 building slots, and -1 in info row 8 marks an empty
    	// slot.
    	for(int i=0;i<50;i++){
    		if(unitInfo[0][8][i]!=-1) revealUnitSight(i,0);
    	}
    	for(int i=0;i<50;i++){
    		if(buildingInfo[0][8][i]!=-1) revealBuildingSight(i,0);
    	}
    }
    
    /**
     * Each tile is drawn as a 2x2 minimap block, and the screen is flushed after every row.
     */
    static void drawMinimap(){
        for ( int i = 0; i < mapSize; i++ ) {
        	for ( int j = 0; j < mapSize; j++ ) {
                switch (fogStateAt(i, j)) {
                case 0:
                	Game.minimap.setColor(0,0,0);
                	Game.minimap.fillRect(  j*2, i*2, 2, 2);
      	      	break;
                case 1:
                    if((tileFlags[i][j] & 3)==0)Game.minimap.setColor(60,60,60);
                    else if((tileFlags[i][j] & 3)==1)Game.minimap.setColor(128,128,128);
                    else Game.minimap.setColor(0,0,128);
                    Game.drawMinimapCell(i,j);
                	break;
                case 2:
                    if((tileFlags[i][j] & 3)==0)Game.minimap.setColor(100,100,100);
                    else if((tileFlags[i][j] & 3)==1)Game.minimap.setColor(160,160,160);
                    else Game.minimap.setColor(0,0,160);
                    Game.drawMinimapCell(i,j);
                	break;
                }
            }
        	flushScreen();
        }
     }
    static Random random = new Random(System.currentTimeMillis() );
    /**
     * The result takes the sign of nextInt, so it lies strictly between -i and i.
     */
    static int randomSigned( int i ) {
    	return random.nextInt() % i;
    }
    
    /**
     * Clearing the sign bit keeps the result in 0..i-1.
     */
    static int randomInt( int i ) {
    	return ( random.nextInt() & 0x7fffffff ) % i;
    }
    public void run() {
        try {
       	 loadResources();
        	Game.init();
   	       Game.loadSettings();
        	tickEnabled = true;
        	running=true;
        	
        	long sec = 0;
        	long secTime = System.currentTimeMillis();
        	try {
				while (running) {
	        	 	long frameStart = System.currentTimeMillis();
					long nextTime = frameStart + frameMillis;
	    	        if (tickEnabled){
	    	        	System.gc();
		        		try {
							processFrame();
						} catch (Exception e) {
							e.printStackTrace();
						}
		        		
	    	        }    					
	    	        long curTime;
	    	        // wait until the frame time has passed or the clock went backwards
	    	        do {
						Thread.sleep(1);
						Thread.yield();
						curTime = System.currentTimeMillis();
					} while (curTime >= frameStart && curTime <= nextTime);
		    		if(gameState==3){
		    			playTimeMillis += curTime - frameStart;
		    			// The countdown shrinks by the time that actually passed this frame.
		    			if(countdownMillis > 0) countdownMillis += frameStart - curTime;
		    			++sec;
		    			// Roughly every 10 seconds the counter is halved and its window start is
		    			// moved to 5 seconds ago, which keeps sec a rolling count.
		    			if(System.currentTimeMillis() - secTime > 10000){
		    				secTime = System.currentTimeMillis() - 5000;
		        			sec = sec>>1;
		    			}
	    			}
				}				
			} catch (Exception e) {
			}
	        } catch ( Exception ex ) {}
    }

    /**
     * logicLoopRunning stays true until running or logicActive is cleared and the loop exits.
     */
    static void logicLoop(){
    	logicLoopRunning = true;
    	while(running && logicActive){
    		if(gameActive && isPlayState(gameState)){
    			Game.updateInput();
    			Game.updateUnits();
    			Game.updateAi();
    		}
    		Thread.yield();
    		try {
    			Thread.sleep(Game.logicDelay);
    		} catch (Exception e) {}
    	}
    	logicLoopRunning = false;
    }

 /**
  * The layout is one byte for the count, then 4 bounds bytes per region, then each region's rows
  * of width bytes. Only the low byte of regionCount is written.
  */
 static void saveRegions(DataOutputStream output){
	 
	 try {
		output.write(regionCount);
		for(int i=0;i<regionCount;i++) output.write(regionBounds[i], 0, 4);
		for(int i=0;i<regionCount;i++){
			byte x = regionBounds[i][0];
			byte y = regionBounds[i][1];
			byte width = regionBounds[i][2];
			byte height = regionBounds[i][3];
			for(int ii = y;ii < y + height;ii++) 			output.write(regionData[i][ii-y], 0, width);
		}
	} catch (Exception e) {
	}
 
 }
	static void saveExtraData(DataOutputStream output){
	 }
 
/**
 * Selection stops as soon as addToSelection returns -1. Only units on screen are taken.
 */
static void selectUnitsOfType(int type){
    clearSelection();
    for (byte i =0; i < 50; i++ ){   
      if(unitInfo[0][8][i] > -1 && unitInfo[0][0][i] == type){
  	  		if(isOnScreen(unitData[0][0][i],unitData[0][1][i],unitSizes[unitInfo[0][0][i]]>>1)&&addToSelection(i)==-1)return ;
  		}
	  }
}

	static void selectMarkedUnits(){
	    clearSelection();
	    for (byte i =0; i < 50; i++ ){   
	      if(unitInfo[0][8][i] > -1){
	    	  if(isOnScreen(unitData[0][0][i],unitData[0][1][i],unitSizes[unitInfo[0][0][i]]>>1)){
	    		 if((unitData[0][11][i] & 1) !=0 && addToSelection(i)==-1){
	    			return ;
	    		 }
	    	  }
	  		}
		  }
	}
static void selectBuilding(int index,int player){
	clearSelection();
	if(player==0) selectedBuilding=index;
	else enemySelectedBuilding=index;
	buildingData[player][3][index]|=1;
}
static void selectGroup(int num){
   clearSelection();
   for (byte b =0; b < 12; b++ )   
	   if(groups[0][num][b] != -1 && addToSelection(groups[0][num][b])==-1) return ;
}
static void selectUnit(int cur,int player){
	if(player==0) selectSingle(cur);
	else{
		clearSelection();
		enemySelectedUnit=cur;
		unitData[player][11][cur]|=2;
	}
}
static int selectSingle(int num){
	clearSelection();
	return addToSelection(num);
	
}
/**
 * The cooldown is set before the roll, so a miss still starts it. There is a 2 in 5 chance of
 * playing sound 3 or 4.
 */
static void playRandomVoice(){
	if(voiceCooldown>0) return ;
	voiceCooldown=200;
	int i=randomInt(5);
	if(i>1) return ;
	playSoundSync(i==0?3:4);
}
static void playWarning(){
	playSoundSync(2);
}
static void playAttackAlert(){
	if(alertCooldown>0) return ;
	alertCooldown=600;
	playSoundSync(1);
}
static void playClickSound(){
	if(clickCooldown>0) return ;
	clickCooldown=20;
	playSoundSync(0);

}

static void revealBuildingSight(int num,int player){
	if(player != 0) return ;
	// Positions are shifted right by 5, so 32 position units make one tile. Example: 200 >> 5 = 6.
	// The row (index 1) is passed first.
	setVisibilityCircle(buildingData[player][1][num]>>5,buildingData[player][0][num]>>5,sightRanges[buildingInfo[player][0][num]][player]>>5,2);
}

  static void updateMapCell( int row, int col ) {
    if ( mapLayer == null )
      return;
    mapLayer.setCell( col, row, tileIndexAt( row, col ) );
  }

  /**
   * 88 and 68 are half of the 176-pixel width and the 136-pixel view height, so the point lands at
   * the centre of the view.
   */
  static void centerViewOn( int x, int y ) {
    viewX = x - 88;
    viewY = y - 68;
    cursorX = 88;
    cursorY = 68;
  }

  static void setCursor( int x, int y ) {
    cursorX = x;
    cursorY = y;
  }

  // two bits per tile
  static void setMarkBits( int y, int x, int num ) {
	int start = (y*mapSize+x)<<1;
	int b = start/8,s = start%8;
	int mask = 3 <<s;
	markBits[b] &=~mask;
	markBits[b] |= (mask&(num<<s));
  }

  static void showTip( String text ) {
    tipText = text;
    tipTimer = 40;
  }
  
	static void revealUnitSight(int num,int player){
		if(player != 0) return ;
		setVisibilityCircle(unitData[player][1][num]>>5,unitData[player][0][num]>>5,sightRanges[unitInfo[player][0][num]][player]>>5,2);
	}
	
	static void setBusy(boolean add){
		busyCount += add?1:-1;
		flushScreen();
	}
	
	public static final String CHARSET = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz!,.?<>:~$@/";

	  static void setTarget( int x ) {
	     targetId = x;
	  }
	  
	  static void setTargetTile( int y, int x ) {
	     targetRow = y;targetCol=x;
	  }
	  
	    /**
	     * Here the thresholds differ from refreshTerrainFlags: 65 maps to kind 2, and only values
	     * above 65 map to kind 3.
	     */
	    static void setRegionCell(int y,int x,int num){
	  int region = regionAt(y,x);
	  if(region ==-1) return ;
	  regionData[region][y-regionBounds[region][1]][x-regionBounds[region][0]]= (byte) num;
	  if(num > 65){
		  tileFlags[y][x] &= ~3;
			tileFlags[y][x] |= 3;
			updateMapCell(y, x);
		}else if(num <=65&&num>0){
			tileFlags[y][x] &= ~3;
			tileFlags[y][x] |= 2;
			updateMapCell(y, x);
		}else {
			tileFlags[y][x] &= ~3;
			tileFlags[y][x] |= 1;
			updateMapCell(y, x);
		}
	  region = -1;
	}
	    /**
	     * Keeps the low three bits and stores num in the bits above them. Because tileFlags is a
	     * byte, only num 0..31 survives.
	     */
	    static void setTileValue(int y,int x,int num){
	    	int mask = 0xfffffff8;
	    	tileFlags[y][x] &= ~mask;
	    	tileFlags[y][x] |= (num << 3) & mask;
	  }
  
 // two bits per tile
 static void setFogState(int y, int x, int num ) {
	int start = (y*mapSize+x)<<1;
	int b = start/8,s = start%8;
	byte num1 = (byte)(3 <<s);
	fogBits[b] &=~(num1);
	fogBits[b] |= (num1&(num<<s));
  }
	 /**
	  * Scans an 11x11 window centred on the tile and reveals a disc of radius 4 (distance squared
	  * at most 16).
	  */
	 static void revealArea(int y, int x ) {
		for(int i=0;i<11;i++){
			for(int j=0;j<11;j++){
				if((i-5)*(i-5)+(j-5)*(j-5)<=16){
					setVisibility(y-5+i,x-5+j,2);
				}
					
			}
		}
		  }
/**
 * Fog value n is 0, 1 or 2 and sets the minimap colour: black for 0, dark shades for 1, light
 * shades for 2, blue where the terrain kind is 2 or more. When n is 1, the tile keeps its current
 * state while watcherCount is above zero.
 */
static void setVisibility(int y, int x,int n){
	if(!isInMap(y, x))	return ;
	if(n==1){
		onTileRevealed(y,x);
		if(watcherCount(y,x)>0)
		return;
	}
	if(n==2){
		onTileVisible(y,x);
	}
	setFogState(y, x,n);
	if(n==0) {
		if (Game.minimap != null) {
            Game.minimap.setColor(0,0,0);
            Game.minimap.fillRect(  x*2, y*2, 2, 2);
        }
	}
	else {
		if(n==1){
	        if((tileFlags[y][x] & 3)==0){
	        	if(Game.minimap != null) Game.minimap.setColor(60,60,60);
	        }
	            else if((tileFlags[y][x] & 3)==1){
	            	if(Game.minimap != null) Game.minimap.setColor(128,128,128);
	            }
	            else {
	            	if(Game.minimap != null) Game.minimap.setColor(0,0,128);
	            }
	        }
	        else{
		        if((tileFlags[y][x] & 3)==0){
		        	if(Game.minimap != null) Game.minimap.setColor(100,100,100);
		        }
		            else if((tileFlags[y][x] & 3)==1){
		            	if(Game.minimap != null) Game.minimap.setColor(160,160,160);
		            }
		            else {
		            	if(Game.minimap != null) Game.minimap.setColor(0,0,160);
		            }
	        	
	        }
	        Game.drawMinimapCell(y,x);
	       
	    }
	if(	mapLayer !=  null){
		updateMapCell(y,x);
	}
}
/**
 * Only the tiles whose state changes are touched. Tiles inside the old circle (x,y) but outside
 * the new one (x1,y1) get ruin. Tiles inside the new circle but outside the old one get boundary.
 */
static void updateMovingSight(int x,int y,int x1,int y1,int r,int boundary,int ruin){
	int f,l;
	for(int iX=Math.max(0,Math.min(x,x1)-r);iX<=Math.min(mapSize,Math.max(x,x1)+r);iX++  ){
		for(int iY=Math.max(0,Math.min(y,y1)-r);iY<=Math.min(mapSize,Math.max(y,y1)+r);iY++  ){
			f=(iX-x)*(iX-x)+(iY-y)*(iY-y);
			l=(iX-x1)*(iX-x1)+(iY-y1)*(iY-y1);
			// The first coordinate is passed as the row, matching how revealUnitSight orders its
			// arguments.
			if (f <= r*r&& l >r*r)setVisibility(iX,iY,ruin);
			if (f > r*r&& l <=r*r)setVisibility(iX,iY,boundary);
		}
		
	}
}


/**
 * Covers the disc with distance squared at most r*r. The bounding box is clamped to 0..mapSize,
 * and setVisibility drops cells outside the map.
 */
static void setVisibilityCircle(int x,int y,int r,int n){
	int f;
	for(int iX=Math.max(0,x-r);iX<=Math.min(mapSize,x+r);iX++  ){
		for(int iY=Math.max(0,y-r);iY<=Math.min(mapSize,y+r);iY++  ){
			f=(iX-x)*(iX-x)+(iY-y)*(iY-y);
			if (f <= r*r )setVisibility(iX,iY,n);
		}
		
	}
}


}
