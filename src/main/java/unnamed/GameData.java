/*
 * Holds the game's persistent player and board state as static fields, restores them from two
 * engine records when an instance is constructed, and writes them back on request. Record 0
 * carries the player fields through loadState and saveState. Record 1 carries the 13 by 20 block
 * table through loadTable and saveTable; both pairs use GameEngine's shared read and write
 * cursors. When a record is missing, defaults or a fresh random table are built and saved at once.
 * The player state must be loaded before the table, because building a table reads stats[8].
 */
package unnamed;

public class GameData {
    // Reference to the engine
    public GameEngine screen = Director.engine;
    
    // Save state
    public static byte[] stateData;
    public static byte[] tableData;
    
    // Player state
    public static int storyStage;
    public static int maxScore;
    public static boolean[] unlocked;
    public static int[] stats;
    /**
     * Only rateHand writes this; resetDefaults leaves it as it was.
     */
    public static int handRank;
    
    public static int[] position;
    public static boolean[] areasOpen;
    
    public static int money;
    
    // 13 x 20 layout grid
    public static final int[][] layout;
    
    // Value choices, indexed by cells[i][1]
    public static final int[][] choices;
    
    // Candidate values for cells[i][1]
    public static final int[][] groups;
    
    public static final int[] rewardRates;
    
    // Block table
    public static boolean[] cleared;
    /**
     * One row per layout position, 260 = 13 x 20, in row-major order, so layout[y][x] maps to
     * cells[y * 20 + x]; each row has six columns, column 1 indexing choices and column 2 holding
     * a value from that choices row.
     */
    public static int[][] cells;
    /**
     * Five [row, column] pairs into layout; anchors[0] is fixed and buildTable picks the rest at
     * random.
     */
    public static int[][] anchors;
    
    static {
        // Each code selects a branch in buildTable and assignLevels. Codes 0 and 1 mark empty
        // positions, and code 2 occurs once, at row 6 column 10. The codes also fall into the
        // bands 3-10, 11-14, 15-18 and 19-22, which buildTable uses to place anchors.
        layout = new int[][] {
            { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, },
            { 0, 0, 0, 0, 0, 0, 0, 0, 0, 24, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, },
            { 0, 0, 0, 0, 0, 0, 0, 0, 0, 23, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, },
            { 0, 0, 0, 0, 0, 0, 0, 10, 9, 5, 8, 4, 9, 0, 0, 15, 15, 15, 0, 0, },
            { 0, 0, 0, 11, 0, 11, 10, 9, 9, 8, 8, 8, 9, 10, 15, 15, 15, 16, 0, 0, },
            { 0, 0, 13, 12, 11, 11, 11, 10, 3, 8, 1, 8, 9, 7, 15, 15, 16, 17, 16, 0, },
            { 0, 13, 14, 13, 12, 11, 11, 11, 10, 9, 2, 6, 9, 10, 15, 16, 17, 18, 17, 0, },
            { 0, 12, 13, 12, 11, 11, 11, 19, 10, 10, 9, 0, 0, 0, 15, 15, 16, 17, 16, 0, },
            { 0, 0, 12, 11, 11, 0, 19, 19, 20, 21, 20, 19, 0, 0, 0, 0, 15, 0, 0, 0, },
            { 0, 0, 0, 0, 11, 19, 19, 20, 21, 22, 21, 19, 0, 0, 0, 0, 0, 0, 0, 0, },
            { 0, 0, 0, 0, 0, 0, 0, 19, 20, 21, 20, 0, 0, 0, 0, 0, 0, 0, 0, 0, },
            { 0, 0, 0, 0, 0, 0, 0, 0, 19, 20, 19, 0, 0, 0, 0, 0, 0, 0, 0, 0, },
            { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, }
        };
        
        // A cell's column 2 is drawn uniformly from the row named by its column 1, so a
        // one-element row fixes the value; row 8 holds only 0, so a cell whose column 1 is 8
        // always gets 0.
        choices = new int[][] {
            { 3, 5, 6, 10, 11, 12 },
            { 3, 5, 6, 8, 9, 10, 11, 12 },
            { 3, 5, 6, 8, 9, 10, 11, 12 },
            { 4, 7 },
            { 5, 6, 10, 11, 12 },
            { 13 },
            { 2 },
            { 1 },
            { 0 }
        };
        
        // buildTable draws column 1 from row 0 for codes 2 to 10 and 23, row 1 for 11 to 14, row 2
        // for 15 to 18 and row 3 for 19 to 22; the higher codes of each band always take the
        // second entry, for example groups[1][1] = 8.
        groups = new int[][] {
            { 0, 1, 2, 4 },
            { 0, 8 },
            { 4, 6 },
            { 2, 3 },
            { 5 }
        };
        
        rewardRates = new int[] {
            140, 1, 160, 60, 120, 48, 56, 150, 68, 60, 30, 40, 48, 100
        };
    }
    
    // Constructor
    public GameData() {
        // Must run first: buildTable, reached from loadTable when record 1 is missing, reads
        // stats[8], which loadState fills either from the record or from resetDefaults.
        loadState();
        loadTable();
    }
    
    // Derives handRank from stats[2], stats[4] and stats[6]
    public static void rateHand() {
        boolean allHigh = stats[2] > 6 && stats[4] > 6 && stats[6] > 6;
        int gradeSum = stats[2] + stats[4] + stats[6];
        
        // Branches are tested in order, so earlier ones win. A sum of 30 means all three are 10
        // (21), all above 6 gives 20, and any single 10 gives 2, 5 or 8. For example 7, 8, 7
        // yields 20, while 3, 3, 3 passes the equal-and-sum-at-least-9 test and yields 19.
        if (gradeSum == 30) {
            handRank = 21;
        } else if (allHigh) {
            handRank = 20;
        } else if (stats[2] == 10) {
            handRank = 2;
        } else if (stats[4] == 10) {
            handRank = 5;
        } else if (stats[6] == 10) {
            handRank = 8;
        } else if (gradeSum >= 9 && stats[2] == stats[4] && stats[4] == stats[6]) {
            handRank = 19;
        } else if (stats[2] >= 5 && stats[2] >= stats[4] && stats[2] >= stats[6]) {
            handRank = 1;
        } else if (stats[4] >= 5 && stats[4] >= stats[2] && stats[4] >= stats[6]) {
            handRank = 4;
        } else if (stats[6] >= 5 && stats[6] >= stats[2] && stats[6] >= stats[4]) {
            handRank = 7;
        } else if (stats[2] == stats[4] && stats[4] == stats[6]) {
            handRank = 18;
        } else if (stats[2] >= stats[4] && stats[2] >= stats[6]) {
            handRank = 0;
        } else if (stats[4] >= stats[2] && stats[4] >= stats[6]) {
            handRank = 3;
        } else {
            handRank = 6;
        }
    }
    
    // Set default values
    public static void resetDefaults() {
        // Supplies the values used when record 0 does not exist; stats[8] = 1 is what buildTable
        // later copies into column 0 of many cells.
        storyStage = 0;
        maxScore = 1000;
        unlocked = new boolean[5];
        for (int i = 0; i < 5; i++) unlocked[i] = false;
        
        stats = new int[9];
        stats[0] = 0;
        stats[1] = 1;
        stats[2] = 1;
        stats[3] = 1;
        stats[4] = 1;
        stats[5] = 3;
        stats[6] = 3;
        stats[7] = 0;
        stats[8] = 1;
        
        position = new int[2];
        position[0] = 10;
        position[1] = 5;
        
        areasOpen = new boolean[3];
        for (int i = 0; i < 3; i++) areasOpen[i] = false;
        
        money = 0;
    }
    
    // Restore saved state
    public void loadState() {
        // A null result is taken to mean record 0 was never written; the defaults are then saved
        // immediately, so the next start finds a record.
        stateData = screen.loadRecord(0);
        
        if (stateData != null) {
            // Points the engine's shared read cursor at this buffer; the reads below must follow
            // exactly the field order saveState writes, or every later value shifts.
            GameEngine.readBuffer = stateData;
            GameEngine.readPos = 0;
            storyStage = GameEngine.readInt();
            maxScore = GameEngine.readInt();
            unlocked = new boolean[5];
            for (int i = 0; i < 5; i++) unlocked[i] = GameEngine.readBoolean();
            stats = new int[9];
            for (int i = 0; i < 9; i++) stats[i] = GameEngine.readInt();
            position = new int[2];
            position[0] = GameEngine.readInt();
            position[1] = GameEngine.readInt();
            areasOpen = new boolean[3];
            for (int i = 0; i < 3; i++) areasOpen[i] = GameEngine.readBoolean();
            money = GameEngine.readInt();
            // handRank is not stored in the record, so it is rebuilt from the loaded stats.
            rateHand();
        } else {
            resetDefaults();
            saveState();
        }
    }
    
    // Save current state
    public void saveState() {
        // Sized for this fixed sequence of 14 ints and 8 booleans; any added field must be written
        // here and read in loadState in the same position.
        stateData = new byte[72];
        // writeBuffer and writePos are static on GameEngine and shared with saveTable, so two
        // saves must not interleave.
        GameEngine.writeBuffer = stateData;
        GameEngine.writePos = 0;
        GameEngine.writeInt(storyStage);
        GameEngine.writeInt(maxScore);
        for (int i = 0; i < 5; i++) GameEngine.writeBoolean(unlocked[i]);
        for (int i = 0; i < 9; i++) GameEngine.writeInt(stats[i]);
        for (int i = 0; i < 2; i++) GameEngine.writeInt(position[i]);
        for (int i = 0; i < 3; i++) GameEngine.writeBoolean(areasOpen[i]);
        GameEngine.writeInt(money);
        screen.saveRecord(0, stateData);
    }
    
    // Recomputes the first column of each cell from stats[8]
    public static void assignLevels() {
        // Walks the grid in the same row-major order as buildTable, so idx lines up with the cell
        // for layout[y][x]. cells must already exist. Columns 1 to 5, and cells with codes not
        // listed, are left as they are. For example, with stats[8] = 3, code 11 cells get 2 and
        // code 13 cells get 4.
        int idx = 0;
        
        for (int y = 0; y < 13; y++) {
            for (int x = 0; x < 20; x++) {
                switch (layout[y][x]) {
                    case 8:
                    case 9:
                    case 10:
                    case 12:
                    case 16:
                    case 20:
                        cells[idx][0] = stats[8];
                        break;
                    
                    case 11:
                    case 15:
                    case 19:
                        cells[idx][0] = stats[8] - 1;
                        break;
                    
                    case 13:
                    case 17:
                    case 21:
                    case 23:
                    case 24:
                        cells[idx][0] = stats[8] + 1;
                        break;
                }
                // idx advances for every position, including unlisted codes, so it stays aligned
                // with cells.
                idx++;
            }
        }
    }
    
    // Builds a fresh random block table
    public static void buildTable() {
        // Replaces cleared, cells and anchors outright, discarding any loaded table; it reads
        // stats[8], so the player state has to be loaded first.
        cleared = new boolean[260];
        for (int i = 0; i < 260; i++) cleared[i] = false;
        
        int idx = 0;
        cells = new int[260][6];
        
        for (int y = 0; y < 13; y++) {
            for (int x = 0; x < 20; x++) {
                switch (layout[y][x]) {
                    case 0:
                    case 1:
                        // Empty positions get -1 in every column except column 2, which is 13.
                        for (int i = 0; i < 6; i++) cells[idx][i] = -1;
                        cells[idx][2] = 13;
                        break;
                    
                    case 2:
                        cells[idx][0] = 0;
                        // Director.nextRandom() % n is used as an array index throughout, which
                        // needs nextRandom to return non-negative values; column 2 is drawn after
                        // column 1 because it picks from choices[column 1].
                        cells[idx][1] = groups[0][Director.nextRandom() % groups[0].length];
                        cells[idx][2] = choices[cells[idx][1]][Director.nextRandom() % choices[cells[idx][1]].length];
                        cells[idx][3] = 0;
                        cells[idx][4] = 0;
                        cells[idx][5] = -1;
                        break;
                    
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        // Column 0 is the code minus 2, so codes 3 to 7 give 1 to 5.
                        cells[idx][0] = layout[y][x] - 2;
                        cells[idx][1] = groups[0][Director.nextRandom() % groups[0].length];
                        cells[idx][2] = choices[cells[idx][1]][Director.nextRandom() % choices[cells[idx][1]].length];
                        cells[idx][3] = 0;
                        cells[idx][4] = 1;
                        cells[idx][5] = -1;
                        break;
                    
                    case 8:
                        cells[idx][0] = stats[8];
                        cells[idx][1] = groups[0][Director.nextRandom() % groups[0].length];
                        cells[idx][2] = choices[cells[idx][1]][Director.nextRandom() % choices[cells[idx][1]].length];
                        cells[idx][3] = 0;
                        cells[idx][4] = 1;
                        cells[idx][5] = -1;
                        break;
                    
                    case 9:
                    case 10:
                        cells[idx][0] = stats[8];
                        cells[idx][1] = groups[0][Director.nextRandom() % groups[0].length];
                        cells[idx][2] = choices[cells[idx][1]][Director.nextRandom() % choices[cells[idx][1]].length];
                        cells[idx][3] = 0;
                        cells[idx][4] = 1;
                        // Column 5 becomes 0 or 1 here, where most other codes use -1.
                        cells[idx][5] = Director.nextRandom() % 2;
                        break;
                    
                    case 11:
                        // One below stats[8]; with the default stats[8] = 1 this is 0, which the
                        // check after the switch raises to 1.
                        cells[idx][0] = stats[8] - 1;
                        cells[idx][1] = groups[1][Director.nextRandom() % groups[1].length];
                        cells[idx][2] = choices[cells[idx][1]][Director.nextRandom() % choices[cells[idx][1]].length];
                        cells[idx][3] = Director.nextRandom() % 2;
                        cells[idx][4] = 2;
                        cells[idx][5] = -1;
                        break;
                    
                    case 12:
                        cells[idx][0] = stats[8];
                        cells[idx][1] = groups[1][Director.nextRandom() % groups[1].length];
                        cells[idx][2] = choices[cells[idx][1]][Director.nextRandom() % choices[cells[idx][1]].length];
                        cells[idx][3] = Director.nextRandom() % 2;
                        // When column 4 comes out as 2, column 5 is not assigned and keeps the 0
                        // from array allocation.
                        cells[idx][4] = Director.nextRandom() % 3;
                        if (cells[idx][4] != 2) {
                            cells[idx][5] = 2;
                        }
                        break;
                    
                    case 13:
                        cells[idx][0] = stats[8] + 1;
                        // groups[1][1] is 8 and choices[8] is {0}, so column 2 is always 0 even
                        // though a random index is drawn.
                        cells[idx][1] = groups[1][1];
                        cells[idx][2] = choices[cells[idx][1]][Director.nextRandom() % choices[cells[idx][1]].length];
                        cells[idx][3] = 2;
                        cells[idx][4] = 2;
                        cells[idx][5] = 2;
                        break;
                    
                    case 14:
                        // Column 0 is fixed at 10 here instead of following stats[8].
                        cells[idx][0] = 10;
                        cells[idx][1] = groups[1][1];
                        cells[idx][2] = choices[cells[idx][1]][Director.nextRandom() % choices[cells[idx][1]].length];
                        cells[idx][3] = 2;
                        cells[idx][4] = 3;
                        cells[idx][5] = 3;
                        break;
                    
                    case 15:
                        cells[idx][0] = stats[8] - 1;
                        cells[idx][1] = groups[2][Director.nextRandom() % groups[2].length];
                        cells[idx][2] = choices[cells[idx][1]][Director.nextRandom() % choices[cells[idx][1]].length];
                        cells[idx][3] = Director.nextRandom() % 2;
                        cells[idx][4] = 4;
                        cells[idx][5] = -1;
                        break;
                    
                    case 16:
                        cells[idx][0] = stats[8];
                        cells[idx][1] = groups[2][Director.nextRandom() % groups[2].length];
                        cells[idx][2] = choices[cells[idx][1]][Director.nextRandom() % choices[cells[idx][1]].length];
                        cells[idx][3] = Director.nextRandom() % 2;
                        // A roll of 2 becomes 4 with column 5 set to -1; rolls 0 and 1 keep column
                        // 4 and set column 5 to 4.
                        cells[idx][4] = Director.nextRandom() % 3;
                        if (cells[idx][4] == 2) {
                            cells[idx][4] = 4;
                            cells[idx][5] = -1;
                        } else {
                            cells[idx][5] = 4;
                        }
                        break;
                    
                    case 17:
                        cells[idx][0] = stats[8] + 1;
                        // groups[2][1] is 6 and choices[6] is {2}, so column 2 is always 2.
                        cells[idx][1] = groups[2][1];
                        cells[idx][2] = choices[cells[idx][1]][Director.nextRandom() % choices[cells[idx][1]].length];
                        cells[idx][3] = Director.nextRandom() % 2;
                        cells[idx][4] = Director.nextRandom() % 3;
                        if (cells[idx][4] == 2) {
                            cells[idx][4] = 4;
                            cells[idx][5] = -1;
                        } else {
                            cells[idx][5] = 4;
                        }
                        break;
                    
                    case 18:
                        cells[idx][0] = 10;
                        cells[idx][1] = groups[2][1];
                        cells[idx][2] = choices[cells[idx][1]][Director.nextRandom() % choices[cells[idx][1]].length];
                        cells[idx][3] = 4;
                        cells[idx][4] = 4;
                        cells[idx][5] = 4;
                        break;
                    
                    case 19:
                        cells[idx][0] = stats[8] - 1;
                        cells[idx][1] = groups[3][Director.nextRandom() % groups[3].length];
                        cells[idx][2] = choices[cells[idx][1]][Director.nextRandom() % choices[cells[idx][1]].length];
                        cells[idx][3] = Director.nextRandom() % 2;
                        cells[idx][4] = 5;
                        cells[idx][5] = -1;
                        break;
                    
                    case 20:
                        cells[idx][0] = stats[8];
                        cells[idx][1] = groups[3][Director.nextRandom() % groups[3].length];
                        cells[idx][2] = choices[cells[idx][1]][Director.nextRandom() % choices[cells[idx][1]].length];
                        cells[idx][3] = Director.nextRandom() % 2;
                        cells[idx][4] = Director.nextRandom() % 3;
                        if (cells[idx][4] == 2) {
                            cells[idx][4] = 5;
                            cells[idx][5] = -1;
                        } else {
                            cells[idx][5] = 5;
                        }
                        break;
                    
                    case 21:
                        cells[idx][0] = stats[8] + 1;
                        // groups[3][1] is 3, so column 2 is 4 or 7 from choices[3].
                        cells[idx][1] = groups[3][1];
                        cells[idx][2] = choices[cells[idx][1]][Director.nextRandom() % choices[cells[idx][1]].length];
                        cells[idx][3] = Director.nextRandom() % 2;
                        cells[idx][4] = Director.nextRandom() % 3;
                        if (cells[idx][4] == 2) {
                            cells[idx][4] = 5;
                            cells[idx][5] = -1;
                        } else {
                            cells[idx][5] = 5;
                        }
                        break;
                    
                    case 22:
                        cells[idx][0] = 10;
                        cells[idx][1] = groups[3][1];
                        cells[idx][2] = choices[cells[idx][1]][Director.nextRandom() % choices[cells[idx][1]].length];
                        cells[idx][3] = 5;
                        cells[idx][4] = 5;
                        cells[idx][5] = 5;
                        break;
                    
                    case 23:
                        cells[idx][0] = stats[8] + 1;
                        cells[idx][1] = groups[0][Director.nextRandom() % groups[0].length];
                        cells[idx][2] = choices[cells[idx][1]][Director.nextRandom() % choices[cells[idx][1]].length];
                        cells[idx][3] = 0;
                        cells[idx][4] = 1;
                        cells[idx][5] = Director.nextRandom() % 2;
                        break;
                    
                    case 24:
                        cells[idx][0] = stats[8] + 1;
                        // Fixed values; choices[5] is {13}, so column 2 = 13 equals what a draw
                        // from row 5 would give.
                        cells[idx][1] = 5;
                        cells[idx][2] = 13;
                        cells[idx][3] = 6;
                        cells[idx][4] = 6;
                        cells[idx][5] = 6;
                        break;
                }
                
                // Applies to every code, so a computed 0 in column 0 becomes 1, while the -1 of
                // empty positions is left alone.
                if (cells[idx][0] == 0) cells[idx][0] = 1;
                idx++;
            }
        }
        
        anchors = new int[5][2];
        // Row 6, column 10 is the only position with code 2.
        anchors[0][0] = 6;
        anchors[0][1] = 10;
        
        // Pick random layout positions until each anchor lands in its value range
        for (int a = 1; a < 5; a++) {
            // row picks one of layout's 13 rows and column one of its 20 columns, matching the
            // [row, column] order of anchors[0]. A rejected pick decrements a, so the loop's
            // increment retries the same anchor. Every band occurs somewhere in layout, so each
            // retry has a chance of success.
            int row = Director.nextRandom() % layout.length;
            int column = Director.nextRandom() % layout[row].length;
            
            switch (a) {
                case 1:
                    // Anchor 1 takes codes 3 to 10 and the others take 11 to 14, 15 to 18 and 19
                    // to 22; since the bands are disjoint and exclude code 2, no two anchors share
                    // a position.
                    if (layout[row][column] > 2 && layout[row][column] <= 10) {
                        anchors[a][0] = row;
                        anchors[a][1] = column;
                    } else {
                        a--;
                    }
                    break;
                
                case 2:
                    if (layout[row][column] > 10 && layout[row][column] < 15) {
                        anchors[a][0] = row;
                        anchors[a][1] = column;
                    } else {
                        a--;
                    }
                    break;
                
                case 3:
                    if (layout[row][column] > 14 && layout[row][column] < 19) {
                        anchors[a][0] = row;
                        anchors[a][1] = column;
                    } else {
                        a--;
                    }
                    break;
                
                case 4:
                    if (layout[row][column] > 18 && layout[row][column] < 23) {
                        anchors[a][0] = row;
                        anchors[a][1] = column;
                    } else {
                        a--;
                    }
                    break;
            }
        }
    }
    
    // Restore saved table
    public void loadTable() {
        // A null record means the table was never saved; a fresh one is then built from the
        // current stats[8] and saved immediately.
        tableData = screen.loadRecord(1);
        
        if (tableData != null) {
            // Reads in exactly saveTable's order: 260 flags, then six ints per cell, then five
            // anchor pairs. Loaded column 0 values are kept as saved, and assignLevels is what
            // brings them in line with a changed stats[8].
            GameEngine.readBuffer = tableData;
            GameEngine.readPos = 0;
            cleared = new boolean[260];
            for (int i = 0; i < 260; i++) cleared[i] = GameEngine.readBoolean();
            cells = new int[260][6];
            for (int i = 0; i < 260; i++) {
                for (int j = 0; j < 6; j++) cells[i][j] = GameEngine.readInt();
            }
            anchors = new int[5][2];
            for (int i = 0; i < 5; i++) {
                for (int j = 0; j < 2; j++) anchors[i][j] = GameEngine.readInt();
            }
        } else {
            buildTable();
            saveTable();
        }
    }
    
    // Save current table
    public void saveTable() {
        // The fixed size has to cover 260 booleans plus 1,570 ints in the engine's encoding; any
        // change to the table shape must change this size and loadTable together.
        tableData = new byte[6800];
        GameEngine.writeBuffer = tableData;
        GameEngine.writePos = 0;
        for (int i = 0; i < 260; i++) GameEngine.writeBoolean(cleared[i]);
        for (int i = 0; i < 260; i++) {
            for (int j = 0; j < 6; j++) GameEngine.writeInt(cells[i][j]);
        }
        for (int i = 0; i < 5; i++) {
            for (int j = 0; j < 2; j++) GameEngine.writeInt(anchors[i][j]);
        }
        screen.saveRecord(1, tableData);
    }
}
