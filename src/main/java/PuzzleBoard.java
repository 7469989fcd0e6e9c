/**
 * Runs a tile board game in three variants chosen by GameMap.variant, passing init, level start,
 * ticks, keys, cursor moves, win checks and save/load on to BoardLogic, BoardGame or
 * MinesweeperBoard. It also keeps a per-cell schedule of timed clears. resolveChain flood-marks
 * the selected cells and the cells matching them, and type-9 tiles spread the chain to their
 * neighbours. scheduleCell stores a clear time in cellTimes and keeps nextEventTime at the
 * earliest pending time, and tick advances time by 20 and empties the cells that are due. init
 * must run before the rest, because it sizes cellTimes and both flag arrays from the board
 * dimensions. At level end, advanceTurn adds up the score, unlocks stages and queues the follow-up
 * messages through InputSequence.
 */
public class PuzzleBoard {
   /**
    * Game clock in the same units as cellTimes; each tick adds 20 and load restores it.
    */
   protected static int time;
   /**
    * These three flags are only written to and read from save data here, one byte each, with
    * nonzero read back as true.
    */
   protected static boolean minesEnabled;
   protected static boolean jokersEnabled;
   protected static boolean colourBombsEnabled;
   /**
    * Clear time for each cell, indexed y * columns + x, with -1 meaning nothing is scheduled;
    * stays null until init allocates it.
    */
   private static int[] cellTimes = null;
   /**
    * Earliest time still waiting in cellTimes, or -1 when none is pending; tick skips the board
    * scan while it is negative or still in the future.
    */
   private static int nextEventTime;
   /**
    * Scratch flags reused by resolveChain: spread marks every cell it visits here, and exactly
    * those cells get a clear time.
    */
   protected static boolean[] animatedCells;
   /**
    * Scratch flags for cells pulled into a chain by a type-10 tile: the special cell itself and
    * every cell holding matchTile.
    */
   protected static boolean[] pendingCells;
   protected static int[] cellBounds = new int[4];
   /**
    * Board position of the type-10 tile found by resolveChain, used for its sparks and for its own
    * pending flag.
    */
   protected static int[] lastPos = new int[2];
   protected static int[] linkTo = new int[2];
   protected static int[] linkCell = new int[2];
   private static int tickCount = 0;

   /**
    * Allocates the per-cell arrays at columns * rows, so it must run again whenever the board size
    * changes; an 8 by 10 board gives 80 entries in each.
    */
   public static void init() {
      cellTimes = new int[GameMap.columns * GameMap.rows];
      GameCore.fill(cellTimes, 0, cellTimes.length, -1);
      switch(GameMap.variant) {
      case 0:
         BoardLogic.init();
         break;
      case 1:
         BoardGame.init();
         break;
      case 2:
         MinesweeperBoard.init();
      }

      InputSequence.reset();
      animatedCells = new boolean[GameMap.columns * GameMap.rows];
      pendingCells = new boolean[GameMap.columns * GameMap.rows];
   }

   /**
    * Zeroes the clock and drops every scheduled clear without touching any tile; only variant 1
    * has a reset step of its own.
    */
   public static void reset() {
      time = 0;
      GameCore.fill(cellTimes, 0, cellTimes.length, -1);
      nextEventTime = -1;
      InputSequence.reset();
      switch(GameMap.variant) {
      case 1:
         BoardGame.reset();
      case 0:
      default:
      }
   }

   public static void startLevel() {
      // Clears the schedule before the variant builds its board.
      reset();
      time = 0;
      switch(GameMap.variant) {
      case 0:
         BoardLogic.startLevel();
         break;
      case 1:
         BoardGame.startLevel();
         break;
      case 2:
         MinesweeperBoard.startLevel();
      }

      // The cursor starts in the middle, rounded down: a 7 by 9 board puts it at column 3, row 4.
      GameMap.cursor[0] = GameMap.columns >> 1;
      GameMap.cursor[1] = GameMap.rows >> 1;
      // placeCursor also zeroes groupSize and lets the variant work out its selection at the new
      // spot.
      placeCursor(GameMap.cursor[0], GameMap.cursor[1]);
      GameMap.setState(0);
      GameMap.levelScore = 0;
      GameMap.complete = false;
      nextEventTime = -1;
      // Reset again after the variant's startLevel, so any clear it scheduled is dropped before
      // play begins.
      GameCore.fill(cellTimes, 0, cellTimes.length, -1);
      if (GameMap.quickGame) {
         GameMap.jokers = 0;
      } else {
         // Jokers start from the jokers earned, but never below 0.
         GameMap.jokers = WidgetCore.max(0, GameMap.jokersEarned);
      }

      refreshStatus();
      GameMap.running = true;
      // Variant 0 starts a fresh snapshot history that holds the opening board.
      if (GameMap.variant == 0) {
         ScreenStack.clearSnapshots();
         ScreenStack.saveSnapshot();
      }

   }

   /**
    * Rebuilds the command list only while no InputSequence is playing; command 38 is offered only
    * while at least one joker remains.
    */
   public static void refreshStatus() {
      if (!InputSequence.isActive()) {
         GameCore.clearCommands();
         GameCore.pushCommand(9);
         if (hasJoker()) {
            GameCore.pushCommand(38);
         }
      }

   }

   public static void tick() {
      // Each tick advances the clock by 20, so a cell scheduled 1200 ahead clears 60 ticks later.
      time += 20;
      ++tickCount;
      boolean cleared = false;
      boolean changed = false;
      // The board is scanned only once the earliest scheduled time has been reached.
      if (nextEventTime >= 0 && nextEventTime <= time) {
         int earliest = Integer.MAX_VALUE;

         int scheduled;
         for(int x = 0; x < GameMap.columns; ++x) {
            for(int y = 0; y < GameMap.rows; ++y) {
               if ((scheduled = cellTimes[y * GameMap.columns + x]) >= 0) {
                  if (scheduled <= time) {
                     if (GameMap.tiles[x][y] != 0) {
                        int tile = GameMap.tiles[x][y];
                        GameScene.addHighlight(x, y, 0);
                        GameScene.markCell(tile, x, y, 0);
                        GameMap.tiles[x][y] = 0;
                        cellTimes[y * GameMap.columns + x] = -1;
                        if (GameMap.variant == 1) {
                           BoardGame.markMatched(x, y);
                        }
                     }
                  } else {
                     // Cells not yet due set the next wake-up: at time 1200 with cells waiting at
                     // 1400 and 1600, nextEventTime becomes 1400.
                     earliest = WidgetCore.min(earliest, scheduled);
                  }
               }
            }
         }

         // With nothing left waiting, -1 stops further scans until scheduleCell is called again.
         nextEventTime = earliest != Integer.MAX_VALUE ? earliest : -1;
         if (GameMap.variant == 1) {
            BoardGame.addIdleScore();
         }
      }

      // State 0 shows the level intro once. The banner text is picked per variant, and moving to
      // state 1 stops it from repeating.
      if (GameMap.getState() == 0 && !InputSequence.isActive()) {
         int pearls = 0;
         StringBuffer buffer = new StringBuffer();
         switch(GameMap.variant) {
         case 0:
            buffer.append(ResourceLoader.getText(36));
            break;
         case 1:
            buffer.append(ResourceLoader.getText(37));
            break;
         case 2:
            if (GameMap.quickGame) {
               buffer.append(ResourceLoader.getText(42));
            } else {
               // Column 2 of the level row selects the goal text. For goal 2, column 3 holds the
               // pearl count, and a count above 1 takes text 38 instead of 39.
               switch(LevelData.levelData[GameMap.level][2]) {
               case 2:
                  pearls = LevelData.levelData[GameMap.level][3];
                  if (pearls > 1) {
                     buffer.append(ResourceLoader.getText(38));
                  } else {
                     buffer.append(ResourceLoader.getText(39));
                  }
                  break;
               case 3:
                  buffer.append(ResourceLoader.getText(40));
                  break;
               case 4:
                  buffer.append(ResourceLoader.getText(41));
               }
            }
         case 3:
         case 4:
         default:
         }

         // Fills in the pearl count; pearls stays 0 for every other text.
         WidgetCore.replaceWithInt(buffer, "#NUM_PEARLS#", pearls);
         MessageBanner.enqueueMessage(buffer.toString(), 160);
         GameMap.setState(1);
      }

      // The variant's own tick runs on every call, after the shared schedule.
      switch(GameMap.variant) {
      case 0:
         BoardLogic.tick();
         break;
      case 1:
         BoardGame.tick();
         break;
      case 2:
         MinesweeperBoard.tick();
      }

   }

   public static void onKey(int type, int code) {
      // Only these type-3 codes can spend a joker.
      boolean fireKey = type == 3 && (code == 1 || code == 0 || code == 19 || code == 15 || code == 14 || code == 38);
      // Spending a joker turns the cursor tile into 8 and uses one joker. It only applies off
      // quick games, in state 1, and with jokers left.
      if (!GameMap.quickGame && fireKey && hasJoker() && GameMap.getState() == 1 && GameMap.jokers > 0) {
         int tile = GameMap.tiles[GameMap.cursor[0]][GameMap.cursor[1]];
         // Empty cells and cells already holding 8 are skipped, so no joker is spent on them.
         if (tile != 0 && tile != 8) {
            GameMap.tiles[GameMap.cursor[0]][GameMap.cursor[1]] = 8;
            GameScene.addHighlight(GameMap.cursor[0], GameMap.cursor[1], 0);
            GameMap.jokers--;
            refreshStatus();
            if (GameMap.variant == 1) {
               // Variant 1 checks again for available moves, since the board has changed.
               BoardGame.checkForMoves();
            }
         }
      }

      // The key goes on to the variant whether or not a joker was used.
      switch(GameMap.variant) {
      case 0:
         BoardLogic.onKey(type, code);
         break;
      case 1:
         BoardGame.onKey(type, code);
         break;
      case 2:
         MinesweeperBoard.onKey(type, code);
      }

   }

   /**
    * Passes an event code to the active variant's handler; a variant value outside 0 to 2 does
    * nothing.
    */
   protected static void dispatchEvent(int event) {
      switch(GameMap.variant) {
      case 0:
         BoardLogic.dispatchEvent(event);
         break;
      case 1:
         BoardGame.dispatchEvent(event);
         break;
      case 2:
         MinesweeperBoard.dispatchEvent(event);
      }

   }

   public static boolean hasJoker() {
      return GameMap.jokers > 0;
   }

   /**
    * Writes a one-cell step into delta for codes 50 (y - 1), 52 (x - 1), 54 (x + 1) and 56 (y +
    * 1), only for types 0 and 2. At the board edge the step is 0, so code 52 with the cursor in
    * column 0 leaves delta at {0, 0}.
    */
   protected static final void computeMoveDelta(int[] delta, int type, int code) {
      delta[0] = 0;
      delta[1] = 0;
      boolean movable = type == 0 || type == 2;
      if (movable && (code == 52 || code == 54 || code == 50 || code == 56)) {
         switch(code) {
         case 50:
            delta[1] = GameMap.cursor[1] > 0 ? -1 : 0;
            break;
         case 52:
            delta[0] = GameMap.cursor[0] > 0 ? -1 : 0;
            break;
         case 54:
            delta[0] = GameMap.cursor[0] < GameMap.columns - 1 ? 1 : 0;
            break;
         case 56:
            delta[1] = GameMap.cursor[1] < GameMap.rows - 1 ? 1 : 0;
         }
      }

   }

   /**
    * Each cell gets an entry of values indexed by GameCore.nextRandom(range), so every index drawn
    * must lie inside values.
    */
   protected static final void fillBoard(int range, int[] values) {
      for(int x = 0; x < GameMap.columns; ++x) {
         for(int y = 0; y < GameMap.rows; ++y) {
            GameMap.tiles[x][y] = values[GameCore.nextRandom(range)];
         }
      }

   }

   /**
    * Same draw as fillBoard, but for a single value.
    */
   protected static final int boardValueAt(int range, int[] values) {
      return values[GameCore.nextRandom(range)];
   }

   /**
    * Resets groupSize before the variant works it out again; variant 1 ignores the coordinates and
    * recounts matches.
    */
   protected static void placeCursor(int x, int y) {
      GameMap.groupSize = 0;
      switch(GameMap.variant) {
      case 0:
         BoardLogic.placeCursor(x, y);
         break;
      case 1:
         BoardGame.countMatches();
         break;
      case 2:
         MinesweeperBoard.placeCursor(x, y);
      }

   }

   /**
    * Returns false for any variant outside 0 to 2.
    */
   public static boolean isValidMove(int x, int y) {
      boolean valid = false;
      switch(GameMap.variant) {
      case 0:
         valid = BoardLogic.isValidMove(x, y);
         break;
      case 1:
         valid = BoardGame.isValidMove(x, y);
         break;
      case 2:
         valid = MinesweeperBoard.isValidMove(x, y);
      }

      return valid;
   }

   protected static final void resolveChain(boolean[] selected) {
      boolean[] animated;
      // Both scratch arrays are shared between calls, so they are cleared first.
      RandomUtil.clearFlags(animated = animatedCells, 0, animated.length);
      boolean[] pending;
      RandomUtil.clearFlags(pending = pendingCells, 0, pending.length);
      boolean foundSpecial = false;
      // matchTile ends as the last selected tile that is neither empty nor a blocker. If there is
      // none it stays 10, so a chain then pulls in every type-10 tile.
      int matchTile = 10;

      int x;
      int y;
      for(x = 0; x < GameMap.columns; ++x) {
         for(y = 0; y < GameMap.rows; ++y) {
            if (selected[y * GameMap.columns + x]) {
               if (GameMap.tiles[x][y] != 0 && !isBlocker(GameMap.tiles[x][y])) {
                  matchTile = GameMap.tiles[x][y];
               }

               // The break ends only the current column's scan, and later columns are still
               // searched, so lastPos ends at the special tile in the highest such column.
               if (GameMap.tiles[x][y] == 10) {
                  foundSpecial = true;
                  lastPos[0] = x;
                  lastPos[1] = y;
                  break;
               }
            }
         }
      }

      // A selected type-10 tile adds itself and every cell holding matchTile to the chain; picking
      // a group of 3s next to it clears every 3 on the board.
      if (foundSpecial) {
         pending[lastPos[1] * GameMap.columns + lastPos[0]] = true;

         for(x = 0; x < GameMap.columns; ++x) {
            for(y = 0; y < GameMap.rows; ++y) {
               if (GameMap.tiles[x][y] == matchTile) {
                  pending[y * GameMap.columns + x] = true;
               }
            }
         }

         ParticleEffects.spawnSideSparks(3000, lastPos[0], lastPos[1]);
      }

      boolean exploded = false;

      for(x = 0; x < GameMap.columns; ++x) {
         for(y = 0; y < GameMap.rows; ++y) {
            // spread marks animated cells and reports whether any type-9 tile went off; visited
            // cells are skipped, so overlapping chains count once.
            if ((selected[y * GameMap.columns + x] || pending[y * GameMap.columns + x]) && spread(x, y, false, animated)) {
               exploded = true;
               WaveField.spreadFrom(x, y);
            }
         }
      }

      // Clear delay is 1200 if a type-9 tile went off, otherwise 3000 when a special tile was
      // used, otherwise the cells clear at once.
      int delay;
      if (exploded) {
         delay = 1200;
      } else if (foundSpecial) {
         delay = 3000;
      } else {
         delay = 0;
      }

      for(x = 0; x < GameMap.columns; ++x) {
         for(y = 0; y < GameMap.rows; ++y) {
            if (animated[y * GameMap.columns + x]) {
               // Every cell that spread visited gets the same clear time, which tick then carries
               // out.
               scheduleCell(x, y, time + delay);
            }
         }
      }

   }

   /**
    * Flood step. It returns false for cells off the board, empty or already visited. Otherwise it
    * highlights the cell, marks it visited and returns exploded, which is true for its own type-9
    * blast or when true was passed in.
    */
   private static final boolean spread(int x, int y, boolean exploded, boolean[] visited) {
      if (x >= 0 && x < GameMap.columns && y >= 0 && y < GameMap.rows && GameMap.tiles[x][y] != 0 && !visited[y * GameMap.columns + x]) {
         GameScene.addHighlight(x, y, 0);
         ParticleEffects.spawnFlakes(500, x, y, GameScene.cellW, GameScene.cellH);
         // In variant 2, a type-9 tile under the cursor does not go off.
         if (GameMap.tiles[x][y] != 8 && GameMap.tiles[x][y] == 9 && (GameMap.cursor[0] != x || GameMap.cursor[1] != y || GameMap.variant != 2)) {
            // a tile of type 9 sets off all eight neighbours
            for(int ny = y - 1; ny <= y + 1; ++ny) {
               for(int nx = x - 1; nx <= x + 1; ++nx) {
                  if (nx != x || ny != y) {
                     // Marking this cell before recursing stops the neighbours from spreading back
                     // into it.
                     visited[y * GameMap.columns + x] = true;
                     spread(nx, ny, true, visited);
                  }
               }
            }

            GameScene.addMarker(x, y);
            exploded = true;
         }

         visited[y * GameMap.columns + x] = true;
         return exploded;
      } else {
         return false;
      }
   }

   /**
    * Overwrites any earlier time for the cell and lowers nextEventTime if the new time is sooner.
    * A later time never raises it, so tick may wake early and just scan again.
    */
   protected static final void scheduleCell(int x, int y, int when) {
      cellTimes[y * GameMap.columns + x] = when;
      if (nextEventTime >= 0) {
         nextEventTime = WidgetCore.min(nextEventTime, when);
      } else {
         nextEventTime = when;
      }

   }

   /**
    * Finishes all pending clears at once: every scheduled cell with a tile is emptied now and the
    * schedule is reset, the same end state tick reaches over time. Does nothing while nothing is
    * pending.
    */
   public static void clearScheduled() {
      if (nextEventTime >= 0) {
         for(int x = 0; x < GameMap.columns; ++x) {
            for(int y = 0; y < GameMap.rows; ++y) {
               if (cellTimes[y * GameMap.columns + x] >= 0 && GameMap.tiles[x][y] != 0) {
                  GameMap.tiles[x][y] = 0;
                  if (GameMap.variant == 1) {
                     BoardGame.markMatched(x, y);
                  }
               }
            }
         }

         GameCore.fill(cellTimes, 0, cellTimes.length, -1);
         nextEventTime = -1;
         if (GameMap.variant == 1) {
            BoardGame.addIdleScore();
         }
      }

   }

   public static void onUpdate() {
      switch(GameMap.variant) {
      case 0:
         BoardLogic.onUpdate();
         break;
      case 1:
         BoardGame.onUpdate();
         break;
      case 2:
         MinesweeperBoard.onUpdate();
      }

   }

   /**
    * Reports 0 when levelScore has dropped below 0.
    */
   public static int getScore() {
      return WidgetCore.max(GameMap.levelScore, 0);
   }

   protected static final int countEmpty() {
      int count = 0;

      for(int x = 0; x < GameMap.columns; ++x) {
         for(int y = 0; y < GameMap.rows; ++y) {
            if (GameMap.tiles[x][y] == 0) {
               ++count;
            }
         }
      }

      return count;
   }

   /**
    * Tiles 8, 9 and 10 count as blockers; 0 to 7 and anything above 10 do not.
    */
   public static final boolean isBlocker(int tile) {
      return tile > 7 && tile <= 10;
   }

   /**
    * Busy while clears are scheduled or the scene still has highlights or marked cells.
    */
   public static boolean isBusy() {
      return hasScheduled() || GameScene.hasHighlight() || GameScene.hasMarkedCells();
   }

   public static boolean hasScheduled() {
      return nextEventTime >= 0;
   }

   protected static void advanceTurn() {
      // The level score is added to the total first, whether or not the level was won.
      GameMap.score += GameMap.levelScore;
      if (!GameCore.isReady()) {
         GameCore.insertScore(GameMap.variant, GameMap.levelScore);
      }

      if (GameMap.quickGame) {
         // Holds one result text followed by the closing 55. The result depends on tiles left (0
         // gives 46, 1 gives 45, more give 44) or, in variant 2, on pearls looped.
         int[] messages = new int[2];
         int count = 0;
         switch(GameMap.variant) {
         case 0:
         case 1:
            // Variant 0 counts the remaining tiles only when the level is won; a loss shows 49.
            if (GameMap.variant != 0 || BoardLogic.isLevelWon()) {
               int filled;
               if ((filled = countFilled()) != 0) {
                  if (filled == 1) {
                     messages[count++] = 45;
                  } else {
                     messages[count++] = 44;
                  }
               } else {
                  messages[count++] = 46;
               }
            } else {
               messages[count++] = 49;
            }
            break;
         case 2:
            if (MinesweeperBoard.getPearlsLooped() == 0) {
               messages[count++] = 49;
            } else if (MinesweeperBoard.getPearlsLooped() == 1) {
               messages[count++] = 51;
            } else {
               messages[count++] = 50;
            }
         }

         messages[count] = 55;
         if (messages[0] != 0) {
            InputSequence.load(messages);
         }
      } else {
         if (isLevelWon()) {
            // Beating the highest unlocked stage unlocks the next. Once the last stage is beaten,
            // allCleared is set and later wins stop granting rewards.
            if (GameMap.level == GameMap.unlockedLevel && !GameMap.allCleared) {
               if (GameMap.unlockedLevel == LevelData.levelCount - 1) {
                  GameMap.allCleared = true;
               } else {
                  GameMap.unlockedLevel = WidgetCore.min(LevelData.levelCount - 1, GameMap.unlockedLevel + 1);
               }

               int rewardFlags;
               // Column 6 of the level row is a bit set: bit 1 adds a bonus found, bit 2 adds a
               // joker for later levels.
               if ((rewardFlags = LevelData.levelData[GameMap.level][6]) != 0) {
                  if ((rewardFlags & 1) != 0) {
                     GameMap.bonusesFound++;
                  }

                  if ((rewardFlags & 2) != 0) {
                     GameMap.jokersEarned++;
                  }
               }
            }

            // Variant 2 picks its message from the goal in column 2; goals other than 2 to 4 push
            // nothing.
            if (GameMap.variant == 2) {
               int goal = LevelData.levelData[GameMap.level][2];
               int message = 0;
               switch(goal) {
               case 2:
                  message = 50;
                  break;
               case 3:
                  message = 52;
                  break;
               case 4:
                  message = 53;
               }

               if (message != 0) {
                  InputSequence.push(message);
               }
            } else {
               int filled = countFilled();
               int message = 0;
               if (filled == 0) {
                  message = 46;
               } else if (filled == 1) {
                  message = 45;
               } else {
                  message = 44;
               }

               InputSequence.push(message);
            }
         } else {
            // A lost level queues message 48, then 54.
            InputSequence.load(new int[]{48, 54});
         }
      }

      // The level stops running, and progress is saved if GameCore is ready.
      GameMap.running = false;
      GameCore.saveIfReady();
   }

   /**
    * Quick games take tileKinds from GameTables for each variant; other games take it from column
    * 7 of the level row.
    */
   public static void updateSpeed() {
      if (GameMap.quickGame) {
         GameMap.tileKinds = GameTables.counts[GameMap.variant];
      } else {
         GameMap.tileKinds = LevelData.levelData[GameMap.level][7];
      }

   }

   /**
    * Item 20 is queued when the level has bonus bit 1, is not firstBonusIndex and the game is not
    * fully cleared. Stages 2, 5 and 15 and the last stage may each add their own item, unless its
    * low flag is already set.
    */
   public static void awardItems(int level) {
      int[] items = new int[3];
      int count = 0;
      if ((LevelData.levelData[level][6] & 1) != 0 && level != LevelData.firstBonusIndex && !GameMap.allCleared) {
         items[count++] = 20;
      }

      if (level == 2) {
         if (!InputSequence.isLowFlag(14)) {
            items[count] = 14;
         }
      } else if (level == 5) {
         if (!InputSequence.isLowFlag(15)) {
            items[count] = 15;
         }
      } else if (level == 15) {
         if (!InputSequence.isLowFlag(17)) {
            items[count] = 17;
         }
      } else if (level == LevelData.levelCount - 1 && !InputSequence.isLowFlag(18)) {
         items[count] = 18;
      }

      if (items[0] != 0) {
         InputSequence.load(items);
      }

   }

   /**
    * Returns false for any variant outside 0 to 2.
    */
   public static boolean isLevelWon() {
      boolean won = false;
      switch(GameMap.variant) {
      case 0:
         won = BoardLogic.isLevelWon();
         break;
      case 1:
         won = BoardGame.isLevelWon();
         break;
      case 2:
         won = MinesweeperBoard.isLevelWon();
      }

      return won;
   }

   protected static void showHelp() {
      MessageBanner.enqueueMessage(ResourceLoader.getText(43), 160);
   }

   /**
    * Hints are offered only outside hard mode and while the game is running.
    */
   public static boolean isHintAvailable() {
      return !GameScreen.hardMode && GameMap.isRunning();
   }

   public static int countFilled() {
      int count = 0;

      for(int x = 0; x < GameMap.columns; ++x) {
         for(int y = 0; y < GameMap.rows; ++y) {
            if (GameMap.tiles[x][y] != 0) {
               ++count;
            }
         }
      }

      return count;
   }

   /**
    * Score and tiles-left placeholders are filled for every variant. Only variant 2 fills moves
    * and pearl counts, with pearls left kept at 0 or more: a goal of 5 with 3 looped gives 2.
    */
   public static String formatText(String text) {
      StringBuffer buffer;
      WidgetCore.replaceWithInt(buffer = new StringBuffer(text), "#LEVEL_SCORE#", WidgetCore.max(GameMap.levelScore, 0));
      WidgetCore.replaceWithInt(buffer, "#NUM_ITEMS_LEFT#", countFilled());
      int looped;
      switch(GameMap.variant) {
      case 2:
         looped = MinesweeperBoard.getPearlsLooped();
         WidgetCore.replaceWithInt(buffer, "#NUM_MOVES_LEFT#", WidgetCore.max(0, GameMap.movesLeft));
         WidgetCore.replaceWithInt(buffer, "#PEARLS_LOOPED#", WidgetCore.max(0, looped));
         if (!GameMap.quickGame) {
            WidgetCore.replaceWithInt(buffer, "#NUM_PEARLS_LEFT_TO_COLLECT#", WidgetCore.max(0, LevelData.levelData[GameMap.level][3] - looped));
         }
      }

      return buffer.toString();
   }

   /**
    * Text indices are offset by 66, so index 0 shows text 66; nothing is shown while a banner is
    * active.
    */
   public static void showMessage(int index) {
      if (!MessageBanner.hasActive()) {
         MessageBanner.enqueueMessage(ResourceLoader.getText(index + 66), 110);
      }

   }

   public static void showEndMessage() {
      if (!MessageBanner.hasActive()) {
         MessageBanner.enqueueMessage(ResourceLoader.getText(73), 210);
      }

   }

   /**
    * Rebuilds the arrays with init, then reads fields in the order save writes them: time as an
    * int, three flag bytes, then variant data, none of which variant 0 stores. It ends in state 1,
    * so the intro banner is not shown again.
    */
   public static void load(Object[] data) {
      init();
      placeCursor(GameMap.cursor[0], GameMap.cursor[1]);
      time = WidgetCore.readInt(data);
      minesEnabled = WidgetCore.readByte(data) != 0;
      jokersEnabled = WidgetCore.readByte(data) != 0;
      colourBombsEnabled = WidgetCore.readByte(data) != 0;
      switch(GameMap.variant) {
      case 1:
         BoardGame.load(data);
         break;
      case 2:
         MinesweeperBoard.load(data);
      }

      GameMap.setState(1);
   }

   /**
    * The write order must stay the same as the read order in load.
    */
   public static void save(Object[] data) {
      WidgetCore.writeInt(data, time);
      WidgetCore.writeByte(data, minesEnabled ? 1 : 0);
      WidgetCore.writeByte(data, jokersEnabled ? 1 : 0);
      WidgetCore.writeByte(data, colourBombsEnabled ? 1 : 0);
      switch(GameMap.variant) {
      case 1:
         BoardGame.save(data);
         break;
      case 2:
         MinesweeperBoard.save(data);
      }

   }
}
