public final class GameScene {
   private static int SWAP_SPEED;
   private static int FALL_SPEED;
   private static int DEPLOY_SPEED;
   private static boolean tentacleMode;
   private static int[] activeTile = new int[4];
   public static int dw;
   public static int dh;
   public static int[] boardClip = new int[4];
   public static int bottomInset;
   private static int boardYOffset;
   private static int[] tmpPt = new int[2];
   private static int[] hintPt = new int[2];
   private static int[] tmpCoord = new int[2];
   public static int cellW;
   public static int cellH;
   protected static int[][] grid;
   private static int[][] bands;
   private static Object[] powerBurst = Util.createList();
   private static boolean[] squish;
   private static int LINK_SPEED;
   private static Object[] lightBeam;
   private static Object[] sparkles;
   private static int[] barrelIdx;
   private static int[][] particle;
   private static int prop;
   private static Object[][] sideMenu = new Object[3][];
   private static int[] selTile = new int[2];
   private static int[] sideOffsets = new int[]{148, 139, 164};
   private static int comboCount;
   private static short[] tileVariants;
   public static int dx;
   public static int waterRise;
   public static int dy;
   private static int drop3;
   private static int[] leftAnim;
   private static int[] rightAnim;
   private static int[] centerAnim;
   private static int[] leftRect;
   private static int[] rightRect;
   private static int[] centerRect;

   static {
      int[] baseSizes = new int[]{27, 29, 36};
      int[] scaledSizes = new int[]{2424832 / sideOffsets[0], 2277376 / sideOffsets[1], 2686976 / sideOffsets[2]};
      Util.createLayout(3, 3);
      leftRect = new int[4];
      rightRect = new int[4];
      centerRect = new int[4];
   }

   public static void allocate(int level) {
      lightBeam = Util.createList();
      sparkles = Util.createList();
      barrelIdx = new int[30];
      // Board-sized arrays and side actors exist only from level 3; startLevel and layoutBoard use
      // them without checks and so need this first.
      if (level >= 3) {
         squish = new boolean[Game.width * Game.height];
         Tables.clearFlags(squish, 0, squish.length);
         grid = Util.createLayout(Game.width, Game.height);
         tileVariants = new short[Game.width * Game.height];
         particle = new int[Game.width * Game.height][11];
         clearMarks();

         for(int i = 0; i < 3; ++i) {
            sideMenu[i] = Util.createAnimState();
         }

         bands = Util.createLayout(1, 3);
         leftAnim = new int[11];
         rightAnim = new int[11];
         centerAnim = new int[11];
         // The sine table is built once and kept across levels; each entry is 1029 fixed-point
         // angle units after the previous one.
         if (Tables.sampleBuffer == null) {
            Tables.sampleBuffer = new int[50];
            int angle = 0;

            for(int i = 0; i < 50; ++i) {
               Tables.sampleBuffer[i] = Util.sinFixed(angle);
               angle += 1029;
            }
         }
      }

   }

   public static void startLevel(int mode) {
      Util.resetCount(lightBeam);
      Util.resetCount(sparkles);
      Sys.fill(barrelIdx, 0, barrelIdx.length, 0);
      Tables.clearFlags(squish, 0, squish.length);
      clearMarks();

      for(int i = 0; i < 3; ++i) {
         sideMenu[i] = Util.createAnimState();
         Util.setVisibleFlag(sideMenu[i], false);
      }

      Sys.fill(leftAnim, 0, leftAnim.length, 0);
      Sys.fill(rightAnim, 0, rightAnim.length, 0);
      if (centerAnim != null) {
         Sys.fill(centerAnim, 0, centerAnim.length, 0);
      }

      drop3 = 0;
      int speedFactor = 0;
      tentacleMode = false;
      switch(mode) {
      case 0:
         speedFactor = 120;
         break;
      case 1:
         speedFactor = 100;

         for(int col = 0; col < Game.width; ++col) {
            for(int row = 0; row < Game.height; ++row) {
               // Mode 1 picks one of three background variants per cell; paint adds it to image
               // 229.
               tileVariants[row * Game.width + col] = (short)Sys.nextRandom(3);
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

      // Link speed scales the fixed-point ratio 20/1000 by the mode factor, so mode 1 (100) moves
      // links slower than modes 0 and 2 (120).
      LINK_SPEED = speedFactor * Util.fixedDivide(Util.toFixed(20), Util.toFixed(1000));
      comboCount = 0;
      Wave.init();

      for(int i = 0; i < 3; ++i) {
         Util.setVisibleFlag(sideMenu[i], false);
      }

      if (tentacleMode) {
         // In tentacle mode the actor is driven by Mover; otherwise it plays animation 11 in
         // place.
         Mover.start(sideMenu[0], drop3, 0);
         slot(tmpPt, Game.x[0], Game.x[1], tentacleMode);
         Util.setFixedPosition(sideMenu[0], tmpPt[0], tmpPt[1]);
      } else {
         Util.setTarget(sideMenu[0], drop3, 0, 11);
         slot(tmpPt, Game.x[0], Game.x[1], tentacleMode);
         Util.setFixedPosition(sideMenu[0], tmpPt[0], tmpPt[1]);
      }

      if (Game.split == 2) {
         Mover.start(sideMenu[1], drop3, 5);
         int[] highlight;
         // Index 2 of the highlight is 1 when a highlighted cell exists; only then is the
         // selection actor shown on it.
         if ((highlight = Bonus.getHighlight())[2] == 1) {
            selTile[0] = highlight[0];
            selTile[1] = highlight[1];
            Util.setVisibleFlag(sideMenu[1], true);
         } else {
            selTile[0] = 0;
            selTile[1] = 0;
            Util.setVisibleFlag(sideMenu[1], false);
         }
      }

      Effects.init();
      if (Game.split == 0) {
         leftAnim = Anim.create(drop3, 0, 27);
         leftAnim[9] = 1;
         rightAnim = Anim.create(drop3, 0, 28);
         rightAnim[9] = 1;
         if (centerAnim != null) {
            centerAnim = Anim.create(drop3, 0, 26);
            centerAnim[9] = 4;
         }
      }

      layoutBoard(3);
   }

   public static void layoutBoard(int level) {
      dw = Gfx.getWidth();
      dh = Gfx.getHeight();
      int area = dw * dh;
      // Margins derive from screen area: a 240x320 screen gives waterRise 19, dx 9, dy 4.
      dy = (dx = (waterRise = area / 4000) >> 1) >> 1;
      // Below level 3 the board arrays are not allocated, so only the sprite lists are reset.
      if (level < 3) {
         Util.resetCount(lightBeam);
         Util.resetCount(sparkles);
         Sys.fill(barrelIdx, 0, barrelIdx.length, 0);
         return;
      }

      Util.resetCount(powerBurst);
      Util.resetCount(lightBeam);
      Util.resetCount(sparkles);
      Sys.fill(barrelIdx, 0, barrelIdx.length, 0);
      Effects.clear();
      clearMarks();
      Tables.clearFlags(squish, 0, squish.length);
      int headerWidth = 0;
      int headerHeight = 0;
      int top = 0;
      switch(Game.split) {
      case 0:
         headerWidth = 296;
         headerHeight = 54;
         top = 54;
         break;
      case 1:
         headerWidth = 278;
         headerHeight = 58;
         top = 58 - dy;
         break;
      case 2:
         headerWidth = 328;
         headerHeight = 72;
         top = 72 - dx;
         break;
      default:
         break;
      }

      int[] header;
      (header = activeTile)[0] = 0;
      header[1] = 0;
      header[2] = headerWidth;
      header[3] = headerHeight;
      Util.setLayoutEntry(bands, 1, 0, header[3]);
      bottomInset = 0;
      boardYOffset = 0;
      bottomInset = Util.max(Sys.getProgress(), bottomInset);
      int freeHeight;
      // With under half a board of 54-pixel rows free, the bottom inset falls back to
      // Sys.getProgress() and the board is not shifted.
      if ((freeHeight = dh - top - bottomInset) < Game.height * 54 * 5 / 10) {
         boardYOffset = 0;
         bottomInset = Sys.getProgress();
      } else if (freeHeight < Game.height * 54 * 7 / 10) {
         boardYOffset -= bottomInset - Sys.getProgress();
         bottomInset = Sys.getProgress();
      }

      int availWidth = dw - (dx << 1);
      int availHeight = dh - top - bottomInset;
      // The fit size is the available span times the cell count over 8, so cells are 1/8 of the
      // span whatever the board size; e.g. 222 pixels across gives cells of 27.
      int fitWidth = availWidth * Game.width / 8;
      int fitHeight = availHeight * Game.height / 8;
      // Cells are capped at 75x81 pixels, so large screens do not stretch tiles past that.
      int maxWidth = 75 * Game.width;
      int maxHeight = 81 * Game.height;
      cellW = Util.min(maxWidth, fitWidth) / Game.width;
      cellH = Util.min(maxHeight, fitHeight) / Game.height;
      boardClip[2] = cellW * Game.width;
      boardClip[3] = cellH * Game.height;
      // The board is centred horizontally and vertically within the space below the header.
      boardClip[0] = dw - boardClip[2] >> 1;
      boardClip[1] = top + (availHeight - boardClip[3] >> 1);
      Util.setOrigin(grid, boardClip[0], boardClip[1]);
      Util.fillSizes(grid, 0, cellW);
      Util.fillSizes(grid, 1, cellH);
      Util.computeOffsets(grid);
      Util.setLayoutEntry(bands, 1, 2, boardClip[3]);
      if (Game.split == 0) {
         // The split-mode side animations line up with the top of the first bottom row.
         Util.computeBounds(grid, activeTile, 0, Game.height - Level.getBottomRows());
         leftRect[2] = Gfx.getImageWidth(Anim.getLength(27));
         leftRect[3] = Gfx.getImageHeight(Anim.getLength(27));
         leftRect[0] = boardClip[0] - leftRect[2] + dy;
         leftRect[1] = activeTile[1] - (leftRect[3] >> 1);
         rightRect[2] = Gfx.getImageWidth(Anim.getLength(28));
         rightRect[3] = Gfx.getImageHeight(Anim.getLength(28));
         rightRect[0] = boardClip[0] + boardClip[2] - dy;
         rightRect[1] = activeTile[1] - (rightRect[3] >> 1);
         if (centerAnim != null) {
            centerRect[2] = Gfx.getImageWidth(Anim.getLength(26));
            centerRect[3] = Gfx.getImageHeight(Anim.getLength(26));
            centerRect[0] = dw - centerRect[2] >> 1;
            centerRect[1] = activeTile[1] - (centerRect[3] >> 1);
         }
      }

      if (Util.getCurrentItem(sideMenu[0]) != null) {
         slot(tmpPt, Game.x[0], Game.x[1], tentacleMode);
         Util.setFixedPosition(sideMenu[0], tmpPt[0], tmpPt[1]);
      }

      if (Util.getCurrentItem(sideMenu[1]) != null) {
         position(tmpPt, selTile[0], selTile[1]);
         Util.setFixedPosition(sideMenu[1], tmpPt[0], tmpPt[1]);
      }

      Util.setVisibleFlag(sideMenu[2], false);
      // Speeds are fixed-point with 8192 as one unit, scaled by cell or board size so moves take
      // the same time on any screen.
      SWAP_SPEED = 8192 * Util.max(cellW, cellH) / 300;
      FALL_SPEED = 8192 * Util.max(boardClip[2], boardClip[3]) / 1500;
      DEPLOY_SPEED = 8192 * Util.max(cellW, cellH) / 500;
   }

   public static void clearScreen() {
      Gfx.setColor(0);
      Gfx.fillScreen();
   }

   public static void drawGradient(int x, int width, int height, int fromColor, int toColor) {
      for(int line = 0; line < height; ++line) {
         Gfx.setColor(Util.blendColor(fromColor, toColor, (line << 8) / height));
         Gfx.fillHLine(0, line, width);
      }

   }

   public static void updateFrame(int state) {
      switch(state) {
      case 0:
         return;
      case 1:
         drop3 += 20;
         if (Menu.enabled == 1) {
            removeExpiredSprites();
            return;
         }
         break;
      case 3:
         drop3 += 20;

         // link record: [position, end, step, cell, {kind, steps left, active, start time}]
         for(int i = 0; i < Util.getSize(powerBurst); ++i) {
            int[][] link;
            // A delayed link waits until the clock reaches its start time before it moves.
            if ((link = (int[][])Util.getElement(powerBurst, i))[4][2] == 0 && link[4][3] <= drop3) {
               link[4][2] = 1;
            }

            if (link[4][2] != 0) {
               if (link[4][1] > 1) {
                  Util.addVector(link[0], link[2]);
                  --link[4][1];
               } else {
                  // Steps are used up: unhide the destination cell and drop the link, stepping i
                  // back so the next element is not skipped.
                  squish[link[3][1] * Game.width + link[3][0]] = false;
                  // The list shrinks in place, so the index is stepped back after removal.
                  Util.removeElement(powerBurst, i);
                  --i;
               }
            }
         }

         removeExpiredSprites();
         if (Util.isVisible(sideMenu[0])) {
            Mover.setFrame(sideMenu[0], drop3);
         }

         if (Game.split == 2 && Util.isVisible(sideMenu[1])) {
            Mover.setFrame(sideMenu[1], drop3);
            if (!Util.isMoving(sideMenu[1])) {
               int[] highlight;
               if ((highlight = Bonus.getHighlight())[2] == 0) {
                  Util.setVisibleFlag(sideMenu[1], false);
                  Object[] items;
                  if (Util.getSize(items = Util.getState(sideMenu[1])) > 1) {
                     Util.removeRange(items, 1, Util.getSize(items) - 1);
                  }
               } else if (highlight[0] != selTile[0] || highlight[1] != selTile[1]) {
                  selectCell(highlight[0], highlight[1], highlight[2] == 1);
               }
            }
         }

         if (Game.split == 1 && Util.isVisible(sideMenu[2])) {
            Util.animate(sideMenu[2], drop3);
            if (!Util.isMoving(sideMenu[2])) {
               Util.setVisibleFlag(sideMenu[2], false);
            }
         }

         for(int col = 0; col < Game.width; ++col) {
            for(int row = 0; row < Game.height; ++row) {
               int[] mark;
               // A mark whose animation ends is cleared and the live count falls, so
               // hasMarkedCells turns false once all have ended.
               if ((mark = particle[row * Game.width + col])[1] != 0 && Anim.step(drop3, mark)) {
                  mark[1] = 0;
                  --prop;
               }
            }
         }

         if (Game.split == 0 && leftAnim[1] != 0) {
            Anim.step(drop3, leftAnim);
            Anim.step(drop3, rightAnim);
            if (centerAnim != null) {
               Anim.step(drop3, centerAnim);
            }
         }

         Effects.update();
         Wave.update();
         // The shown score moves at most 60 points per tick toward the real score, then is kept
         // from going below zero.
         if (comboCount < Rules.getScore()) {
            comboCount = Util.min(Rules.getScore(), comboCount + 60);
         } else if (comboCount > Rules.getScore()) {
            comboCount = Util.max(Rules.getScore(), comboCount - 60);
         }

         comboCount = Util.max(comboCount, 0);
         break;
      default:
         break;
      }

   }

   public static void paint(int state) {
      Util.pushClip();
      switch(state) {
      case 1:
         if (Menu.enabled == 1) {
            drawSprites();
         }
         break;
      case 3: {
         Gfx.setClip(0, 0, dw, dh);
         Util.pushClip();
         activeTile[0] = 0;
         activeTile[1] = 0;
         activeTile[2] = dw;
         activeTile[3] = dh;
         Util.applyClip(activeTile);
         Gfx.setColor(183779);
         Gfx.fillRect(0, 0, dw, dh);
         Util.popClip();
         Util.pushClip();
         if (Game.split == 1) {
            for(int col = 0; col < Game.width; ++col) {
               for(int row = 0; row < Game.height; ++row) {
                  if (!Cells.isMatched(col, row)) {
                     int image = 229 + tileVariants[row * Game.width + col];
                     Util.computeBounds(grid, activeTile, col, row);
                     Gfx.drawImage(image, activeTile[0] + (activeTile[2] - Gfx.getImageWidth(image) >> 1), activeTile[1] + (activeTile[3] - Gfx.getImageHeight(image) >> 1));
                  }
               }
            }
         }

         // Clip lets 70 pixels spill above and below the board, room for enlarged 70-pixel tiles
         // near the edges.
         Gfx.setClip(0, boardClip[1] - 70, Gfx.getWidth(), boardClip[3] + 140);

         for(int i = 0; i < Util.getSize(powerBurst); ++i) {
            int[][] link = (int[][])Util.getElement(powerBurst, i);
            int[] linkPos = link[0];
            int kind = link[4][0];
            // Only link kinds 1 to 10 have icons; other kinds travel unseen.
            if (kind >= 1 && kind - 1 < 10) {
               Util.computeBounds(grid, activeTile, 0, 0);
               activeTile[0] = Util.fixedToInt(linkPos[0]);
               activeTile[1] = Util.fixedToInt(linkPos[1]);
               drawIcon(kind, 0, false, activeTile[0], activeTile[1]);
            }
         }

         int cols = Util.getFirstCount(grid);
         int rows = Util.getSecondCount(grid);
         if (Game.split == 0) {
            // The split mode draws rows above the side animations and the bottom rows after them,
            // so the bottom rows cover the animations.
            int splitRow = Game.height - Level.getBottomRows();
            drawCells(0, 0, cols, splitRow);
            if (leftAnim[1] != 0) {
               if (centerAnim != null) {
                  Util.pushClip();
                  int centerWidth = Gfx.getImageWidth(Anim.getLength(26));
                  int[] clip;
                  (clip = activeTile)[2] = Util.min(boardClip[2] - (dx << 1), (centerWidth << 3) / 8);
                  clip[3] = centerRect[3];
                  clip[0] = boardClip[0] + (boardClip[2] - clip[2] >> 1);
                  clip[1] = centerRect[1];
                  // Only centerRect is applied as clip; the rectangle built in activeTile just
                  // above is overwritten before use.
                  Util.applyClip(centerRect);
                  Anim.play(centerAnim, centerRect[0], centerRect[1]);
                  Util.popClip();
               }

               if (Game.width == 6) {
                  Anim.play(leftAnim, leftRect[0] - 25, leftRect[1]);
                  Anim.play(rightAnim, rightRect[0] + 25, rightRect[1]);
               } else {
                  Anim.play(leftAnim, leftRect[0], leftRect[1]);
                  Anim.play(rightAnim, rightRect[0], rightRect[1]);
               }
            }

            drawCells(0, splitRow, cols, rows - splitRow);
         } else {
            drawCells(0, 0, cols, rows);
         }

         for(int col = 0; col < Game.width; ++col) {
            for(int row = 0; row < Game.height; ++row) {
               int[] mark;
               if ((mark = particle[row * Game.width + col])[1] != 0) {
                  Util.computeBounds(grid, activeTile, col, row);
                  boolean selected = Rules.isValidMove(col, row);
                  int size = selected ? 70 : 54;
                  Anim.play(mark, activeTile[0] + (activeTile[2] - 50 >> 1), activeTile[1] + (activeTile[3] - size >> 1));
               }
            }
         }

         drawSprites();
         Util.popClip();
         if (Game.split == 2) {
            // draw the actor lower on the board last
            if (selTile[1] > Game.x[1]) {
               drawLayerZero();
               drawLayerOne();
            } else {
               drawLayerOne();
               drawLayerZero();
            }
         } else {
            drawLayerZero();
         }

         Gfx.setClip(0, 0, dw, dh);
         String score = Integer.toString(comboCount);
         int scoreWidth = Gfx.getStringWidth(2, score);
         int fontHeight = Gfx.getFontHeight(2);
         switch(Game.split) {
         case 0: {
            Gfx.drawImage(237, dw - 296 >> 1, 0);
            int boxWidth = scoreWidth + 28 + dy;
            int boxX = (dw - 296 >> 1) + 264 - boxWidth;
            int textX = boxX + 28 + dy;
            int textY = 22 - (fontHeight >> 1);
            Gfx.drawImage(197, boxX, 10);
            Gfx.drawString(2, score, textX, textY);
            break;
         }
         case 1: {
            Gfx.drawImage(233, dw - 278 >> 1, 0);
            int boxWidth = scoreWidth + 28 + dy;
            int boxX;
            // The score box is pushed left when it would overrun the right margin.
            if ((boxX = (dw - 296 >> 1) + 162) + boxWidth > dw - dy) {
               boxX = dw - dy - boxWidth;
            }

            int lineHeight = Util.max(24, Gfx.getFontHeight(2));
            int centerY;
            int boxY = (centerY = Util.max((lineHeight >> 1) + dy, 14)) - 12;
            int textX = boxX + 28 + dy;
            int textY = centerY - (fontHeight >> 1);
            Gfx.drawImage(197, boxX, boxY);
            Gfx.drawString(2, score, textX, textY);
            break;
         }
         case 2: {
            Gfx.drawImage(241, dw - 328 >> 1, -8);
            String target = Integer.toString(Game.targetX);
            int targetWidth = Gfx.getStringWidth(2, target);
            int iconX = (dw - 328 >> 1) + 46;
            // blink the icon once few are left
            if (Game.targetX > 2 || drop3 % 1000 <= 500) {
               Gfx.drawImage(198, iconX, -2);
            }

            int targetX = iconX + (32 + dy);
            Gfx.drawString(2, target, targetX, 15 - (fontHeight >> 1));
            int bonusX = targetX + targetWidth;
            int bonus;
            if (Game.getState() == 1 && (bonus = Bonus.computeMoveBonus()) > 0) {
               String bonusText = Integer.toString(bonus);
               int plusX = bonusX + dy;
               Gfx.drawString(2, "+", plusX, 15 - (fontHeight >> 1));
               Gfx.drawString(2, bonusText, plusX + (Gfx.getStringWidth(2, "+") + dy), 15 - (fontHeight >> 1));
            }

            int boxWidth = scoreWidth + 28 + dy;
            int boxX;
            if ((boxX = (dw - 328 >> 1) + 189) + boxWidth > dw - dy) {
               boxX = dw - dy - boxWidth;
            }

            int textX = boxX + 28 + dy;
            int textY = 19 - (fontHeight >> 1);
            Gfx.drawImage(197, boxX, 7);
            Gfx.drawString(2, score, textX, textY);
            break;
         }
         default:
            break;
         }

         if (Game.split == 1 && Util.isVisible(sideMenu[2]) && Util.isMoving(sideMenu[2])) {
            Util.refreshItem(sideMenu[2]);
         }

         Effects.draw();
         break;
      }
      default:
         break;
      }

      Util.popClip();
   }

   public static void drawLinkBetween(int kind, int fromCol, int fromRow, int toCol, int toRow, int delay) {
      int size = pickSize(false, Rules.isBlocker(kind));
      Util.computeBounds(grid, activeTile, fromCol, fromRow);
      tmpPt[0] = activeTile[0] + (activeTile[2] - 50 >> 1);
      tmpPt[1] = activeTile[1] + (activeTile[3] - size >> 1);
      Util.computeBounds(grid, activeTile, toCol, toRow);
      hintPt[0] = activeTile[0] + (activeTile[2] - 50 >> 1);
      hintPt[1] = activeTile[1] + (activeTile[3] - size >> 1);
      tmpCoord[0] = toCol;
      tmpCoord[1] = toRow;
      spawnLink(kind, tmpPt, hintPt, tmpCoord, delay);
   }

   public static void spawnLink(int kind, int[] from, int[] to, int[] cell, int delay) {
      // Kind 0 means no tile, so nothing is spawned and no cell is hidden.
      if (kind != 0) {
         int[][] link;
         (link = new int[5][])[0] = Util.createPoint(Util.toFixed(from[0]), Util.toFixed(from[1]));
         link[1] = Util.createPoint(Util.toFixed(to[0]), Util.toFixed(to[1]));
         int[] step;
         // The step vector is the unit direction scaled to LINK_SPEED, so every link moves at the
         // same rate whatever its length.
         Util.normalizeVector(step = Util.subtractPoints(link[1], link[0]));
         Util.scaleVector(step, LINK_SPEED);
         link[2] = step;
         link[3] = new int[]{cell[0], cell[1]};
         link[4] = new int[4];
         link[4][0] = kind;
         int[] delta = Util.subtractPoints(link[1], link[0]);
         int[] velocity = link[2];
         // Step count is path length divided by per-frame speed, rounded by fixedToInt; e.g. a
         // 100-pixel path at 5 pixels per step gives 20 steps.
         link[4][1] = Util.fixedToInt(Util.fixedDivide(Util.vectorLength(delta), Util.vectorLength(velocity)));
         if (delay > 0) {
            link[4][3] = drop3 + delay;
            link[4][2] = 0;
         } else {
            link[4][3] = drop3;
            // An undelayed link is active from this frame, so updateFrame starts moving it on the
            // next tick.
            link[4][2] = 1;
         }

         // The destination cell is hidden while the link travels; updateFrame clears this flag
         // when the steps run out, so the cell reappears only on arrival.
         squish[cell[1] * Game.width + cell[0]] = true;
         Util.addElement(powerBurst, link);
      }

   }

   public static boolean hasAnimations() {
      if (Util.getSize(powerBurst) > 0) {
         return true;
      } else {
         return false;
      }
   }

   public static boolean hasMarkedCells() {
      if (prop > 0) {
         return true;
      } else {
         return false;
      }
   }

   public static boolean hasSpecialSprite() {
      if (barrelIdx[16] > 0) {
         return true;
      } else {
         return false;
      }
   }

   public static boolean hasPendingSprites() {
      if (Util.getSize(lightBeam) > 0) {
         return true;
      } else {
         return false;
      }
   }

   public static final void drawHighlight(int col, int row, int unused) {
      int width = Gfx.getImageWidth(Anim.getLength(16));
      int height = Gfx.getImageHeight(Anim.getLength(16));
      Util.computeBounds(grid, activeTile, col, row);
      addSprite(16, activeTile[0] + (activeTile[2] - width >> 1), activeTile[1] + (activeTile[3] - height >> 1), 0);
   }

   public static final void drawMarker(int col, int row) {
      int width = Gfx.getImageWidth(Anim.getLength(17));
      int height = Gfx.getImageHeight(Anim.getLength(17));
      Util.computeBounds(grid, activeTile, col, row);
      addSprite(17, activeTile[0] + (activeTile[2] - width >> 1), activeTile[1] + (activeTile[3] - height >> 1), 0);
   }

   protected static void addSprite(int id, int x, int y, int delay) {
      // Sprites and their positions live in two parallel lists; every add and remove must touch
      // both at the same index.
      int[] sprite = Anim.create(drop3, delay, id);
      Util.addElement(lightBeam, (Object)sprite);
      Util.addElement(sparkles, (Object)(new int[]{x, y}));
      // barrelIdx counts live sprites per id; the array has 30 slots, so ids must be below 30.
      ++barrelIdx[id];
   }

   private static void removeExpiredSprites() {
      for(int i = 0; i < Util.getSize(lightBeam); ++i) {
         int[] sprite;
         // A finished sprite is removed from both lists and its id count lowered.
         if ((sprite = (int[])Util.getElement(lightBeam, i))[1] != 0 && Anim.step(drop3, sprite)) {
            --barrelIdx[sprite[0]];
            Util.removeElement(lightBeam, i);
            Util.removeElement(sparkles, i);
            --i;
         }
      }

   }

   private static void drawSprites() {
      Gfx.setClip(0, 0, dw, dh);

      // draw in id order so higher ids end up on top
      for(int id = 0; id < 30; ++id) {
         // Sprites are drawn in id order, so higher ids end up on top.
         for(int i = 0; i < Util.getSize(lightBeam); ++i) {
            int[] sprite = (int[])Util.getElement(lightBeam, i);
            int[] pos = (int[])Util.getElement(sparkles, i);
            if (sprite[0] == id && sprite[1] != 0) {
               Anim.play(sprite, pos[0], pos[1]);
            }
         }
      }

   }

   public static final void markCell(int kind, int col, int row, int reserved) {
      int icon = iconId(kind, true, 2);
      int[] mark;
      Anim.init(mark = new int[11], drop3, 0, 450, 0, 3, icon, 0);
      // The mark is copied into the cell's fixed slot, so marking a cell again replaces its
      // running mark but still raises the count.
      Sys.arraycopy(mark, 0, particle[row * Game.width + col], 0, 11);
      ++prop;
   }

   private static void clearMarks() {
      // Index 1 is the active flag; clearing it stops stepping and drawing without freeing the
      // arrays.
      for(int i = 0; i < particle.length; ++i) {
         particle[i][1] = 0;
      }

      prop = 0;
   }

   private static final void drawCells(int reserved, int firstRow, int cols, int rowCount) {
      for(int row = firstRow; row < firstRow + rowCount; ++row) {
         for(int col = 0; col < cols; ++col) {
            // Cells hidden by an incoming link are skipped in both passes.
            if (!squish[row * Game.width + col]) {
               boolean selected = Rules.isValidMove(col, row);
               int kind;
               if ((kind = Game.splits[col][row]) != 0) {
                  Util.computeBounds(grid, activeTile, col, row);
                  activeTile[1] += Wave.getGain(col, row);
                  // The frame is always 0: the inner min with -1 never exceeds -1, and the outer
                  // max lifts it to 0.
                  int frame = Util.max(0, Util.min(-1, -1 + Wave.getWave(col, row)));
                  int size = pickSize(selected, Rules.isBlocker(kind));
                  int x = activeTile[0] + (activeTile[2] - 50 >> 1);
                  int y = activeTile[1] + (activeTile[3] - size >> 1);
                  Gfx.setClip(0, 0, dw, dh);
                  if (Game.split == 2 && Game.getState() == 1 && Bonus.isEnclosedCell(col, row)) {
                     Gfx.drawImage(77, activeTile[0] + (activeTile[2] - 50 >> 1), activeTile[1] + (activeTile[3] - 54 >> 1));
                  } else {
                     drawIcon(kind, frame, selected, x, y);
                  }
               }
            }
         }
      }

      // A second pass draws the labels and edge marks over all tiles so neighbours do not cover
      // them.
      for(int row = firstRow; row < firstRow + rowCount; ++row) {
         for(int col = 0; col < cols; ++col) {
            if (!squish[row * Game.width + col]) {
               boolean selected = Rules.isValidMove(col, row);
               Util.computeBounds(grid, activeTile, col, row);
               activeTile[1] += Wave.getGain(col, row);
               int kind = Game.splits[col][row];
               int size = pickSize(selected, Rules.isBlocker(kind));
               int y = activeTile[1] + (activeTile[3] - size >> 1);
               if (Game.split == 2) {
                  if (Game.getState() == 1 && Bonus.isEnclosedCell(col, row)) {
                     int fontHeight = Gfx.getFontHeight(1);
                     String label;
                     if (Util.isVisible(sideMenu[1]) && selTile[0] == col && selTile[1] == row) {
                        label = (new StringBuffer()).append("+").append(Integer.toString(8)).toString();
                     } else {
                        label = "+1";
                     }

                     Gfx.drawString(1, label, activeTile[0] + (activeTile[2] - Gfx.getStringWidth(1, label) >> 1), y + (54 - fontHeight >> 1));
                  }

                  if ((Bonus.getTouchesLeftRight() && (col == 0 || col == Game.width - 1) || Bonus.getTouchesTopBottom() && (row == 0 || row == Game.height - 1)) && Game.visited[row * Game.width + col] && Game.getState() == 1) {
                     Gfx.drawImage(78, activeTile[0] + (activeTile[2] - 40 >> 1), activeTile[1] + (activeTile[3] - 40 >> 1));
                  }
               }
            }
         }
      }

   }

   private static void drawLayerZero() {
      if (tentacleMode) {
         int gain = Wave.getGain(Game.x[0], Game.x[1]);
         int savedX = Util.getBounds(sideMenu[0])[0];
         int savedY = Util.getBounds(sideMenu[0])[1];
         // shift by the cell's wave offset just for drawing
         Util.getBounds(sideMenu[0])[1] += gain << 13;
         Util.refreshItem(sideMenu[0]);
         Util.getBounds(sideMenu[0])[0] = savedX;
         Util.getBounds(sideMenu[0])[1] = savedY;
      } else {
         Util.refreshItem(sideMenu[0]);
      }
   }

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
      Gfx.drawImage(iconId(kind, selected, frame), x, y);
   }

   private static int iconId(int kind, boolean selected, int frame) {
      int id = -1;
      if (kind != 0) {
         boolean blocker = Rules.isBlocker(kind);
         // This condition can never hold, so the id always comes from the formula below.
         if (selected && blocker && !blocker) {
            id = 196;
         } else {
            kind = kind - 1;
            // Each kind has five frames; selected tiles use the range from 146, others from 96,
            // e.g. kind 3 unselected frame 0 gives 106.
            id = (selected ? 146 : 96) + kind * 5 + frame;
         }
      }

      return id;
   }

   public static boolean isTargetNear() {
      boolean near = true;
      Object[] actor;
      if (tentacleMode && Util.isMoving(actor = sideMenu[0])) {
         int distX = Util.abs(Util.getTargetX(actor) - Util.getPixelX(actor));
         int distY = Util.abs(Util.getTargetY(actor) - Util.getPixelY(actor));
         // The actor counts as near once within a third of a cell on both axes.
         near = distX < cellW / 3 && distY < cellH / 3;
      }

      return near;
   }

   public static void moveSelection(int col, int row) {
      if (tentacleMode) {
         slot(tmpPt, col, row, tentacleMode);
         Mover.moveTo(sideMenu[0], drop3, tmpPt[0], tmpPt[1], SWAP_SPEED, 0);
      } else {
         Util.setReadIndex(sideMenu[0], drop3, 1);
         slot(tmpPt, Game.x[0], Game.x[1], tentacleMode);
         Util.setFixedPosition(sideMenu[0], tmpPt[0], tmpPt[1]);
      }
   }

   private static final void slot(int[] out, int col, int row, boolean bottomAligned) {
      if (bottomAligned) {
         int image;
         int width = Gfx.getImageWidth(image = Anim.getLength(0));
         int height = Gfx.getImageHeight(image);
         Util.computeBounds(grid, activeTile, col, row);
         out[0] = activeTile[0] + (activeTile[2] - width >> 1);
         out[1] = activeTile[1] + activeTile[3] - height - 2;
      } else {
         int image;
         int width = Gfx.getImageWidth(image = Anim.getLength(11));
         int height = Gfx.getImageHeight(image);
         Util.computeBounds(grid, activeTile, col, row);
         out[0] = activeTile[0] + (activeTile[2] - width >> 1);
         out[1] = activeTile[1] + (activeTile[3] - height >> 1);
      }

   }

   public static boolean isLayerZeroActive() {
      return Util.isMoving(sideMenu[0]);
   }

   public static void pulseLayerZero() {
      if (!tentacleMode) {
         int index = Util.getItemFlags(sideMenu[0]) == 0 ? 0 : 1;
         Util.setTarget(sideMenu[0], drop3, 0, 12);
         Util.setReadIndex(sideMenu[0], drop3, index);
      }

   }

   public static void releaseLayerZero() {
      if (!tentacleMode) {
         Util.popItem(sideMenu[0]);
         Util.setReadIndex(sideMenu[0], drop3, 0);
         Util.setTarget(sideMenu[0], drop3, 0, 13);
      }

   }

   public static void selectCell(int col, int row, boolean show) {
      boolean move = true;
      if (show) {
         if (!Util.isVisible(sideMenu[1])) {
            // enter from the nearer side of the board
            int startCol = col < Game.width >> 1 ? -1 : Game.width;
            position(tmpPt, startCol, row);
            Util.setFixedPosition(sideMenu[1], tmpPt[0], tmpPt[1]);
         }
      } else if (Util.isVisible(sideMenu[1])) {
         // When hidden, it leaves off the side of the board it is currently nearer to.
         col = Util.getPixelX(sideMenu[1]) < dw >> 1 ? -1 : Game.width;
         row = selTile[1];
      } else {
         move = false;
      }

      if (move) {
         int[] target;
         position(target = tmpPt, col, row);
         int diffX = target[0] - Util.getPixelX(sideMenu[1]);
         int diffY = target[1] - Util.getPixelY(sideMenu[1]);
         // move along one axis at a time
         if (Util.abs(diffX) > Util.abs(diffY)) {
            target[1] = Util.getPixelY(sideMenu[1]);
            row = selTile[1];
         } else {
            target[0] = Util.getPixelX(sideMenu[1]);
            col = selTile[0];
         }

         Mover.moveTo(sideMenu[1], drop3, target[0], target[1], DEPLOY_SPEED, 5);
         selTile[0] = col;
         selTile[1] = row;
      }

   }

   public static boolean isLayerOneActive() {
      return Util.isMoving(sideMenu[1]);
   }

   public static void toggleLayerOne(boolean on) {
      if (sideMenu[1] != null && Util.isVisible(sideMenu[1])) {
         boolean active = Util.getCurrentItem(sideMenu[1])[0] == 10;
         if (active) {
            if (!on) {
               Util.popItem(sideMenu[1]);
            }
         } else if (on) {
            Util.setTarget(sideMenu[1], drop3, 0, 10);
         }
      }

   }

   private static final void position(int[] out, int col, int row) {
      int[] item = Util.getCurrentItem(sideMenu[1]);
      int image = item[10];
      int width = Gfx.getImageWidth(image);
      int height = Gfx.getImageHeight(image);
      // Off-board cells are measured from the nearest edge cell, then pushed out whole cells
      // below.
      int clampedCol = Util.max(0, Util.min(Game.width - 1, col));
      int clampedRow = Util.max(0, Util.min(Game.height - 1, row));
      Util.computeBounds(grid, activeTile, clampedCol, clampedRow);
      out[0] = activeTile[0] + (activeTile[2] - width >> 1);
      out[1] = activeTile[1] + activeTile[3] - height - 4;
      // extend past the board edges for cells outside it
      if (col < 0) {
         out[0] -= Util.abs(col) * cellW;
      } else if (col >= Game.width) {
         out[0] += (col - (Game.width - 1)) * cellW;
      }

      if (row < 0) {
         out[1] -= Util.abs(row) * cellH;
      } else if (row >= Game.height) {
         out[1] += (row - (Game.height - 1)) * cellH;
      }

   }

   private static final void drawLayerOne() {
      if (Util.isVisible(sideMenu[1])) {
         int gain = 0;
         // The wave offset is read only while the selection lies on the board.
         if (selTile[0] >= 0 && selTile[0] < Game.width && selTile[1] >= 0 && selTile[1] < Game.height) {
            gain = Wave.getGain(selTile[0], selTile[1]);
         }

         int savedX = Util.getBounds(sideMenu[1])[0];
         int savedY = Util.getBounds(sideMenu[1])[1];
         Util.getBounds(sideMenu[1])[1] += gain << 13;
         Util.refreshItem(sideMenu[1]);
         Util.getBounds(sideMenu[1])[0] = savedX;
         Util.getBounds(sideMenu[1])[1] = savedY;
      }

   }

   public static void showIcon(int row, boolean fromLeft) {
      int icon = 1 + (fromLeft ? 1 : 0);
      Util.clearState(sideMenu[2]);
      Util.setTarget(sideMenu[2], drop3, 0, icon);
      Util.setVisibleFlag(sideMenu[2], true);
      int width = Gfx.getImageWidth(Anim.getLength(icon));
      slot(tmpPt, 0, row, true);
      int startX = fromLeft ? boardClip[0] - width : boardClip[0] + boardClip[2];
      int endX = fromLeft ? boardClip[0] + boardClip[2] : boardClip[0] - width;
      Util.setFixedPosition(sideMenu[2], startX, tmpPt[1]);
      Util.setTargetPosition(sideMenu[2], drop3, endX, tmpPt[1], FALL_SPEED);
   }

   public static int iconLength(boolean fromLeft) {
      // Width over fixed-point speed then shifted down by 13 gives the travel time in frames.
      return Gfx.getImageWidth(Anim.getLength(1 + (fromLeft ? 1 : 0))) / FALL_SPEED >> 13;
   }

   public static void drawText(String text, int[] rect, int color) {
      Gfx.setColor(color);
      Util.drawText(1, text, rect, 0, 0, 4096, 4096);
   }

   public static void drawLines(int style, Object[] lines, int[] rect, int reserved, int color) {
      int lineHeight = Util.getWidthOf(lines);
      int y = rect[1];
      int index = 0;

      String line;
      while((line = Util.getStringAt(lines, index++)) != null) {
         int x = rect[0] + Util.measureTextAt(line, 3, rect[2], 4096);
         Gfx.setColor(color);
         Gfx.drawString(3, line, x, y);
         y += lineHeight;
      }

   }

   public static void drawVerticalHints(int[] rect, int directions, int gap) {
      if ((directions & 4) != 0) {
         Gfx.drawImage(224, rect[0] + (rect[2] - 22 >> 1), rect[1] - gap - 20);
      }

      if ((directions & 8) != 0) {
         Gfx.drawImage(225, rect[0] + (rect[2] - 22 >> 1), rect[1] + rect[3] + gap);
      }

   }

   public static void drawEdgeHints(int[] rect, int directions, int gap) {
      if ((directions & 1) != 0) {
         Gfx.drawImage(242, rect[0] - gap - 12, rect[1] + (rect[3] - 20 >> 1));
      }

      if ((directions & 2) != 0) {
         Gfx.drawImage(243, rect[0] + rect[2] + gap, rect[1] + (rect[3] - 20 >> 1));
      }

      if ((directions & 4) != 0) {
         Gfx.drawImage(244, rect[0] + (rect[2] - 22 >> 1), rect[1] - gap - 20);
      }

      if ((directions & 8) != 0) {
         Gfx.drawImage(245, rect[0] + (rect[2] - 22 >> 1), rect[1] + rect[3] + gap);
      }

   }

   public static void loadState(Object[] state) {
      // Loading rebuilds the level first, then overwrites the score, variants and selection; reads
      // must follow the order saveState writes.
      allocate(3);
      startLevel(Game.split);
      comboCount = Util.readPixel(state);
      if (Game.split == 1) {
         for(int i = 0; i < Game.width * Game.height; ++i) {
            tileVariants[i] = (short)Util.readByte(state);
         }
      }

      if (Game.split == 2) {
         selTile[0] = Util.readByte(state);
         selTile[1] = Util.readByte(state);
      }

   }

   public static void saveState(Object[] state) {
      Util.writeInt(state, comboCount);
      if (Game.split == 1) {
         for(int i = 0; i < Game.width * Game.height; ++i) {
            Util.writeByte(state, tileVariants[i]);
         }
      }

      if (Game.split == 2) {
         Util.writeByte(state, selTile[0]);
         Util.writeByte(state, selTile[1]);
      }

   }
}
