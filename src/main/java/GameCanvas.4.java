import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public class GameCanvas extends Canvas implements Runnable,PlayerListener 
{
	static Graphics graphics;

	public static final byte[] buffer;

	static short unitData[][][];

	public static int itemY[];

	public static final int GRID_SIZE = 10 ;

	static 	int mode;

	static int cursorX;
	static int cursorY;

 	static public final int NO_SELECTION = -2;

	public static final int CONST_13 = 13;

	public static final int MODE_NONE = 0;

	static int mapSize;

	public static final int CAP_LEVEL = 3;

	static int hitCount;

	static byte tileFlags[][];

	static int viewX;
	static int viewY;

	static byte packedBits[];

	public static final short attackRanges[];

	static Vector effectList;

	public static final byte[] labels;

	public static final int BAR_LEFT = 23;

	public static final int BUTTON_SMALL = 5;

	public static final int MAP_PX = 156;

	static 	int animTimer;

	final static public short prices[];

	static int budget[];

	public static final int GRID_SIZE2 = 8;

	public static final int MODE_IDLE = 0;

	static int pendingTargetIdx;

	static byte slots[];

	static public	final  byte unitSizes[];

	static int distanceTable[][];

	static short unitStats[][][];

	static int menuSelect;

	static int selectedUnit;

	static byte cityData[][][];

	static boolean enabled;
	static boolean changed;

	static byte altTileData[][][];

	static int bitOffset;
	static byte bitBuffer[];
	static int byteIndex;

	static int hudY;

	static int scores[];

	public static final String ALPHABET = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz!,.?<>:~$@/";

	static int params[];

	static public final int ANGLES[];

	int previousStatus;

	static int arrowCount;
	static int countdown;

	static int loadedGroup[];

	static int grid[][];

	static String textLines[];

	static int levelId;

	static int cursorCell;

	static int entryCount;

	static int actionPoints;

	public static final String VERSION = "v600" ;

	public static final int TILE_HALF = 16;

    static Random random = new Random(System.currentTimeMillis());

	static byte entryData[][][];
	static byte entryBounds[][];

	static int bubbleHead;

	static int animFrames[];
	static int bubbleX[];
	static int bubbleY[];

	public static final int MAX_ANIM = 10;

	static int frameCounter;

	static void drawUnitPanel(){
		clearScreen();
		setCameraOffset(0,0);
		graphics.setColor(0,100,0);
		Image image = getImage(31+(menuSelect-MODE_NONE));
		int iconSpriteId = 3 + (menuSelect-MODE_NONE);
		int labelIndex = 7 + (menuSelect-MODE_NONE);
		selectedUnit = 3+ menuSelect;
		drawCityStats(3,3,MODE_NONE);
		int imgSize = image.getHeight();
		int iconFrameX = imgSize;
		short cost = prices[selectedUnit];
		int canAfford = cost <= budget[MODE_NONE] ? 1 : 0;
		drawCardTitle(88, 42, labelIndex, 1, MODE_NONE);
		flagForward(MODE_NONE,88,61 + imgSize/2,iconSpriteId,MODE_NONE);
		if (canAfford != 0) 
			graphics.setColor(0,100,0);
		else 
			graphics.setColor(200,MODE_NONE,MODE_NONE);
		// The shift binds after the subtraction, so this centres the box on the 176-pixel width. A
		// 40-pixel icon starts at x 68.
		graphics.drawRect(176 - iconFrameX >> 1, 61, iconFrameX, imgSize);
		// A red cross marks a unit the first budget cannot pay for.
		if (canAfford == 0)
		{
			graphics.drawLine(176 - iconFrameX >> 1, 61, (176 - iconFrameX >> 1) + iconFrameX, 61 + imgSize);
			graphics.drawLine((176 - iconFrameX >> 1) + iconFrameX, 61, 176 - iconFrameX >> 1, 61 + imgSize);
		}
		drawGoldLabel(88,61 + imgSize + 5,cost,1);
		drawPopulationLabel(88,79 + imgSize + 5,labels[selectedUnit],1);
	}
	
    static void drawHeader(){
		setCameraOffset(0,0);
		drawCenteredText(88,10,GameData.commandLabels[MODE_NONE+52],1,MODE_NONE);
		clearScene();
     }
	 static void flushBits(){
		 if (bitOffset != MODE_NONE) 
		 {
		 	// Moves a partly filled last byte's bits up to the high end, so the byte reads the
		 	// same as a full one. With bitOffset 3 it shifts left by 5. A byte that is exactly
		 	// full (offset 0) is left alone.
		 	bitBuffer[byteIndex] <<=  (8 - bitOffset);
		 }
	 }
	/**
	 * Spawns a new bubble at a random angle around the point (88, 102).
	 * The distance is 50, or a random value below 50 when bubbleHead is odd.
	 */
	 static void spawnAtRandom(){
		  int spawnRange = 50;
		  if((bubbleHead & 0x1) != 0)
		     spawnRange = randomIndex(50);
		  int angle = randomIndex(256);
		  // The product is shifted right 16 bits, so the angle functions are scaled by 65536. The
		  // angle runs from 0 to 255.
		  int x = 88 + ((spawnRange) * getOffset(angle) >> 16);
		  int y = 102 + ((spawnRange) * sine(angle) >> 16);
	  	 addBubble(x, y);
	 }
	
	 /** @param val 0 or 1 */
	 static void animateParity(int val){
		// Only slots of the given parity are drawn, so each half can be drawn in a different pass.
		// A slot's counter runs 0 to 7, so each image shows for two calls, and -1 marks the slot
		// as idle.
		for(int i=0; i<8; ++i){
			if((i&0x1)==val&&animFrames[i]>=0){
				drawAnimFrame(bubbleX[i],bubbleY[i],animFrames[i]/2);
				animFrames[i]++;
				if(animFrames[i]>=8)
	      		   animFrames[i]=-1;				 
			}
		}
	 }
	 /**
	 * Draws a highlight disc with a lighter inner disc.
	 * @param centerX  screen x of the highlight center
	 * @param centerY  screen y of the highlight center
	 * @param frame    animation frame (0-based), larger = bigger
	 */
	static void drawHighlight(int centerX, int centerY, int frame){
		// Frame 0 gives an outer radius of 4. The inner disc has half that radius.
		int highlightSize = (1+frame)*4;
		graphics.setColor(0xF0F000);
		graphics.fillArc(centerX-highlightSize, centerY-highlightSize, highlightSize*2, highlightSize*2, 0, 360);
		graphics.setColor(0xF0F0F0);
		graphics.fillArc(centerX-highlightSize/2, centerY-highlightSize/2, highlightSize, highlightSize, 0, 360);
	}
	
     static void drawAnimFrame(int x, int y, int frame){
		int group = MODE_NONE;
		int frameIndex = frame;
		if( frameIndex > 7) return ;
		// Frames are 40x40 cells along row 0 of image 27, drawn centred on (x, y).
		drawRegion(graphics, getImage(27),x-20,  y-20,frameIndex*40,group*40,40 , 40);
	}
     static void resetSlots(){
		for(int i=0; i < 8; ++i){
			 animFrames[i]=-1;
		}
		arrowCount =  0;
		countdown = 8;
	 }
	 /**
	 * Finds the type-3 entry of the given side nearest to the given unit,
	 * counting only entries whose value 4 is set or whose value 3 is at least 127.
	 * @param partnerIdx  index of the unit to measure from
	 * @param npcType     side (0 or 1)
	 * @return index of the nearest entry, or -1 if none found
	 */
	static int findNearestUnit(int partnerIdx, int npcType){
		byte result=-1;
		long minDist = Long.MAX_VALUE;
		for(byte i=0; i < 50; ++i){
			if(cityData[npcType][8][i]!=-1&&
			cityData[npcType][0][i]==3&&
			(cityData[npcType][4][i]!=0||cityData[npcType][3][i]>=127)){
				// Squared distance is enough to compare, so no square root is taken. On a tie the
				// lower index is kept.
				long dist = (unitData[npcType][0][i]-unitStats[npcType][0][partnerIdx])*(unitData[npcType][0][i]-unitStats[npcType][0][partnerIdx])
					+(unitData[npcType][1][i]-unitStats[npcType][1][partnerIdx])*(unitData[npcType][1][i]-unitStats[npcType][1][partnerIdx]);
				if(dist<minDist){
					result=i;
					minDist=dist;
				}
			}
		}
		return result;
	}
	 
	 /**
	 * Finds the tile with terrain value above 1 closest to the nearest type-3 entry,
	 * the distance weighted by the cell cost for the side.
	 * Returns -1 if there is no such entry, and the unit's own tile if no tile qualifies.
	 */    
	static short findBestTile(byte npcIdx, byte npcType){
		 // Positions are pixels and a tile is 32 pixels, so >> 5 gives the tile. If no tile
		 // qualifies, this own tile is what gets packed and returned.
		 char y = (char) (unitStats[npcType][1][npcIdx]>>5), x = (char) (unitStats[npcType][0][npcIdx]>>5);
		 long min = Long.MAX_VALUE;
		 int nearestCitizen = findNearestUnit(npcIdx, npcType);
		 if(nearestCitizen==-1){return -1;}
		 for(char yt = 0; yt < mapSize; ++yt){
		 	for(char xt =0; xt < mapSize; ++xt){
				if(hasSpace(yt,xt)){
					long dist = ((xt<<5)-(unitData[npcType][0][nearestCitizen]))*((xt<<5)-(unitData[npcType][0][nearestCitizen]))+((yt<<5)-(unitData[npcType][1][nearestCitizen]))*((yt<<5)-(unitData[npcType][1][nearestCitizen]));
					// cellData covers 8x8 tile blocks. Side 0 weights by field 1 and side 1 by
					// field 6, so a block value of 2 triples the distance.
					dist = npcType==0?dist*(1+GameData.cellData[xt/8][yt/8][1]):dist*(1+GameData.cellData[xt/8][yt/8][6]);
					// Only tiles whose low two flag bits are 2 or 3 count. Those are the values
					// carvePatch writes inside a patch.
					int safety = tileFlags[yt][xt]&0x3;
					if(safety>1 && dist<min){
						y = yt;
						x = xt;
						min = dist;
					}
				}
			}
		}
		return GameData.packShort(y,x);
	 }
	 
	 static byte findNearestEnemy(byte npcIdx, byte npcType){
		  int nearest = -1;
	 	  short min = Short.MAX_VALUE;
	 	  for(byte i =0; i < 50; ++i){
			// The range test compares squared distance with the squared distanceTable entry. Among
			// enemies in range, the one with the lowest value 2 is picked, not the closest one.
			if(cityData[(byte) (1 - npcType)][8][i]>-1&&(unitData[(byte) (1 - npcType)][0][i] - (unitStats[npcType][0][npcIdx]))*(unitData[(byte) (1 - npcType)][0][i] - (unitStats[npcType][0][npcIdx])) +
			(unitData[(byte) (1 - npcType)][1][i] - (unitStats[npcType][1][npcIdx]))*(unitData[(byte) (1 - npcType)][1][i]-(unitStats[npcType][1][npcIdx])) <
 			distanceTable[altTileData[npcType][0][npcIdx]][npcType]*distanceTable[altTileData[npcType][0][npcIdx]][npcType]&&
 			unitData[(byte) (1 - npcType)][2][i] < min){
				nearest = i;
				min = unitData[(byte) (1 - npcType)][2][i];
			}
		  }
		  return (byte)nearest;
	 }
	 static byte findNearestKind(byte npcIdx, byte npcType){
	 	int nearest = -1;
		short min = Short.MAX_VALUE;
		for(byte i =0; i < 50; ++i){
			if(cityData[(byte) (1 - npcType)][8][i]>-1&&(unitData[(byte) (1 - npcType)][0][i]-(unitStats[npcType][0][npcIdx]))*(unitData[(byte) (1 - npcType)][0][i]-(unitStats[npcType][0][npcIdx])) +
			  (unitData[(byte) (1 - npcType)][1][i]-(unitStats[npcType][1][npcIdx]))*( unitData[(byte) (1 - npcType)][1][i]-(unitStats[npcType][1][npcIdx]) ) <
			  distanceTable[altTileData[npcType][0][npcIdx]][npcType]*distanceTable[altTileData[npcType][0][npcIdx]][npcType]&&
			  (cityData[(byte) (1 - npcType)][0][i]==6&&unitData[(byte) (1 - npcType)][2][i]<min)){
			 	nearest = i;
				min = unitData[(byte) (1 - npcType)][2][i];
			}
		}
		return (byte)nearest;
	 }
	 /** Picks the weakest enemy in range, preferring units whose type is not 0. */
	 static byte findTargetUnit(byte npcIdx, byte npcType){
	 	byte nearCiv=-1,nearest=-1;
		short min2=Short.MAX_VALUE,min=Short.MAX_VALUE;
		for(byte i =0; i < 50; ++i){
			if(altTileData[(byte) (1 - npcType)][8][i]>-1&&((unitStats[(byte) (1 - npcType)][11][i]&(0x1))!=0) &&
			((unitStats[(byte) (1 - npcType)][0][i]-(unitStats[npcType][0][npcIdx]))*(unitStats[(byte) (1 - npcType)][0][i]-(unitStats[npcType][0][npcIdx]))+
			(unitStats[(byte) (1 - npcType)][1][i]-(unitStats[npcType][1][npcIdx]))*(unitStats[(byte) (1 - npcType)][1][i]-unitStats[npcType][1][npcIdx])<
			distanceTable[altTileData[npcType][0][npcIdx]][npcType]*distanceTable[altTileData[npcType][0][npcIdx]][npcType])){
				if(altTileData[(byte) (1 - npcType)][0][i]!=MODE_NONE){
					if(unitStats[(byte) (1 - npcType)][2][i] < min2){
						nearest = i;
						min2 = unitStats[(byte) (1 - npcType)][2][i];
					}
				}
				else{
				 if(unitStats[(byte) (1 - npcType)][2][i] < min){
					nearCiv = i;
					min = unitStats[(byte) (1 - npcType)][2][i];
				 }	
				}
			}
		}
		// An in-range target whose type is not 0 wins even if a type-0 target has a lower value 2.
		if(nearest!=-1)
			return nearest;
		return nearCiv;
	 }
	 static byte findNearestOpponent(byte npcIdx, byte npcType){
	 	int nearest = -1;
		short min = Short.MAX_VALUE;
		for(byte i =0; i < 50; ++i){
			if(altTileData[(byte) (1 - npcType)][8][i]>-1&&((unitStats[(byte) (1 - npcType)][11][i]&(0x1))!=0)){
			 	if((unitStats[(byte) (1 - npcType)][0][i]-(unitData[npcType][0][npcIdx]))*(unitStats[(byte) (1 - npcType)][0][i]-(unitData[npcType][0][npcIdx]))+
				(unitStats[(byte) (1 - npcType)][1][i]-(unitData[npcType][1][npcIdx]))*(unitStats[(byte) (1 - npcType)][1][i]-(unitData[npcType][1][npcIdx]))<
				distanceTable[cityData[npcType][0][npcIdx]][npcType]*distanceTable[cityData[npcType][0][npcIdx]][npcType]&&
				unitStats[(byte) (1 - npcType)][2][i] < min){
			 		nearest = i;
					min = unitStats[(byte) (1 - npcType)][2][i];
				}
			}
		}
		return (byte)nearest;
	 }
	 
	/**
	 * Handles a tap on an own unit or building under the cursor,
	 * on an enemy unit, or on empty ground.
	 */
    static void handleTap(){
		// Checked in order: own sprite, own unit, enemy sprite, then ground. The first hit
		// returns.
		short worldX = (short) (cursorX+viewX), worldY = (short) (cursorY+viewY);
		int i = findSpriteAt(worldX,worldY,0);
		System.out.println("i ="+i);
		if(i>-1){			
			if(altTileData[0][0][i]==0)
			changeState(5);
			else
			isUnitActive(altTileData[0][0][i]);
			return;		
		}
		i = findUnitAt(worldX,worldY,0);
		if(i>-1){
			// Units below 127 in value 3, or with value 4 set, ignore the tap.
			if(cityData[0][3][i]<127){
				return;
			}
			else{
				if(cityData[0][4][i]!=0)return;
				 resetFlags();
				 resetCellFlags();
				// Type 3 opens state 6, and each higher type opens the next state.
				changeState(6+cityData[0][0][i]-3);
				return;
			}
		}
		i = findSpriteAt(worldX,worldY,1);
		if (i!=-1) {
			 applyToSlots(4,(byte)i,worldX,worldY,-1,-1);
		} 
		else
		 applyToSlots(3,-1,worldX,worldY,-1,-1);
	 }
    static void handleSelection(){
		short point_x = (short) (cursorX+viewX), point_y =(short)( cursorY+viewY);
			if(mode ==  5 ){
				byte unitType = (byte)selectedUnit;
				int row = (cursorY+viewY)>>5;
				int col = (cursorX+viewX)>>5;
				byte size = buffer[unitType];
				if(canPlaceBlock(row,col,size,size))
					updateArmy(8,slots[MODE_NONE],MODE_NONE,unitType,(short)((((point_x)>>5)<<5)+(size<<4)),(short)((((point_y)>>5)<<5)+(size<<4)),-1,-1);
				mode =  MODE_NONE;
				return;
			}
		// Side 0 is checked before side 1, and sprites before units, so an own entry under the
		// cursor takes priority.
		for(int i = 0 ;i < 2; ++i){	
			int u = findSpriteAt(point_x,point_y,i); 
			if( u > -1 ){
				if(i==0){
					if((unitStats[i][11][u]&2)!=0){						
						handleTap();
						return;
					}
					if(unitStats[i][2][u] < attackRanges[altTileData[i][0][u]] && hasPendingAttack()){
						applyToSlots(11,u,-1,-1,-1,-1);
					}
					else{
 						setSelection(u,i);
					}
				} 
				else{
					if(actionPoints>0){						
						applyToSlots(4,u,-1,-1,-1,-1);
					}
					else{
						clearAllOwners();
						setSelection(u,1);
					}
				}
				return;
			}
			u=findUnitAt(point_x,point_y,i);
			if(u>-1){
				if(i==0){		
					if((unitData[i][3][u]&1)!=0){		
						handleTap();
						return;
					}
					if(cityData[i][3][u]<127 && cityData[i][4][u]==0){
						applyToSlots(9,u,-1,-1,-1,-1);
					}
					else if(unitData[i][2][u] < attackRanges[cityData[i][0][u]] && hasPendingAttack()){
						applyToSlots(10,u,-1,-1,-1,-1);
					}
					else
						selectUnit(u,i);					
				}
				else{
					if(actionPoints>0){						
						applyToSlots(5,u,-1,-1,-1,-1);
					}
					else{
						clearAllOwners();
						selectUnit(u,1);
					}
				}
				return;
			}
		}
		int row = point_y>>5;
		int col = point_x>>5;
		if(inBounds(row,col)){
			 if(getLayerValue(row,col)>0&&actionPoints>0)
				applyToSlots(7,-1,point_x,point_y,-1,-1);		
			 else{
			 	if(actionPoints>0)
				applyToSlots(2,-1,point_x,point_y,-1,-1);
				else{
					clearAllOwners();
					// With no action points left, the tapped tile is only remembered, packed as
					// row then column.
					pendingTargetIdx = GameData.packShort(row,col);
				}
			 }
		}
	}
		
	static int computeAttack(int from1, int from2, int to1, int to2, int offset, int screenPos, int angleMultiplier){
		return moveTowardTarget(from1,from2,to1,to2,offset,screenPos,angleMultiplier,true); 
		
	}
	
	static void clearTargets(int targetHandle, int side){
		for(int i=0;i<2;++i){
			for(int j=0;j<50;++j){
				if(altTileData[i][8][j]!=-1){
					if(altTileData[i][6][j]==targetHandle){
						switch(altTileData[i][5][j]){
							case 5:
								if(i!=side){							
									// Setting bit 4 and then toggling it always leaves that bit
									// cleared, whatever it was before.
									unitStats[i][11][j] |= 4; 
									unitStats[i][11][j] ^=4;
									// Restores the state kept in value 4. A previous state of 5
									// falls back to 3, with the target point (values 3, 4) reset
									// to the current position (values 0, 1) so it does not walk on
									// toward the old target.
									switch(altTileData[i][4][j]){
										case 5:
											altTileData[i][5][j] = 3;
											unitStats[i][3][j]=unitStats[i][0][j];
											unitStats[i][4][j]=unitStats[i][1][j];
											break;
										case 6:
											altTileData[i][5][j] = 3;
											break;
										default:
											altTileData[i][5][j] = altTileData[i][4][j];
									}
									unitStats[i][7][j] = -1; 
									unitStats[i][8][j] = -1;

								}
								break;
								
							case 9:				
							case 10:
								if(i!=side)break;
								altTileData[i][5][j] = 0;
								altTileData[i][6][j] = -1;
								break;
						}					
					}
				}
			}
		}
	 }
	 static void releaseImages(int[] indices){
		for( int i = 0 ; i < indices.length; ++i){
			// Clearing the references lets the images be collected by the gc call below.
			GameData.iconImages[indices[i]] = null;
		}
		loadedGroup = null;
		System.gc();
	}


	static void resetLinks(int targetHandle, int side){
		for(int i=0;i<2;++i){
			for(int j=0;j<50;++j){
				if(altTileData[i][8][j]!=-1){
					if(altTileData[i][6][j]==targetHandle){
						switch(altTileData[i][5][j]){
							case 11:
								if(i!=side)break;
								altTileData[i][5][j] = 0;
								altTileData[i][6][j] = -1;
								break;							
							case 4:
								if(i!=side){
									unitStats[i][11][j] |= 4; 
									unitStats[i][11][j] ^=4;
									switch(altTileData[i][4][j]){
										case 4:
											altTileData[i][5][j] = 3;
											unitStats[i][3][j]=unitStats[i][0][j];
											unitStats[i][4][j]=unitStats[i][1][j];
											break;
										case 6:
											altTileData[i][5][j] = 3;
											break;
										default:
											altTileData[i][5][j] = altTileData[i][4][j];
									}
									unitStats[i][7][j] = -1;
									unitStats[i][8][j] = -1;
								}								
								break;
								
						}					
					}
				}
			}
			for(int j=0; j<50; ++j)
			{
				if(cityData[i][8][j]!=-1){
					if(cityData[i][9][j]==targetHandle){ 
						// Set-then-toggle always clears bit 2 on cities linked to the removed
						// handle.
						unitData[i][3][j] |=2;
						unitData[i][3][j] ^=2;
					}
				}
			}
		}
	}

	static void handleSpecial(int npcIdx, int kindT){
		 // Only type-0 entries are handled. State 7, and state 2 with a saved state of 7, give
		 // back the tile they held.
		 if(altTileData[kindT][0][npcIdx]!=MODE_NONE)return;
		 if(altTileData[kindT][5][npcIdx]==7) 
				decreaseCount((byte)(unitStats[kindT][4][npcIdx]>>5), (byte)(unitStats[kindT][3][npcIdx]>>5));
		 if(altTileData[kindT][5][npcIdx]==2 && altTileData[kindT][4][npcIdx]==7) 
				decreaseCount((byte)(unitStats[kindT][6][npcIdx]>>5), (byte)(unitStats[kindT][5][npcIdx]>>5));	
	}
	 static void initLevel(){
		adjustCount(true);	
		// The clock is truncated to int and kept as the seed.
		cursorCell = (int) System.currentTimeMillis() ;
		generateMap(cursorCell);
		placePatches();	
		rebuildAll();
		adjustCount(false);
	}
    static void generateMap(int seed){
		// Reseeding makes the carved layout, and the patches drawn later from the same generator,
		// repeat for the same seed.
		random.setSeed(seed);
		// A counter of 0 gives a 40x40 map, and each step adds 8 tiles per side.
		mapSize = 32+ (GameData.counters[0]+1)*8;
		int places = GRID_SIZE2 + 20;	 	
		// The old array is dropped and collected before the new one is allocated, so both are
		// never held at once.
		tileFlags=null;
		System.gc();
		tileFlags = new byte[mapSize][mapSize];
		int min = Short.MIN_VALUE;
		int max = Short.MAX_VALUE;
	 	refreshTileFlags();
		 for( int i=0; i < places;++i){
			 int x = (Math.abs(random.nextInt()))%mapSize;
			 int y = (Math.abs(random.nextInt()))%mapSize;			
			// Carves 28 circles, each with a radius of 5 to 9 tiles.
			carveCircle( x,y, 5+(Math.abs(random.nextInt()))%5);
		}	 	 
	}	
	static void placePatches(){
		resetTerrain();
		entryCount = 20;
		entryData = new byte[entryCount][][];
		entryBounds = new byte[entryCount][4];
		for(int i=0; i < entryCount; ++i){	
			int x = (Math.abs(random.nextInt()))%mapSize;
			int y = (Math.abs(random.nextInt()))%mapSize;
			// Half-widths of 1 or 2 give patches of 3x3 to 5x5.
			int xr = 1+(Math.abs(random.nextInt()))%2;
			int yr = 1+(Math.abs(random.nextInt()))%2;
			int r = xr>yr?xr+1:yr+1;
			entryData[i] = new byte[xr*2+1][yr*2+1];
			// Bounds hold top row, left column, height and width, in that order.
			entryBounds[i][0] = (byte)(y-yr);
			entryBounds[i][1] = (byte)(x-xr);
			entryBounds[i][2] = (byte)(yr*2+1);
			entryBounds[i][3] = (byte)(xr*2+1);
			carvePatch(entryData[i],yr,xr,entryBounds[i][0],entryBounds[i][1]);
		}
	}
	static void carvePatch( byte[][]patch, int yr, int xr, int x, int y){
		int xc = xr;
		int yc = yr;
		for(int i = xc-xr;i<=xc+xr;++i){
			for(int j = yc-yr;j<=yc+yr;++j){
				// This is the ellipse test with both sides multiplied out, so no division is
				// needed. Corner cells that fail it get flag value 1.
				if((i-xc)*(i-xc)*yr*yr+(j-yc)*(j-yc)*xr*xr<=yr*yr*xr*xr){
					// Values run from 3 to 126. Below 65 sets flag value 2, otherwise 3. A cell is
					// still stored in the patch when its tile is off the map.
					byte cell = (byte) (3+(Math.abs(random.nextInt()))%124);
					if(cell<65){
						if(inBounds(x+j,y+i)){
							tileFlags[y+i][x+j]&=~3;
							tileFlags[y+i][x+j]|=2;
							updateCellTile(y+i,x+j); 
						}
					}
					else{
						if(inBounds(x+j,y+i)){
				 			tileFlags[y+i][x+j]&=~3;
							tileFlags[y+i][x+j]|=3;
							updateCellTile(y+i,x+j);
						} 
					} 
					patch[i][j] = cell;
				}
				else{
					if(inBounds(x+j,y+i)){
						tileFlags[y+i][x+j]&=~3;
						tileFlags[y+i][x+j]|=1;
						updateCellTile(y+i,x+j);
					}
				}
			}
		}
	}
	static void carveCircle( int x, int y, int r){
	 for(int i=x-r; i <=x+r; ++i){
		 for(int j = y-r; j <=y+r; ++j ){
			  if(inBounds(i,j)&&(x-i)*(x-i)+(y-j)*(y-j)<=r*r){
				tileFlags[i][j]&=~3;
				tileFlags[i][j]|= 0x1;				
				updateCellTile( i,j);
				
			}
		 }
	 }
	}
	static int findUnitAt(int x, int y, int areaType){
		for(int i=0; i < 50; ++i){
			// Hit box is a square with a half side of unitSizes >> 1 pixels. The first live match
			// is returned.
			if(cityData[areaType][8][i]!=-1&&(Math.abs((unitData[areaType][0][i]-x))
			<=((unitSizes[cityData[areaType][0][i]])>>1) && 
			Math.abs((unitData[areaType][1][i]-y))<=((unitSizes[cityData[areaType][0][i]])>>1) )){
				return i;
			}
		}
		return -1;
	}
     static Image getImage(int iconId){
 		 return GameData.iconImages[iconId];
 		 
 	 } 
 	 
 	 static int findFreeCitySlot(int ownerType){
 		 for(int i = 0; i<50; ++i){
 			 if(cityData[ownerType][8][i]==-1) return i;
 		 }
 		 return -1;
 	 }
 	 
	 static int findFreeAltSlot(int areaType)
	 {
		 for(int i = 0 ; i<50; ++i){
			 if(altTileData[areaType][8][i]==-1)
				return i;
		 }
		 return -1;
	 }
 	 /** Returns the index of the first free slot, or -1 if all 12 are taken. */
	static int findFreeSlot()
	{	
		for (byte i = MODE_NONE; i < 12; i++) 
		{
			if (slots[i] == -1)
			return (int) i;
		}

		return -1;
	}
	/**
	 * Reads the 2-bit terrain type at logical grid cell (row, col).
	 *
	 * The bitmap packs two bits per cell, four cells per byte.
	 * Cell linear index = row * mapSize + col
	 *   bitIdx  = index * 2
	 *   byteIdx = bitIdx / 8
	 *   bitPos  = bitIdx % 8
	 *   result  = (packedBits[byteIdx] >> bitPos) & 3
	 */
	static int getPackedCell(int row, int col)
	{
	    /* Bounds check */
	    if (!inBounds(row, col)) return 0;

	    // Two bits per cell, four cells per byte. Example with mapSize 40, row 1, col 3: index 43,
	    // bitIdx 86, byteIdx 10, bitPos 6. The signed byte sign-extends when shifted, but the & 3
	    // keeps only the cell's two bits.
	    int bitIdx   = ((row * mapSize + col) << 1);
	    int byteIdx  = bitIdx / 8;
	    int bitPos   = bitIdx % 8;

	    return (packedBits[byteIdx] >> bitPos) & 3;
	}
  }
