import java.util.Vector;

public class AppCanvas {
	static char[][] charTable;

	static byte damageIndex;
	static Vector values;
	static StageScript[] blocks;
	static String[] buildMessages;

	static String statusText;
	static String[] menuLabels; 
	static byte blockCount;
	static int countdown;
	static String requestUrl;

	static void reset(){
	    // Drops the stage scripts and their count so they can be collected; System.gc is only a
	    // request to the VM.
	    blocks = null;
	    blockCount = 0;
	    System.gc();
	}
    // Advances one unit of the given side by one tick according to its current mode
    static void updateUnit(byte tileIndex, byte unitType) {
    	// Units whose column 11 lacks bit 1 are skipped entirely. The low byte of column 11 holds
    	// flag bits, which is why mode 11 keeps its progress counter in the high byte.
    	if((GameCanvas.unitStats[unitType][11][tileIndex] & 1)==0)  		
    		return ;
		// The pending offset is copied before it is cleared below. The stuck checks in several
		// modes reuse dx and dy to back the unit off.
		short dx = GameCanvas.unitStats[unitType][9][tileIndex];
		short dy = GameCanvas.unitStats[unitType][10][tileIndex];
    	short oldScreenX = GameCanvas.unitStats[unitType][0][tileIndex];
    	short oldScreenY = GameCanvas.unitStats[unitType][1][tileIndex];
    	// Only a positive offset on either axis is applied. It is applied once and zeroed so it
    	// cannot repeat on the next tick.
    	if(dx>0 || dy>0){
    	    GameCanvas.moveUnit(tileIndex,unitType,GameCanvas.unitStats[unitType][0][tileIndex]+dx,GameCanvas.unitStats[unitType][1][tileIndex]+dy,
    	    	(short) GameCanvas.attackValues[GameCanvas.altTileData[unitType][0][tileIndex]][unitType],0);
    	    GameCanvas.unitStats[unitType][9][tileIndex] = 0;
    	    GameCanvas.unitStats[unitType][10][tileIndex] = 0;
    	}
    	// An attack already in progress (bit 4) runs before the mode logic, so a mode change this
    	// tick does not skip it.
    	if((GameCanvas.unitStats[unitType][11][tileIndex] & 4) != 0) {
    		updateAttack(tileIndex,unitType);
    	}
	 	// now move unit according to it's mode
        switch(GameCanvas.altTileData[unitType][5][tileIndex]){
            case 0:
                if(unitType == 1 && GameCanvas.altTileData[unitType][0][tileIndex] == 0){
                    if(GameCanvas.shortGrid[1][3] > 0){
                      // findBestTile packs y in the high byte and x in the low byte. The arguments
                      // unpack them and scale cells by 32, e.g. 0x0305 gives x 5*32=160 and y
                      // 3*32=96.
                      short closestPoinot = GameCanvas.findBestTile(tileIndex,unitType);
                      GameCanvas.updateArmy(7,tileIndex,unitType,-1,
                            (byte)(closestPoinot^(closestPoinot >> 8)<<8) << 5, 
                            (byte)(closestPoinot >> 8) << 5, -1, -1);
                    }
                }
                break;
            case 1:
				if(GameCanvas.altTileData[unitType][0][tileIndex] == 0)	return;
                // The search order sets the priority: findNearestTarget and findNearestEnemy lead
                // to mode 5, findTargetUnit to mode 4. With nothing found the unit stays in mode
                // 1.
                byte closestEnemy = GameCanvas.findNearestTarget(tileIndex,unitType);
                if (closestEnemy!=-1) {
                    GameCanvas.altTileData[unitType][5][tileIndex] = 5;
                    GameCanvas.altTileData[unitType][6][tileIndex] = closestEnemy;
                    break;
                }
                closestEnemy = GameCanvas.findTargetUnit(tileIndex,unitType);
				if (closestEnemy != -1) {
					GameCanvas.altTileData[unitType][5][tileIndex] = 4;
					GameCanvas.altTileData[unitType][6][tileIndex] = closestEnemy;					
                                        break;
				}
				closestEnemy = GameCanvas.findNearestEnemy(tileIndex,unitType);
				if (closestEnemy!=-1) {
					GameCanvas.altTileData[unitType][5][tileIndex] = 5;
					GameCanvas.altTileData[unitType][6][tileIndex] = closestEnemy;
                                        break;
				}
				return;
			case 3:
			{
				if(GameCanvas.altTileData[unitType][0][tileIndex] == 0)	return;
				// Same search order as mode 1. Returning or breaking has the same effect here,
				// since nothing follows the switch.
				byte nearTarget = GameCanvas.findNearestTarget(tileIndex,unitType);
				if (nearTarget != -1) {
					GameCanvas.altTileData[unitType][5][tileIndex] = 5;
					GameCanvas.altTileData[unitType][6][tileIndex] = nearTarget;
					return;
				}
				nearTarget = GameCanvas.findTargetUnit(tileIndex,unitType);
				if (nearTarget != -1) {
					GameCanvas.altTileData[unitType][5][tileIndex] = 4;
					GameCanvas.altTileData[unitType][6][tileIndex] = nearTarget;
					return;
				}
				nearTarget = GameCanvas.findNearestEnemy(tileIndex,unitType);
				if (nearTarget != -1) {
					GameCanvas.altTileData[unitType][5][tileIndex] = 5;
					GameCanvas.altTileData[unitType][6][tileIndex] = nearTarget;
					return;
				}
				// A true result from moveUnit is treated as reaching the destination in columns 3
				// and 4.
				if(GameCanvas.moveUnit(tileIndex,unitType,GameCanvas.unitStats[unitType][3][tileIndex],GameCanvas.unitStats[unitType][4][tileIndex],
					(short) GameCanvas.attackValues[GameCanvas.altTileData[unitType][0][tileIndex]][unitType],GameCanvas.unitSizes[GameCanvas.altTileData[unitType][0][tileIndex]])) {
					// With column 4 equal to 6, the unit shuttles between columns 3/4 and the
					// stored point in columns 5/6. Otherwise it falls back to searching in mode 1.
					if(GameCanvas.altTileData[unitType][4][tileIndex] == 6){
						// swap the current destination with the stored one
						short storedX = GameCanvas.unitStats[unitType][5][tileIndex];
						short storedY = GameCanvas.unitStats[unitType][6][tileIndex];
						GameCanvas.unitStats[unitType][5][tileIndex] = GameCanvas.unitStats[unitType][3][tileIndex];
						GameCanvas.unitStats[unitType][6][tileIndex] = GameCanvas.unitStats[unitType][4][tileIndex];
						GameCanvas.unitStats[unitType][3][tileIndex] = storedX;
						GameCanvas.unitStats[unitType][4][tileIndex] = storedY;
					}else{
						GameCanvas.altTileData[unitType][5][tileIndex] = 1;
						GameCanvas.altTileData[unitType][4][tileIndex] = 1;
					}
					return;
				}
				// If the move left the unit exactly where it was at the start of the tick, it is
				// pushed back by the offset read at the top. With no offset, this aims at its own
				// position.
				if(GameCanvas.unitStats[unitType][0][tileIndex] == oldScreenX && GameCanvas.unitStats[unitType][1][tileIndex] == oldScreenY) {
					GameCanvas.moveUnit(tileIndex,unitType,GameCanvas.unitStats[unitType][0][tileIndex]-dx,GameCanvas.unitStats[unitType][1][tileIndex]-dy,
						(short) GameCanvas.attackValues[GameCanvas.altTileData[unitType][0][tileIndex]][unitType],0);
				}
				break;
			}
			case 4:
				if(GameCanvas.altTileData[unitType][0][tileIndex] == 0)	return;
				// Squared distances are compared so no square root is needed. The target is in the
				// opposite side's unitStats, hence 1 - unitType.
				if((GameCanvas.unitStats[(byte)(1-unitType)][0][GameCanvas.altTileData[unitType][6][tileIndex]] - GameCanvas.unitStats[unitType][0][tileIndex])*(GameCanvas.unitStats[(byte)(1-unitType)][0][GameCanvas.altTileData[unitType][6][tileIndex]] - GameCanvas.unitStats[unitType][0][tileIndex]) +
					(GameCanvas.unitStats[(byte)(1-unitType)][1][GameCanvas.altTileData[unitType][6][tileIndex]] - GameCanvas.unitStats[unitType][1][tileIndex])*(GameCanvas.unitStats[(byte)(1-unitType)][1][GameCanvas.altTileData[unitType][6][tileIndex]] - GameCanvas.unitStats[unitType][1][tileIndex]) >
					(GameCanvas.bannerIds[GameCanvas.altTileData[unitType][0][tileIndex]][unitType] * GameCanvas.bannerIds[GameCanvas.altTileData[unitType][0][tileIndex]][unitType])) {
					GameCanvas.moveUnit(tileIndex,unitType,GameCanvas.unitStats[(byte)(1-unitType)][0][GameCanvas.altTileData[unitType][6][tileIndex]],GameCanvas.unitStats[(byte)(1-unitType)][1][GameCanvas.altTileData[unitType][6][tileIndex]],
						(short) GameCanvas.attackValues[GameCanvas.altTileData[unitType][0][tileIndex]][unitType], GameCanvas.unitSizes[GameCanvas.altTileData[unitType][0][tileIndex]]);
					if(GameCanvas.unitStats[unitType][0][tileIndex] == oldScreenX && GameCanvas.unitStats[unitType][1][tileIndex] == oldScreenY)
					{
				    	    GameCanvas.moveUnit(tileIndex,unitType,GameCanvas.unitStats[unitType][0][tileIndex]-dx,GameCanvas.unitStats[unitType][1][tileIndex]-dy,
				    	    	(short) GameCanvas.attackValues[GameCanvas.altTileData[unitType][0][tileIndex]][unitType],0);
				        }
					break;
				}
				// Coming into range starts the attack only once: bit 4 is set and the start
				// position is saved in columns 7 and 8. On later ticks the check at the top of the
				// method handles the attack.
				if((GameCanvas.unitStats[unitType][11][tileIndex] & 4) == 0) {
					GameCanvas.unitStats[unitType][11][tileIndex] |= 4;
					GameCanvas.unitStats[unitType][7][tileIndex] = GameCanvas.unitStats[unitType][0][tileIndex];
					GameCanvas.unitStats[unitType][8][tileIndex] = GameCanvas.unitStats[unitType][1][tileIndex];					
					updateAttack(tileIndex,unitType);
				}
				break;
			case 5:
				if(GameCanvas.altTileData[unitType][0][tileIndex] == 0)	return;
				// Same as mode 4, but the target position comes from the opposite side's unitData
				// rather than unitStats.
				if((GameCanvas.unitData[(byte)(1-unitType)][0][GameCanvas.altTileData[unitType][6][tileIndex]] - GameCanvas.unitStats[unitType][0][tileIndex])*(GameCanvas.unitData[(byte)(1-unitType)][0][GameCanvas.altTileData[unitType][6][tileIndex]] - GameCanvas.unitStats[unitType][0][tileIndex]) +
					(GameCanvas.unitData[(byte)(1-unitType)][1][GameCanvas.altTileData[unitType][6][tileIndex]] - GameCanvas.unitStats[unitType][1][tileIndex])*(GameCanvas.unitData[(byte)(1-unitType)][1][GameCanvas.altTileData[unitType][6][tileIndex]] - GameCanvas.unitStats[unitType][1][tileIndex]) >
					(GameCanvas.bannerIds[GameCanvas.altTileData[unitType][0][tileIndex]][unitType] * GameCanvas.bannerIds[GameCanvas.altTileData[unitType][0][tileIndex]][unitType])) {
					GameCanvas.moveUnit(tileIndex,unitType,GameCanvas.unitData[(byte)(1-unitType)][0][GameCanvas.altTileData[unitType][6][tileIndex]],GameCanvas.unitData[(byte)(1-unitType)][1][GameCanvas.altTileData[unitType][6][tileIndex]],
						(short) GameCanvas.attackValues[GameCanvas.altTileData[unitType][0][tileIndex]][unitType], GameCanvas.unitSizes[GameCanvas.altTileData[unitType][0][tileIndex]]);
					if(GameCanvas.unitStats[unitType][0][tileIndex] == oldScreenX && GameCanvas.unitStats[unitType][1][tileIndex] == oldScreenY)
					{
				    	    GameCanvas.moveUnit(tileIndex,unitType,GameCanvas.unitStats[unitType][0][tileIndex]-dx,GameCanvas.unitStats[unitType][1][tileIndex]-dy,
				    	    	(short) GameCanvas.attackValues[GameCanvas.altTileData[unitType][0][tileIndex]][unitType],0);
				        }
					break;
				}
				if((GameCanvas.unitStats[unitType][11][tileIndex] & 4) == 0) {
					GameCanvas.unitStats[unitType][11][tileIndex] |= 4;
					GameCanvas.unitStats[unitType][7][tileIndex] = GameCanvas.unitStats[unitType][0][tileIndex];
					GameCanvas.unitStats[unitType][8][tileIndex] = GameCanvas.unitStats[unitType][1][tileIndex];					
					updateAttack(tileIndex,unitType);
				}
					
				break;
			case 13:
				// Column 3 counts ticks in this mode; the unit is released on the eighth.
				GameCanvas.altTileData[unitType][3][tileIndex]++;

				if(GameCanvas.altTileData[unitType][3][tileIndex] >= 8)
					GameCanvas.releaseUnit(tileIndex,unitType);
				break;
            case 2:
                if(GameCanvas.moveUnit(tileIndex,unitType,GameCanvas.unitStats[unitType][3][tileIndex],GameCanvas.unitStats[unitType][4][tileIndex],
                	(short) GameCanvas.attackValues[GameCanvas.altTileData[unitType][0][tileIndex]][unitType],GameCanvas.unitSizes[GameCanvas.altTileData[unitType][0][tileIndex]])) {
                        
                        if(GameCanvas.altTileData[unitType][4][tileIndex] == 7){

                        	// On delivery, half of column 10 is added to both budget and
                        	// unitTargetX, truncated, so 59 adds 29. The unit then returns to the
                        	// point saved in columns 5 and 6 when it left mode 7.
                        	if(GameCanvas.cityData[unitType][8][GameCanvas.altTileData[unitType][6][tileIndex]] != -1){
								GameCanvas.budget[unitType] += GameCanvas.altTileData[unitType][10][tileIndex]/2;
								GameCanvas.unitTargetX[unitType] += GameCanvas.altTileData[unitType][10][tileIndex]/2;                    
								GameCanvas.altTileData[unitType][10][tileIndex] = 0;
	                        	GameCanvas.altTileData[unitType][5][tileIndex] = 7;
								
								GameCanvas.unitStats[unitType][3][tileIndex] = GameCanvas.unitStats[unitType][5][tileIndex];
								GameCanvas.unitStats[unitType][4][tileIndex] = GameCanvas.unitStats[unitType][6][tileIndex];
															
								break;
							}else{
								int targetUnit = -1;
								// If cityData column 8 is -1 for the site, the load is kept and
								// the unit heads for the unit from findNearestUnit instead. With
								// none found it goes idle in mode 1.
								if((targetUnit=GameCanvas.findNearestUnit(tileIndex, unitType)) != -1){
									GameCanvas.altTileData[unitType][6][tileIndex] = (byte) targetUnit;
									GameCanvas.unitStats[unitType][3][tileIndex] = GameCanvas.unitData[unitType][0][targetUnit];
									GameCanvas.unitStats[unitType][4][tileIndex] = GameCanvas.unitData[unitType][1][targetUnit];									
									break;
								}
							}
						}
						GameCanvas.altTileData[unitType][5][tileIndex] = 1;
						GameCanvas.altTileData[unitType][4][tileIndex] = 1;
						break;
                }
                if(GameCanvas.unitStats[unitType][0][tileIndex] == oldScreenX && GameCanvas.unitStats[unitType][1][tileIndex] == oldScreenY) {
                	GameCanvas.moveUnit(tileIndex,unitType,GameCanvas.unitStats[unitType][0][tileIndex]-dx,GameCanvas.unitStats[unitType][1][tileIndex]-dy,
                    	(short) GameCanvas.attackValues[GameCanvas.altTileData[unitType][0][tileIndex]][unitType],0);
                } 
                break;
			case 8:
                if(GameCanvas.moveUnit(tileIndex,unitType,GameCanvas.unitStats[unitType][3][tileIndex],
                	GameCanvas.unitStats[unitType][4][tileIndex],
	                	(short) GameCanvas.attackValues[GameCanvas.altTileData[unitType][0][tileIndex]][unitType],
	                	GameCanvas.unitSizes[GameCanvas.altTileData[unitType][0][tileIndex]])) {

					// buffI * 16 is subtracted before dividing by 32, e.g. buffI 2 at x 320 gives
					// cell (320 - 32) >> 5 = 9.
					byte buffI = (byte) (GameCanvas.buffer[GameCanvas.altTileData[unitType][6][tileIndex]]);
	
					// canMoveTo takes the y cell (from column 4) before the x cell (from column
					// 3).
					if(!GameCanvas.canMoveTo((GameCanvas.unitStats[unitType][4][tileIndex]-(buffI<<4)) >> 5, 
						(GameCanvas.unitStats[unitType][3][tileIndex]-(buffI<<4)) >> 5,
	                    buffI, buffI))
					{
				        GameCanvas.altTileData[unitType][5][tileIndex] = 0;
		                GameCanvas.altTileData[unitType][4][tileIndex] = 0;	                    
						return;
					}
					
					// placeUnit's result overwrites the target index. A negative result sends the
					// unit idle instead of to mode 9.
					GameCanvas.altTileData[unitType][6][tileIndex] = (byte)
						GameCanvas.placeUnit(GameCanvas.altTileData[unitType][6][tileIndex],unitType,
							GameCanvas.unitStats[unitType][3][tileIndex],
							GameCanvas.unitStats[unitType][4][tileIndex],false);
					
		            if(GameCanvas.altTileData[unitType][6][tileIndex] > -1)
					{
						GameCanvas.altTileData[unitType][5][tileIndex] = 9;
            			GameCanvas.altTileData[unitType][4][tileIndex] = 9;
		            }else{
		            	GameCanvas.altTileData[unitType][5][tileIndex] = 0;
		                GameCanvas.altTileData[unitType][4][tileIndex] = 0;
		            }
					break;
                }
            break;
			case 9:
			{
				if(GameCanvas.moveUnit(tileIndex,unitType,GameCanvas.unitData[unitType][0][GameCanvas.altTileData[unitType][6][tileIndex]],GameCanvas.unitData[unitType][1][GameCanvas.altTileData[unitType][6][tileIndex]],
					(short) GameCanvas.attackValues[GameCanvas.altTileData[unitType][0][tileIndex]][unitType],GameCanvas.unitSizes[GameCanvas.altTileData[unitType][0][tileIndex]])) {
					byte siteId = GameCanvas.altTileData[unitType][6][tileIndex];
					// 32512 is 0x7F00; progress is only added while the value is below it.
					if(GameCanvas.unitData[unitType][3][siteId] < 32512){
						// The high byte counts progress and the low byte is carried along. With
						// mapTiles[2] at 1, each tick adds 2 << 8 = 512, so a hitsPerLevel of 6 is
						// reached in three ticks.
						GameCanvas.unitData[unitType][3][siteId] += (1+GameCanvas.mapTiles[2][unitType]) << 8;
						if(((GameCanvas.unitData[unitType][3][siteId] & 0xFF00) >> 8) >= GameCanvas.hitsPerLevel[GameCanvas.cityData[unitType][0][siteId]]){
							// Keeping the value mod 256 drops the high-byte counter and leaves the
							// low byte.
							GameCanvas.unitData[unitType][3][siteId] = (byte)(0x0000 + (GameCanvas.unitData[unitType][3][siteId] % 256)); //reset
							if(GameCanvas.cityData[unitType][3][siteId] < 127){
								GameCanvas.cityData[unitType][3][siteId]++;
								// A level still between 0 and 126 keeps the unit building in mode
								// 9. Reaching 127 marks the site complete.
								if(GameCanvas.cityData[unitType][3][siteId] < 127 && GameCanvas.cityData[unitType][3][siteId] >= 0)
									break;
								// maximum level reached
								GameCanvas.cityData[unitType][3][siteId] = 127;
								// Completions are counted per side and site type in shortGrid.
								// Type 7 also raises bonusLevel by 3, capped at 50.
								GameCanvas.shortGrid[unitType][GameCanvas.cityData[unitType][0][siteId]]++;
								if(GameCanvas.cityData[unitType][0][siteId] == 7)
									GameCanvas.bonusLevel[unitType] = (byte) Math.min(GameCanvas.bonusLevel[unitType] + 3, 50);
								GameCanvas.altTileData[unitType][5][tileIndex] = 0;
								GameCanvas.altTileData[unitType][4][tileIndex] = 0;
								if(unitType == 0){
									// Messages are shown only for side 0. Site type 3 maps to
									// buildMessages[0], and packShort takes the y cell before the
									// x cell.
									GameCanvas.addMessage(buildMessages[GameCanvas.cityData[unitType][0][siteId] - 3],
										packShort(GameCanvas.unitData[unitType][1][siteId] >> 5,GameCanvas.unitData[unitType][0][siteId] >> 5));
									GameCanvas.refreshStatus();
								}
								break;
							}
							// A site already at level 127 gets no further progress, and the unit
							// goes idle.
							GameCanvas.altTileData[unitType][5][tileIndex] = 0;
							GameCanvas.altTileData[unitType][4][tileIndex] = 0;
							return;
						}
						break;
					}
					GameCanvas.altTileData[unitType][5][tileIndex] = 0;
					GameCanvas.altTileData[unitType][4][tileIndex] = 0;
					break;
				}
				if(GameCanvas.unitStats[unitType][0][tileIndex] == oldScreenX && GameCanvas.unitStats[unitType][1][tileIndex] == oldScreenY) {
					GameCanvas.moveUnit(tileIndex,unitType,GameCanvas.unitStats[unitType][0][tileIndex]-dx,GameCanvas.unitStats[unitType][1][tileIndex]-dy,
						(short) GameCanvas.attackValues[GameCanvas.altTileData[unitType][0][tileIndex]][unitType],0);
				}
				break;
			}
            case 10:
                byte cityId = GameCanvas.altTileData[unitType][6][tileIndex];
                if(GameCanvas.moveUnit(tileIndex,unitType,GameCanvas.unitData[unitType][0][cityId],GameCanvas.unitData[unitType][1][cityId],
                	(short) GameCanvas.attackValues[GameCanvas.altTileData[unitType][0][tileIndex]][unitType],GameCanvas.unitSizes[GameCanvas.altTileData[unitType][0][tileIndex]])) {
                    // Column 2 grows by one step per hitsPerLevel of progress. When it reaches
                    // attackRanges for the site type, it is clamped there and the unit goes idle.
                    if(GameCanvas.unitData[unitType][2][cityId] < GameCanvas.attackRanges[GameCanvas.cityData[unitType][0][cityId]]){
                        GameCanvas.unitData[unitType][3][cityId] += (1+GameCanvas.mapTiles[2][unitType]) << 8;
                        if(((GameCanvas.unitData[unitType][3][cityId] & 0xFF00) >> 8) >= GameCanvas.hitsPerLevel[GameCanvas.cityData[unitType][0][cityId]]){
                            GameCanvas.unitData[unitType][3][cityId] = (byte)(0x0000 + (GameCanvas.unitData[unitType][3][cityId] % 256)); //reset
                            GameCanvas.unitData[unitType][2][cityId] += 1; //increase
                            //check over max ranges
                            if(GameCanvas.unitData[unitType][2][cityId] >= GameCanvas.attackRanges[GameCanvas.cityData[unitType][0][cityId]]){
                                GameCanvas.unitData[unitType][2][cityId] = (short) GameCanvas.attackRanges[GameCanvas.cityData[unitType][0][cityId]];
				if(unitType == 0) GameCanvas.addMessage(buildMessages[5],packShort(GameCanvas.unitData[unitType][1][cityId] >> 5,GameCanvas.unitData[unitType][0][cityId] >> 5));

                                GameCanvas.altTileData[unitType][5][tileIndex] = 0;
                                GameCanvas.altTileData[unitType][4][tileIndex] = 0;
                            }
                        }
                    }else{
                        GameCanvas.altTileData[unitType][5][tileIndex] = 0;
                        GameCanvas.altTileData[unitType][4][tileIndex] = 0;
                    }
                    break;
                }
                if(GameCanvas.unitStats[unitType][0][tileIndex] == oldScreenX && GameCanvas.unitStats[unitType][1][tileIndex] == oldScreenY) {
	            	GameCanvas.moveUnit(tileIndex,unitType,GameCanvas.unitStats[unitType][0][tileIndex]-dx,GameCanvas.unitStats[unitType][1][tileIndex]-dy,
	            		(short) GameCanvas.attackValues[GameCanvas.altTileData[unitType][0][tileIndex]][unitType],0);
                }
            break;
	        case 11:
	        {
	            if(GameCanvas.moveUnit(tileIndex,unitType,GameCanvas.unitStats[unitType][0][GameCanvas.altTileData[unitType][6][tileIndex]],GameCanvas.unitStats[unitType][1][GameCanvas.altTileData[unitType][6][tileIndex]],
	            	(short) GameCanvas.attackValues[GameCanvas.altTileData[unitType][0][tileIndex]][unitType],GameCanvas.unitSizes[GameCanvas.altTileData[unitType][0][tileIndex]])) {
	                    byte repairTarget = GameCanvas.altTileData[unitType][6][tileIndex];
	                    if(GameCanvas.unitStats[unitType][2][repairTarget] < GameCanvas.attackRanges[GameCanvas.altTileData[unitType][0][repairTarget]]){
	                        // Progress goes into the high byte of column 11, so the flag bits in
	                        // its low byte, tested at the top of this method, survive the reset
	                        // below.
	                        GameCanvas.unitStats[unitType][11][repairTarget] += (1+GameCanvas.mapTiles[2][unitType]) << 8;
	                        if(((GameCanvas.unitStats[unitType][11][repairTarget] & 0xFF00) >> 8) >= GameCanvas.hitsPerLevel[GameCanvas.altTileData[unitType][0][repairTarget]]){
	                            GameCanvas.unitStats[unitType][11][repairTarget] = (byte)(0x0000 + (GameCanvas.unitStats[unitType][11][repairTarget] % 256)); //reset
	                            GameCanvas.unitStats[unitType][2][repairTarget] += 1; //increase
	                            //check over max ranges
	                            if(GameCanvas.unitStats[unitType][2][repairTarget] >= GameCanvas.attackRanges[GameCanvas.altTileData[unitType][0][repairTarget]]){
									if(unitType == 0) GameCanvas.addMessage(buildMessages[6],packShort(GameCanvas.unitData[unitType][1][repairTarget] >> 5,GameCanvas.unitData[unitType][0][repairTarget] >> 5));
	                                
	                                GameCanvas.altTileData[unitType][5][tileIndex] = 0;
	                                GameCanvas.altTileData[unitType][4][tileIndex] = 0;
	                            }
	                        }
	                        break;
	                    }
	                    GameCanvas.altTileData[unitType][5][tileIndex] = 0;
	                    GameCanvas.altTileData[unitType][4][tileIndex] = 0;
	                    break;
	            }
	            if(GameCanvas.unitStats[unitType][0][tileIndex] == oldScreenX && GameCanvas.unitStats[unitType][1][tileIndex] == oldScreenY) {
	            	GameCanvas.moveUnit(tileIndex,unitType,GameCanvas.unitStats[unitType][0][tileIndex]-dx,GameCanvas.unitStats[unitType][1][tileIndex]-dy,
	            		(short) GameCanvas.attackValues[GameCanvas.altTileData[unitType][0][tileIndex]][unitType],0);
	            }
	        break;
	        }
	        case 7:
	            if (GameCanvas.moveUnit(tileIndex, unitType,
						GameCanvas.unitStats[unitType][3][tileIndex],
						GameCanvas.unitStats[unitType][4][tileIndex],
			        (short) GameCanvas.attackValues[GameCanvas.altTileData[unitType][0][tileIndex]][unitType],
			        GameCanvas.unitSizes[GameCanvas.altTileData[unitType][0][tileIndex]])) {
            		byte cellDst = (byte)(GameCanvas.unitStats[unitType][4][tileIndex] >> 5);
        			byte cellSrc = (byte)(GameCanvas.unitStats[unitType][3][tileIndex] >> 5);
        			
        			// getLayerValue and setCellValue take the y cell first.
        			if(GameCanvas.getLayerValue(cellDst, cellSrc) > 0){
       					if(GameCanvas.altTileData[unitType][10][tileIndex] < 60){
       						// The cell is drawn down only on the first load of a trip, while
       						// column 10 is still 0. Each tick adds min(1 + mapTiles[1], remaining
       						// value), e.g. 3 per tick with mapTiles[1] at 2, which reaches 60
       						// after 20 ticks.
       						if(GameCanvas.altTileData[unitType][10][tileIndex] == 0)
								GameCanvas.setCellValue(cellDst, cellSrc,
       							GameCanvas.getLayerValue(cellDst, cellSrc)-1);
							GameCanvas.altTileData[unitType][10][tileIndex] = (byte) (GameCanvas.altTileData[unitType][10][tileIndex] + Math.min(1+GameCanvas.mapTiles[1][unitType],GameCanvas.getLayerValue(cellDst, cellSrc)));
						}else{
							int cannonTarget = GameCanvas.findNearestUnit(tileIndex, unitType);
							if(cannonTarget > -1){
    							GameCanvas.altTileData[unitType][5][tileIndex] = 2;
    							GameCanvas.altTileData[unitType][6][tileIndex] = (byte) cannonTarget;
    							
    							// The gathering spot is saved in columns 5 and 6 so that mode 2
    							// can send the unit back here after delivery.
    							GameCanvas.unitStats[unitType][5][tileIndex] = GameCanvas.unitStats[unitType][3][tileIndex];
    							GameCanvas.unitStats[unitType][6][tileIndex] = GameCanvas.unitStats[unitType][4][tileIndex];
    							GameCanvas.unitStats[unitType][3][tileIndex] = GameCanvas.unitData[unitType][0][cannonTarget];
    							GameCanvas.unitStats[unitType][4][tileIndex] = GameCanvas.unitData[unitType][1][cannonTarget];
    							break;
							}
							GameCanvas.altTileData[unitType][5][tileIndex] = 0;
                			GameCanvas.altTileData[unitType][4][tileIndex] = 0;
						}
						
						break;
					}
            		// An exhausted cell is released and a new one chosen. cubeX is the low byte
            		// left after removing cubeY << 8.
            		GameCanvas.decreaseCount(cellDst,cellSrc);
            		
            		short cPoinot = GameCanvas.findBestTile(tileIndex,unitType);
            		
            		byte cubeY = (byte) (cPoinot >> 8);
        			byte cubeX = (byte) (cPoinot ^ (cubeY<<8));
        			GameCanvas.unitStats[unitType][3][tileIndex] = (short) (cubeX << 5);
        			GameCanvas.unitStats[unitType][4][tileIndex] = (short) (cubeY << 5);
        						
        			GameCanvas.tryPlace(cubeY,cubeX);
                }
	        break;
        }
       }

	/**
	 * Adds the effect for this unit at (dx, dy); applyPenalty subtracts the same amount.
	 */
	static void applyBonus(int tileIndex,int unitType,int dx,int dy)
	{
		applyEffect(tileIndex, unitType, dx, dy,1);
	}

	static void applyPenalty(int tileIndex,int unitType,int x,int y)
	{
		applyEffect(tileIndex, unitType, x, y,-1);
	}

	/**
	 * Scans the 12 entries of GameCanvas.buildMessages[0][entryIndex], not the buildMessages field
	 * of this class.
	 */
	static boolean hasEntry(int bannerIndex,int entryIndex)
	{
	    for(int i = 0;i<12;i++)
		if(GameCanvas.buildMessages[0][entryIndex][i] == bannerIndex) return true;
	    
	    return false;
	}

	static void applyEffect(int tileIndex,int unitType,int dx,int dy,int includeSupport)
	{
		// includeSupport is +1 or -1 and is applied before the division by 100. Because Java
		// division truncates toward zero, a penalty removes exactly what the matching bonus added.
		int thisDamage = 0;
		if(unitType == 1){
			switch(GameCanvas.altTileData[1][0][tileIndex]){							
				case 0:
					// The value is scaled as a percentage, e.g. 40 from charTable with
					// attackRanges 150 gives 40 * 150 / 100 = 60.
					thisDamage = charTable[0][damageIndex];
				    thisDamage = includeSupport * thisDamage * GameCanvas.attackRanges[GameCanvas.altTileData[unitType][0][tileIndex]] / 100;
				    // Side 1 writes layers 2, 5 and 1, and side 0 writes layers 4, 6 and 3. Unit
				    // types other than 0, 1 and 2 add nothing.
				    addHeat(dx, dy, thisDamage, 2);
					break;
				case 2:
				case 1:	
					thisDamage = GameCanvas.healthBars[GameCanvas.altTileData[unitType][0][tileIndex]][unitType];
					addHeat(dx, dy, thisDamage*includeSupport, 5);
					addHeat(dx, dy, thisDamage*includeSupport, 1);
					break;
			}
		}else{
			switch(GameCanvas.altTileData[0][0][tileIndex]){
				case 0:
					thisDamage = charTable[5][damageIndex];
				    thisDamage = includeSupport * thisDamage * GameCanvas.attackRanges[GameCanvas.altTileData[unitType][0][tileIndex]] / 100;
					addHeat(dx, dy, thisDamage, 4);
					break;
				case 1:	
				case 2:	
					thisDamage = GameCanvas.healthBars[GameCanvas.altTileData[unitType][0][tileIndex]][unitType];
					addHeat(dx, dy, thisDamage*includeSupport, 6);
					addHeat(dx, dy, thisDamage*includeSupport, 3);				
					break;
					
			}
		}						
	}

    static boolean submitScore(int map, int score){
        
        requestUrl = "http://highscores.example/get.php?lang=en&phone=v600&"
            + "nick=" + GameCanvas.playerName + "&cmd=fini&map=" + map
            + "&score=" + (score);
        
        // check for connection
        try {
	        // Returns false without a dialog when the connection cannot be opened.
	        if ( !openConnection(requestUrl) )
                return false;
            
            // A reply starting with '1' counts as registered. An empty or null reply throws inside
            // the try and yields false.
            String resp = readInputLine();
            if ( resp.charAt( 0 ) == '1' )
            {
                GameCanvas.showTextDialog( "Congratulation! Your highscore was registered.");
                return true;
            }
            GameCanvas.showTextDialog( "Sorry, your score isn't the highest one.");
            return false;
        }catch(Exception e){
        	e.printStackTrace();
        }
        return false;
    }
   
}
