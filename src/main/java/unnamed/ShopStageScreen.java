/*
 * Runs a five-page screen of three level rows with a shop, plus a scripted story walk through
 * those pages when GameData.storyStage is 4. runIntro builds the main sprite layer one step per
 * call, runMenu adds the cursor and the shop menu, and buildDialog creates the label forms, so
 * these must run before setState, update or paint touch spriteLayer, form or storyText. update
 * dispatches on phase: 0 pages through states 1-5, 1 picks a shop entry, 2 edits pending per-row
 * amounts and 3 confirms before GameData.stats and money change and are saved through
 * Director.storage. Pending amounts live in boughtCounts until committed, and refreshCounts folds
 * them into a recalculation without keeping them.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class ShopStageScreen extends Scene {
    /**
     * Created in runMenu; refreshCounts moves it to the right edge of rect 2 in group 0, so
     * refreshCounts must not run before runMenu has assigned it.
     */
    private Cursor cursor;
    /**
     * A one-sprite layer at the screen centre (160, 120) on layer 0, built in intro step 7 and not
     * touched again in this class.
     */
    private SpriteLayer introMenu;
    /**
     * Three-sprite menu backdrop; sprite 1 is the one moved to the selected row, at y = menu top +
     * rowHeight * n, where rowHeight is sprite 1's own height. It is never passed to addLayer, so
     * paint draws it directly in phases 1 and 3.
     */
    private SpriteLayer shopMenu;
    /**
     * Three text labels for the shop menu rows, laid out at the same row pitch as shopMenu sprite
     * 1; every menu step rewrites their text and position.
     */
    private Form shopLabels;
    /**
     * Main layer of 36 slots: slot 3 carries the page frame, slot 4 the header frame, 5-34 hold
     * ten slots for each of the three rows, and 35 is the row marker shown only while editing
     * amounts, through setCount(36).
     */
    private SpriteLayer spriteLayer;
    /**
     * Scratch rectangle read as x, y, width, height in slots 0-3; most steps overwrite it with a
     * getRect result right before use.
     */
    private int[] bounds = new int[5];
    /**
     * Eight labels: 0 page title, 1 money, 2-4 row titles, 5 text 33 plus stats[8], 6 pending
     * cost, 7 two-digit spare count; setState rewrites and moves them for each page.
     */
    private Form form;

    /**
     * Current page, 1-5; titles come from text id 24 + state - 1, so page 1 reads text 24 and page
     * 5 reads text 28.
     */
    private int state;
    /**
     * Input step chosen in update: 0 page browsing, 1 shop menu, 2 amount editing, 3 confirmation.
     */
    private int phase;
    /**
     * Frame shown on sprite 3; paging sets it equal to state, while the story steps set it to
     * state - 1.
     */
    private int stageIndex;

    // Shop selection and pending purchase fields
    private int menuIndex;
    /**
     * Selected row 0-2 while editing amounts; -1 marks the reset offer so handleConfirmInput can
     * tell it from a redistribution.
     */
    private int rowIndex;
    /**
     * 0 means the first choice under the message, which commits; 1 the second. The highlight sits
     * at row 1 + confirmIndex.
     */
    private int confirmIndex;
    /**
     * Slots 0-2 hold pending amounts for rows 0-2; slot 3 holds the working spare count while
     * redistributing, copied from stats[0] on entry.
     */
    private int[] boughtCounts;
    /**
     * Sum of prices for the pending purchases, kept in step with boughtCounts by adding on each
     * increase and subtracting the same table entry on each decrease.
     */
    private int totalCost;
    /**
     * Price per level for rows 0 and 1, indexed by the level being filled, 0-9.
     */
    private int[] unitPrices;
    /**
     * Same indexing as unitPrices, used only for row 2.
     */
    private int[] cheapPrices;
    /**
     * Multiplied by stats[8] to price the reset offer; stats[8] = 3 costs 1500.
     */
    private int bundlePrice;

    // Story mode fields
    private int[] storyIds;
    /**
     * Set only in the constructor; while true, update and paint run the story text sequence and
     * phase is ignored.
     */
    private boolean storyMode;
    private int storyPos;
    /**
     * Wrapped-text form in the 320 by 80 box at y 160; buildDialog creates it only in story mode,
     * and paint relies on it then.
     */
    private Form storyText;

    /**
     * Sets the tables and starting values and switches resource groups; sprites and forms wait for
     * runIntro, runMenu and buildDialog.
     */
    public ShopStageScreen() {
        // Speaker text id for each of the 13 story lines; 0 means no speaker prefix. A change of
        // id to 25-28 also switches the page in update.
        storyIds = new int[13];
        storyIds[0] = 0;
        storyIds[1] = 29;
        storyIds[2] = 29;
        storyIds[3] = 30;
        storyIds[4] = 30;
        storyIds[5] = 31;
        storyIds[6] = 0;
        storyIds[7] = 24;
        storyIds[8] = 25;
        storyIds[9] = 26;
        storyIds[10] = 26;
        storyIds[11] = 27;
        storyIds[12] = 28;

        unitPrices = new int[10];
        unitPrices[0] = 100;
        unitPrices[1] = 200;
        unitPrices[2] = 200;
        unitPrices[3] = 300;
        unitPrices[4] = 300;
        unitPrices[5] = 500;
        unitPrices[6] = 500;
        unitPrices[7] = 1000;
        unitPrices[8] = 1000;
        unitPrices[9] = 2000;

        cheapPrices = new int[10];
        cheapPrices[0] = 100;
        cheapPrices[1] = 100;
        cheapPrices[2] = 100;
        cheapPrices[3] = 200;
        cheapPrices[4] = 200;
        cheapPrices[5] = 200;
        cheapPrices[6] = 300;
        cheapPrices[7] = 300;
        cheapPrices[8] = 300;
        cheapPrices[9] = 500;

        bundlePrice = 500;

        // The screen opens on page 1 in phase 0, browsing.
        state = 1;
        stageIndex = 1;
        menuIndex = 0;
        rowIndex = 0;
        confirmIndex = 0;
        totalCost = 0;

        // The array must exist before runMenu calls refreshCounts, which reads slots 0-2.
        boughtCounts = new int[4];
        for (int i = 0; i < 4; i++) {
            boughtCounts[i] = 0;
        }

        // Resource groups 0 and 1 are kept loaded and 2-6 released for this screen.
        for (int i = 0; i < 7; i++) {
            if (i < 2) {
                Director.system.loadResource(i);
            } else {
                Director.system.unloadResource(i);
            }
        }

        // Story mode is chosen once here; nothing in this class clears it, and update leaves the
        // screen for scene 45 after the last line.
        if (GameData.storyStage == 4) {
            storyMode = true;
            storyPos = 0;
        }
    }

    /**
     * Builds the layers one step per call, driven by the inherited introStep: step 0 allocates
     * spriteLayer and jumps to 7, and each later step does its work and counts down, so steps run
     * 7, 6, 5, 4, 3 (repeated until 30 row slots exist), 2, then 1. Layer numbers used across the
     * class are introMenu 0, cursor 1, spriteLayer 2 and form 4.
     */
    public void runIntro() {
        switch (introStep) {
            case 0:
                spriteLayer = new SpriteLayer();
                spriteLayer.allocate(36);
                // Jumping to 7 makes the remaining steps run in descending order, one per call.
                introStep = 7;
                if (storyMode) {
                    // In story mode the layer gets the text box 0, 160, 320, 80 as its only
                    // rectangle.
                    bounds[0] = 0;
                    bounds[1] = 160;
                    bounds[2] = 320;
                    bounds[3] = 80;
                    spriteLayer.setRectCount(1);
                    spriteLayer.setRect(0, bounds, 0);
                }
                break;

            case 1:
                spriteLayer.setLayer(2);
                addLayer(spriteLayer);
                introStep--;
                break;

            case 2:
                spriteLayer.addBackground(3074, 3072, 1, 0, 0);
                introStep--;
                break;

            case 3: {
                // One row sprite is added per call until all 30 (indices 5-34) exist
                int optIdx = spriteLayer.getCount();
                // getCount gives the next free slot; 35 means slots 5-34 exist and the step ends.
                // Row k occupies slots 5+10k to 14+10k, and slot j of a row gets frame 36 when
                // stats[2+2k] > j, 37 when only stats[1+2k] > j, else 38. Example: row 0 with
                // stats[2] = 2 and stats[1] = 4 gives frames 36, 36, 37, 37, then 38 six times.
                if (optIdx != 35) {
                    spriteLayer.newSprite(3074);
                    if (optIdx < 15) {
                        if (GameData.stats[2] > optIdx - 5) {
                            spriteLayer.setFrame(optIdx, 36);
                        } else if (GameData.stats[1] > optIdx - 5) {
                            spriteLayer.setFrame(optIdx, 37);
                        } else {
                            spriteLayer.setFrame(optIdx, 38);
                        }
                        if (optIdx == 5) {
                            bounds = spriteLayer.getRect(0, 3);
                            // A row's first slot starts at the right edge of its title rectangle,
                            // centred vertically: rect 40, 60, 80, 24 with a 16-high sprite lands
                            // at x 120, y 64.
                            spriteLayer.setPosition(optIdx, bounds[0] + bounds[2], bounds[1] + (bounds[3] - spriteLayer.getHeight(optIdx)) / 2);
                        } else {
                            // Later slots sit flush right of the previous slot at the same y.
                            spriteLayer.setPosition(optIdx, spriteLayer.getX(optIdx - 1) + spriteLayer.getWidth(optIdx - 1), spriteLayer.getY(optIdx - 1));
                        }
                    } else if (optIdx < 25) {
                        if (GameData.stats[4] > optIdx - 15) {
                            spriteLayer.setFrame(optIdx, 36);
                        } else if (GameData.stats[3] > optIdx - 15) {
                            spriteLayer.setFrame(optIdx, 37);
                        } else {
                            spriteLayer.setFrame(optIdx, 38);
                        }
                        if (optIdx == 15) {
                            bounds = spriteLayer.getRect(0, 4);
                            spriteLayer.setPosition(optIdx, bounds[0] + bounds[2], bounds[1] + (bounds[3] - spriteLayer.getHeight(optIdx)) / 2);
                        } else {
                            spriteLayer.setPosition(optIdx, spriteLayer.getX(optIdx - 1) + spriteLayer.getWidth(optIdx - 1), spriteLayer.getY(optIdx - 1));
                        }
                    } else if (optIdx < 35) {
                        if (GameData.stats[6] > optIdx - 25) {
                            spriteLayer.setFrame(optIdx, 36);
                        } else if (GameData.stats[5] > optIdx - 25) {
                            spriteLayer.setFrame(optIdx, 37);
                        } else {
                            spriteLayer.setFrame(optIdx, 38);
                        }
                        if (optIdx == 25) {
                            bounds = spriteLayer.getRect(0, 5);
                            spriteLayer.setPosition(optIdx, bounds[0] + bounds[2], bounds[1] + (bounds[3] - spriteLayer.getHeight(optIdx)) / 2);
                        } else {
                            spriteLayer.setPosition(optIdx, spriteLayer.getX(optIdx - 1) + spriteLayer.getWidth(optIdx - 1), spriteLayer.getY(optIdx - 1));
                        }
                    }
                } else {
                    // All 30 row slots exist, so the next call moves on to the background step.
                    introStep--;
                }
                break;
            }

            case 4:
                // Header sprite, which the rest of the class addresses as slot 4 and reframes in
                // setState.
                spriteLayer.addSprite(3074, 3072, 20, 160, 120);
                introStep--;
                break;

            case 5:
                // Page sprite, addressed elsewhere as slot 3 and reframed with stageIndex.
                spriteLayer.addSprite(3074, 3072, stageIndex, 160, 120);
                introStep--;
                break;

            case 6:
                // Three fixed sprites at the centre, left edge and right edge of the 320-wide
                // screen.
                spriteLayer.addSprite(3074, 3072, 11, 160, 120);
                spriteLayer.addSprite(3074, 3072, 23, 0, 120);
                spriteLayer.addSprite(3074, 3072, 24, 320, 120);
                introStep--;
                break;

            case 7:
                // Step 7 runs first after allocation and builds the single-sprite intro layer.
                introMenu = new SpriteLayer();
                introMenu.allocate(1);
                introMenu.newSprite(3073);
                introMenu.setPosition(0, 160, 120);
                introMenu.setLayer(0);
                addLayer(introMenu);
                introStep--;
                break;

            default:
                break;
        }
    }

    /**
     * Draws only what is not attached with addLayer: in story mode a black box under the story
     * text, otherwise the shop menu and its labels while phase is 1 or 3.
     */
    public void paint(Graphics g) {
        if (storyMode) {
            g.setColor(0);
            g.fillRect(0, 160, 320, 80);
            storyText.paint(g);
        } else if (phase == 1 || phase == 3) {
            shopMenu.paint(g);
            shopLabels.paint(g);
        }
    }

    /**
     * Needs spriteLayer from runIntro for its rectangles. Creates the cursor and the three-sprite
     * shop menu, which stays off the layer list so paint controls when it shows.
     */
    public void runMenu() {
        bounds = spriteLayer.getRect(0, 2);
        cursor = new Cursor();
        // refreshCounts positions the cursor, so it must follow the new Cursor above.
        refreshCounts();
        cursor.setLayer(1);
        addLayer(cursor);

        shopMenu = new SpriteLayer();
        shopMenu.setVisible(false);
        shopMenu.allocate(3);
        shopMenu.addSprite(3074, 3072, 13, 160, 120);
        shopMenu.addSprite(3074, 3072, 14, 160, 120);
        shopMenu.addSprite(3074, 3072, 21, 160, 120);
    }

    /**
     * Creates the story text in story mode, the eight-label form attached on layer 4, and the
     * three shop labels; setState and the input handlers write into these, so this must run before
     * them. Row labels use group 0 rectangles, the title group 1 and the money label group 2.
     */
    public void buildDialog() {
        if (storyMode) {
            bounds[0] = 0;
            bounds[1] = 160;
            bounds[2] = 320;
            bounds[3] = 80;
            storyText = new Form();
            storyText.setStyle(2);
            // A zero speaker id shows only the line text; otherwise the speaker text and a colon
            // lead it. Example: storyPos 1 has id 29, so text 29 + ": " + text 65.
            if (storyIds[storyPos] == 0) {
                storyText.setWrappedText(texts.get(64 + storyPos), bounds[0], bounds[1], bounds[2], bounds[3]);
            } else {
                storyText.setWrappedText(texts.get(storyIds[storyPos]) + ": " + texts.get(64 + storyPos), bounds[0], bounds[1],
                        bounds[2], bounds[3]);
            }
        }

        form = new Form();
        form.allocate(8);

        // Label 0: state title
        bounds = spriteLayer.getRect(1, 0);
        form.setLabelStyle(0, 3);
        // Title id follows the page: state 1 gives text 24.
        form.setTextId(24 + state - 1, bounds[0], bounds[1], bounds[2], bounds[3]);

        // Label 1: money display "$XXX"
        bounds = spriteLayer.getRect(2, 1);
        form.setLabelStyle(1, 4);
        form.setText("$" + GameData.money, bounds[0], bounds[1], bounds[2], bounds[3]);

        // Labels 2-4: row titles
        bounds = spriteLayer.getRect(0, 3);
        form.setLabelStyle(2, 2);
        form.setTextId(29, bounds[0], bounds[1], bounds[2], bounds[3]);

        bounds = spriteLayer.getRect(0, 4);
        form.setLabelStyle(3, 2);
        form.setTextId(30, bounds[0], bounds[1], bounds[2], bounds[3]);

        bounds = spriteLayer.getRect(0, 5);
        form.setLabelStyle(4, 2);
        form.setTextId(31, bounds[0], bounds[1], bounds[2], bounds[3]);

        // Label 5: text 33 followed by stats[8]
        bounds = spriteLayer.getRect(0, 2);
        form.setLabelStyle(5, 2);
        // Placed one rectangle height below rect 2 of group 0: y = top + height.
        form.setText(texts.get(33) + GameData.stats[8], bounds[0], bounds[1] + bounds[3], bounds[2], bounds[3]);

        // Label 6: pending cost "$N"
        form.setLabelStyle(6, 4);
        // Cost and spare labels start at a placeholder position; setState moves them to rect 6 of
        // group 4 on pages 2 and 3.
        form.setTextAt("$0", 0, 0);

        // Label 7: two-digit spare count
        form.setLabelStyle(7, 6);
        // Pads single digits with a leading zero: 7 shows as 07, 12 as 12.
        if (GameData.stats[0] < 10) {
            form.setTextAt("0" + GameData.stats[0], 0, 0);
        } else {
            form.setTextAt(String.valueOf(GameData.stats[0]), 0, 0);
        }

        // Visible count 6 matches page 1; setState sets 2, 6, 7 or 8 depending on the page.
        form.setVisibleCount(6);
        form.setLayer(4);
        addLayer(form);

        // Second form for the shop menu entries
        shopLabels = new Form();
        // Each label starts as a single space and gets its text and position when a menu opens.
        shopLabels.allocate(3);
        for (int i = 0; i < 3; i++) {
            shopLabels.setLabelStyle(i, 2);
            shopLabels.setTextAt(" ", 0, 0);
        }
    }

    /**
     * Rebuilds spriteLayer frames and positions and the form labels for the given page from
     * GameData alone, and stores the page; pending frames are redrawn from committed stats. Page 4
     * lists unlocked entries, page 3 shows capacity per row, page 2 fill and capacity with a cost
     * label, pages 1 and 5 the browsing layout. Sprite 3 reads stageIndex, so callers set
     * stageIndex first.
     */
    public void setState(int state) {
        this.state = state;
        switch (this.state) {
            // Page 4 shows one slot per unlocked flag, all at the centre, and trims the count so
            // later slots drop out. Example: flags true, false, true, false, false give slots 5
            // and 6 with frames 29 and 31 and count 7.
            case 4: {
                spriteLayer.setFrame(3, stageIndex);
                spriteLayer.setFrame(4, 12);
                int optionIdx = 5;
                for (int i = 0; i < 5; i++) {
                    if (GameData.unlocked[i]) {
                        spriteLayer.setFrame(optionIdx, 29 + i);
                        spriteLayer.setPosition(optionIdx, 160, 120);
                        optionIdx++;
                    }
                }
                spriteLayer.setCount(optionIdx);
                form.setLabel(0, texts.get(24 + this.state - 1));
                form.setVisibleCount(2);
                break;
            }
            // Page 3 lays the rows out in group 4 rectangles, top-aligned, with frame 40 for slots
            // under the row capacity stats[1+2k] and 38 from the capacity up.
            case 3: {
                spriteLayer.setFrame(3, stageIndex);
                spriteLayer.setFrame(4, 15);
                for (int idx = 5; idx < 35; idx++) {
                    if (idx != 35) {
                        if (idx < 15) {
                            if (GameData.stats[1] > idx - 5) {
                                spriteLayer.setFrame(idx, 40);
                            } else {
                                spriteLayer.setFrame(idx, 38);
                            }
                            if (idx == 5) {
                                bounds = spriteLayer.getRect(4, 3);
                                spriteLayer.setPosition(idx, bounds[0] + bounds[2], bounds[1]);
                            } else if (idx == 10) {
                                // A double-width step after the fifth slot splits each row into
                                // two blocks of five: if slot 9 sits at x 100 with width 8, slot
                                // 10 starts at 116.
                                spriteLayer.setPosition(idx, spriteLayer.getX(idx - 1) + spriteLayer.getWidth(idx - 1) * 2, spriteLayer.getY(idx - 1));
                            } else {
                                spriteLayer.setPosition(idx, spriteLayer.getX(idx - 1) + spriteLayer.getWidth(idx - 1), spriteLayer.getY(idx - 1));
                            }
                        } else if (idx < 25) {
                            if (GameData.stats[3] > idx - 15) {
                                spriteLayer.setFrame(idx, 40);
                            } else {
                                spriteLayer.setFrame(idx, 38);
                            }
                            if (idx == 15) {
                                bounds = spriteLayer.getRect(4, 4);
                                spriteLayer.setPosition(idx, bounds[0] + bounds[2], bounds[1]);
                            } else if (idx == 20) {
                                spriteLayer.setPosition(idx, spriteLayer.getX(idx - 1) + spriteLayer.getWidth(idx - 1) * 2, spriteLayer.getY(idx - 1));
                            } else {
                                spriteLayer.setPosition(idx, spriteLayer.getX(idx - 1) + spriteLayer.getWidth(idx - 1), spriteLayer.getY(idx - 1));
                            }
                        } else if (idx < 35) {
                            if (GameData.stats[5] > idx - 25) {
                                spriteLayer.setFrame(idx, 40);
                            } else {
                                spriteLayer.setFrame(idx, 38);
                            }
                            if (idx == 25) {
                                bounds = spriteLayer.getRect(4, 5);
                                spriteLayer.setPosition(idx, bounds[0] + bounds[2], bounds[1]);
                            } else if (idx == 30) {
                                spriteLayer.setPosition(idx, spriteLayer.getX(idx - 1) + spriteLayer.getWidth(idx - 1) * 2, spriteLayer.getY(idx - 1));
                            } else {
                                spriteLayer.setPosition(idx, spriteLayer.getX(idx - 1) + spriteLayer.getWidth(idx - 1), spriteLayer.getY(idx - 1));
                            }
                        }
                    }
                }
                // Restores all 35 slots, since page 4 may have trimmed the count.
                spriteLayer.setCount(35);
                form.setLabel(0, texts.get(24 + this.state - 1));
                form.setLabel(1, "$" + GameData.money);
                bounds = spriteLayer.getRect(4, 3);
                form.setLabelAt(2, texts.get(29), bounds[0], bounds[1], bounds[2], bounds[3]);
                bounds = spriteLayer.getRect(4, 4);
                form.setLabelAt(3, texts.get(30), bounds[0], bounds[1], bounds[2], bounds[3]);
                bounds = spriteLayer.getRect(4, 5);
                form.setLabelAt(4, texts.get(31), bounds[0], bounds[1], bounds[2], bounds[3]);
                // Labels 5 and 6 are blanked on this page; label 7 shows the spare count in rect 6
                // of group 4.
                form.setLabel(5, "");
                form.setLabel(6, "");
                bounds = spriteLayer.getRect(4, 6);
                if (GameData.stats[0] < 10) {
                    form.setLabelAt(7, "0" + GameData.stats[0], bounds[0], bounds[1], bounds[2], bounds[3]);
                } else {
                    form.setLabelAt(7, String.valueOf(GameData.stats[0]), bounds[0], bounds[1], bounds[2], bounds[3]);
                }
                form.setVisibleCount(8);
                break;
            }
            // Page 2 uses the group 4 layout of page 3 but the three-way frames of page 1, and
            // puts the pending cost label in rect 6.
            case 2: {
                spriteLayer.setFrame(3, stageIndex);
                spriteLayer.setFrame(4, 16);
                for (int idx = 5; idx < 35; idx++) {
                    if (idx != 35) {
                        if (idx < 15) {
                            if (GameData.stats[2] > idx - 5) {
                                spriteLayer.setFrame(idx, 36);
                            } else if (GameData.stats[1] > idx - 5) {
                                spriteLayer.setFrame(idx, 37);
                            } else {
                                spriteLayer.setFrame(idx, 38);
                            }
                            if (idx == 5) {
                                bounds = spriteLayer.getRect(4, 3);
                                spriteLayer.setPosition(idx, bounds[0] + bounds[2], bounds[1]);
                            } else if (idx == 10) {
                                spriteLayer.setPosition(idx, spriteLayer.getX(idx - 1) + spriteLayer.getWidth(idx - 1) * 2, spriteLayer.getY(idx - 1));
                            } else {
                                spriteLayer.setPosition(idx, spriteLayer.getX(idx - 1) + spriteLayer.getWidth(idx - 1), spriteLayer.getY(idx - 1));
                            }
                        } else if (idx < 25) {
                            if (GameData.stats[4] > idx - 15) {
                                spriteLayer.setFrame(idx, 36);
                            } else if (GameData.stats[3] > idx - 15) {
                                spriteLayer.setFrame(idx, 37);
                            } else {
                                spriteLayer.setFrame(idx, 38);
                            }
                            if (idx == 15) {
                                bounds = spriteLayer.getRect(4, 4);
                                spriteLayer.setPosition(idx, bounds[0] + bounds[2], bounds[1]);
                            } else if (idx == 20) {
                                spriteLayer.setPosition(idx, spriteLayer.getX(idx - 1) + spriteLayer.getWidth(idx - 1) * 2, spriteLayer.getY(idx - 1));
                            } else {
                                spriteLayer.setPosition(idx, spriteLayer.getX(idx - 1) + spriteLayer.getWidth(idx - 1), spriteLayer.getY(idx - 1));
                            }
                        } else if (idx < 35) {
                            if (GameData.stats[6] > idx - 25) {
                                spriteLayer.setFrame(idx, 36);
                            } else if (GameData.stats[5] > idx - 25) {
                                spriteLayer.setFrame(idx, 37);
                            } else {
                                spriteLayer.setFrame(idx, 38);
                            }
                            if (idx == 25) {
                                bounds = spriteLayer.getRect(4, 5);
                                spriteLayer.setPosition(idx, bounds[0] + bounds[2], bounds[1]);
                            } else if (idx == 30) {
                                spriteLayer.setPosition(idx, spriteLayer.getX(idx - 1) + spriteLayer.getWidth(idx - 1) * 2, spriteLayer.getY(idx - 1));
                            } else {
                                spriteLayer.setPosition(idx, spriteLayer.getX(idx - 1) + spriteLayer.getWidth(idx - 1), spriteLayer.getY(idx - 1));
                            }
                        }
                    }
                }
                spriteLayer.setCount(35);
                form.setLabel(0, texts.get(24 + this.state - 1));
                form.setLabel(1, "$" + GameData.money);
                bounds = spriteLayer.getRect(4, 3);
                form.setLabelAt(2, texts.get(29), bounds[0], bounds[1], bounds[2], bounds[3]);
                bounds = spriteLayer.getRect(4, 4);
                form.setLabelAt(3, texts.get(30), bounds[0], bounds[1], bounds[2], bounds[3]);
                bounds = spriteLayer.getRect(4, 5);
                form.setLabelAt(4, texts.get(31), bounds[0], bounds[1], bounds[2], bounds[3]);
                form.setLabel(5, "");
                bounds = spriteLayer.getRect(4, 6);
                // Cost label restarts at $0 whenever page 2 is rebuilt.
                form.setLabelAt(6, "$0", bounds[0], bounds[1], bounds[2], bounds[3]);
                form.setVisibleCount(7);
                break;
            }
            case 5:
            // Pages 1 and 5 share the browsing layout from group 0 rectangles, each row's first
            // slot centred vertically on its title rect as in runIntro.
            case 1: {
                spriteLayer.setFrame(3, stageIndex);
                spriteLayer.setFrame(4, 20);
                for (int idx = 5; idx < 35; idx++) {
                    if (idx < 15) {
                        if (GameData.stats[2] > idx - 5) {
                            spriteLayer.setFrame(idx, 36);
                        } else if (GameData.stats[1] > idx - 5) {
                            spriteLayer.setFrame(idx, 37);
                        } else {
                            spriteLayer.setFrame(idx, 38);
                        }
                        if (idx == 5) {
                            bounds = spriteLayer.getRect(0, 3);
                            spriteLayer.setPosition(idx, bounds[0] + bounds[2], bounds[1] + (bounds[3] - spriteLayer.getHeight(idx)) / 2);
                        } else {
                            spriteLayer.setPosition(idx, spriteLayer.getX(idx - 1) + spriteLayer.getWidth(idx - 1), spriteLayer.getY(idx - 1));
                        }
                    } else if (idx < 25) {
                        if (GameData.stats[4] > idx - 15) {
                            spriteLayer.setFrame(idx, 36);
                        } else if (GameData.stats[3] > idx - 15) {
                            spriteLayer.setFrame(idx, 37);
                        } else {
                            spriteLayer.setFrame(idx, 38);
                        }
                        if (idx == 15) {
                            bounds = spriteLayer.getRect(0, 4);
                            spriteLayer.setPosition(idx, bounds[0] + bounds[2], bounds[1] + (bounds[3] - spriteLayer.getHeight(idx)) / 2);
                        } else {
                            spriteLayer.setPosition(idx, spriteLayer.getX(idx - 1) + spriteLayer.getWidth(idx - 1), spriteLayer.getY(idx - 1));
                        }
                    } else if (idx < 35) {
                        if (GameData.stats[6] > idx - 25) {
                            spriteLayer.setFrame(idx, 36);
                        } else if (GameData.stats[5] > idx - 25) {
                            spriteLayer.setFrame(idx, 37);
                        } else {
                            spriteLayer.setFrame(idx, 38);
                        }
                        if (idx == 25) {
                            bounds = spriteLayer.getRect(0, 5);
                            spriteLayer.setPosition(idx, bounds[0] + bounds[2], bounds[1] + (bounds[3] - spriteLayer.getHeight(idx)) / 2);
                        } else {
                            spriteLayer.setPosition(idx, spriteLayer.getX(idx - 1) + spriteLayer.getWidth(idx - 1), spriteLayer.getY(idx - 1));
                        }
                    }
                }
                spriteLayer.setCount(35);
                form.setLabel(0, texts.get(24 + this.state - 1));
                bounds = spriteLayer.getRect(0, 3);
                form.setLabelAt(2, texts.get(29), bounds[0], bounds[1], bounds[2], bounds[3]);
                bounds = spriteLayer.getRect(0, 4);
                form.setLabelAt(3, texts.get(30), bounds[0], bounds[1], bounds[2], bounds[3]);
                bounds = spriteLayer.getRect(0, 5);
                form.setLabelAt(4, texts.get(31), bounds[0], bounds[1], bounds[2], bounds[3]);
                bounds = spriteLayer.getRect(0, 2);
                form.setText(texts.get(33) + GameData.stats[8], bounds[0], bounds[1] + bounds[3], bounds[2], bounds[3]);
                form.setVisibleCount(6);
                break;
            }
        }
    }

    /**
     * Adds the pending counts to the filled levels only while GameData.rateHand() runs, then
     * subtracts them, so stats[2], [4] and [6] end as they began. Both commit paths raise these
     * same three stats by boughtCounts[0..2], so the recalculation shows the result as if
     * committed. boughtCounts[0..2] must hold only uncommitted amounts here, or they count twice.
     */
    private void refreshCounts() {
        // Temporarily apply pending purchases while recalculating
        GameData.stats[2] += boughtCounts[0];
        GameData.stats[4] += boughtCounts[1];
        GameData.stats[6] += boughtCounts[2];
        GameData.rateHand();
        GameData.stats[2] -= boughtCounts[0];
        GameData.stats[4] -= boughtCounts[1];
        GameData.stats[6] -= boughtCounts[2];

        // Reposition the cursor
        cursor.link(cursor);
        // The cursor goes to the right edge and top of rect 2 in group 0, the same point on every
        // page.
        bounds = spriteLayer.getRect(0, 2);
        cursor.setPosition(0, bounds[0] + bounds[2], bounds[1]);
    }

    /**
     * Phase 0: keys 14 and 16 step the page back and forward with wrap between 1 and 5; key 15
     * opens the shop menu on pages 2 and 3, leaves for scene 43 on page 5, and does nothing on
     * pages 1 and 4.
     */
    private void handleStateInput() {
        if (Input.pressed(14)) {
            // Previous state
            state--;
            if (state == 0) {
                state = 5;
                stageIndex = state;
                spriteLayer.setFrame(3, stageIndex);
                form.setLabel(0, texts.get(24 + state - 1));
            } else {
                stageIndex = state;
                // setState rebuilds sprites and labels for the new page from GameData.
                setState(state);
            }
        } else if (Input.pressed(16)) {
            // Next state
            state++;
            if (state > 5) {
                state = 1;
                stageIndex = state;
                spriteLayer.setFrame(3, stageIndex);
                form.setLabel(0, texts.get(24 + state - 1));
            } else {
                stageIndex = state;
                setState(state);
            }
        } else if (Input.pressed(15)) {
            // Confirm: open the sub-menu of the current state
            switch (state) {
                // Page 2 opens the menu with texts 34, 35 and 100, highlight on row 0, and sprite
                // 3 switched to frame 7.
                case 2: {
                    menuIndex = 0;
                    bounds = shopMenu.getRect(0, 0);
                    shopMenu.setPosition(1, 160, bounds[1]);
                    // Row pitch is the height of shopMenu sprite 1; label i sits at top + pitch *
                    // i.
                    bounds[3] = shopMenu.getHeight(1);
                    int[] labels0 = {34, 35, 100};
                    for (int i = 0; i < 3; i++) {
                        shopLabels.setLabelAt(i, texts.get(labels0[i]), bounds[0], bounds[1] + bounds[3] * i, bounds[2], bounds[3]);
                    }
                    spriteLayer.setFrame(3, 7);
                    // Phase 0 becomes 1, so the next update goes to handleShopSelect.
                    phase++;
                    break;
                }
                case 3: {
                    menuIndex = 0;
                    bounds = shopMenu.getRect(0, 0);
                    shopMenu.setPosition(1, 160, bounds[1]);
                    bounds[3] = shopMenu.getHeight(1);
                    int[] labels1 = {36, 37, 100};
                    for (int i = 0; i < 3; i++) {
                        shopLabels.setLabelAt(i, texts.get(labels1[i]), bounds[0], bounds[1] + bounds[3] * i, bounds[2], bounds[3]);
                    }
                    spriteLayer.setFrame(3, 8);
                    phase++;
                    break;
                }
                case 5: {
                    // Confirm on page 5 leaves this screen for scene 43.
                    Input.changeScene((short) 43);
                    break;
                }
            }
        }
    }

    /**
     * Phase 1: keys 18 and 17 move the highlight up and down through three rows with wrap, and key
     * 15 acts on menuIndex. On page 2, entry 0 starts amount editing, 1 fills every row to
     * capacity and goes straight to confirmation, 2 goes back; on page 3, entry 0 starts
     * redistribution, 1 offers the reset, 2 goes back.
     */
    private void handleShopSelect() {
        boolean moved = false;
        if (Input.pressed(18)) {
            menuIndex--;
            // Wraps from 0 up to 2; the other branch wraps from 2 down to 0.
            if (menuIndex < 0) {
                menuIndex = 2;
            }
            moved = true;
        } else if (Input.pressed(17)) {
            menuIndex++;
            if (menuIndex > 2) {
                menuIndex = 0;
            }
            moved = true;
        }

        if (moved) {
            bounds = shopMenu.getRect(0, 0);
            bounds[3] = shopMenu.getHeight(1);
            // Highlight y = menu top + row pitch * menuIndex: top 40, pitch 20, index 2 gives 80.
            shopMenu.setPosition(1, 160, bounds[1] + bounds[3] * menuIndex);
        }

        // Only a press of key 15 goes on to act on the choice; a move in the same frame has
        // already been drawn.
        if (!Input.pressed(15)) {
            return;
        }

        switch (state) {
            case 2: {
                switch (menuIndex) {
                    case 0: {
                        // Enter quantity selection
                        rowIndex = 0;
                        // Clears pending amounts and cost and copies stats[0] into slot 3, so
                        // editing starts from committed values.
                        totalCost = 0;
                        for (int i = 0; i < 3; i++) {
                            boughtCounts[i] = 0;
                        }
                        boughtCounts[3] = GameData.stats[0];
                        phase++;
                        bounds = spriteLayer.getRect(4, 0);
                        // Count 36 reveals slot 35, the row marker, placed at the y of rect 0 in
                        // group 4.
                        spriteLayer.setCount(36);
                        spriteLayer.setFrame(35, 0);
                        spriteLayer.setPosition(35, 160, bounds[1]);
                        break;
                    }
                    case 1: {
                        // Fill every row up to its limit and compute the total
                        totalCost = 0;
                        // Restarts from zero so a repeated choice does not stack on earlier
                        // pending amounts.
                        for (int i = 0; i < 3; i++) {
                            boughtCounts[i] = 0;
                        }
                        for (int row = 0; row < 3; row++) {
                            for (int col = 0; col < 10; col++) {
                                // Ten passes per row cover the most a row can take; each pass adds
                                // one only while filled + pending is below capacity. Example:
                                // stats[2] = 3 and stats[1] = 5 add unitPrices[3] + unitPrices[4]
                                // = 600 and leave boughtCounts[0] = 2.
                                if (GameData.stats[2 + row * 2] + boughtCounts[row] < GameData.stats[1 + row * 2]) {
                                    // Marks the slot being filled with frame 36 before counting
                                    // it.
                                    spriteLayer.setFrame(5 + 10 * row + GameData.stats[2 + row * 2] + boughtCounts[row], 36);
                                    boughtCounts[row]++;
                                    if (row == 2) {
                                        totalCost += cheapPrices[GameData.stats[2 + row * 2] + boughtCounts[row] - 1];
                                    } else {
                                        totalCost += unitPrices[GameData.stats[2 + row * 2] + boughtCounts[row] - 1];
                                    }
                                }
                            }
                        }
                        // Label style 5 flags a cost above money, 4 otherwise.
                        if (totalCost > GameData.money) {
                            form.setLabelStyle(6, 5);
                        } else {
                            form.setLabelStyle(6, 4);
                        }
                        form.setLabel(6, "$" + totalCost);
                        confirmIndex = 0;
                        bounds = shopMenu.getRect(0, 0);
                        bounds[3] = shopMenu.getHeight(1);
                        // Unaffordable: message 40 on row 0 and text 100 on row 2 with the
                        // highlight on row 2. Affordable: text 38 plus the cost, then 98 and 99,
                        // with the highlight on row 1 where confirmIndex 0 sits.
                        if (totalCost > GameData.money) {
                            shopMenu.setPosition(1, 160, bounds[1] + bounds[3] * 2);
                            shopLabels.setLabelAt(0, texts.get(40), bounds[0], bounds[1], bounds[2], bounds[3]);
                            shopLabels.setLabelAt(1, texts.get(100), bounds[0], bounds[1] + bounds[3] * 2, bounds[2], bounds[3]);
                        } else {
                            shopMenu.setPosition(1, 160, bounds[1] + bounds[3]);
                            shopLabels.setLabelAt(0, texts.get(38) + totalCost, bounds[0], bounds[1], bounds[2], bounds[3]);
                            shopLabels.setLabelAt(1, texts.get(98), bounds[0], bounds[1] + bounds[3], bounds[2], bounds[3]);
                            shopLabels.setLabelAt(2, texts.get(99), bounds[0], bounds[1] + bounds[3] * 2, bounds[2], bounds[3]);
                        }
                        // Phase 1 jumps to 3, skipping amount editing; the filled frames stay on
                        // the rows until the choice is settled.
                        phase += 2;
                        break;
                    }
                    case 2: {
                        // Back
                        phase--;
                        // Back puts sprite 3 on frame 4 and returns to phase 0.
                        spriteLayer.setFrame(3, 4);
                        break;
                    }
                }
                break;
            }
            case 3: {
                switch (menuIndex) {
                    case 0: {
                        // Enter redistribution of spares
                        rowIndex = 0;
                        totalCost = 0;
                        for (int i = 0; i < 3; i++) {
                            boughtCounts[i] = 0;
                        }
                        boughtCounts[3] = GameData.stats[0];
                        phase++;
                        bounds = spriteLayer.getRect(4, 0);
                        spriteLayer.setCount(36);
                        spriteLayer.setFrame(35, 0);
                        spriteLayer.setPosition(35, 160, bounds[1]);
                        break;
                    }
                    case 1: {
                        // Reset offer, priced by stats[8]
                        confirmIndex = 0;
                        // -1 marks the reset offer for handleConfirmInput.
                        rowIndex = -1;
                        bounds = shopMenu.getRect(0, 0);
                        // Price scales with stats[8]: 2 times 500 gives 1000, and the offer is
                        // affordable when money is at least that.
                        int bundleCost = GameData.stats[8] * bundlePrice;
                        bounds[3] = shopMenu.getHeight(1);
                        if (GameData.money >= bundleCost) {
                            shopMenu.setPosition(1, 160, bounds[1] + bounds[3]);
                            shopLabels.setLabelAt(0, texts.get(38) + bundleCost, bounds[0], bounds[1], bounds[2], bounds[3]);
                            shopLabels.setLabelAt(1, texts.get(98), bounds[0], bounds[1] + bounds[3], bounds[2], bounds[3]);
                            shopLabels.setLabelAt(2, texts.get(99), bounds[0], bounds[1] + bounds[3] * 2, bounds[2], bounds[3]);
                        } else {
                            shopMenu.setPosition(1, 160, bounds[1] + bounds[3] * 2);
                            shopLabels.setLabelAt(0, texts.get(40), bounds[0], bounds[1], bounds[2], bounds[3]);
                            shopLabels.setLabelAt(1, texts.get(100), bounds[0], bounds[1] + bounds[3] * 2, bounds[2], bounds[3]);
                        }
                        // Goes straight to confirmation.
                        phase = 3;
                        break;
                    }
                    case 2: {
                        // Back
                        spriteLayer.setFrame(3, 5);
                        phase--;
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Phase 2: keys 18 and 17 choose the row and move the marker, 16 adds one to the row, 14
     * removes one, 15 ends editing. Page 2 buys levels up to the row capacity and prices them;
     * page 3 moves spares from slot 3 into row capacity, at most 10 per row, with no price.
     */
    private void handleQuantityInput() {
        boolean moved = false;
        if (Input.pressed(18)) {
            rowIndex--;
            if (rowIndex < 0) {
                rowIndex = 2;
            }
            moved = true;
        } else if (Input.pressed(17)) {
            rowIndex++;
            if (rowIndex > 2) {
                rowIndex = 0;
            }
            moved = true;
        }
        if (moved) {
            // Marker y follows rect rowIndex of group 4.
            bounds = spriteLayer.getRect(4, rowIndex);
            spriteLayer.setPosition(35, 160, bounds[1]);
        }
        switch (state) {
            case 2: {
                if (Input.pressed(16)) {
                    // Increase purchase count
                    if (GameData.stats[2 + rowIndex * 2] + boughtCounts[rowIndex] < GameData.stats[1 + rowIndex * 2]) {
                        // Slot index = 5 + 10 * row + filled + pending, the first unfilled slot:
                        // row 1 with stats[4] = 3 and nothing pending is slot 18.
                        spriteLayer.setFrame(5 + 10 * rowIndex + GameData.stats[2 + rowIndex * 2] + boughtCounts[rowIndex], 36);
                        boughtCounts[rowIndex]++;
                        if (rowIndex == 2) {
                            // The charged index is filled + pending after the increment, less one:
                            // the slot just filled, 0-9, the same index the decrease path subtracts
                            // before decrementing, so each step undoes exactly. Example: stats[2] =
                            // 2 and nothing pending, bought becomes 1, index 2, unitPrices[2] = 200
                            // is added. Row 2 reads cheapPrices instead.
                            totalCost += cheapPrices[GameData.stats[2 + rowIndex * 2] + boughtCounts[rowIndex] - 1];
                        } else {
                            totalCost += unitPrices[GameData.stats[2 + rowIndex * 2] + boughtCounts[rowIndex] - 1];
                        }
                        if (totalCost > GameData.money) {
                            form.setLabelStyle(6, 5);
                        } else {
                            form.setLabelStyle(6, 4);
                        }
                        form.setLabel(6, "$" + totalCost);
                        // Recalculates with the pending amounts folded in; stats end unchanged.
                        refreshCounts();
                    }
                } else if (Input.pressed(14)) {
                    // Decrease purchase count
                    if (boughtCounts[rowIndex] > 0) {
                        if (rowIndex == 2) {
                            // Subtracts the price at filled + pending - 1 before the decrement,
                            // the entry the increase added, so totalCost returns exactly to its
                            // earlier value.
                            totalCost -= cheapPrices[GameData.stats[2 + rowIndex * 2] + boughtCounts[rowIndex] - 1];
                        } else {
                            totalCost -= unitPrices[GameData.stats[2 + rowIndex * 2] + boughtCounts[rowIndex] - 1];
                        }
                        if (totalCost > GameData.money) {
                            form.setLabelStyle(6, 5);
                        } else {
                            form.setLabelStyle(6, 4);
                        }
                        form.setLabel(6, "$" + totalCost);
                        boughtCounts[rowIndex]--;
                        // After the decrement the index points back at the freed slot, which
                        // returns to frame 37.
                        spriteLayer.setFrame(5 + 10 * rowIndex + GameData.stats[2 + rowIndex * 2] + boughtCounts[rowIndex], 37);
                        refreshCounts();
                    }
                } else if (Input.pressed(15)) {
                    // Confirm quantity purchase
                    spriteLayer.setCount(35);
                    // Nothing pending: back to phase 0 with sprite 3 on frame 4 and no
                    // confirmation.
                    if (boughtCounts[0] + boughtCounts[1] + boughtCounts[2] == 0) {
                        phase = 0;
                        spriteLayer.setFrame(3, 4);
                    } else {
                        confirmIndex = 0;
                        bounds = shopMenu.getRect(0, 0);
                        bounds[3] = shopMenu.getHeight(1);
                        // Same confirmation layout as the fill-all entry in handleShopSelect.
                        if (totalCost > GameData.money) {
                            shopMenu.setPosition(1, 160, bounds[1] + bounds[3] * 2);
                            shopLabels.setLabelAt(0, texts.get(40), bounds[0], bounds[1], bounds[2], bounds[3]);
                            shopLabels.setLabelAt(1, texts.get(100), bounds[0], bounds[1] + bounds[3] * 2, bounds[2], bounds[3]);
                        } else {
                            shopMenu.setPosition(1, 160, bounds[1] + bounds[3]);
                            shopLabels.setLabelAt(0, texts.get(38) + totalCost, bounds[0], bounds[1], bounds[2], bounds[3]);
                            shopLabels.setLabelAt(1, texts.get(98), bounds[0], bounds[1] + bounds[3], bounds[2], bounds[3]);
                            shopLabels.setLabelAt(2, texts.get(99), bounds[0], bounds[1] + bounds[3] * 2, bounds[2], bounds[3]);
                        }
                        phase++;
                    }
                }
                break;
            }
            case 3: {
                if (Input.pressed(16)) {
                    // Move one spare into the selected row
                    if (boughtCounts[3] > 0 && GameData.stats[1 + rowIndex * 2] + boughtCounts[rowIndex] < 10) {
                        // Here the slot index uses capacity stats[1+2k] plus the moved amount, the
                        // first slot above capacity, marked with frame 39. The < 10 check keeps
                        // the index inside the row's ten slots.
                        spriteLayer.setFrame(5 + 10 * rowIndex + GameData.stats[1 + rowIndex * 2] + boughtCounts[rowIndex], 39);
                        boughtCounts[3]--;
                        boughtCounts[rowIndex]++;
                        // Same zero padding as buildDialog: 9 shows as 09.
                        if (boughtCounts[3] < 10) {
                            form.setLabel(7, "0" + boughtCounts[3]);
                        } else {
                            form.setLabel(7, String.valueOf(boughtCounts[3]));
                        }
                        refreshCounts();
                    }
                } else if (Input.pressed(14)) {
                    // Return one from the selected row to the spares
                    if (boughtCounts[rowIndex] > 0) {
                        boughtCounts[3]++;
                        boughtCounts[rowIndex]--;
                        // The freed slot goes back to frame 38.
                        spriteLayer.setFrame(5 + 10 * rowIndex + GameData.stats[1 + rowIndex * 2] + boughtCounts[rowIndex], 38);
                        if (boughtCounts[3] < 10) {
                            form.setLabel(7, "0" + boughtCounts[3]);
                        } else {
                            form.setLabel(7, String.valueOf(boughtCounts[3]));
                        }
                        refreshCounts();
                    }
                } else if (Input.pressed(15)) {
                    // Confirm redistribution
                    if (boughtCounts[3] == GameData.stats[0]) {
                        // An unchanged spare count means nothing moved, since each move shifts one
                        // between slot 3 and a row, so editing ends without confirmation.
                        phase = 0;
                        spriteLayer.setFrame(3, 5);
                        spriteLayer.setCount(35);
                    } else {
                        confirmIndex = 0;
                        bounds = shopMenu.getRect(0, 0);
                        bounds[3] = shopMenu.getHeight(1);
                        // Message 104 with choices 98 and 99; no price appears for a
                        // redistribution.
                        shopMenu.setPosition(1, 160, bounds[1] + bounds[3]);
                        shopLabels.setLabelAt(0, texts.get(104), bounds[0], bounds[1], bounds[2], bounds[3]);
                        shopLabels.setLabelAt(1, texts.get(98), bounds[0], bounds[1] + bounds[3], bounds[2], bounds[3]);
                        shopLabels.setLabelAt(2, texts.get(99), bounds[0], bounds[1] + bounds[3] * 2, bounds[2], bounds[3]);
                        phase++;
                    }
                }
                break;
            }
        }
    }

    /**
     * Phase 3: on page 2 commits or drops a purchase; on page 3 commits a redistribution or the
     * reset offer, told apart by rowIndex -1. Each commit changes GameData, saves through
     * Director.storage and returns to phase 0.
     */
    private void handleConfirmInput() {
        switch (state) {
            case 2: {
                // Affordability is checked again each frame from totalCost and money, matching the
                // layout chosen when the confirmation opened.
                if (totalCost <= GameData.money) {
                    // Affordable: toggle yes/no confirmation
                    if (Input.pressed(18)) {
                        confirmIndex = 0;
                        bounds = shopMenu.getRect(0, 0);
                        bounds[3] = shopMenu.getHeight(1);
                        // Highlight row is 1 + confirmIndex: 0 sits under the message on row 1, 1
                        // on row 2.
                        shopMenu.setPosition(1, 160, bounds[1] + bounds[3] * (1 + confirmIndex));
                    } else if (Input.pressed(17)) {
                        confirmIndex = 1;
                        bounds = shopMenu.getRect(0, 0);
                        bounds[3] = shopMenu.getHeight(1);
                        shopMenu.setPosition(1, 160, bounds[1] + bounds[3] * (1 + confirmIndex));
                    } else if (Input.pressed(15)) {
                        // confirmIndex 1 drops the pending purchase and returns to the page 2 menu
                        // in phase 1, with setState redrawing rows from GameData.
                        if (confirmIndex != 0) {
                            setState(2);
                            rowIndex = 0;
                            menuIndex = 0;
                            bounds = shopMenu.getRect(0, 0);
                            shopMenu.setPosition(1, 160, bounds[1]);
                            bounds[3] = shopMenu.getHeight(1);
                            int[] iLabels2 = {34, 35, 100};
                            for (int i = 0; i < 3; i++) {
                                shopLabels.setLabelAt(i, texts.get(iLabels2[i]), bounds[0], bounds[1] + bounds[3] * i, bounds[2], bounds[3]);
                            }
                            spriteLayer.setFrame(3, 7);
                            phase = 1;
                        } else {
                            // Commit adds the pending amounts to the filled values of rows 0-2 and
                            // charges totalCost, then saves.
                            GameData.stats[2] += boughtCounts[0];
                            GameData.stats[4] += boughtCounts[1];
                            GameData.stats[6] += boughtCounts[2];
                            GameData.money -= totalCost;
                            Director.storage.saveState();
                            spriteLayer.setFrame(3, 4);
                            form.setLabel(6, "$0");
                            form.setLabel(1, "$" + GameData.money);
                            phase = 0;
                        }
                        // Pending amounts are cleared on both branches before refreshCounts, so
                        // the recalculation sees committed stats only.
                        for (int i = 0; i < 3; i++) {
                            boughtCounts[i] = 0;
                        }
                        refreshCounts();
                    }
                } else {
                    // Not affordable: confirm cancels
                    if (Input.pressed(15)) {
                        // Unaffordable: confirm drops the purchase, resets the cost label style
                        // and returns to phase 0.
                        setState(2);
                        form.setLabelStyle(6, 4);
                        phase = 0;
                        for (int i = 0; i < 3; i++) {
                            boughtCounts[i] = 0;
                        }
                        refreshCounts();
                    }
                }
                break;
            }
            case 3: {
                // Reset offer with too little money: only key 15 acts, returning to page 3 in
                // phase 0.
                if (rowIndex == -1 && GameData.money < GameData.stats[8] * bundlePrice) {
                    // Reset offer not affordable: confirm cancels
                    if (Input.pressed(15)) {
                        setState(3);
                        phase = 0;
                    }
                    break;
                }
                // Yes/no confirmation
                if (Input.pressed(18)) {
                    confirmIndex = 0;
                    bounds = shopMenu.getRect(0, 0);
                    bounds[3] = shopMenu.getHeight(1);
                    shopMenu.setPosition(1, 160, bounds[1] + bounds[3] * (1 + confirmIndex));
                } else if (Input.pressed(17)) {
                    confirmIndex = 1;
                    bounds = shopMenu.getRect(0, 0);
                    bounds[3] = shopMenu.getHeight(1);
                    shopMenu.setPosition(1, 160, bounds[1] + bounds[3] * (1 + confirmIndex));
                } else if (Input.pressed(15)) {
                    if (rowIndex != -1) {
                        // Redistribution confirmation
                        if (confirmIndex == 0) {
                            // Each moved amount raises both a row's capacity and its filled value,
                            // and the remaining spares replace stats[0]. Example: spares 5, moving
                            // 2 to row 0 and 1 to row 2 gives stats[1] and stats[2] +2, stats[5]
                            // and stats[6] +1, and stats[0] = 2.
                            GameData.stats[1] += boughtCounts[0];
                            GameData.stats[2] += boughtCounts[0];
                            GameData.stats[3] += boughtCounts[1];
                            GameData.stats[4] += boughtCounts[1];
                            GameData.stats[5] += boughtCounts[2];
                            GameData.stats[6] += boughtCounts[2];
                            GameData.stats[0] = boughtCounts[3];
                            // totalCost was set to 0 when redistribution began and no page 3 step
                            // changes it.
                            GameData.money -= totalCost;
                            form.setLabel(1, "$" + GameData.money);
                            Director.storage.saveState();
                            setState(3);
                            phase = 0;
                            for (int i = 0; i < 3; i++) {
                                boughtCounts[i] = 0;
                            }
                            refreshCounts();
                        } else {
                            // The second choice returns to phase 2 with the pending moves kept.
                            phase--;
                        }
                    } else {
                        // Reset offer confirmation (rowIndex == -1)
                        int bundleCost = GameData.stats[8] * bundlePrice;
                        // Money is checked again before charging.
                        if (GameData.money >= bundleCost) {
                            if (confirmIndex == 0) {
                                // Reset returns all row capacity except one level to the spares
                                // and leaves row 2 at capacity 1, filled 1, so spares plus
                                // capacity stays constant. Example: spares 1 and capacities 4, 3,
                                // 2 give spares 1 + 9 - 1 = 9 and capacities 0, 0, 1: a total of
                                // 10 before and after.
                                GameData.stats[0] += GameData.stats[1] + GameData.stats[3] + GameData.stats[5] - 1;
                                GameData.stats[1] = 0;
                                GameData.stats[2] = 0;
                                GameData.stats[3] = 0;
                                GameData.stats[4] = 0;
                                GameData.stats[5] = 1;
                                GameData.stats[6] = 1;
                                // Charges stats[8] * bundlePrice, the same price shown in the
                                // offer.
                                GameData.money -= bundleCost;
                                Director.storage.saveState();
                                setState(3);
                                for (int idx = 0; idx < 3; idx++) {
                                    boughtCounts[idx] = 0;
                                }
                                refreshCounts();
                                phase = 0;
                            } else {
                                // Back to the shop menu
                                setState(3);
                                // The second choice returns to the page 3 menu with texts 36, 37
                                // and 100 and sprite 3 on frame 8, as handleStateInput opens it.
                                menuIndex = 0;
                                bounds = shopMenu.getRect(0, 0);
                                shopMenu.setPosition(1, 160, bounds[1]);
                                bounds[3] = shopMenu.getHeight(1);
                                int[] labels3 = {36, 37, 100};
                                for (int idx = 0; idx < 3; idx++) {
                                    shopLabels.setLabelAt(idx, texts.get(labels3[idx]), bounds[0], bounds[1] + bounds[3] * idx, bounds[2], bounds[3]);
                                }
                                spriteLayer.setFrame(3, 8);
                                phase = 1;
                            }
                        } else {
                            setState(3);
                            phase = 0;
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Runs Scene's update first and stops while paused. In story mode each press of key 15
     * advances one line and may switch page; otherwise phase picks one input handler per frame.
     */
    public void update() {
        super.update();
        if (paused) {
            return;
        }

        if (storyMode) {
            // Story lines advance only on key 15; all other input is ignored in story mode.
            if (!Input.pressed(15)) {
                return;
            }
            storyPos++;
            if (storyPos >= storyIds.length) {
                GameData.storyStage++;
                Director.storage.saveState();
                Input.changeScene((short) 45);
            } else {
                bounds[0] = 0;
                bounds[1] = 160;
                bounds[2] = 320;
                bounds[3] = 80;
                // Same text box as buildDialog, rewritten in place with the next line.
                if (storyIds[storyPos] == 0) {
                    storyText.setWrappedText(texts.get(64 + storyPos), bounds[0], bounds[1], bounds[2], bounds[3]);
                } else {
                    storyText.setWrappedText(texts.get(storyIds[storyPos]) + ": " + texts.get(64 + storyPos), bounds[0],
                            bounds[1], bounds[2], bounds[3]);
                    // Show the matching state when the label id changes
                    if (storyIds[storyPos] != storyIds[storyPos - 1]) {
                        switch (storyIds[storyPos]) {
                            case 25:
                                state = 2;
                                stageIndex = 1;
                                setState(state);
                                break;
                            case 26:
                                state = 3;
                                stageIndex = 2;
                                setState(state);
                                break;
                            case 27:
                                state = 4;
                                stageIndex = 3;
                                setState(state);
                                break;
                            case 28:
                                state = 5;
                                stageIndex = 4;
                                setState(state);
                                break;
                        }
                    }
                }
            }
            return;
        }

        // Exactly one handler runs per frame, so a phase change takes effect on the next update.
        switch (phase) {
            case 0:
                handleStateInput();
                break;
            case 1:
                handleShopSelect();
                break;
            case 2:
                handleQuantityInput();
                break;
            case 3:
                handleConfirmInput();
                break;
        }
    }
}
