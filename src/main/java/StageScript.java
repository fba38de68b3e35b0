/*
 * One stage trigger: up to six condition rows and six action rows of six bytes each, where byte 0
 * is the opcode and the other bytes are operands. execute tests the first conditionCount
 * conditions in order and, only if all of them hold, runs the first actionCount actions. It then
 * sets done unless the trigger is repeatable. Conditions and actions read and write static
 * GameCanvas state such as budgets, script variables, counters, unit and building tables and
 * regions. findIndex and findNext locate regions and the occupied slots inside a tile rectangle,
 * and counting, spawning, removal and army orders all build on them.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class StageScript {
    public boolean repeatable;
    public boolean done;
    /**
     * Only the first conditionCount rows are checked; the remaining rows are still loaded and
     * saved.
     */
    public byte conditionCount;
    public byte actionCount;
    /**
     * Bytes are signed, so opcodes and sign codes are masked with 255 before they are compared,
     * while operands are used signed.
     */
    public byte[][] conditions;
    public byte[][] actions;

    public StageScript() {
        this.conditionCount=0;
        this.actionCount=0;
        this.conditions = new byte[6][6];
        this.actions = new byte[6][6];
        this.done = false;
    }

    /**
     * Reads in exactly the order save writes: two booleans, two count bytes, then the condition
     * table and the action table, each 6 by 6. Changing one side alone breaks saved data.
     */
    public void load(DataInputStream is) throws Exception {
        this.repeatable = is.readBoolean();

        this.done = is.readBoolean();

        this.conditionCount = is.readByte();

        this.actionCount = is.readByte();

        AppCanvas.readByteRows(is, conditions, 6, 6);
        AppCanvas.readByteRows(is, actions, 6, 6);
    }

    public void save(DataOutputStream os) throws Exception {
        os.writeBoolean(this.repeatable);

        os.writeBoolean(this.done);

        os.writeByte(this.conditionCount);

        os.writeByte(this.actionCount);

        AppCanvas.writeByteRows(os, conditions, 6, 6);
        AppCanvas.writeByteRows(os, actions, 6, 6);
    }

    // sign: 1 less, 0 equal, -1 greater, 2 less or equal, 3 greater or equal
    public boolean compare(int first, int sign, int second) {
        // Masking turns a stored byte -1 into 255, which is how "greater" is encoded; a sign of -1
        // with first 5 and second 3 returns true.
        if ((sign & 255) == 1) {
            return first < second;
        }

        if ((sign & 255) == 0) {
            return first == second;
        }

        if ((sign & 255) == 255) {
            return first > second;
        }

        if ((sign & 255) == 2) {
            return first <= second;
        }

        if ((sign & 255) == 3) {
            return first >= second;
        }

        // Any other sign code fails the condition.
        return false;
    }

    public boolean checkCondition(int index) {
        // Condition opcodes run from 64 to 72; the row bytes after byte 0 are operands whose
        // meaning depends on the opcode.
        switch (this.conditions[index][0] & 255) {
            case 64:
                return GameCanvas.campaignStarted;
            case 65:
                // Always holds, so execute reaches the actions if the other conditions pass.
                return true;
            case 66:
                // Exact match of script variable byte 1 against byte 2, the same value that action
                // 105 stores.
                return this.conditions[index][2] == GameCanvas.scriptVars[this.conditions[index][1]];
            case 67:
                // Byte 3 is in thousands: byte 3 of 5 with sign 3 holds once the side's budget is
                // at least 5000.
                return compare(GameCanvas.budget[this.conditions[index][1]],
                        this.conditions[index][2], this.conditions[index][3] * 1000);
            case 68:
                // finishedCounts for side byte 1 and type byte 2, compared with byte 4 using sign
                // byte 3.
                return compare(GameCanvas.finishedCounts[this.conditions[index][1]][this.conditions[index][2]],
                        this.conditions[index][3], this.conditions[index][4]);
            case 69:
                // Row byte 5 is the region id, byte 1 the side and byte 2 the unit type.
                return compare(countMatches(this.conditions[index][5], this.conditions[index][1],
                                this.conditions[index][2]), this.conditions[index][3],
                        this.conditions[index][4]);
            case 70:
                // Same layout as 68, applied to killCounts.
                return compare(GameCanvas.killCounts[this.conditions[index][1]][this.conditions[index][2]],
                        this.conditions[index][3], this.conditions[index][4]);
            case 71:
                // Whole seconds played are compared with byte 1: 95,400 ms gives 95, which meets a
                // byte 1 of 90.
                return (GameCanvas.playedMillis / 1000) >= this.conditions[index][1];

            case 72:
                // Byte 1 is in tens of seconds, the same unit that action 103 uses: byte 1 of 6
                // holds once 60 seconds or fewer are left.
                return GameCanvas.timeLeftMillis / 1000 <= this.conditions[index][1] * 10;

            default:
                // Unknown opcodes fail, so a trigger that contains one never fires.
                return false;
        }
    }

    /**
     * Returns the slot from GameCanvas.placeUnit, or -1 if the region id is unknown or placement
     * fails. regionId -1 uses the whole mapSize square from the origin.
     */
    public int placeUnit(int regionId, int side, int unitType) {
        int regionWidth = 0;
        int regionHeight = 0;
        byte regionTop = 0;
        byte regionLeft = 0;

        int tileRow = 0, tileCol = 0;

        if (regionId != -1) {
            int region = findIndex(regionId);
            if (region == -1) {
                return -1;
            }

            regionTop = GameCanvas.regions[region][1];
            regionLeft = GameCanvas.regions[region][2];
            regionWidth = GameCanvas.regions[region][3];
            regionHeight = GameCanvas.regions[region][4];
        } else {
            regionTop = 0;
            regionLeft = 0;
            regionWidth = GameCanvas.mapSize;
            regionHeight = GameCanvas.mapSize;
        }

        // Units whose footprint size is 2 get odd tile offsets (1, 3, 5 ...) inside the region.
        if (GameCanvas.footprintSizes[unitType] == 2) {
            // Given a random value r, tileRow is regionTop + 2r + 1, so with a top of 4 it is 5, 7
            // and so on.
            tileRow = regionTop + 2 * GameCanvas.randomIndex(regionWidth / 2) + 1;
            tileCol = regionLeft + 2 * GameCanvas.randomIndex(regionHeight / 2) + 1;
        } else {
            tileRow = regionTop + GameCanvas.randomIndex(regionWidth);
            tileCol = regionLeft + GameCanvas.randomIndex(regionHeight);
        }
        // Tiles are 32 px. For tileRow 3 and tileCol 2, pixelY is 112 (the row's centre) and pixelX
        // is 96 (the column's right edge).
        int pixelX = (tileCol << 5) + 32;
        int pixelY = (tileRow << 5) + 16;

        if (GameCanvas.footprintSizes[unitType] == 2) {
            // Size-2 entries are shifted a further 32 px right and 16 px down, so the example
            // above becomes 128, 128.
            pixelX += 32;
            pixelY += 16;
        }

        int index = GameCanvas.placeUnit(unitType, side, pixelX, pixelY, true);
        // If GameCanvas.placeUnit fails, nothing is tagged and finishedCounts stays as it was.
        if (index != -1) {
            // Types below 3 live in unitAttrs/unitStats, and 3 and above live in buildingAttrs. 127
            // in row 3 tags a script-spawned entry, which markRemoved checks before decrementing
            // finishedCounts.
            if (unitType < 3) {
                GameCanvas.unitAttrs[side][3][index] = 127;
                GameCanvas.unitStats[side][11][index] |= 1;
            } else {
                GameCanvas.buildingAttrs[side][3][index] = 127;
                GameCanvas.buildingAttrs[side][5][index] = -1;
            }

            GameCanvas.finishedCounts[side][unitType]++;
        }

        return index;
    }

    /**
     * Each findNext call resumes after the previous hit, so every matching slot is counted once;
     * an unknown region gives 0.
     */
    public int countMatches(int regionId, int side, int unitType) {
        int index = -1;
        int count;
        for (count = 0; (index = this.findNext(regionId, index, side, unitType)) != -1; ++count) {
            ;
        }

        return count;
    }

    public int markRemoved(int regionId, int side, int unitType, int index) {
        // findNext searches strictly after its index, so passing index - 1 makes slot index itself
        // a candidate.
        int pos = this.findNext(regionId, index - 1, side, unitType);
        if (pos == -1) {
            return -1;
        } else {
            if (unitType < 3) {
                // The slot's side and position are not cleared here; marking its state is all that
                // happens.
                GameCanvas.unitAttrs[side][5][pos] = GameCanvas.STATE_EXPLODING;
                if (GameCanvas.unitAttrs[side][3][pos] == 127) {
                    GameCanvas.finishedCounts[side][GameCanvas.unitAttrs[side][0][pos]]--;
                }

                // The destruction tally goes to the other side, which assumes sides 0 and 1.
                GameCanvas.unitsDestroyed[1 - side]++;
            } else {
                GameCanvas.buildingAttrs[side][4][pos] = 3;
                if (GameCanvas.buildingAttrs[side][3][pos] == 127) {
                    GameCanvas.finishedCounts[side][GameCanvas.buildingAttrs[side][0][pos]]--;
                }

                GameCanvas.buildingsDestroyed[1 - side]++;
            }


            // The slot is returned so that callers can resume from pos + 1.
            return pos;
        }
    }

    public void runAction(int index) {
        int unit;
        int next;
        byte regionId;
        int region;
        int regionTop;
        int regionLeft;
        int regionWidth;
        int regionHeight;
        int targetX;
        int targetY;
        int limit;
        int n;

        switch (this.actions[index][0]&255) {
            // Byte 0 is the action opcode, from 97 to 107; the operand bytes differ by opcode.
            case 97:
                GameCanvas.showTextDialog(GameCanvas.descriptions[this.actions[index][1]]);
                break;
            case 98:
                // The count in byte 3 is clamped to 0 through MAX_UNITS, so -3 spawns nothing.
                // Byte 1 is the side, byte 2 the type and byte 4 the region.
                limit = Math.min(Math.max(this.actions[index][3], 0), GameCanvas.MAX_UNITS);

                for (n = 0; n < limit; ++n) {
                    unit = this.placeUnit(this.actions[index][4], this.actions[index][1], this.actions[index][2]);
                    if (unit == -1) {
                        // Placement stops at the first failure and the remaining units are not
                        // attempted.
                        break;
                    }
                }
                break;

            case 99:
                next = 0;
                // A byte 3 of -1 means up to MAX_UNITS removals.
                limit = this.actions[index][3] == -1 ? GameCanvas.MAX_UNITS : this.actions[index][3];

                for (n = 0; n < limit; ++n) {
                    next = this.markRemoved(this.actions[index][4], this.actions[index][1], this.actions[index][2],
                            next) + 1;
                    if (next == 0) {
                        break;
                    }
                }
                break;

            case 100:
                unit = -1;
                // Byte 5 chooses the target region, while byte 4 chooses the region the units are
                // taken from.
                regionId = this.actions[index][5];

                regionTop = 0;
                regionLeft = 0;
                // -1 (0xFF) stands for the whole map
                if (regionId == -1) {
                    regionWidth = GameCanvas.mapSize;
                    regionHeight = GameCanvas.mapSize;
                } else {
                    region = this.findIndex(regionId);
                    if (region == -1) {
                        // Returning here ends only this action; execute still runs the actions
                        // after it.
                        return;
                    }

                    regionTop = GameCanvas.regions[region][1];
                    regionLeft = GameCanvas.regions[region][2];
                    regionWidth = GameCanvas.regions[region][3];
                    regionHeight = GameCanvas.regions[region][4];
                }

                // The target is the region's centre tile in pixels: a left edge of 4 and a width
                // of 6 give (4 + 3) << 5 = 224.
                targetX = (regionLeft + (regionWidth >> 1)) << 5;
                targetY = (regionTop + (regionHeight >> 1)) << 5;
                limit = this.actions[index][3] == -1 ? GameCanvas.MAX_UNITS : this.actions[index][3];

                for (n = 0; n < limit; ++n) {
                    unit = this.findNext(this.actions[index][4], unit, this.actions[index][1], this.actions[index][2]);
                    if (unit == -1) {
                        return;
                    }

                    // Exploding units and units whose row-4 value is 13 are skipped, though they
                    // still count toward limit.
                    if (GameCanvas.unitAttrs[this.actions[index][1]][5][unit] != GameCanvas.STATE_EXPLODING && GameCanvas.unitAttrs[this.actions[index][1]][4][unit] != 13) {
                        GameCanvas.updateArmy(3, unit, this.actions[index][1], -1, targetX, targetY, -1, -1);
                    }
                }
                break;

            case 101:
                unit = -1;
                regionId = this.actions[index][5];

                regionTop = 0;
                regionLeft = 0;
                // -1 (0xFF) stands for the whole map
                if (regionId == -1) {
                    regionWidth = GameCanvas.mapSize;
                    regionHeight = GameCanvas.mapSize;
                } else {
                    region = this.findIndex(regionId);
                    if (region == -1) {
                        return;
                    }

                    regionTop = GameCanvas.regions[region][1];
                    regionLeft = GameCanvas.regions[region][2];
                    regionWidth = GameCanvas.regions[region][3];
                    regionHeight = GameCanvas.regions[region][4];
                }

                targetX = (regionLeft + (regionWidth >> 1)) << 5;
                targetY = (regionTop + (regionHeight >> 1)) << 5;
                limit = this.actions[index][3] == -1 ? GameCanvas.MAX_UNITS : this.actions[index][3];

                for (n = 0; n < limit; ++n) {
                    unit = this.findNext(this.actions[index][4], unit, this.actions[index][1], this.actions[index][2]);
                    if (unit == -1) {
                        return;
                    }

                    // Unlike 100, this sends every found unit with mode 2, whatever its state.
                    GameCanvas.updateArmy(2, unit, this.actions[index][1], -1, targetX, targetY, -1, -1);
                }
                break;

            case 102:
                AppCanvas.resetMap(this.actions[index][1]);
                break;

            case 103:
                // Byte 1 is in tens of seconds: 12 sets 120,000 ms.
                GameCanvas.timeLeftMillis = this.actions[index][1] * 10000;
                break;

            case 104:
                // Byte 2 is in thousands and is signed, so a negative byte lowers the budget of
                // side byte 1.
                GameCanvas.budget[this.actions[index][1]] += this.actions[index][2] * 1000;
                break;

            case 105:
                GameCanvas.scriptVars[this.actions[index][1]] = this.actions[index][2];
                break;

            case 106:
                GameCanvas.changeState(13);
                break;

            case 107:
                GameCanvas.changeState(12);
        }

    }

    public void execute() {
        if (!this.done) {
            int i;
            // The conditions combine with AND and stop at the first failure; with a conditionCount
            // of 0 the actions run on every call.
            for (i = 0; i < this.conditionCount; ++i) {
                if (!this.checkCondition(i)) {
                    return;
                }
            }

            for (i = 0; i < this.actionCount; ++i) {
                this.runAction(i);
            }

            // done is set only after all actions have returned, so a repeatable trigger fires on
            // every call while its conditions hold.
            if (!this.repeatable) {
                this.done = true;
            }
        }
    }

    /**
     * Returns the first matching slot after index among the 50, or -1. unitType -1 matches any type.
     * A row-8 value above -1 marks an occupied slot. Pixel positions are shifted right 5 to get
     * tiles.
     */
    public int findNext(int regionId, int index, int side, int unitType) {
        int regionWidth = 0;
        int regionHeight = 0;
        byte regionTop = 0;
        byte regionLeft = 0;
        int region;

        // Region
        if (regionId != -1) {
            region = this.findIndex(regionId);
            if (region == -1) {
                return -1;
            }

            regionTop = GameCanvas.regions[region][1];
            regionLeft = GameCanvas.regions[region][2];
            regionWidth = GameCanvas.regions[region][3];
            regionHeight = GameCanvas.regions[region][4];
        } else {
            regionTop = 0;
            regionLeft = 0;
            regionWidth = GameCanvas.mapSize;
            regionHeight = GameCanvas.mapSize;
        }

        // Field Unit
        if (unitType < 3) {

            // An index at or past the end has nothing after it; -1 starts the search at slot 0.
            if (index >= GameCanvas.MAX_UNITS) {
                return -1;
            }

            for (int i = index + 1; i < GameCanvas.MAX_UNITS; ++i) {
                if (GameCanvas.unitAttrs[side][8][i] > -1
                        && (GameCanvas.unitAttrs[side][0][i] == unitType || unitType == -1 || unitType == -1)) {
                    short unitX = GameCanvas.unitStats[side][0][i];
                    short unitY = GameCanvas.unitStats[side][1][i];

                    // Positions are in pixels: x 100 >> 5 gives tile 3. The region test is
                    // half-open, so a left edge of 4 and a width of 6 admit tiles 4 through 9.
                    int tileY = unitY >> 5;
                    int tileX = unitX >> 5;
                    if (tileY >= regionTop && tileY < regionTop + regionHeight && tileX >= regionLeft && tileX < regionLeft + regionWidth) {
                        return i;
                    }
                }
            }

            return -1;
        } else {
            if (index >= GameCanvas.MAX_UNITS) {
                return -1;
            }

            for (int i = index + 1; i < GameCanvas.MAX_UNITS; ++i) {
                if (GameCanvas.buildingAttrs[side][8][i] > -1
                        && (GameCanvas.buildingAttrs[side][0][i] == unitType || unitType == -1 || unitType == -1)) {
                    // Buildings take their positions from buildingStats, while field units take
                    // them from unitStats.
                    int unitY = GameCanvas.buildingStats[side][1][i];
                    int unitX = GameCanvas.buildingStats[side][0][i];
                    int tileY = unitY >> 5;
                    int tileX = unitX >> 5;

                    if (tileY >= regionTop && tileY < regionTop + regionHeight && tileX >= regionLeft && tileX < regionLeft + regionWidth) {
                        return i;
                    }
                }
            }
            return -1;
        }
    }

    /**
     * Linear search of the first loadedRegionCount region rows, with byte 0 as the id.
     */
    public int findIndex(int regionId) {
        // If two rows share an id, the first one wins; rows at or past loadedRegionCount are never
        // matched.
        for (int index = 0; index < GameCanvas.loadedRegionCount; ++index) {
            if (GameCanvas.regions[index][0] == regionId) {
                return index;
            }
        }

        return -1;
    }
}
