package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

/**
 * Main game canvas. Runs the game loop thread and handles the key input of the current screen.
 */
public final class MainCanvas extends GameCanvas implements PlayerListener, ScreenListener, Runnable
{
   private volatile int pendingCode;
   /** whether the game loop is still running */
   public volatile boolean running;
   public static final int[] keysConfirm={14,5}, backKeys={17,4};
   public static final int[] keysLeft={18,6}, keysDown={15,2};
   public static final int[] keysFire={16,8};
   private boolean paused;
   private long startTime;
   private Object bufferLock;
   private short[] spriteData;
   private byte[] renderLock;
   private boolean initialized;
   private long lastTick;
   private int focusIndex;
   private byte[] cellFlags;
   private int[] colWidths;
   private boolean timerPaused;
   private boolean ready;
   private char[][] labels;
   private long chargeTime;
   private byte[] cellFlagsBackup;
   private char[][] hintLines;
   private boolean loaded;
   private boolean fading;
   private StringBuffer textBuffer;
   private Vector listItems;
   private boolean bonusCollected;
   private int centerY, columnCount, delay, pageIndex, bottomEdge, barWidth;
   private int[] colOffsets;
   private int dangerIndex;
   private int cellCols, boardTopY, blinkTimer, animFrames, fontHeight;
   private int lastKeyIndex;
   private int pauseStep;
   private int charIndex;
   private String[] cheatCodes;
   private int cellIndex;
   private String[] codeStrings;
   private int pendingCommand;
   private int bigFontSize;
   private int frames;
   public int coins, health, bet, bonus;
   public char[] titleText;
   public char[] iconChars;
   public LevelScene engine;
   public Board board;
   public NetState levelData;
   public PyramidBlocker[] actors;
   public ScorpionAttack cursor;
   public LevelScene[] foregroundSprites;
   public int bonusPoints, mode, lapCount, checkpointCount, currentCol, bonusCount, bonusTime, score;
   public boolean animating, exiting;
   public int counter;
   public boolean locked, isDemo;
   public ActionPicker clock2;
   public LevelScene ballSprite;
   public PlayerController audio;
   public MarbleBoard animator;
   public int hintIndex;
   public char[][] keyChars;
   public char[] allowedChars, inputText, inputText2;
   public boolean cursorVisible;
   public char[] activeText, backupText;
   public long startTime2;
   public boolean iconVisible;
   public char[] hintText;
   public DialogHandler dialogHandler;
   public ScreenListener listener;
   public int pageCount;
   public int gameState;
   public TextRenderer textRenderer;
   public int maxChars;
   public int counterValue;


   /** Switches to the given game state and resets what that state needs. */
   public final void setState(int newState)
   {
      gameState = newState;
      switch(gameState)
      {
         case 1:
            activeText = null;
            backupText = titleText;
            if(!engine.cachedLevel.isDone())
               for(int index = 0; index < foregroundSprites.length; ++index)
                  foregroundSprites[index].setupPlayback(2, animator.ballTypes[0], 0, 0, 0, 0, 0, StringTables.offsetZ, animator.ballCounts[0], index);
            return;
         case 2:
            break;
         case 3:
         {
            int count = checkpointCount;
            while(!animator.isInQueue(count))
               count = animator.stepIndex(count, lapCount, true, false);
            cursor.deactivate();
            foregroundSprites[0].setupPlayback(1, count, currentCol, lapCount, 0, 0, 0, StringTables.fixedBias, checkpointCount, 0);
         }
         // falls through
         case 5:
            board.setActive(false);
            if(engine.cachedLevel.isDone())
               ballSprite.activateItems();
            for(int index = 0; index < actors.length; ++index)
               actors[index].cancel();
            break;
         case 6:
         {
            int loop = 0;
            animator.resetBoard();
            clock2.resetActors();
            board.setActive(false);
            levelData.exit();
            cursor.deactivate();
            for(; loop < actors.length; ++loop)
               actors[loop].cancel();
            dangerIndex = 0;
            break;
         }
         case 7:
            if(engine.cachedLevel.isTimed())
            {
               LevelScene.resumeTimer(3);
               timerPaused = false;
            }
            animator.resumeAll();
            clock2.resetActors();
            board.setActive(false);
            levelData.exit();
            cursor.deactivate();
            animating = true;
            return;
         case 8:
            paused = true;
            LevelScene.startTimer(10);
            break;
         default: return;
      }
      activeText = null;
      backupText = titleText;
   }


   /** Runs the main game thread: input, logic, rendering and FPS capping. */
   public final void run()
   {
      int myFrames = 0;
      resetBonus();
      startTime = System.currentTimeMillis();
      long startTime3 = System.currentTimeMillis();
      while(running)
      {
         if(pendingCommand != -1)
         {
            if(pendingCommand != 0)
            {
               if(pendingCommand == 2)
               {
                  labels[1] = labels[2] = (labels[2] == null ? "N/A".toCharArray() : null);
               }
               else
               {
                  final String entry = (String)listItems.elementAt(pendingCommand);
                  final int dialogId = peekStack();
                  final int buttonId = counterValue;
                  if(entry.equals("#3000"))
                  {
                     hintText = null;
                     saveGame(-1);
                  }
                  else if(entry.equals("#6736"))
                  {
                     mode = 30;
                     bonusPoints = 29;
                     locked = false;
                     syncCounter();

                     for(int slot = 1; slot < board.slots.length; ++slot)
                        board.setCount(slot, 2);

                     exiting = true;
                     saveGame(-1);
                     if(dialogId == 6 && buttonId == 6)
                        showScreen(6);
                  }
                  else if(entry.equals("#3939"))
                  {
                     for(int c = 0; c < 0xD; ++c)
                     {
                        setFlag(c, 1, true);
                        setFlag(c, 2, true);
                     }
                     saveGame(-1);
                     if(dialogId == 6 && buttonId == 8)
                        showScreen(8);
                  }
                  else if(dialogId != 6)
                  {
                     if(dialogId == 10)
                     {
                        final int realState = gameState;
                        if(isNonMenuPhase() || realState == 1)
                        {
                           if(entry.equals("#3993"))
                           {
                              if(engine.cachedLevel.isTimed())
                              {
                                 if(bonusTime > 10 * 1000)
                                 {
                                    bonusTime = 10 * 1000;
                                    LevelScene.startTimer(3);
                                 }
                                 if(realState == 1)
                                    setState(2);
                              }
                              else
                              {
                                 bonusCount = 0;
                                 animator.resetBoard();
                                 setState(5);
                              }
                           }
                           else if(realState != 1)
                           {

                              if(entry.equals("#3737"))
                                 audio.togglePaused();
                              else if(entry.equals("#1771"))
                              {
                                 if(!animator.isDirty())
                                    animator.markDirty();
                              }
                              else if(entry.equals("#7777"))
                              {
                                 if(engine.cachedLevel.hasFlag(4))
                                 {
                                    final int ballIndex = clock2.pickRecent();
                                    if(ballIndex != -1)
                                    {
                                       animator.popMatches(ballIndex);
                                       rebuildWrappedLines(7);
                                    }
                                 }
                              }
                              else if(entry.equals("#3333"))
                              {
                                 if(engine.cachedLevel.hasFlag(3))
                                 {
                                    animator.prepareBoard();
                                    board.prepareBoard();
                                    rebuildWrappedLines(1);
                                 }
                              }
                              else if(entry.equals("#2222"))
                              {
                                 if(engine.cachedLevel.hasFlag(1) && !engine.cachedLevel.isDone())
                                 {
                                    animator.startFalling();
                                    rebuildWrappedLines(4);
                                 }
                              }
                              else if(entry.equals("#1111"))
                              {
                                 if(engine.cachedLevel.hasFlag(1))
                                 {
                                    levelData.enter();
                                    rebuildWrappedLines(3);
                                 }
                              }
                              else if(entry.equals("#1991"))
                              {
                                 if(engine.cachedLevel.hasFlag(5))
                                 {
                                    for(int index = 0; index < actors.length; ++index)
                                       actors[index].start();

                                    rebuildWrappedLines(5);
                                 }
                              }
                              else if(entry.equals("#2992"))
                              {
                                 if(engine.cachedLevel.hasFlag(4) && board.isReady())
                                 {
                                    cursor.activate();
                                    rebuildWrappedLines(6);
                                 }
                              }
                              else if(entry.equals("#9133"))
                                 ready = !ready;
                              else if(entry.equals("#7133"))
                              {
                                 // raise the stat up to the next of the limits 99, 999 and 2499
                                 final int total = getStat(0) + score;
                                 if(total > 99)
                                    if(total > 999)
                                    {
                                       if(total <= 2499)
                                          raiseStat(0, 2499 - score);
                                    }
                                    else
                                       raiseStat(0, 999 - score);
                                 else
                                    raiseStat(0, 99 - score);
                              }
                              else if(entry.equals("#7172"))
                              {
                                 if(engine.cachedLevel.isTimed())
                                    bonusTime += 60 * 1000;
                              }
                              else if(entry.equals("#9111"))
                                 addTextBlock(1000, 1, 0, 0, 0, 0, false, 9);
                              else if(entry.equals("#9119"))
                                 tickAnimation(false);
                              else if(entry.equals("#8978"))
                                 ballSprite.toggleReversed();
                           }
                        }
                     }
                  }
                  else
                  {
                     if(buttonId == 21)
                     {
                        for(int index = 0; index < cheatCodes.length; ++index)
                           if(entry.equals(cheatCodes[index]))
                           {
                              final int code = Integer.parseInt(entry.substring("#1177".length()));
                              board.setCount(code / 10, code % 10 - 1);
                              break;
                           }
                     }
                     else if(buttonId == 6)
                     {
                        if(entry.equals("#749761"))
                        {
                           if(board.getSlot(1) < 3)
                           {
                              board.setLocked(0, true);
                              for(int f = 0; f < codeStrings.length; ++f)
                              {
                                 board.setCount(f + 1, 3);
                                 board.setLocked(f + 1, true);
                              }
                              saveGame(-1);
                              showScreen(33);
                           }
                           else
                              showScreen(32);
                        }
                        else
                           for(int z = 0; z < codeStrings.length; ++z)
                              if(entry.equals(codeStrings[z]))
                              {
                                 if(board.getSlot(z + 1) < 2)
                                 {
                                    board.setCount(z + 1, 2);
                                    board.setLocked(z + 1, true);
                                    board.pending = z + 1;
                                    saveGame(-1);
                                    showScreen(31);
                                 }
                                 else
                                    showScreen(32);
                                 break;
                              }
                     }
                  }
               }
            }
            else
            {
               labels[0] = (labels[0] != null ? null : "N/A".toCharArray());
            }
            pendingCommand = -1;
         }
         synchronized(bufferLock)
         {
            System.arraycopy(cellFlags, 0, cellFlagsBackup, 0, 23);
            for(int index = 0; index < 23; ++index)
               if(cellFlags[index] != 7)
                  if(cellFlags[index] != 3)
                     if(cellFlags[index] != 0)
                        cellFlags[index] |= 4;
                     else {}
                  else
                     cellFlags[index] = 0;
               else
                  cellFlags[index] = 0;
         }
         tick(50);
         repaint();
         serviceRepaints();
         ++frames;
         ++myFrames;
         synchronized(renderLock)
         {
            if(pendingCode == 1)
            {
               markFlags();
               pendingCode = 2;
               refreshState();
               try
               {
                  renderLock.wait();
               }
               catch(Exception evt)
               {
               }
               LevelScene.shiftTimers(startTime2, System.currentTimeMillis() - startTime2);
               startTime2 = -1;
               resumeGame();
            }
            else if(pendingCode == 3)
            {
               markFlags();
               refreshState();
               LevelScene.shiftTimers(startTime2, System.currentTimeMillis() - startTime2);
               startTime2 = -1;
               resumeGame();
               pendingCode = 0;
            }
         }

         boolean initial = true;
         while(true)
         {
            final long curTime = System.currentTimeMillis();
            int sleepdur = (int)(50 - (curTime - startTime));
            if(initial)
            {
               initial = false;
               sleepdur = Math.max(1, sleepdur);
            }
            if(sleepdur > 0)
            {
               try
               {
                  Thread.sleep(sleepdur);
               }
               catch(Exception eventPress)
               {
               }
            }
            else
            {
               startTime = curTime;
               final char[][] labels_ = labels;
               if(curTime - startTime3 > 1000)
               {
                  if(labels_[0] != null)
                     labels_[0] = Integer.toString(myFrames).toCharArray();
                  startTime3 = curTime;
                  myFrames = 0;
               }
               if(labels_[2] != null)
               {
                  labels_[2] = Integer.toString((int)Runtime.getRuntime().totalMemory()).toCharArray();
                  labels_[1] = Integer.toString((int)Runtime.getRuntime().freeMemory()).toCharArray();
               }
               break;
            }
         }
      }
      resetPlayers();
      if(AppHolder.getMidlet() != null)
         ((MIDlet)AppHolder.getMidlet()).notifyDestroyed();
   }


   /**
    * Advances the input timers by the given frame time and handles the key input of the current screen.
    *
    * @param frameTime elapsed time of the frame in milliseconds
    */
   public final void handleEvent(int frameTime)
   {
      final long oldLastTick = lastTick;
      lastTick += frameTime;
      chargeTime += frameTime;
      if(oldLastTick > 0)
      {
         final int mode = textRenderer.getMode();
         if(mode != 1)
         {
            boolean dirty = false;

            if(cellIndex != -1)
            {
               // adjust the focused cell's value from the pressed keys
               final int p4 = cellIndex * 7;
               final boolean horizontal = (spriteData[p4 + 5] == 1);
               final short value = spriteData[p4 + 0];
               final int maxValue = spriteData[p4 + 2];
               final short limit = spriteData[p4 + 4];
               final short step = spriteData[p4 + 1];
               final boolean stepping = (spriteData[p4 + 6] == 1);
               short newValue;
               if(anyVisible(horizontal ? keysLeft : keysFire))
                  newValue = (value < maxValue ? (short)Math.min(value + 1, maxValue) : value);
               else if(anyVisible(horizontal ? backKeys : keysDown))
                  newValue = (short)Math.max(value - 1, 0);
               else if(stepping && anyVisible(keysConfirm) && value < limit - step)
                  newValue = (short)Math.min(value + step, limit - 1);
               else
                  newValue = value;
               spriteData[p4 + 0] = newValue;
               dirty = (value != newValue);
            }

            if(dirty)
               handleAction(textRenderer, counterValue);
         }
         if(selectionPending())
         {
            final int k = textRenderer.getSelection();
            lookupText(k, k);
            return;
         }

         final boolean special = (mode == 4) || (mode == 8);

         if(mode == 4)
         {
            if(!fading)
               if((bigFontSize -= frameTime) < 0)
               {
                  bigFontSize = 500;
                  cursorVisible = !cursorVisible;
                  reloadScreen();
               }

            if(isFlagSet(0xA))
            {
               loaded = !loaded;
               if(fading)
                  appendChar(keyChars[lastKeyIndex][charIndex]);

               pauseStep = 1000;
            }
            else if(isFlagSet(0xF))
               handleRetry();
            else if(isFlagSet(0x10))
               handleRetry();
            else if(isFlagSet(0x11))
               deleteLastChar();
            else
            {
               for(int key = 0; key < keyChars.length; ++key)
                  if(isFlagSet(key))
                  {
                     if((lastKeyIndex == key) && (keyChars[key].length > 1))
                     {
                        charIndex = ((charIndex + 1) % keyChars[key].length);
                        appendChar(keyChars[key][charIndex]);
                     }
                     else if(inputText.length < hintIndex)
                     {
                        lastKeyIndex = key;
                        charIndex = 0;
                        fading = true;
                        final char a = keyChars[key][0];
                        final char[] ca = new char[inputText.length + 1];
                        System.arraycopy(inputText, 0, ca, 0, inputText.length);
                        ca[inputText.length] = (loaded ? a : Character.toUpperCase(a));
                        inputText = ca;
                        reloadScreen();
                     }
                     pauseStep = (keyChars[key].length > 1 ? 1000 : 1);
                  }

               if(pauseStep > 0)
               {
                  pauseStep -= frameTime;
                  if(pauseStep <= 0)
                  {
                     pauseStep = 0;
                     lastKeyIndex = -1;
                     bigFontSize = 500;
                     cursorVisible = true;
                     charIndex = 0;
                     fading = false;
                     reloadScreen();
                  }
               }
            }
         }
         else if(mode == 8)
         {
            if(!fading)
               if((bigFontSize -= frameTime) < 0)
               {
                  bigFontSize = 500;
                  cursorVisible = !cursorVisible;
                  reloadScreen();
               }

            if(isFlagSet(0xF))
               handleRetry();
            else if(isFlagSet(0x10))
               handleRetry();
            else if(isFlagSet(0x11))
               deleteLastChar2();
            else if(inputText2.length < maxChars)
            {
               for(int key = 0; key < allowedChars.length; ++key)
                  if(isFlagSet(key))
                  {
                     final char a = allowedChars[key];
                     final char[] ca = new char[inputText2.length + 1];
                     System.arraycopy(inputText2, 0, ca, 0, inputText2.length);
                     ca[inputText2.length] = a;
                     inputText2 = ca;
                     reloadScreen();
                  }
            }
         }
         else
         {
            if(special && isFlagSet(0x10) || !special && anyVisible(keysFire))
               textRenderer.moveUp();
            else if(special && isFlagSet(0xF) || !special && anyVisible(keysDown))
               textRenderer.moveDown();
         }


         if(special && isFlagSet(0xE) || !special && anyVisible(keysConfirm))
            processScreen();
         else if(isFlagSet(0x15) || 0 != 0)
         {
            final char[] code = activeText;
            final int x = textRenderer.findKey(code);
            switch(x)
            {
               case -3: //ignore
                  break;
               case -2:
                  processScreen();
                  break;
               case -1:
                  handleCommand(textRenderer, counterValue, code);
                  break;
               default:
                  showScreen(x);
                  break;
            }
         }
         else if(isFlagSet(0x16) || 0 != 0)
         {
            final char[] code = backupText;
            final int x = textRenderer.findKey(code);
            switch(x)
            {
               case -3: //ignore
                  break;
               case -2:
                  processScreen();
                  break;
               case -1:
                  handleCommand(textRenderer, counterValue, code);
                  break;
               default:
                  showScreen(x);
                  break;
            }
         }
      }
      final int elapsed = textRenderer.getRepeatLimit();
      if((elapsed != -1) && (lastTick > elapsed))
      {
         final int msg = counterValue;
         final int msg2 = peekStack();
         if(msg2 == 6 || msg2 == 8 || msg2 == 17)
         {
            timeoutScreen(msg);
         }
      }
      final int chargeLimit = textRenderer.getHoldLimit();
      if((chargeLimit != -1) && (chargeTime > chargeLimit))
      {
         chargeTime -= chargeLimit;
         final int msg = counterValue;
         final int msg2 = peekStack();
         if(msg2 == 6 || msg2 == 8 || msg2 == 17)
         {
            if((msg == 3) || (msg == 5))
               isDemo = !isDemo;
            else if(msg == 1)
            {
               --focusIndex;
               if(focusIndex >= 0)
               {
                  textRenderer.setLines(buildLevelLabel());
               }
               else
               {
                  if(!saveSettings(-1))
                     showScreen(26);
                  else if(!hasUpgradeCredits())
                     showScreen(3);
                  else if(getShortName(false).length == 0)
                  {
                     setPendingCommand(37);
                     dialogHandler.setListener(listener);
                  }
                  else
                     showScreen(37);
               }
            }
         }
      }
   }
}
