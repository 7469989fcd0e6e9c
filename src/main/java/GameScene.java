/**
 * Holds the static state that lays out, animates and draws a grid board and its header in three
 * layout variants (GameMap.variant 0, 1 and 2). allocate(3) must run first because it builds the
 * board-sized arrays and actors. startLevel then resets them, places the actors and calls
 * layoutBoard, which sizes the cells from the screen and sets the movement speeds. On each tick,
 * updateFrame advances the shared clock by 20 and steps flying tiles, sprites, cell marks, actors
 * and the displayed score, and paint draws them in layers. tmpRect and tmpPt are scratch buffers
 * shared by most helpers, so a value left in them only lasts until the next helper call.
 */
public final class GameScene {
   /**
    * Speeds are recomputed in layoutBoard from cell or board size and scaled by 8192, the same
    * factor iconCrossTime uses to put a pixel width into position units.
    */
   private static int ACTOR_SPEED;
   private static int ICON_SPEED;
   private static int SELECTION_SPEED;
   /**
    * True only after startLevel(2). It selects the bottom-aligned cursor slot, SpriteMover
    * movement and wave-shifted cursor drawing.
    */
   private static boolean tentacleMode;
   /**
    * Scratch rectangle laid out as x, y, width, height. computeBounds, layoutBoard and paint
    * overwrite it freely.
    */
   private static int[] tmpRect = new int[4];
   public static int screenWidth;
   public static int screenHeight;
   /**
    * Board rectangle in pixels (x, y, width, height), filled by layoutBoard. Side animations, link
    * clipping and the edge icon are positioned from it.
    */
   public static int[] boardClip = new int[4];
   public static int bottomInset;
   private static int boardYOffset;
   private static int[] tmpPt = new int[2];
   private static int[] endPt = new int[2];
   private static int[] endCell = new int[2];
   public static int cellW;
   public static int cellH;
   protected static int[][] grid;
   private static int[][] bands;
   /**
    * Tiles in flight between cells, each an int[5][] record built by spawnLink and advanced in
    * updateFrame.
    */
   private static Object[] links = WidgetCore.createList();
   /**
    * Indexed row * columns + col. A cell is true while a link is flying into it, so drawCells
    * skips the tile until the link lands.
    */
   private static boolean[] hiddenCells;
   private static int LINK_SPEED;
   /**
    * sprites and spritePositions are parallel lists: entry i of one belongs to entry i of the
    * other, so every add and remove must touch both at the same index.
    */
   private static Object[] sprites;
   private static Object[] spritePositions;
   private static int[] spriteCounts;
   /**
    * One 11-int animator record per cell, indexed like hiddenCells. A nonzero field 1 means the
    * mark is running, and markCount tracks how many are.
    */
   private static int[][] marks;
   private static int markCount;
   /**
    * Slot 0 is the cursor, slot 1 the selection used in variant 2, and slot 2 the icon that
    * crosses the board in variant 1.
    */
   private static Object[][] actors = new Object[3][];
   /**
    * The selection actor's cell. The column can be -1 or GameMap.columns while the actor sits just
    * off the board.
    */
   private static int[] selTile = new int[2];
   private static int[] sideOffsets = new int[]{148, 139, 164};
   /**
    * Score as displayed, eased toward PuzzleBoard.getScore() in updateFrame and stored by
    * saveState.
    */
   private static int shownScore;
   /**
    * Per-cell background choice in variant 1. Values come from nextRandom(3) and select image 229
    * plus the value.
    */
   private static short[] tileVariants;
   public static int halfMargin;
   public static int margin;
   public static int quarterMargin;
   /**
    * Animation time base. It is advanced by 20 in each updateFrame for states 1 and 3, and every
    * animation start time and link start time is read from it.
    */
   private static int clock;
   private static int[] leftAnim;
   private static int[] rightAnim;
   private static int[] centerAnim;
   private static int[] leftRect;
   private static int[] rightRect;
   private static int[] centerRect;

   static {
      int[] baseSizes = new int[]{27, 29, 36};
      int[] scaledSizes = new int[]{2424832 / sideOffsets[0], 2277376 / sideOffsets[1], 2686976 / sideOffsets[2]};
      WidgetCore.createLayout(3, 3);
      // The side rectangles are created once when the class loads, and layoutBoard rewrites them
      // in place.
      leftRect = new int[4];
      rightRect = new int[4];
      centerRect = new int[4];
   }

   /**
    * Sprite lists are rebuilt for every state. Board arrays and the cell-mark table are sized from
    * GameMap.columns and GameMap.rows, so this must run again after the map dimensions change.
    */
   public static void allocate(int state) {
      sprites = WidgetCore.createList();
      spritePositions = WidgetCore.createList();
      spriteCounts = new int[30];
      // Board-sized arrays and side actors exist only from state 3; startLevel and layoutBoard use
      // them without checks and so need this first.
      if (state >= 3) {
         hiddenCells = new boolean[GameMap.columns * GameMap.rows];
         RandomUtil.clearFlags(hiddenCells, 0, hiddenCells.length);
         grid = WidgetCore.createLayout(GameMap.columns, GameMap.rows);
         tileVariants = new short[GameMap.columns * GameMap.rows];
         // 11 ints per mark matches the record size that markCell copies in.
         marks = new int[GameMap.columns * GameMap.rows][11];
         clearMarks();

         for(int i = 0; i < 3; ++i) {
            actors[i] = WidgetCore.createMover();
         }

         bands = WidgetCore.createLayout(1, 3);
         leftAnim = new int[11];
         rightAnim = new int[11];
         centerAnim = new int[11];
         // The sine table is built once and kept across calls. Each entry advances the angle by
         // 1029 units of sinFixed's input.
         if (RandomUtil.sineTable == null) {
            RandomUtil.sineTable = new int[50];
            int angle = 0;

            for(int i = 0; i < 50; ++i) {
               RandomUtil.sineTable[i] = WidgetCore.sinFixed(angle);
               angle += 1029;
            }
         }
      }

   }

   /**
    * Needs allocate(3) first. Mode 0, 1 or 2 selects the link speed and the cursor style, and only
    * mode 1 randomizes tile backgrounds.
    */
   public static void startLevel(int mode) {
      WidgetCore.resetCount(sprites);
      WidgetCore.resetCount(spritePositions);
      GameCore.fill(spriteCounts, 0, spriteCounts.length, 0);
      RandomUtil.clearFlags(hiddenCells, 0, hiddenCells.length);
      clearMarks();

      // Actors are recreated, so movement and animation stacks left from the previous level are
      // dropped.
      for(int i = 0; i < 3; ++i) {
         actors[i] = WidgetCore.createMover();
         WidgetCore.setVisibleFlag(actors[i], false);
      }

      GameCore.fill(leftAnim, 0, leftAnim.length, 0);
      GameCore.fill(rightAnim, 0, rightAnim.length, 0);
      if (centerAnim != null) {
         GameCore.fill(centerAnim, 0, centerAnim.length, 0);
      }

      clock = 0;
      int speedFactor = 0;
      tentacleMode = false;
      switch(mode) {
      case 0:
         speedFactor = 120;
         break;
      case 1:
         speedFactor = 100;

         for(int col = 0; col < GameMap.columns; ++col) {
            for(int row = 0; row < GameMap.rows; ++row) {
               tileVariants[row * GameMap.columns + col] = (short)GameCore.nextRandom(3);
            }
         }
         break;
      case 2:
         speedFactor = 120;
         tentacleMode = true;
         break;
      default:
         break;
      }

      // The link step is speedFactor times the fixed-point ratio 20/1000, so mode 1 links (100)
      // move at 100/120 the speed of modes 0 and 2 (120).
      LINK_SPEED = speedFactor * WidgetCore.fixedDivide(WidgetCore.toFixed(20), WidgetCore.toFixed(1000));
      shownScore = 0;
      WaveField.init();

      for(int i = 0; i < 3; ++i) {
         WidgetCore.setVisibleFlag(actors[i], false);
      }

      // In tentacle mode the cursor runs SpriteMover animation 0 and sits bottom-aligned in its
      // cell. Otherwise it shows animation 11 centred in the cell.
      if (tentacleMode) {
         SpriteMover.start(actors[0], clock, 0);
         slot(tmpPt, GameMap.cursor[0], GameMap.cursor[1], tentacleMode);
         WidgetCore.setFixedPosition(actors[0], tmpPt[0], tmpPt[1]);
      } else {
         WidgetCore.pushAnimation(actors[0], clock, 0, 11);
         slot(tmpPt, GameMap.cursor[0], GameMap.cursor[1], tentacleMode);
         WidgetCore.setFixedPosition(actors[0], tmpPt[0], tmpPt[1]);
      }

      // The selection actor is shown only when the third entry of MinesweeperBoard's cursor is 1,
      // and selTile starts at that cell.
      if (GameMap.variant == 2) {
         SpriteMover.start(actors[1], clock, 5);
         int[] highlight;
         if ((highlight = MinesweeperBoard.getCursor())[2] == 1) {
            selTile[0] = highlight[0];
            selTile[1] = highlight[1];
            WidgetCore.setVisibleFlag(actors[1], true);
         } else {
            selTile[0] = 0;
            selTile[1] = 0;
            WidgetCore.setVisibleFlag(actors[1], false);
         }
      }

      MessageBanner.init();
      // Variant 0 replaces the blank side records with live animators 27, 28 and 26, then sets
      // field 9 of each one.
      if (GameMap.variant == 0) {
         leftAnim = Animator.create(clock, 0, 27);
         leftAnim[9] = 1;
         rightAnim = Animator.create(clock, 0, 28);
         rightAnim[9] = 1;
         if (centerAnim != null) {
            centerAnim = Animator.create(clock, 0, 26);
            centerAnim[9] = 4;
         }
      }

      layoutBoard(3);
   }

   /**
    * Below state 3 only the margins are updated and the sprite lists cleared. At state 3 it also
    * clears links, marks and hidden cells, sizes the cells, places the side animations and actors,
    * and derives the speeds. Any flying tiles are dropped rather than moved to the new layout.
    */
   public static void layoutBoard(int state) {
      screenWidth = ScreenGraphics.getWidth();
      screenHeight = ScreenGraphics.getHeight();
      int area = screenWidth * screenHeight;
      // Margins derive from screen area: a 240x320 screen gives margin 19, halfMargin 9, quarterMargin 4.
      quarterMargin = (halfMargin = (margin = area / 4000) >> 1) >> 1;
      // Below state 3 the board arrays are not allocated, so only the sprite lists are reset.
      if (state < 3) {
         WidgetCore.resetCount(sprites);
         WidgetCore.resetCount(spritePositions);
         GameCore.fill(spriteCounts, 0, spriteCounts.length, 0);
         return;
      }

      WidgetCore.resetCount(links);
      WidgetCore.resetCount(sprites);
      WidgetCore.resetCount(spritePositions);
      GameCore.fill(spriteCounts, 0, spriteCounts.length, 0);
      MessageBanner.clear();
      clearMarks();
      RandomUtil.clearFlags(hiddenCells, 0, hiddenCells.length);
      int headerWidth = 0;
      int headerHeight = 0;
      int top = 0;
      // top is where the board area begins below the header. Variants 1 and 2 let the board
      // overlap the header by a quarter or half margin.
      switch(GameMap.variant) {
      case 0:
         headerWidth = 296;
         headerHeight = 54;
         top = 54;
         break;
      case 1:
         headerWidth = 278;
         headerHeight = 58;
         top = 58 - quarterMargin;
         break;
      case 2:
         headerWidth = 328;
         headerHeight = 72;
         top = 72 - halfMargin;
         break;
      default:
         break;
      }

      int[] header;
      (header = tmpRect)[0] = 0;
      header[1] = 0;
      header[2] = headerWidth;
      header[3] = headerHeight;
      WidgetCore.setCell(bands, 1, 0, header[3]);
      bottomInset = 0;
      boardYOffset = 0;
      bottomInset = WidgetCore.max(GameCore.getSoftKeyInset(), bottomInset);
      int freeHeight;
      // With under half a board of 54-pixel rows free, the bottom inset falls back to
      // GameCore.getSoftKeyInset() and the board is not shifted.
      if ((freeHeight = screenHeight - top - bottomInset) < GameMap.rows * 54 * 5 / 10) {
         boardYOffset = 0;
         bottomInset = GameCore.getSoftKeyInset();
      } else if (freeHeight < GameMap.rows * 54 * 7 / 10) {
         boardYOffset -= bottomInset - GameCore.getSoftKeyInset();
         bottomInset = GameCore.getSoftKeyInset();
      }

      int availWidth = screenWidth - (halfMargin << 1);
      int availHeight = screenHeight - top - bottomInset;
      // Dividing by 8 makes each cell at most one eighth of the free space, whatever the column
      // count, and at most 75x81. Example: 240x320, variant 0, no soft-key inset, 8x8 board:
      // availWidth 222 and availHeight 266 give cellW 27, cellH 33, and a 216x264 board.
      int fitWidth = availWidth * GameMap.columns / 8;
      int fitHeight = availHeight * GameMap.rows / 8;
      int maxWidth = 75 * GameMap.columns;
      int maxHeight = 81 * GameMap.rows;
      cellW = WidgetCore.min(maxWidth, fitWidth) / GameMap.columns;
      cellH = WidgetCore.min(maxHeight, fitHeight) / GameMap.rows;
      boardClip[2] = cellW * GameMap.columns;
      boardClip[3] = cellH * GameMap.rows;
      // Shift binds looser than minus, so this is (screenWidth - width) / 2. The example gives x
      // 12 and y 54 + (266 - 264) / 2 = 55.
      boardClip[0] = screenWidth - boardClip[2] >> 1;
      boardClip[1] = top + (availHeight - boardClip[3] >> 1);
      WidgetCore.setOrigin(grid, boardClip[0], boardClip[1]);
      WidgetCore.fillSizes(grid, 0, cellW);
      WidgetCore.fillSizes(grid, 1, cellH);
      WidgetCore.computeOffsets(grid);
      WidgetCore.setCell(bands, 1, 2, boardClip[3]);
      // The side animations sit on the top edge of the row splitRow, the same row paint uses to
      // split the board. The left image overlaps the board's left edge by quarterMargin, and the
      // right one starts quarterMargin inside the right edge.
      if (GameMap.variant == 0) {
         WidgetCore.computeBounds(grid, tmpRect, 0, GameMap.rows - BoardLogic.getCenterRow());
         leftRect[2] = ScreenGraphics.getImageWidth(Animator.getFirstImage(27));
         leftRect[3] = ScreenGraphics.getImageHeight(Animator.getFirstImage(27));
         leftRect[0] = boardClip[0] - leftRect[2] + quarterMargin;
         leftRect[1] = tmpRect[1] - (leftRect[3] >> 1);
         rightRect[2] = ScreenGraphics.getImageWidth(Animator.getFirstImage(28));
         rightRect[3] = ScreenGraphics.getImageHeight(Animator.getFirstImage(28));
         rightRect[0] = boardClip[0] + boardClip[2] - quarterMargin;
         rightRect[1] = tmpRect[1] - (rightRect[3] >> 1);
         if (centerAnim != null) {
            centerRect[2] = ScreenGraphics.getImageWidth(Animator.getFirstImage(26));
            centerRect[3] = ScreenGraphics.getImageHeight(Animator.getFirstImage(26));
            centerRect[0] = screenWidth - centerRect[2] >> 1;
            centerRect[1] = tmpRect[1] - (centerRect[3] >> 1);
         }
      }

      // Actors that already hold an animation are snapped to their cells under the new cell size.
      if (WidgetCore.getCurrentItem(actors[0]) != null) {
         slot(tmpPt, GameMap.cursor[0], GameMap.cursor[1], tentacleMode);
         WidgetCore.setFixedPosition(actors[0], tmpPt[0], tmpPt[1]);
      }

      if (WidgetCore.getCurrentItem(actors[1]) != null) {
         position(tmpPt, selTile[0], selTile[1]);
         WidgetCore.setFixedPosition(actors[1], tmpPt[0], tmpPt[1]);
      }

      WidgetCore.setVisibleFlag(actors[2], false);
      // Example with cells 27x33 and board 216x264: ACTOR_SPEED 8192*33/300 = 901, ICON_SPEED
      // 8192*264/1500 = 1441, SELECTION_SPEED 8192*33/500 = 540.
      ACTOR_SPEED = 8192 * WidgetCore.max(cellW, cellH) / 300;
      ICON_SPEED = 8192 * WidgetCore.max(boardClip[2], boardClip[3]) / 1500;
      SELECTION_SPEED = 8192 * WidgetCore.max(cellW, cellH) / 500;
   }

   public static void clearScreen() {
      ScreenGraphics.setColor(0);
      ScreenGraphics.clearCanvas();
   }

   /**
    * Each scanline gets a blend weight of (line << 8) / height, so the weight climbs from 0 toward
    * 256 without reaching toColor. With height 4 the weights are 0, 64, 128 and 192. Rows are
    * drawn from y 0, and a height of 0 draws nothing.
    */
   public static void drawGradient(int x, int width, int height, int fromColor, int toColor) {
      for(int line = 0; line < height; ++line) {
         ScreenGraphics.setColor(WidgetCore.blendColor(fromColor, toColor, (line << 8) / height));
         ScreenGraphics.fillHLine(x, line, width);
      }

   }

   /**
    * State 1 advances the clock and, in title mode 1, retires finished sprites. State 3 runs the
    * full board tick. Other states change nothing.
    */
   public static void updateFrame(int state) {
      switch(state) {
      case 0:
         return;
      case 1:
         clock += 20;
         if (TitleScreen.mode == 1) {
            removeExpiredSprites();
            return;
         }
         break;
      case 3:
         clock += 20;

         // link record: [position, end, step, cell, {kind, steps left, active, start time}]
         for(int i = 0; i < WidgetCore.getSize(links); ++i) {
            int[][] link;
            // A delayed link stays inactive and unmoved until the clock reaches its start time.
            if ((link = (int[][])WidgetCore.getElement(links, i))[4][2] == 0 && link[4][3] <= clock) {
               link[4][2] = 1;
            }

            if (link[4][2] != 0) {
               // A link moves one step per tick until one step remains. Then it is removed and its
               // cell unhidden, so the tile reappears at the cell's own position, not at the
               // link's last one. The --i keeps the loop on the element that shifted into the
               // removed slot.
               if (link[4][1] > 1) {
                  WidgetCore.addVector(link[0], link[2]);
                  --link[4][1];
               } else {
                  hiddenCells[link[3][1] * GameMap.columns + link[3][0]] = false;
                  WidgetCore.removeElement(links, i);
                  --i;
               }
            }
         }

         removeExpiredSprites();
         if (WidgetCore.isVisible(actors[0])) {
            SpriteMover.advance(actors[0], clock);
         }

         if (GameMap.variant == 2 && WidgetCore.isVisible(actors[1])) {
            SpriteMover.advance(actors[1], clock);
            // Work starts only once the selection has stopped, so each leg finishes before the
            // next is planned.
            if (!WidgetCore.isMoving(actors[1])) {
               int[] highlight;
               // When the board cursor is no longer marked, the selection hides and its animation
               // stack is cut back to the base entry. A cursor on another cell starts the next
               // one-axis leg through selectCell, so a diagonal target takes two legs.
               if ((highlight = MinesweeperBoard.getCursor())[2] == 0) {
                  WidgetCore.setVisibleFlag(actors[1], false);
                  Object[] items;
                  if (WidgetCore.getSize(items = WidgetCore.getAnimations(actors[1])) > 1) {
                     WidgetCore.removeRange(items, 1, WidgetCore.getSize(items) - 1);
                  }
               } else if (highlight[0] != selTile[0] || highlight[1] != selTile[1]) {
                  selectCell(highlight[0], highlight[1], highlight[2] == 1);
               }
            }
         }

         if (GameMap.variant == 1 && WidgetCore.isVisible(actors[2])) {
            WidgetCore.animate(actors[2], clock);
            if (!WidgetCore.isMoving(actors[2])) {
               WidgetCore.setVisibleFlag(actors[2], false);
            }
         }

         for(int col = 0; col < GameMap.columns; ++col) {
            for(int row = 0; row < GameMap.rows; ++row) {
               int[] mark;
               // A mark stops when Animator.step reports it finished. Clearing field 1 and the
               // count together keeps hasMarkedCells accurate.
               if ((mark = marks[row * GameMap.columns + col])[1] != 0 && Animator.step(clock, mark)) {
                  mark[1] = 0;
                  --markCount;
               }
            }
         }

         // Field 1 of the left animator gates all three side animations.
         if (GameMap.variant == 0 && leftAnim[1] != 0) {
            Animator.step(clock, leftAnim);
            Animator.step(clock, rightAnim);
            if (centerAnim != null) {
               Animator.step(clock, centerAnim);
            }
         }

         MessageBanner.update();
         WaveField.step();
         // Example: moving from 0 to a score of 150 shows 60, 120 and then 150 over three ticks.
         if (shownScore < PuzzleBoard.getScore()) {
            shownScore = WidgetCore.min(PuzzleBoard.getScore(), shownScore + 60);
         } else if (shownScore > PuzzleBoard.getScore()) {
            shownScore = WidgetCore.max(PuzzleBoard.getScore(), shownScore - 60);
         }

         shownScore = WidgetCore.max(shownScore, 0);
         break;
      default:
         break;
      }

   }

   /**
    * paint balances its own pushClip and popClip, and state 3 nests two more pairs inside. Layers
    * are background, variant-1 tiles, flying links, cells, side animations, marks, sprites, actors
    * and header, with the banner on top.
    */
   public static void paint(int state) {
      WidgetCore.pushClip();
      switch(state) {
      case 1:
         if (TitleScreen.mode == 1) {
            drawSprites();
         }
         break;
      case 3: {
         ScreenGraphics.setClip(0, 0, screenWidth, screenHeight);
         WidgetCore.pushClip();
         tmpRect[0] = 0;
         tmpRect[1] = 0;
         tmpRect[2] = screenWidth;
         tmpRect[3] = screenHeight;
         WidgetCore.applyClip(tmpRect);
         ScreenGraphics.setColor(183779);
         ScreenGraphics.fillRect(0, 0, screenWidth, screenHeight);
         WidgetCore.popClip();
         WidgetCore.pushClip();
         // Variant 1 draws a background image centred in every cell that BoardGame does not report
         // as matched.
         if (GameMap.variant == 1) {
            for(int col = 0; col < GameMap.columns; ++col) {
               for(int row = 0; row < GameMap.rows; ++row) {
                  if (!BoardGame.isMatched(col, row)) {
                     int image = 229 + tileVariants[row * GameMap.columns + col];
                     WidgetCore.computeBounds(grid, tmpRect, col, row);
                     ScreenGraphics.drawImage(image, tmpRect[0] + (tmpRect[2] - ScreenGraphics.getImageWidth(image) >> 1), tmpRect[1] + (tmpRect[3] - ScreenGraphics.getImageHeight(image) >> 1));
                  }
               }
            }
         }

         // Links and cells may draw up to 70 pixels above and below the board.
         ScreenGraphics.setClip(0, boardClip[1] - 70, ScreenGraphics.getWidth(), boardClip[3] + 140);

         for(int i = 0; i < WidgetCore.getSize(links); ++i) {
            int[][] link = (int[][])WidgetCore.getElement(links, i);
            int[] linkPos = link[0];
            int kind = link[4][0];
            // Only link kinds 1 to 10 are drawn, at the link's current fixed-point position
            // converted to pixels.
            if (kind >= 1 && kind - 1 < 10) {
               WidgetCore.computeBounds(grid, tmpRect, 0, 0);
               tmpRect[0] = WidgetCore.fixedToInt(linkPos[0]);
               tmpRect[1] = WidgetCore.fixedToInt(linkPos[1]);
               drawIcon(kind, 0, false, tmpRect[0], tmpRect[1]);
            }
         }

         int cols = WidgetCore.getColumnCount(grid);
         int rows = WidgetCore.getRowCount(grid);
         // Variant 0 draws the rows above splitRow, then the side animations, then the remaining
         // rows, so lower rows cover the animations.
         if (GameMap.variant == 0) {
            int splitRow = GameMap.rows - BoardLogic.getCenterRow();
            drawCells(0, 0, cols, splitRow);
            if (leftAnim[1] != 0) {
               if (centerAnim != null) {
                  WidgetCore.pushClip();
                  int centerWidth = ScreenGraphics.getImageWidth(Animator.getFirstImage(26));
                  int[] clip;
                  (clip = tmpRect)[2] = WidgetCore.min(boardClip[2] - (halfMargin << 1), (centerWidth << 3) / 8);
                  clip[3] = centerRect[3];
                  clip[0] = boardClip[0] + (boardClip[2] - clip[2] >> 1);
                  clip[1] = centerRect[1];
                  // Only centerRect is applied as clip; the rectangle built in tmpRect just
                  // above is overwritten before use.
                  WidgetCore.applyClip(centerRect);
                  Animator.play(centerAnim, centerRect[0], centerRect[1]);
                  WidgetCore.popClip();
               }

               // On 6-column boards the side animations sit 25 pixels further out on each side.
               if (GameMap.columns == 6) {
                  Animator.play(leftAnim, leftRect[0] - 25, leftRect[1]);
                  Animator.play(rightAnim, rightRect[0] + 25, rightRect[1]);
               } else {
                  Animator.play(leftAnim, leftRect[0], leftRect[1]);
                  Animator.play(rightAnim, rightRect[0], rightRect[1]);
               }
            }

            drawCells(0, splitRow, cols, rows - splitRow);
         } else {
            drawCells(0, 0, cols, rows);
         }

         for(int col = 0; col < GameMap.columns; ++col) {
            for(int row = 0; row < GameMap.rows; ++row) {
               int[] mark;
               if ((mark = marks[row * GameMap.columns + col])[1] != 0) {
                  WidgetCore.computeBounds(grid, tmpRect, col, row);
                  boolean selected = PuzzleBoard.isValidMove(col, row);
                  int size = selected ? 70 : 54;
                  // Marks use the same centring as tiles: 50 wide, and 70 or 54 high depending on
                  // PuzzleBoard.isValidMove.
                  Animator.play(mark, tmpRect[0] + (tmpRect[2] - 50 >> 1), tmpRect[1] + (tmpRect[3] - size >> 1));
               }
            }
         }

         drawSprites();
         WidgetCore.popClip();
         if (GameMap.variant == 2) {
            // draw the actor lower on the board last
            if (selTile[1] > GameMap.cursor[1]) {
               drawCursor();
               drawSelection();
            } else {
               drawSelection();
               drawCursor();
            }
         } else {
            drawCursor();
         }

         ScreenGraphics.setClip(0, 0, screenWidth, screenHeight);
         String score = Integer.toString(shownScore);
         int scoreWidth = ScreenGraphics.getStringWidth(2, score);
         int fontHeight = ScreenGraphics.getFontHeight(2);
         switch(GameMap.variant) {
         case 0: {
            // Example: screen width 240 and a score 30 pixels wide, with quarterMargin 4. The
            // header starts at -28, the score box is 62 wide at x 174 so it ends at 264 within the
            // header, and the text starts at 206.
            ScreenGraphics.drawImage(237, screenWidth - 296 >> 1, 0);
            int boxWidth = scoreWidth + 28 + quarterMargin;
            int boxX = (screenWidth - 296 >> 1) + 264 - boxWidth;
            int textX = boxX + 28 + quarterMargin;
            int textY = 22 - (fontHeight >> 1);
            ScreenGraphics.drawImage(197, boxX, 10);
            ScreenGraphics.drawString(2, score, textX, textY);
            break;
         }
         case 1: {
            ScreenGraphics.drawImage(233, screenWidth - 278 >> 1, 0);
            int boxWidth = scoreWidth + 28 + quarterMargin;
            int boxX;
            // Variant 1 starts the box at offset 162 in the header, moved left so it stays
            // quarterMargin inside the screen's right edge.
            if ((boxX = (screenWidth - 278 >> 1) + 162) + boxWidth > screenWidth - quarterMargin) {
               boxX = screenWidth - quarterMargin - boxWidth;
            }

            int lineHeight = WidgetCore.max(24, ScreenGraphics.getFontHeight(2));
            int centerY;
            // The box and text are centred on a line at least 14 pixels down, and the box image
            // starts 12 pixels above that line.
            int boxY = (centerY = WidgetCore.max((lineHeight >> 1) + quarterMargin, 14)) - 12;
            int textX = boxX + 28 + quarterMargin;
            int textY = centerY - (fontHeight >> 1);
            ScreenGraphics.drawImage(197, boxX, boxY);
            ScreenGraphics.drawString(2, score, textX, textY);
            break;
         }
         case 2: {
            ScreenGraphics.drawImage(241, screenWidth - 328 >> 1, -8);
            String target = Integer.toString(GameMap.movesLeft);
            int targetWidth = ScreenGraphics.getStringWidth(2, target);
            int iconX = (screenWidth - 328 >> 1) + 46;
            // blink the icon once few are left
            if (GameMap.movesLeft > 2 || clock % 1000 <= 500) {
               ScreenGraphics.drawImage(198, iconX, -2);
            }

            int targetX = iconX + (32 + quarterMargin);
            ScreenGraphics.drawString(2, target, targetX, 15 - (fontHeight >> 1));
            int bonusX = targetX + targetWidth;
            int bonus;
            // The bonus is drawn only while GameMap.getState() is 1 and the computed bonus is
            // positive, as "+" and the number after the remaining-moves count.
            if (GameMap.getState() == 1 && (bonus = MinesweeperBoard.computeMoveBonus()) > 0) {
               String bonusText = Integer.toString(bonus);
               int plusX = bonusX + quarterMargin;
               ScreenGraphics.drawString(2, "+", plusX, 15 - (fontHeight >> 1));
               ScreenGraphics.drawString(2, bonusText, plusX + (ScreenGraphics.getStringWidth(2, "+") + quarterMargin), 15 - (fontHeight >> 1));
            }

            int boxWidth = scoreWidth + 28 + quarterMargin;
            int boxX;
            if ((boxX = (screenWidth - 328 >> 1) + 189) + boxWidth > screenWidth - quarterMargin) {
               boxX = screenWidth - quarterMargin - boxWidth;
            }

            int textX = boxX + 28 + quarterMargin;
            int textY = 19 - (fontHeight >> 1);
            ScreenGraphics.drawImage(197, boxX, 7);
            ScreenGraphics.drawString(2, score, textX, textY);
            break;
         }
         default:
            break;
         }

         // The moving variant-1 icon is drawn after the header so it appears over it.
         if (GameMap.variant == 1 && WidgetCore.isVisible(actors[2]) && WidgetCore.isMoving(actors[2])) {
            WidgetCore.refreshItem(actors[2]);
         }

         MessageBanner.render();
         break;
      }
      default:
         break;
      }

      WidgetCore.popClip();
   }

   /**
    * Builds a flying tile between two cells. Start and end are computed with drawCells' centring
    * and the unselected size of 54, so the link lands where the tile will be drawn. endPt and
    * endCell are shared buffers, and spawnLink copies their values.
    */
   public static void slideTile(int kind, int fromCol, int fromRow, int toCol, int toRow, int delay) {
      int size = pickSize(false, PuzzleBoard.isBlocker(kind));
      WidgetCore.computeBounds(grid, tmpRect, fromCol, fromRow);
      tmpPt[0] = tmpRect[0] + (tmpRect[2] - 50 >> 1);
      tmpPt[1] = tmpRect[1] + (tmpRect[3] - size >> 1);
      WidgetCore.computeBounds(grid, tmpRect, toCol, toRow);
      endPt[0] = tmpRect[0] + (tmpRect[2] - 50 >> 1);
      endPt[1] = tmpRect[1] + (tmpRect[3] - size >> 1);
      endCell[0] = toCol;
      endCell[1] = toRow;
      spawnLink(kind, tmpPt, endPt, endCell, delay);
   }

   /**
    * Kind 0 is ignored. The step vector is the unit direction times LINK_SPEED. The step count is
    * distance over step length, truncated. Example: 54 pixels at a step of 2.4 gives 22 steps, so
    * the link moves 21 times before updateFrame removes it. The target cell is hidden at once,
    * even while the link waits out its delay.
    */
   public static void spawnLink(int kind, int[] from, int[] to, int[] cell, int delay) {
      if (kind != 0) {
         int[][] link;
         (link = new int[5][])[0] = WidgetCore.createPoint(WidgetCore.toFixed(from[0]), WidgetCore.toFixed(from[1]));
         link[1] = WidgetCore.createPoint(WidgetCore.toFixed(to[0]), WidgetCore.toFixed(to[1]));
         int[] step;
         WidgetCore.normalizeVector(step = WidgetCore.subtractPoints(link[1], link[0]));
         WidgetCore.scaleVector(step, LINK_SPEED);
         link[2] = step;
         link[3] = new int[]{cell[0], cell[1]};
         link[4] = new int[4];
         link[4][0] = kind;
         int[] delta = WidgetCore.subtractPoints(link[1], link[0]);
         int[] velocity = link[2];
         link[4][1] = WidgetCore.fixedToInt(WidgetCore.fixedDivide(WidgetCore.vectorLength(delta), WidgetCore.vectorLength(velocity)));
         if (delay > 0) {
            link[4][3] = clock + delay;
            link[4][2] = 0;
         } else {
            link[4][3] = clock;
            link[4][2] = 1;
         }

         hiddenCells[cell[1] * GameMap.columns + cell[0]] = true;
         WidgetCore.addElement(links, link);
      }

   }

   /**
    * True while any flying tile remains, including ones still waiting for their start time.
    */
   public static boolean hasAnimations() {
      if (WidgetCore.getSize(links) > 0) {
         return true;
      } else {
         return false;
      }
   }

   public static boolean hasMarkedCells() {
      if (markCount > 0) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Counts only id 16 sprites, the ones addHighlight creates.
    */
   public static boolean hasHighlight() {
      if (spriteCounts[16] > 0) {
         return true;
      } else {
         return false;
      }
   }

   public static boolean hasPendingSprites() {
      if (WidgetCore.getSize(sprites) > 0) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Centres the first image of animation 16 in the cell and starts it as a sprite at once.
    */
   public static final void addHighlight(int col, int row, int unused) {
      int width = ScreenGraphics.getImageWidth(Animator.getFirstImage(16));
      int height = ScreenGraphics.getImageHeight(Animator.getFirstImage(16));
      WidgetCore.computeBounds(grid, tmpRect, col, row);
      addSprite(16, tmpRect[0] + (tmpRect[2] - width >> 1), tmpRect[1] + (tmpRect[3] - height >> 1), 0);
   }

   public static final void addMarker(int col, int row) {
      int width = ScreenGraphics.getImageWidth(Animator.getFirstImage(17));
      int height = ScreenGraphics.getImageHeight(Animator.getFirstImage(17));
      WidgetCore.computeBounds(grid, tmpRect, col, row);
      addSprite(17, tmpRect[0] + (tmpRect[2] - width >> 1), tmpRect[1] + (tmpRect[3] - height >> 1), 0);
   }

   /**
    * Starts an animator for the id and places it at pixel position (x, y). The delay goes straight
    * to Animator.create.
    */
   protected static void addSprite(int id, int x, int y, int delay) {
      int[] sprite = Animator.create(clock, delay, id);
      WidgetCore.addElement(sprites, sprite);
      WidgetCore.addElement(spritePositions, new int[]{x, y});
      // spriteCounts counts live sprites per id; the array has 30 slots, so ids must be below 30.
      ++spriteCounts[id];
   }

   /**
    * Field 0 of a sprite is its id and field 1 its running flag. Both parallel lists lose index i
    * together, and --i rechecks the element that moved into that slot.
    */
   private static void removeExpiredSprites() {
      for(int i = 0; i < WidgetCore.getSize(sprites); ++i) {
         int[] sprite;
         if ((sprite = (int[])WidgetCore.getElement(sprites, i))[1] != 0 && Animator.step(clock, sprite)) {
            --spriteCounts[sprite[0]];
            WidgetCore.removeElement(sprites, i);
            WidgetCore.removeElement(spritePositions, i);
            --i;
         }
      }

   }

   /**
    * Each of the 30 passes scans the whole list, so drawing costs 30 times the sprite count.
    */
   private static void drawSprites() {
      ScreenGraphics.setClip(0, 0, screenWidth, screenHeight);

      // draw in id order so higher ids end up on top
      for(int id = 0; id < 30; ++id) {
         for(int i = 0; i < WidgetCore.getSize(sprites); ++i) {
            int[] sprite = (int[])WidgetCore.getElement(sprites, i);
            int[] pos = (int[])WidgetCore.getElement(spritePositions, i);
            if (sprite[0] == id && sprite[1] != 0) {
               Animator.play(sprite, pos[0], pos[1]);
            }
         }
      }

   }

   /**
    * The mark uses the selected tile image at frame 2. Example: kind 3 gives 146 + 2*5 + 2 = 158.
    */
   public static final void markCell(int kind, int col, int row, int reserved) {
      int icon = iconId(kind, true, 2);
      int[] mark;
      Animator.init(mark = new int[11], clock, 0, 450, 0, 3, icon, 0);
      // The mark is copied into the cell's fixed slot, so marking a cell again replaces its
      // running mark; only a cell without one raises the count.
      if (marks[row * GameMap.columns + col][1] == 0) {
         ++markCount;
      }
      GameCore.arraycopy(mark, 0, marks[row * GameMap.columns + col], 0, 11);
   }

   /**
    * Only the running flag of each mark is cleared, and the rest of the record is left as it was.
    */
   private static void clearMarks() {
      for(int i = 0; i < marks.length; ++i) {
         marks[i][1] = 0;
      }

      markCount = 0;
   }

   /**
    * Two passes over the rows: the first draws tile images, the second draws variant-2 labels and
    * badges. Overlays of one row are therefore never covered by tiles drawn later.
    */
   private static final void drawCells(int reserved, int firstRow, int cols, int rowCount) {
      for(int row = firstRow; row < firstRow + rowCount; ++row) {
         for(int col = 0; col < cols; ++col) {
            if (!hiddenCells[row * GameMap.columns + col]) {
               boolean selected = PuzzleBoard.isValidMove(col, row);
               int kind;
               if ((kind = GameMap.tiles[col][row]) != 0) {
                  WidgetCore.computeBounds(grid, tmpRect, col, row);
                  // The wave gain shifts the tile vertically for this frame only.
                  tmpRect[1] += WaveField.getGain(col, row);
                  int frame = WidgetCore.max(0, WidgetCore.min(-1, -1 + WaveField.getWave(col, row)));
                  int size = pickSize(selected, PuzzleBoard.isBlocker(kind));
                  int x = tmpRect[0] + (tmpRect[2] - 50 >> 1);
                  int y = tmpRect[1] + (tmpRect[3] - size >> 1);
                  ScreenGraphics.setClip(0, 0, screenWidth, screenHeight);
                  // In variant 2 during state 1, an enclosed cell shows image 77 at the 54-pixel
                  // size instead of its tile.
                  if (GameMap.variant == 2 && GameMap.getState() == 1 && MinesweeperBoard.isEnclosedCell(col, row)) {
                     ScreenGraphics.drawImage(77, tmpRect[0] + (tmpRect[2] - 50 >> 1), tmpRect[1] + (tmpRect[3] - 54 >> 1));
                  } else {
                     drawIcon(kind, frame, selected, x, y);
                  }
               }
            }
         }
      }

      for(int row = firstRow; row < firstRow + rowCount; ++row) {
         for(int col = 0; col < cols; ++col) {
            if (!hiddenCells[row * GameMap.columns + col]) {
               boolean selected = PuzzleBoard.isValidMove(col, row);
               WidgetCore.computeBounds(grid, tmpRect, col, row);
               tmpRect[1] += WaveField.getGain(col, row);
               int kind = GameMap.tiles[col][row];
               int size = pickSize(selected, PuzzleBoard.isBlocker(kind));
               int y = tmpRect[1] + (tmpRect[3] - size >> 1);
               if (GameMap.variant == 2) {
                  if (GameMap.getState() == 1 && MinesweeperBoard.isEnclosedCell(col, row)) {
                     int fontHeight = ScreenGraphics.getFontHeight(1);
                     String label;
                     if (WidgetCore.isVisible(actors[1]) && selTile[0] == col && selTile[1] == row) {
                        // The enclosed cell under a visible selection reads "+8", and every other
                        // enclosed cell reads "+1".
                        label = "+" + Integer.toString(8);
                     } else {
                        label = "+1";
                     }

                     ScreenGraphics.drawString(1, label, tmpRect[0] + (tmpRect[2] - ScreenGraphics.getStringWidth(1, label) >> 1), y + (54 - fontHeight >> 1));
                  }

                  // Badge 78 marks group cells in state 1 that lie on a board edge touched by the
                  // group, left/right or top/bottom as MinesweeperBoard reports.
                  if ((MinesweeperBoard.getTouchesLeftRight() && (col == 0 || col == GameMap.columns - 1) || MinesweeperBoard.getTouchesTopBottom() && (row == 0 || row == GameMap.rows - 1)) && GameMap.groupCells[row * GameMap.columns + col] && GameMap.getState() == 1) {
                     ScreenGraphics.drawImage(78, tmpRect[0] + (tmpRect[2] - 40 >> 1), tmpRect[1] + (tmpRect[3] - 40 >> 1));
                  }
               }
            }
         }
      }

   }

   /**
    * The saved and restored position keeps the wave offset out of the stored position, so movement
    * toward the target is not disturbed. gain << 13 scales pixels by 8192 into position units.
    */
   private static void drawCursor() {
      if (tentacleMode) {
         int gain = WaveField.getGain(GameMap.cursor[0], GameMap.cursor[1]);
         int savedX = WidgetCore.getFixedPosition(actors[0])[0];
         int savedY = WidgetCore.getFixedPosition(actors[0])[1];
         // shift by the cell's wave offset just for drawing
         WidgetCore.getFixedPosition(actors[0])[1] += gain << 13;
         WidgetCore.refreshItem(actors[0]);
         WidgetCore.getFixedPosition(actors[0])[0] = savedX;
         WidgetCore.getFixedPosition(actors[0])[1] = savedY;
      } else {
         WidgetCore.refreshItem(actors[0]);
      }
   }

   /**
    * Returns 70 for a selected tile and 54 otherwise. This height is used to centre the image
    * vertically in its cell.
    */
   protected static final int pickSize(boolean selected, boolean blocker) {
      if (blocker) {
         if (selected) {
            return 70;
         } else {
            return 54;
         }
      } else if (selected) {
         return 70;
      } else {
         return 54;
      }
   }

   private static final void drawIcon(int kind, int frame, boolean selected, int x, int y) {
      ScreenGraphics.drawImage(iconId(kind, selected, frame), x, y);
   }

   /**
    * Each kind owns five consecutive images from base 96, or from base 146 when selected, and
    * frame picks among them. Example: kind 2, unselected, frame 1 gives 96 + 5 + 1 = 102. Kind 0
    * yields -1.
    */
   private static int iconId(int kind, boolean selected, int frame) {
      int id = -1;
      if (kind != 0) {
         boolean blocker = PuzzleBoard.isBlocker(kind);
         if (selected && blocker && !blocker) {
            id = 196;
         } else {
            kind = kind - 1;
            id = (selected ? 146 : 96) + kind * 5 + frame;
         }
      }

      return id;
   }

   /**
    * Reports false only in tentacle mode while the cursor moves and is a third of a cell or more
    * from its target on either axis. Example: cellW 27 needs under 9 pixels horizontally.
    */
   public static boolean isTargetNear() {
      boolean near = true;
      Object[] actor;
      if (tentacleMode && WidgetCore.isMoving(actor = actors[0])) {
         int distX = WidgetCore.abs(WidgetCore.getTargetX(actor) - WidgetCore.getPixelX(actor));
         int distY = WidgetCore.abs(WidgetCore.getTargetY(actor) - WidgetCore.getPixelY(actor));
         near = distX < cellW / 3 && distY < cellH / 3;
      }

      return near;
   }

   /**
    * Tentacle mode glides the cursor to (col, row) at ACTOR_SPEED. Otherwise the animation jumps
    * to frame 1 and the actor is placed at the cell held in GameMap.cursor, not at the arguments.
    */
   public static void moveSelection(int col, int row) {
      if (tentacleMode) {
         slot(tmpPt, col, row, tentacleMode);
         SpriteMover.moveTo(actors[0], clock, tmpPt[0], tmpPt[1], ACTOR_SPEED, 0);
      } else {
         WidgetCore.seekItem(actors[0], clock, 1);
         slot(tmpPt, GameMap.cursor[0], GameMap.cursor[1], tentacleMode);
         WidgetCore.setFixedPosition(actors[0], tmpPt[0], tmpPt[1]);
      }
   }

   /**
    * Bottom-aligned placement uses animation 0's image and leaves 2 pixels below it. Centred
    * placement uses animation 11's image.
    */
   private static final void slot(int[] out, int col, int row, boolean bottomAligned) {
      if (bottomAligned) {
         int image;
         int width = ScreenGraphics.getImageWidth(image = Animator.getFirstImage(0));
         int height = ScreenGraphics.getImageHeight(image);
         WidgetCore.computeBounds(grid, tmpRect, col, row);
         out[0] = tmpRect[0] + (tmpRect[2] - width >> 1);
         out[1] = tmpRect[1] + tmpRect[3] - height - 2;
      } else {
         int image;
         int width = ScreenGraphics.getImageWidth(image = Animator.getFirstImage(11));
         int height = ScreenGraphics.getImageHeight(image);
         WidgetCore.computeBounds(grid, tmpRect, col, row);
         out[0] = tmpRect[0] + (tmpRect[2] - width >> 1);
         out[1] = tmpRect[1] + (tmpRect[3] - height >> 1);
      }

   }

   public static boolean isCursorMoving() {
      return WidgetCore.isMoving(actors[0]);
   }

   public static void pulseCursor() {
      if (!tentacleMode) {
         // The pushed animation 12 keeps the cursor on frame 0 or 1, matching its current frame.
         int index = WidgetCore.getItemFrame(actors[0]) == 0 ? 0 : 1;
         WidgetCore.pushAnimation(actors[0], clock, 0, 12);
         WidgetCore.seekItem(actors[0], clock, index);
      }

   }

   /**
    * Pops the top animation, rewinds what remains to frame 0 and pushes animation 13.
    */
   public static void releaseCursor() {
      if (!tentacleMode) {
         WidgetCore.popItem(actors[0]);
         WidgetCore.seekItem(actors[0], clock, 0);
         WidgetCore.pushAnimation(actors[0], clock, 0, 13);
      }

   }

   /**
    * Showing an already visible selection moves it toward (col, row). Hiding a visible one sends
    * it off the nearer side on its current row. Hiding an invisible one does nothing.
    */
   public static void selectCell(int col, int row, boolean show) {
      boolean move = true;
      if (show) {
         if (!WidgetCore.isVisible(actors[1])) {
            // enter from the nearer side of the board
            int startCol = col < GameMap.columns >> 1 ? -1 : GameMap.columns;
            position(tmpPt, startCol, row);
            WidgetCore.setFixedPosition(actors[1], tmpPt[0], tmpPt[1]);
         }
      } else if (WidgetCore.isVisible(actors[1])) {
         col = WidgetCore.getPixelX(actors[1]) < screenWidth >> 1 ? -1 : GameMap.columns;
         row = selTile[1];
      } else {
         move = false;
      }

      if (move) {
         int[] target;
         position(target = tmpPt, col, row);
         int diffX = target[0] - WidgetCore.getPixelX(actors[1]);
         int diffY = target[1] - WidgetCore.getPixelY(actors[1]);
         // move along one axis at a time
         if (WidgetCore.abs(diffX) > WidgetCore.abs(diffY)) {
            // selTile records only where this leg ends, so updateFrame sees the mismatch with the
            // board cursor and plans the second leg. Example: from (1,1) to (4,2) it goes to (4,1)
            // first.
            target[1] = WidgetCore.getPixelY(actors[1]);
            row = selTile[1];
         } else {
            target[0] = WidgetCore.getPixelX(actors[1]);
            col = selTile[0];
         }

         SpriteMover.moveTo(actors[1], clock, target[0], target[1], SELECTION_SPEED, 5);
         selTile[0] = col;
         selTile[1] = row;
      }

   }

   public static boolean isSelectionMoving() {
      return WidgetCore.isMoving(actors[1]);
   }

   /**
    * Animation 10 on top of the stack means the selection is active. It is pushed or popped only
    * when the requested state differs.
    */
   public static void toggleSelection(boolean on) {
      if (actors[1] != null && WidgetCore.isVisible(actors[1])) {
         boolean active = WidgetCore.getCurrentItem(actors[1])[0] == 10;
         if (active) {
            if (!on) {
               WidgetCore.popItem(actors[1]);
            }
         } else if (on) {
            WidgetCore.pushAnimation(actors[1], clock, 0, 10);
         }
      }

   }

   /**
    * Uses the current animation's image (field 10) and sits 4 pixels above the cell's bottom.
    * Columns and rows are clamped to the board before computeBounds. Example: column -1 uses cell
    * 0's position minus one cellW.
    */
   private static final void position(int[] out, int col, int row) {
      int[] item = WidgetCore.getCurrentItem(actors[1]);
      int image = item[10];
      int width = ScreenGraphics.getImageWidth(image);
      int height = ScreenGraphics.getImageHeight(image);
      int clampedCol = WidgetCore.max(0, WidgetCore.min(GameMap.columns - 1, col));
      int clampedRow = WidgetCore.max(0, WidgetCore.min(GameMap.rows - 1, row));
      WidgetCore.computeBounds(grid, tmpRect, clampedCol, clampedRow);
      out[0] = tmpRect[0] + (tmpRect[2] - width >> 1);
      out[1] = tmpRect[1] + tmpRect[3] - height - 4;
      // extend past the board edges for cells outside it
      if (col < 0) {
         out[0] -= WidgetCore.abs(col) * cellW;
      } else if (col >= GameMap.columns) {
         out[0] += (col - (GameMap.columns - 1)) * cellW;
      }

      if (row < 0) {
         out[1] -= WidgetCore.abs(row) * cellH;
      } else if (row >= GameMap.rows) {
         out[1] += (row - (GameMap.rows - 1)) * cellH;
      }

   }

   private static final void drawSelection() {
      if (WidgetCore.isVisible(actors[1])) {
         int gain = 0;
         // Wave gain is read only for on-board cells, because selTile can be -1 or GameMap.columns
         // while the actor is off the edge.
         if (selTile[0] >= 0 && selTile[0] < GameMap.columns && selTile[1] >= 0 && selTile[1] < GameMap.rows) {
            gain = WaveField.getGain(selTile[0], selTile[1]);
         }

         int savedX = WidgetCore.getFixedPosition(actors[1])[0];
         int savedY = WidgetCore.getFixedPosition(actors[1])[1];
         WidgetCore.getFixedPosition(actors[1])[1] += gain << 13;
         WidgetCore.refreshItem(actors[1]);
         WidgetCore.getFixedPosition(actors[1])[0] = savedX;
         WidgetCore.getFixedPosition(actors[1])[1] = savedY;
      }

   }

   /**
    * Icon 2 crosses from left to right, and icon 1 from right to left. It starts fully outside one
    * edge of the board and ends fully outside the other, at the bottom-aligned height of the given
    * row.
    */
   public static void showIcon(int row, boolean fromLeft) {
      int icon = 1 + (fromLeft ? 1 : 0);
      WidgetCore.clearAnimations(actors[2]);
      WidgetCore.pushAnimation(actors[2], clock, 0, icon);
      WidgetCore.setVisibleFlag(actors[2], true);
      int width = ScreenGraphics.getImageWidth(Animator.getFirstImage(icon));
      slot(tmpPt, 0, row, true);
      int startX = fromLeft ? boardClip[0] - width : boardClip[0] + boardClip[2];
      int endX = fromLeft ? boardClip[0] + boardClip[2] : boardClip[0] - width;
      WidgetCore.setFixedPosition(actors[2], startX, tmpPt[1]);
      WidgetCore.setTargetPosition(actors[2], clock, endX, tmpPt[1], ICON_SPEED);
   }

   public static int iconCrossTime(boolean fromLeft) {
      // Width in fixed point over the fixed-point speed gives the time the icon takes to cross
      // its own width.
      return (ScreenGraphics.getImageWidth(Animator.getFirstImage(1 + (fromLeft ? 1 : 0))) << 13) / ICON_SPEED;
   }

   public static void drawText(String text, int[] rect, int color) {
      ScreenGraphics.setColor(color);
      WidgetCore.drawText(1, text, rect, 0, 0, 4096, 4096);
   }

   /**
    * Draws lines with font 3 until getStringAt returns null, stepping down by the list's line
    * height. Each line is offset horizontally within the rectangle's width.
    */
   public static void drawLines(int style, Object[] lines, int[] rect, int reserved, int color) {
      int lineHeight = WidgetCore.getLineHeight(lines);
      int y = rect[1];
      int index = 0;

      String line;
      while((line = WidgetCore.getStringAt(lines, index++)) != null) {
         int x = rect[0] + WidgetCore.horizontalOffset(line, 3, rect[2], 4096);
         ScreenGraphics.setColor(color);
         ScreenGraphics.drawString(3, line, x, y);
         y += lineHeight;
      }

   }

   /**
    * Bit 4 draws an up hint above the rectangle and bit 8 a down hint below it. Both images are
    * centred as 22 wide and 20 high, gap pixels away.
    */
   public static void drawVerticalHints(int[] rect, int directions, int gap) {
      if ((directions & 4) != 0) {
         ScreenGraphics.drawImage(224, rect[0] + (rect[2] - 22 >> 1), rect[1] - gap - 20);
      }

      if ((directions & 8) != 0) {
         ScreenGraphics.drawImage(225, rect[0] + (rect[2] - 22 >> 1), rect[1] + rect[3] + gap);
      }

   }

   /**
    * Bits 1, 2, 4 and 8 draw left, right, up and down hints, each gap pixels outside the rectangle
    * and centred on the matching side.
    */
   public static void drawEdgeHints(int[] rect, int directions, int gap) {
      if ((directions & 1) != 0) {
         ScreenGraphics.drawImage(242, rect[0] - gap - 12, rect[1] + (rect[3] - 20 >> 1));
      }

      if ((directions & 2) != 0) {
         ScreenGraphics.drawImage(243, rect[0] + rect[2] + gap, rect[1] + (rect[3] - 20 >> 1));
      }

      if ((directions & 4) != 0) {
         ScreenGraphics.drawImage(244, rect[0] + (rect[2] - 22 >> 1), rect[1] - gap - 20);
      }

      if ((directions & 8) != 0) {
         ScreenGraphics.drawImage(245, rect[0] + (rect[2] - 22 >> 1), rect[1] + rect[3] + gap);
      }

   }

   /**
    * Rebuilds the board through allocate and startLevel, then reads values in the exact order
    * saveState writes them. Variant 1's random backgrounds from startLevel are overwritten by the
    * stored ones.
    */
   public static void loadState(Object[] state) {
      allocate(3);
      startLevel(GameMap.variant);
      shownScore = WidgetCore.readInt(state);
      if (GameMap.variant == 1) {
         for(int i = 0; i < GameMap.columns * GameMap.rows; ++i) {
            tileVariants[i] = WidgetCore.readByte(state);
         }
      }

      if (GameMap.variant == 2) {
         selTile[0] = WidgetCore.readByte(state);
         selTile[1] = WidgetCore.readByte(state);
      }

   }

   /**
    * Writes shownScore as an int, then one byte per cell in variant 1, or the selection cell as
    * two bytes in variant 2. loadState must read in this same order.
    */
   public static void saveState(Object[] state) {
      WidgetCore.writeInt(state, shownScore);
      if (GameMap.variant == 1) {
         for(int i = 0; i < GameMap.columns * GameMap.rows; ++i) {
            WidgetCore.writeByte(state, tileVariants[i]);
         }
      }

      if (GameMap.variant == 2) {
         WidgetCore.writeByte(state, selTile[0]);
         WidgetCore.writeByte(state, selTile[1]);
      }

   }
}
