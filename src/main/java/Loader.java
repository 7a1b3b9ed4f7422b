/*
 * Loader drives the game's screen state machine: a singleton whose run() loop ticks timers,
 * handles key and event bits, and calls updateState when bit 42 is down. After that update it
 * commits any pending state change, then calls loadStateResources and initState for the new state.
 * The init and update method pairs below are the handlers for each screen, and they move between
 * screens through switchScreen, showDialog, showNotice, openPauseMenu and startTransition. Popups
 * call pushState to save layer pause flags, the timer mask, looping music and key listeners, and
 * popState restores them. Handlers pass data through static fields of GameConfig, GameLogic,
 * RecordStoreManager and BitBuffer.instance, so each handler depends on what earlier states left
 * in those fields.
 */
import javax.microedition.lcdui.Image;

public final class Loader extends StateMachine implements Runnable {
  /**
   * The canvas taken from CMIDlet.canvas in the constructor; run() renders and flushes through it,
   * and renderToImage draws into an offscreen image with it.
   */
  public static GameView screen = null;
  private static Loader instance = null;
  /**
   * Three opponent avatars built by initRivals; updateRivals sets the array back to null on either
   * exit key.
   */
  public BitBuffer[] rivals;
  /**
   * The saved* arrays are allocated with two entries by the first pushState, so at most two popups
   * can be stacked; stackDepth is the next free index and is also the count of saved levels.
   */
  private static int[] savedFlags;
  private static int[] savedMasks;
  private static int[] savedKeys;
  private static int stackDepth;
  /**
   * One pair of text resource ids per optional link; loadAppProperties keeps only the pairs whose
   * application property is set, so the array can shrink to fewer than three rows.
   */
  public int[][] links = {{121, 152}, {122, 153}, {123, 154}};
  /**
   * Parallel to links: after loadAppProperties it holds only the non-null property values, in the
   * same order as the kept link pairs.
   */
  public String[] appPropertyValues = {"", "", ""};

  public static Loader getInstance() {
    // The first call runs the private constructor, which loads data and requests the first screen;
    // later calls return the same object.
    if (instance == null) instance = new Loader();
    return instance;
  }

  private Loader() {
    // ItemManager is bound to this loader before any data loads; the raw records are read and
    // split before the canvas is picked up and the random generator reset. switchScreen then
    // requests state 26 as the first screen.
    ItemManager.init(this);
    GameData.loadRawData();
    GameData.splitRawRecords();
    screen = CMIDlet.canvas;
    LcgRandom.reset();
    switchScreen((short)26, (short)1);
  }

  /**
   * The loop runs until CMIDlet.appState becomes APP_DESTROYED. Each step is wrapped in its own
   * catch so that a failure in timers, input or one state handler does not skip the rest of the
   * pass.
   */
  public final void run() {
    while (CMIDlet.appState != CMIDlet.APP_DESTROYED) {
      // While GameView.paused is set, the whole pass is skipped at once, including timer ticks, so
      // no events or state updates happen during a pause.
      if (GameView.paused) continue;
      try {
        try { EventScheduler.tick(); } catch (Throwable _t) { }
        // Work is done only when some key or event bit is down or redrawPending is set; otherwise
        // the pass goes straight to the sleep and memory checks.
        if (KeyRegistry.anyKeyDown() || redrawPending) {
          try { if (KeyRegistry.hasQueued()) {
              GameView.updateAll(); KeyRegistry.clearQueue(); } } catch (Throwable _t) { }
          if (ItemManager.handleMask != 0) ItemManager.update();
          try { handleFrame(); } catch (Throwable _t) { }
          // Bit 42 gates the state step. It is cleared with setKeyUp(42) at the end of the step,
          // so updateState and state switches run only on passes where bit 42 has been set again.
          if (KeyRegistry.isKeyDown(42)) {
            // updateEnabled is cleared by showDialog, showNotice and openPauseMenu, so the calling
            // state's update stops after it asks for a popup.
            if (updateEnabled)
              try { updateState(); } catch (Throwable _t) { }
            try { if (GameView.dirty) { screen.render(null);
              screen.flushGraphics(); } } catch (Throwable _t) { }
            // A nextStateId of 2 is treated as no pending switch. Any other value becomes
            // currentStateId, the old one is kept in previousStateId (initLoading and initReload
            // load images for it), and redrawPending forces work on the next pass.
            if (nextStateId != 2) { previousStateId = currentStateId; currentStateId = nextStateId; redrawPending = true; }
            activeStateId = currentStateId;
            Thread.yield();
            // loadStateResources runs before initState because it may stop every timer and reset
            // layers and listeners; the new state's init then starts its own timers and layers on
            // that cleared scene.
            try { if (stateChanged) { loadStateResources(); initState(); }
            } catch (Throwable _t) { new StringBuffer().append("entry ").append(_t).toString(); }
            KeyRegistry.setKeyUp(42);
          }
          // Key and event bits are cleared after every pass that did work, so a handler sees a bit
          // only in the pass in which it was set.
          KeyRegistry.clearKeyBits();
          try { if (GameView.dirty) { screen.render(null);
            screen.flushGraphics(); } } catch (Throwable _t) { new StringBuffer().append("pnt2").append(_t).toString(); _t.printStackTrace(); }
        }
        // GameConfig.retryStart adds a 50 ms sleep to every loop pass.
        if (GameConfig.retryStart) try { Thread.sleep(50L); } catch (InterruptedException _t) { }
        // When less than 100000 bytes are free, the loop asks for garbage collection and pauses 30
        // ms before going on.
        if (Runtime.getRuntime().freeMemory() < 100000L) {
          System.gc(); try { Thread.sleep(30L); } catch (InterruptedException _t) { }
        }
        Thread.yield();
      } catch (Throwable _t) { new StringBuffer().append("runing ").append(_t).toString();
        _t.printStackTrace();
        GameView.dirty = true; Loader.screen.repaint();
        Loader.screen.serviceRepaints();
      }
    }
    // The loop ends only when appState becomes APP_DESTROYED, for example through dialog 0 in
    // exitDialog.
    CMIDlet.instance.destroyApp(false);
  }

  /**
   * Record 2 of the active state holds flags in its first short, and record 0 lists layer ids to
   * start. For example, a first short of 0x8 keeps running timers but resets layers, overlays and
   * listeners; 0xC keeps all of them.
   */
  private void loadStateResources() {
    try {
      System.out.println(new StringBuffer().append("->st ").append(activeStateId).toString());
      short[] record;
      if (((record = GameData.getRecordShorts(activeStateId, 2))[0] & 0x8) == 0) EventScheduler.stopAll();
      if ((record[0] & 0x4) == 0) { GameView.resetLayers(); GameView.clearOverlays(); KeyRegistry.clearListeners(); }
      record = GameData.getRecordShorts(activeStateId, 0);
      // Each short of record 0 is narrowed to a byte layer id and started in order, so the
      // record's order is the order in which layers are started.
      for (int i = 0; i < record.length; i++)
        ItemManager.startAnimation((byte)record[i]);
    } catch (Throwable _t) { }
  }

  /**
   * Streams 0 to 3 are read in a fixed order: stream 0 is advanced and closed, image counters are
   * set for previousStateId, indices 3 and 2 are loaded in full (-1 range) and closed, and stream
   * 1 is advanced last. The record store is opened before restoreFlags, and loadAppProperties runs
   * before any menu state so the main menu rows it rewrites are in place. Layer 18 is started
   * last; updateLoading sets its frame from the load count.
   */
  public final void initLoading() {
    SoundPlayer.initVolumeLevels();
    GameData.openStream(0); GameData.advance((byte)0); GameData.closeStream(0); GameData.updateImages(previousStateId); GameData.resetLoadCounters();
    GameData.loadIndex(3); GameData.loadRange((byte)3, -1); GameData.closeStream(3);
    GameData.loadIndex(2); GameData.loadRange((byte)2, -1); GameData.closeStream(2);
    GameData.advance((byte)1); GameData.closeStream(1);
    RecordStoreManager.init();
    GameLogic.restoreFlags();
    GameView.detectPlatform();
    loadAppProperties();
    GameData.loadImage(11, false, null);
    GameData.loadImage(12, false, null);
    ItemManager.startAnimation((byte)18);
  }

  public final void updateLoading() {
    // The frame is (loaded - 1) * frames / total in integer arithmetic. With 10 frames and a total
    // of 20, loading item 11 gives frame 5, and the last item gives frame 9, so the frame stays
    // below the frame count. GameData.pendingCount must not be 0.
    ItemManager.setFrameFor(18, (GameData.loadedCount - 1) * GameData.getCount(18) / GameData.pendingCount);
    // loadNextImage returns false when no image is left to load; the streams are then closed and
    // onLoaded is called once.
    if (!GameData.loadNextImage()) { GameData.closeAll(); onLoaded(); }
  }

  public final void initSplash() {
    // The saved volumeLevel is an index into volumeLevels, and the value at that index is what
    // setVolume receives.
    SoundPlayer.setVolume(SoundPlayer.volumeLevels[SoundPlayer.volumeLevel]);
    // The timer started here is the one that delivers event 59, which updateSplash waits for.
    EventScheduler.resume(EventScheduler.start(2000, 59, false));
  }

  /**
   * On event 59 a full-screen 240 by 304 gradient is added as an overlay and the volume selector
   * opens; from then on each update goes to updateVolumeSelect while volumeSelectOpen stays set.
   */
  public final void updateSplash() {
    if (KeyRegistry.isKeyDown(59)) {
      GradientBar background;
      (background = new GradientBar((short)0, (short)0, (short)240, (short)304, 0)).color2 = 16746683;
      GameView.addOverlay(background); GameView.activeLayer = 0; enterModeB();
    }
    if (GameConfig.volumeSelectOpen) updateVolumeSelect();
  }

  public final void initIntro() {
    // The 200 ms sleep runs before the sound starts; sound 0 is played once and an 8000 timer is
    // set to deliver event 59.
    try { Thread.sleep(200L); } catch (Throwable _t) { }
    SoundPlayer.playSound(0, 1); EventScheduler.resume(EventScheduler.start(8000, 59, false));
  }

  public final void updateIntro() {
    // Either event 44 or the timer's event 59 leaves the intro for state 4, so the intro ends on
    // the first of the two.
    if (KeyRegistry.isKeyDown(44) || KeyRegistry.isKeyDown(59)) switchScreen((short)4, (short)31);
  }

  public final void initMainMenu() {
    // The main menu uses menu group 0 and restores its last row, so the cursor returns to where it
    // was left. Layer 0 starts at frame 3, which is the rest frame scrollMenu's animations end on.
    GameConfig.menuGroup = 0; GameConfig.menuRow = GameConfig.lastMenuRows[0]; ItemManager.startAnimation((byte)0, 3);
    ItemManager.startAnimation((byte)64, false, false);
    GameView.setMenuState(37, (byte)66, -1, (byte)-1);
    // Rows for the other menu groups are reset to 0 each time the main menu opens, so a submenu
    // opened later starts on its first row.
    for (int i = 1; i < GameConfig.lastMenuRows.length; i++)
      GameConfig.lastMenuRows[i] = 0;
    // Loop count -1 makes this looping music; pushState saves only a sound started with loopCount
    // -1 and popState restarts it.
    SoundPlayer.playSound(1, -1);
  }

  public final void updateMainMenu() {
    scrollMenu();
    if (KeyRegistry.isKeyDown(66)) {
      GameConfig.lastMenuRows[0] = GameConfig.menuRow; ItemManager.removeSlot(64);
      // The action is chosen by the first value of the selected row's layout entry, not by the row
      // index. The row that loadAppProperties inserts carries 155 and works at any position; cases
      // 2 and 3 open message state 5 with texts 146 and 147 and a right key that goes to state 4.
      switch (ResourceTable.layoutData[GameConfig.menuGroup][GameConfig.menuRow][0]) {
        case 0:   switchScreen((short)6, (short)2);   break;
        case 155: switchScreen((short)51, (short)31); break;
        case 2:   startTransition(146, -1, (short)-1, 34, (short)4, (short)31); break;
        case 3:   startTransition(147, -1, (short)-1, 34, (short)4, (short)31); break;
        case 1:   switchScreen((short)24, (short)2);  break;
        // Dialog 0 asks before exit; in exitDialog an answer of 1 sets APP_DESTROYED, which ends
        // run().
        case 4:   showDialog((byte)0); break;
      }
    }
  }

  public final void initPlayMenu() {
    // Every mode flag is cleared and BitBuffer.instance is dropped, so the next mode builds a new
    // avatar; the init methods that need one create it when it is null. Row 4 of group 4 is reset
    // so the game menu opens on its first row.
    GameConfig.inStory = false; GameConfig.showScoreInPause = false; GameConfig.inFreeDressing = false; GameConfig.inOutfits = false;
    BitBuffer.instance = null; GameConfig.menuGroup = 2; GameConfig.menuRow = GameConfig.lastMenuRows[2]; GameConfig.lastMenuRows[4] = 0;
    ItemManager.startAnimation((byte)0, 3); ItemManager.startAnimation((byte)64, false, false);
    GameView.setMenuState(37, (byte)66, 34, (byte)68); SoundPlayer.playSound(1, -1);
  }

  public final void updatePlayMenu() {
    scrollMenu();
    if (KeyRegistry.isKeyDown(66)) {
      GameConfig.lastMenuRows[2] = GameConfig.menuRow;
      switch (GameConfig.menuRow) {
        case 0:
          ItemManager.removeSlot(64); GameConfig.inStory = true;
          SoundPlayer.stopSound(); ItemManager.removeSlot(64);
          // history[0] of -1 means no stored story, so a new one starts at phase 0 in state 9.
          // Otherwise dialog 13 asks; in exitDialog answer 1 resumes at the state from
          // unpackState, and any other answer resets and falls through to case 15, which also goes
          // to state 9.
          if (RecordStoreManager.history[0] == -1) { GameLogic.reset(); GameConfig.phase = 0; switchScreen((short)9, (short)31); }
          else showDialog((byte)13); break;
        case 1:
          // Free dressing sets inFreeDressing before the switch; the pause menu reads it to choose
          // dialog 19.
          SoundPlayer.stopSound(); GameConfig.inFreeDressing = true; switchScreen((short)21, (short)31); ItemManager.removeSlot(64); break;
        case 2:
          SoundPlayer.stopSound(); switchScreen((short)7, (short)31); ItemManager.removeSlot(64); break;
        case 3:
          // The outfit list opens with slot 0 selected and the window at the top.
          GameConfig.outfitSlot = 0; GameConfig.firstShownSlot = 0;
          SoundPlayer.stopSound(); switchScreen((short)12, (short)31); ItemManager.removeSlot(64); break;
        case 4:
          // Entry 4 opens only after gameMenuUnlocked is set at the end of a story round. Otherwise
          // dialog 35 is shown and the event 60 timer is cancelled.
          if (GameConfig.gameMenuUnlocked) { switchScreen((short)35, (short)2); ItemManager.removeSlot(64); }
          else { showDialog((byte)35); ItemManager.removeSlot(64);
            int timerId;
            if ((timerId = EventScheduler.findByType((byte)60)) != -1) EventScheduler.stop(timerId);
          } break;
      }
    } else if (KeyRegistry.isKeyDown(68)) switchScreen((short)4, (short)2);
  }

  private static void scrollMenu() {
    // Cursor keys act only once layer 0 is paused, that is, after the previous cursor animation
    // has stopped, so key presses during the animation are ignored.
    if (!ItemManager.isPaused((byte)0)) return;
    if (KeyRegistry.isKeyDown(13)) {
      // Down wraps from the last row to row 0, and up wraps from row 0 to the last row; with 5
      // rows, down on row 4 gives row 0 and up on row 0 gives row 4. Down plays layer 0 forward
      // from frame -1, and up plays it in reverse from frame 4.
      if (++GameConfig.menuRow >= ResourceTable.layoutData[GameConfig.menuGroup].length) GameConfig.menuRow = 0;
      ItemManager.setReverse(ItemManager.indexOf(0), false); ItemManager.setFrame(ItemManager.indexOf(0), -1);
      ItemManager.setPaused(ItemManager.indexOf(0), false);
    } else if (KeyRegistry.isKeyDown(12)) {
      if (--GameConfig.menuRow < 0) GameConfig.menuRow = ResourceTable.layoutData[GameConfig.menuGroup].length - 1;
      ItemManager.setPaused(ItemManager.indexOf(0), false); ItemManager.setReverse(ItemManager.indexOf(0), true);
      ItemManager.setFrame(ItemManager.indexOf(0), 4);
    }
    // indexOf returns -10 for a layer that is not shown. Moving the cursor replays layer 64 up to
    // frame 3 and cancels the pending event 60 timer. Event 60 on a three-value row plays it back
    // to frame 0.
    if (ItemManager.indexOf(64) != -10) {
      int slot;
      if (KeyRegistry.isKeyDown(12) || KeyRegistry.isKeyDown(13)) {
        if (ItemManager.frames[slot = ItemManager.indexOf(64)] != 0) {
          ItemManager.setFrame(slot, 3); ItemManager.setPaused(slot, false);
        }
        int timerId;
        if ((timerId = EventScheduler.findByType((byte)60)) != -1) EventScheduler.stop(timerId);
      } else if (KeyRegistry.isKeyDown(60) && ResourceTable.layoutData[GameConfig.menuGroup][GameConfig.menuRow].length == 3) {
        slot = ItemManager.indexOf(64); ItemManager.setFrame(slot, 0); ItemManager.setPaused(slot, false);
      }
    }
  }

  public final void initMessage() {
    // The labels come from startTransition; the events are fixed, with 66 on the left key and 68
    // on the right.
    GameView.setMenuState(GameConfig.messageLeftLabel, (byte)66, GameConfig.messageRightLabel, (byte)68);
  }

  public final void updateMessage() {
    // A value of -1 for messageLeftState or messageRightState disables that key. Key 66 leads to
    // messageLeftState and key 68 to messageRightState, as set by startTransition.
    if (KeyRegistry.isKeyDown(68) && GameConfig.messageRightState != -1) {
      switchScreen(GameConfig.messageRightState, (short)31); return;
    } else if (KeyRegistry.isKeyDown(66) && GameConfig.messageLeftState != -1) {
      switchScreen(GameConfig.messageLeftState, (short)31); return;
    }
    // Events 46 and 47 only refresh the scroll arrows of layer 3; they do not change state.
    if (KeyRegistry.isKeyDown(46) || KeyRegistry.isKeyDown(47)) updateMessageArrows();
  }

  public final void initQuestionnaire() {
    // startSetA fills GameLogic.candidates with the base text ids of the questions. Sound 7 is
    // played here only when the hint was seen before, because on the first visit dialog 7 plays
    // sound 7 itself.
    GameLogic.startSetA();
    if (GameConfig.hintShown) SoundPlayer.playSound(7, 1); GameLogic.unanswered = true; GameLogic.lastAnswerPoints = 0;
    // Only the right key, labelled 33 and sending event 68, is offered until a question has been
    // answered.
    ItemManager.startAnimation((byte)4); GameView.setMenuState(-1, (byte)-1, 33, (byte)68);
  }

  /**
   * Layer 4 at frame 5 shows the question and at frame 6 the answer choice; updateAnswerArrows
   * moves between them. Back on an unanswered question shows dialog 4, whose answer 1 leaves for
   * state 6 or 35.
   */
  public final void updateQuestionnaire() {
    updateAnswerArrows();
    if (!GameConfig.hintShown) { GameConfig.hintShown = true; showDialog((byte)7); }
    if (KeyRegistry.isKeyDown(68)) {
      if (!GameLogic.unanswered) {
        // Going back is allowed only after the current question has an answer (unanswered false).
        // The points it added are removed through GameLogic.lastAnswerPoints; for example, an
        // answer worth 2 added 2 to answerPoints, and 2 is subtracted here.
        GameLogic.unanswered = true; GameLogic.answerIndex = 0; GameLogic.questionIndex--;
        GameLogic.answerPoints -= GameLogic.lastAnswerPoints;
        if (ItemManager.frames[ItemManager.indexOf(4)] == 5) {
          TextLabel label = (TextLabel)GameView.getSpriteAt(4, 0);
          // "%/%" becomes the 1-based question number out of 15. For example, questionIndex 3 shows
          // "4/15".
          TextLabel.pendingSearch = "%/%".getBytes();
          TextLabel.pendingReplace = new StringBuffer().append(GameLogic.questionIndex + 1).append("/").append(15).toString().getBytes();
          // Text resources for a question are laid out from candidates[questionIndex]: the question
          // text comes first, then answer k at +1 + 2k, with its score byte at +2 + 2k. For
          // example, with base 100 and answer 1, the text is 103 and the score is 104.
          label.setResource(GameLogic.candidates[GameLogic.questionIndex]);
          ((TextLabel)GameView.getSpriteAt(4, 1)).setResource(GameLogic.candidates[GameLogic.questionIndex] + 1 + GameLogic.answerIndex * 2);
        } else ItemManager.setFrameFor(4, 5);
        GameView.setMenuState(-1, (byte)-1, 33, (byte)68);
      } else showDialog((byte)4);
    }
    // On the answer frame, left or right changes the answer. Confirm adds its score, unpauses
    // layer 4 so the animation goes on, plays sound 9 and offers back through label 34.
    if (ItemManager.frames[ItemManager.indexOf(4)] == 6) {
      if (KeyRegistry.isKeyDown(15) || KeyRegistry.isKeyDown(14)) changeAnswer();
      if (KeyRegistry.isKeyDown(66)) {
        byte[] answer = GameData.getBytes(GameLogic.candidates[GameLogic.questionIndex] + 1 + GameLogic.answerIndex * 2 + 1);
        // The first byte of the score resource is added to answerPoints. lastAnswerPoints keeps it
        // so that a later step back can subtract it.
        GameLogic.answerPoints += answer[0];
        GameLogic.lastAnswerPoints = answer[0]; GameLogic.unanswered = false;
        GameView.setMenuState(-1, (byte)-1, 34, (byte)68);
        ItemManager.setPaused(ItemManager.indexOf(4), false); SoundPlayer.playSound(9, 1);
      }
    }
  }

  public final void initExam() {
    // The avatar is created and loaded only when no earlier state has left one.
    if (BitBuffer.instance == null) {
      BitBuffer.instance = new BitBuffer((byte)1); BitBuffer.instance.load();
    }
    GameLogic.startSetB(); GameLogic.unanswered = true;
    // lastMove other than -1 starts layer 4 at its last frame instead of its first.
    if (GameLogic.lastMove != -1) ItemManager.startAnimation((byte)4, GameData.getCount(4) - 1);
    else ItemManager.startAnimation((byte)4);
    // A resumed exam shows confirm 30 on event 66 and, only when useFixed is set, label 39 on
    // event 68; resumed is then cleared so this happens once.
    if (GameConfig.resumed) {
      GameView.setMenuState(30, (byte)66, GameLogic.useFixed ? 39 : -1, GameLogic.useFixed ? (byte)68 : (byte)-1); GameConfig.resumed = false;
    } else GameView.setMenuState(-1, (byte)-1, 33, (byte)68);
  }

  public final void updateExam() {
    if (!GameConfig.examHintShown) {
      GameConfig.examHintShown = true; showDialog((byte)8);
    }
    // Event 43 arrives after an answer: a right one shows layer 6 and plays sound 10, and a wrong
    // one restores the menu bar at once. Event 59 removes layer 6 and restores the same menu bar.
    if (KeyRegistry.isKeyDown(43)) {
      if (GameLogic.rightAnswer) { ItemManager.startAnimation((byte)6); SoundPlayer.playSound(10, 1); }
      else GameView.setMenuState(30, (byte)66, GameLogic.useFixed ? 39 : -1, GameLogic.useFixed ? (byte)68 : (byte)-1);
    }
    if (KeyRegistry.isKeyDown(59)) { ItemManager.removeSlot(6);
      GameView.setMenuState(30, (byte)66, GameLogic.useFixed ? 39 : -1, GameLogic.useFixed ? (byte)68 : (byte)-1);
    }
    // Back works on both the question and the answer frame. When the current question is still
    // unanswered it shows dialog 14 instead; in exitDialog answer 1 saves the state and leaves for
    // state 6 or 35.
    if (ItemManager.frames[ItemManager.indexOf(4)] == 5 || ItemManager.frames[ItemManager.indexOf(4)] == 6) {
      if (KeyRegistry.isKeyDown(68)) {
        if (!GameLogic.unanswered) {
          GameLogic.answerIndex = 0; GameLogic.questionIndex--;
          GameLogic.answerPoints -= GameLogic.lastAnswerPoints;
          if (ItemManager.frames[ItemManager.indexOf(4)] == 5) {
            ((TextLabel)GameView.getSpriteAt(4, 0)).setResource(GameLogic.candidates[GameLogic.questionIndex]);
            ((TextLabel)GameView.getSpriteAt(4, 1)).setResource(GameLogic.candidates[GameLogic.questionIndex] + 1 + GameLogic.answerIndex * 2);
          } else { ItemManager.setFrameFor(4, 5); }
          GameView.setMenuState(-1, (byte)-1, 33, (byte)68);
        } else showDialog((byte)14);
      }
    }
    updateAnswerArrows();
    if (ItemManager.frames[ItemManager.indexOf(4)] == 6) {
      if (KeyRegistry.isKeyDown(15) || KeyRegistry.isKeyDown(14)) changeAnswer();
      if (KeyRegistry.isKeyDown(66)) {
        byte[] answer = GameData.getBytes(GameLogic.candidates[GameLogic.questionIndex] + 1 + GameLogic.answerIndex * 2 + 1);
        GameLogic.answerPoints += answer[0];
        // A nonzero score marks the exam answer as right. Event 43 then shows layer 6 and plays
        // sound 10.
        GameLogic.rightAnswer = answer[0] != 0;
        // Both softkeys are hidden while layer 4 plays on from the answer frame; they return when
        // it reaches its last frame.
        GameView.setMenuState(-1, (byte)-1, -1, (byte)-1);
        ItemManager.setPaused(ItemManager.indexOf(4), false);
      }
    }
    // At the last frame of layer 4 confirm moves to the next question and returns to frame 5.
    // Right advances the label to the next text resource, and up or down sets sprite 1 active when
    // the label still overflows.
    if (ItemManager.frames[ItemManager.indexOf(4)] == GameData.getCount(4) - 1) {
      if (KeyRegistry.isKeyDown(66)) {
        GameLogic.questionIndex++;
        // After the last question (questionIndex equals questionCount), dialog 15 awards
        // answerPoints * 3 progress and leads to state 9.
        if (GameLogic.questionIndex == GameLogic.questionCount) { showDialog((byte)15); return; }
        GameView.setMenuState(-1, (byte)-1, 33, (byte)68); ItemManager.setFrameFor(4, 5);
      }
      if (KeyRegistry.isKeyDown(68)) {
        TextLabel la3;
        (la3 = (TextLabel)GameView.getSpriteAt(4, 0)).setResource(la3.resourceId + 1);
      }
      if (KeyRegistry.isKeyDown(12) || KeyRegistry.isKeyDown(13)) {
        TextLabel la4 = (TextLabel)GameView.getSpriteAt(4, 0);
        GameView.getSpriteAt(4, 1).setActive(la4.overflowing);
      }
    }
  }

  /**
   * Key 15 steps the answer by +1 and key 14 by -1, with answerCount as the modulus given to
   * wrapMod. Layer 5's frame is the answer plus 0 in state 7 and plus 4 elsewhere; for example,
   * answer 1 outside state 7 shows frame 5.
   */
  private void changeAnswer() {
    GameLogic.answerIndex = GameLogic.wrapMod(GameLogic.answerIndex, KeyRegistry.isKeyDown(15) ? 1 : -1, GameLogic.answerCount);
    ((TextLabel)GameView.getSpriteAt(4, 1)).setResource(GameLogic.candidates[GameLogic.questionIndex] + 1 + GameLogic.answerIndex * 2);
    int frameOffset = activeStateId == 7 ? 0 : 4;
    ItemManager.setFrameFor(5, GameLogic.answerIndex + frameOffset);
  }

  private void updateAnswerArrows() {
    // On the question frame, the arrow sprite gets one of two codes depending on whether the
    // question text overflows. Down moves to the answer frame only once the question no longer
    // overflows.
    if (ItemManager.frames[ItemManager.indexOf(4)] == 5) {
      TextLabel label = (TextLabel)GameView.getSpriteAt(4, 0);
      ((GameSprite)GameView.getSpriteAt(4, 2)).setFromCode(label.overflowing ? 393245 : 262173);
      if (!label.overflowing && KeyRegistry.isKeyDown(13)) {
        ItemManager.setFrameFor(4, 6);
        // The right label is 33 while the question is unanswered and 34 after an answer, the same
        // rule used on both frames.
        GameView.setMenuState(37, (byte)66, GameLogic.unanswered ? 33 : 34, (byte)68);
      }
    }
    if (ItemManager.frames[ItemManager.indexOf(4)] == 6) {
      TextLabel label = (TextLabel)GameView.getSpriteAt(4, 1);
      ((GameSprite)GameView.getSpriteAt(4, 2)).setFromCode(label.scrolling ? 327709 : 196637);
      // Up returns to the question only when the answer text is not scrolling; otherwise
      // updateAnswerScroll refreshes the answer's arrow.
      if (!label.scrolling && KeyRegistry.isKeyDown(12)) {
        ItemManager.setFrameFor(4, 5);
        GameView.setMenuState(-1, (byte)-1, GameLogic.unanswered ? 33 : 34, (byte)68);
        return;
      }
      updateAnswerScroll();
    }
  }

  /**
   * The push comes first, so the screen underneath is frozen and its timers and music are saved.
   * GameConfig.dialogId selects the dialog, and GameConfig.dialogText is set to the text resource
   * shown in it.
   */
  public final void initDialog() {
    pushState();
    switch (GameConfig.dialogId) {
      case 15:
        GameView.setMenuState(30, (byte)66, -1, (byte)-1);
        // The progress added is three times the points; with 4 points, 12 is added and "%" in text
        // 61 is replaced by "12". With 0 points nothing is added and text 60, which has no
        // substitution, is shown.
        if (GameLogic.answerPoints != 0) { GameLogic.addProgress(GameLogic.answerPoints * 3); TextLabel.pendingSearch = "%".getBytes();
          TextLabel.pendingReplace = new StringBuffer().append(GameLogic.answerPoints * 3).append("").toString().getBytes();
          GameConfig.dialogText = 61;
        } else GameConfig.dialogText = 60;
        ItemManager.startAnimation((byte)2); break;
      case 22:
        // Dialogs 22, 27, 28, 29 and 34 start with both softkeys hidden and a 2000 timer for event
        // 80; updateDialog shows the keys when event 80 arrives, so these results cannot be
        // dismissed at once.
        EventScheduler.resume(EventScheduler.start(2000, 80, false));
        GameView.setMenuState(-1, (byte)-1, -1, (byte)-1);
        TextLabel.pendingSearch = "%".getBytes();
        TextLabel.pendingReplace = new StringBuffer().append(GameLogic.roundScore).append("").toString().getBytes();
        GameConfig.dialogText = 61;
        ItemManager.startAnimation((byte)2); break;
      case 27:
        EventScheduler.resume(EventScheduler.start(2000, 80, false));
        GameView.setMenuState(-1, (byte)-1, -1, (byte)-1);
        // The text is 71 plus the level of the round just played; for example, a timed round at
        // timedLevel 1 shows text 72.
        GameConfig.dialogText = 71 + (GameConfig.timedRound ? GameLogic.timedLevel : GameLogic.freeLevel);
        ItemManager.startAnimation((byte)2); break;
      case 0:
        // Dialogs set up with label 31 on event 66 and 32 on event 68 let exitDialog tell answer 1
        // from answer 2; those with one key give only the answer of that key.
        SoundPlayer.playSound(12, 1); GameView.setMenuState(31, (byte)66, 32, (byte)68);
        GameConfig.dialogText = 65; ItemManager.startAnimation((byte)2); break;
      case 1:
        GameView.setMenuState(30, (byte)66, -1, (byte)-1); GameConfig.dialogText = 58; ItemManager.startAnimation((byte)2); break;
      case 2:
        GameView.setMenuState(30, (byte)66, -1, (byte)-1); GameConfig.dialogText = 90; ItemManager.startAnimation((byte)2); break;
      case 3:
        GameView.setMenuState(30, (byte)66, -1, (byte)-1);
        GameConfig.dialogText = 86; TextLabel.pendingSearch = "%".getBytes();
        // BitBuffer.instance must be set when dialog 3 opens. Its attribute 0 indexes
        // ResourceTable.keyCodes to find the text substituted for "%".
        TextLabel.pendingReplace = GameData.getBytes(ResourceTable.keyCodes[BitBuffer.instance.getType(0)]);
        // Dialog 3 uses layer 33 instead of layer 2; updateDialog and exitDialog fall back to
        // layer 33 when layer 2 has no slot.
        ItemManager.startAnimation((byte)33); break;
      case 4:
        SoundPlayer.playSound(12, 1); GameView.setMenuState(31, (byte)66, 32, (byte)68);
        GameConfig.dialogText = 78; ItemManager.startAnimation((byte)2); break;
      case 7:
        SoundPlayer.playSound(7, 1); GameView.setMenuState(30, (byte)66, -1, (byte)-1);
        GameConfig.dialogText = 89; ItemManager.startAnimation((byte)2); break;
      case 8:
        GameView.setMenuState(30, (byte)66, -1, (byte)-1); GameConfig.dialogText = 59; ItemManager.startAnimation((byte)2); break;
      case 9:
        GameView.setMenuState(30, (byte)66, -1, (byte)-1); GameConfig.dialogText = 88; ItemManager.startAnimation((byte)2); break;
      case 10:
        SoundPlayer.playSound(12, 1); GameView.setMenuState(31, (byte)66, 32, (byte)68);
        GameConfig.dialogText = 64; ItemManager.startAnimation((byte)2); break;
      case 11:
        SoundPlayer.playSound(12, 1); GameView.setMenuState(31, (byte)66, 32, (byte)68);
        GameConfig.dialogText = 67; ItemManager.startAnimation((byte)2); break;
      case 12:
        SoundPlayer.playSound(12, 1); GameView.setMenuState(-1, (byte)-1, 34, (byte)68);
        GameConfig.dialogText = 54; ItemManager.startAnimation((byte)2); break;
      case 13:
        SoundPlayer.playSound(12, 1); GameView.setMenuState(31, (byte)66, 32, (byte)68);
        GameConfig.dialogText = 79; ItemManager.startAnimation((byte)2); break;
      case 14:
        SoundPlayer.playSound(12, 1); GameView.setMenuState(31, (byte)66, 32, (byte)68);
        GameConfig.dialogText = 77; ItemManager.startAnimation((byte)2); break;
      case 20:
        GameView.setMenuState(30, (byte)66, -1, (byte)-1); GameConfig.dialogText = 57; ItemManager.startAnimation((byte)2); break;
      case 21:
        GameView.setMenuState(-1, (byte)-1, 34, (byte)68); GameConfig.dialogText = 151; ItemManager.startAnimation((byte)2); break;
      case 24:
        GameView.setMenuState(31, (byte)66, 32, (byte)68); GameConfig.dialogText = 81; ItemManager.startAnimation((byte)2); break;
      case 25:
        GameView.setMenuState(31, (byte)66, 32, (byte)68); GameConfig.dialogText = 83; ItemManager.startAnimation((byte)2); break;
      case 26:
        GameView.setMenuState(31, (byte)66, 32, (byte)68); GameConfig.dialogText = 82; ItemManager.startAnimation((byte)2); break;
      case 28:
        EventScheduler.resume(EventScheduler.start(2000, 80, false));
        GameView.setMenuState(-1, (byte)-1, -1, (byte)-1);
        GameConfig.dialogText = 73; ItemManager.startAnimation((byte)2); break;
      case 29:
        EventScheduler.resume(EventScheduler.start(2000, 80, false));
        GameView.setMenuState(-1, (byte)-1, -1, (byte)-1);
        GameConfig.dialogText = 74; ItemManager.startAnimation((byte)2); break;
      case 34:
        EventScheduler.resume(EventScheduler.start(2000, 80, false));
        GameView.setMenuState(-1, (byte)-1, -1, (byte)-1);
        GameConfig.dialogText = 75; ItemManager.startAnimation((byte)2); break;
      case 16:
        GameView.setMenuState(30, (byte)66, -1, (byte)-1); GameConfig.dialogText = 87; ItemManager.startAnimation((byte)2); break;
      // These dialogs show only label 34 on event 68. Each id in the group matches exactly one
      // branch of the two if chains below, which gives its text resource.
      case 6: case 17: case 18: case 19: case 23: case 30: case 31: case 36:
        GameView.setMenuState(-1, (byte)-1, 34, (byte)68);
        if (GameConfig.dialogId == 17) { GameConfig.dialogText = 133; }
        else if (GameConfig.dialogId == 18) { GameConfig.dialogText = 132; }
        if (GameConfig.dialogId == 36) { GameConfig.dialogText = 131; }
        else if (GameConfig.dialogId == 19) { GameConfig.dialogText = 134; }
        else if (GameConfig.dialogId == 30) { GameConfig.dialogText = 137; }
        else if (GameConfig.dialogId == 23) { GameConfig.dialogText = 135; }
        else if (GameConfig.dialogId == 31) { GameConfig.dialogText = 136; }
        else if (GameConfig.dialogId == 6) { GameConfig.dialogText = 130; }
        ItemManager.startAnimation((byte)2); break;
      case 32:
        GameView.setMenuState(30, (byte)66, -1, (byte)-1); GameConfig.dialogText = 135; ItemManager.startAnimation((byte)2); break;
      case 33:
        SoundPlayer.playSound(12, 1); GameView.setMenuState(31, (byte)66, 32, (byte)68);
        GameConfig.dialogText = 66; ItemManager.startAnimation((byte)2); break;
      case 35:
        SoundPlayer.playSound(12, 1); GameView.setMenuState(-1, (byte)-1, 34, (byte)68);
        GameConfig.dialogText = 84; ItemManager.startAnimation((byte)2); break;
      case 37:
        GameView.setMenuState(30, (byte)66, -1, (byte)-1); GameConfig.dialogText = 157; ItemManager.startAnimation((byte)2); break;
    }
  }

  public final void updateDialog() {
    // Once event 80 arrives, dialogs 27, 28, 29 and 34 get both softkeys, so exitDialog can tell
    // answer 1 from answer 2, while dialog 22 gets only the left key.
    if (KeyRegistry.isKeyDown(80)) switch (GameConfig.dialogId) {
      case 34:
        GameView.setMenuState(31, (byte)66, 32, (byte)68); break;
      case 29:
        GameView.setMenuState(31, (byte)66, 32, (byte)68); break;
      case 28:
        GameView.setMenuState(31, (byte)66, 32, (byte)68); break;
      case 27:
        GameView.setMenuState(31, (byte)66, 32, (byte)68); break;
      case 22:
        GameView.setMenuState(30, (byte)66, -1, (byte)-1); break;
    }
    // Either softkey closes the dialog by playing its layer in reverse; that is layer 2, or layer
    // 33 when layer 2 is not shown. GameConfig.dialogAnswer then records the answer for exitDialog:
    // 1 for event 66 and 2 for event 68.
    if (KeyRegistry.isKeyDown(66) || KeyRegistry.isKeyDown(68)) {
      int slot;
      if ((slot = ItemManager.indexOf(2)) == -10) slot = ItemManager.indexOf(33);
      ItemManager.setReverse(slot, true); ItemManager.setPaused(slot, false);
      if (KeyRegistry.isKeyDown(66)) GameConfig.dialogAnswer = 1; else GameConfig.dialogAnswer = 2;
    }
    // Here layer is a layer id, not a slot: layer 33 when layer 2 has no slot (-10).
    if (KeyRegistry.isKeyDown(46) || KeyRegistry.isKeyDown(47)) { int layer = ItemManager.indexOf(2) == -10 ? 33 : 2;
      GameView.getSpriteAt(layer, 1).setActive(((TextLabel)GameView.getSpriteAt(layer, 0)).scrolling);
      GameView.getSpriteAt(layer, 2).setActive(((TextLabel)GameView.getSpriteAt(layer, 0)).overflowing);
    }
  }

  /**
   * The dialog layer is closed and the pushed state restored before acting on the answer. When the
   * dialog was opened from the pause menu (dialogReturnState 16) and the answer was not 2, the
   * pause menu is left too, and its own push is popped there.
   */
  public final void exitDialog() {
    // removeLast(1) closes the dialog's layer, and popState restores what initDialog pushed,
    // before any answer is acted on.
    ItemManager.removeLast(1); popState();
    if (GameConfig.dialogReturnState == 16 && GameConfig.dialogAnswer != 2) exitPauseMenu();

    switch (GameConfig.dialogId) {
      case 0:
        // Answer 1 to dialog 0 sets APP_DESTROYED, which ends the loop in run().
        if (GameConfig.dialogAnswer == 1) { CMIDlet.appState = CMIDlet.APP_DESTROYED; return; } break;
      case 1: case 3: case 9:
        ItemManager.setHidden(ItemManager.indexOf(19), false);
        // Dialogs 1, 3 and 9 show layer 19 again; when an avatar exists, its hint is updated and
        // the method returns.
        if (BitBuffer.instance != null) { BitBuffer.instance.updateHint(); return; }
        break;
      case 2:
        SoundPlayer.playSound(5, 1); break;
      case 4:
        // Answer 1 leaves for state 35 when a round outside story mode was running, and for state
        // 6 otherwise; inRound is then cleared.
        if (GameConfig.dialogAnswer == 1) { switchScreen(GameConfig.inRound && !GameConfig.inStory ? (short)35 : (short)6, (short)31);
          GameConfig.inRound = false; return; } break;
      case 10:
        // The slot's text row is hidden and an 8-character TextField is placed over its bounds.
        // The row index is outfitSlot - firstShownSlot because only a window of slots is shown.
        if (GameConfig.dialogAnswer == 1) { Sprite row;
          (row = GameView.getSpriteAt(50, GameConfig.outfitSlot - GameConfig.firstShownSlot)).setActive(false); TextField field;
          (field = new TextField(row.bounds, (byte)4, 8, 5, true, (byte)1)).setInputActive(true);
          GameView.addOverlay(field); GameConfig.nameEntryOpen = true;
          GameView.setMenuState(40, (byte)66, 26, (byte)68); GameView.useAltKeys = false; return;
        } break;
      case 11:
        // Answer 1 resets the record store and saves it. resetDone makes updateOptionsMenu show
        // dialog 12 on its next update, and redrawPending forces the loop to process that update.
        if (GameConfig.dialogAnswer == 1) { GameConfig.resetDone = true; redrawPending = true;
          RecordStoreManager.reset(); RecordStoreManager.saveRecords(); return;
        } break;
      case 13:
        if (GameConfig.dialogAnswer == 1) { GameConfig.showScoreInPause = true;
          // An answer other than 1 resets the story and falls through into case 15, which opens
          // state 9, so declining to resume starts a new story.
          switchScreen(GameLogic.unpackState(), (short)31); return;
        } GameLogic.reset(); GameConfig.phase = 0;
      case 15:
        switchScreen((short)9, (short)31); return;
      case 14:
        // The state packed for a later resume is the one under the pause menu when the dialog came
        // from the pause menu (dialogReturnState 16); otherwise it is the dialog's own caller. The
        // avatar is then dropped and the game leaves for state 35 or 6.
        if (GameConfig.dialogAnswer == 1) { GameLogic.packState(GameConfig.dialogReturnState == 16 ? GameConfig.pauseReturnState : GameConfig.dialogReturnState);
          RecordStoreManager.saveRecords(); BitBuffer.instance = null;
          switchScreen(GameConfig.inRound ? (short)35 : (short)6, (short)31);
          return;
        } break;
      case 20:
        switchScreen((short)39, (short)31); return;
      case 22:
        // In story mode the round score is added to the total score and the game goes on to state
        // 28; outside story mode it returns to state 35.
        if (GameConfig.inStory) { GameConfig.inRound = false;
          GameLogic.score += GameLogic.roundScore;
          switchScreen((short)28, (short)31);
          return;
        } switchScreen((short)35, (short)31); return;
      case 25: case 26:
        if (GameConfig.dialogAnswer == 1) { switchScreen((short)33, (short)31); return; }
        switchScreen((short)35, (short)31); return;
      case 24:
        // Only answer 1 raises puzzleLevel, but both answers restart the puzzle in state 33.
        if (GameConfig.dialogAnswer == 1) GameLogic.puzzleLevel++; switchScreen((short)33, (short)31); return;
      case 27:
        // Answer 2 replays the round at the same level; any other answer raises the timed or free
        // level first, and both restart state 32.
        if (GameConfig.dialogAnswer == 2) { switchScreen((short)32, (short)2); return; }
        if (GameConfig.timedRound) GameLogic.timedLevel++; else GameLogic.freeLevel++;
        switchScreen((short)32, (short)2); return;
      case 28:
        if (GameConfig.dialogAnswer == 2) { switchScreen((short)35, (short)31); return; }
        switchScreen((short)32, (short)2); return;
      case 29: case 34:
        if (GameConfig.dialogAnswer == 2) { switchScreen((short)35, (short)31); return; }
        switchScreen((short)32, (short)2); return;
      case 33:
        // Answer 1 switches to state 6 and then falls through into case 35, so both paths start
        // layer 64 and a 2000 timer for event 60.
        if (GameConfig.dialogAnswer == 1) { switchScreen((short)6, (short)31); }
      case 35:
        ItemManager.startAnimation((byte)64, false, false);
        EventScheduler.resume(EventScheduler.start(2000, 60, false)); break;
    }
  }

  public final void initNotice() {
    pushState();
    // Notices opened from state 33 do not play sound 12; all others do. A 1500 timer delivers
    // event 74, which closes the notice.
    if (GameConfig.dialogReturnState != 33) SoundPlayer.playSound(12, 1);
    ItemManager.startAnimation((byte)57); GameView.setMenuState(-1, (byte)-1, -1, (byte)-1);
    EventScheduler.resume(EventScheduler.start(1500, 74, false));
  }

  public final void updateNotice() {
    if (KeyRegistry.isKeyDown(74)) { ItemManager.removeLast(1);
      popState();
      // After a save (returnToMenu), the notice leads to state 6 instead of back to the state in
      // GameConfig.dialogReturnState.
      if (GameConfig.returnToMenu) { GameConfig.returnToMenu = false; switchScreen((short)6, (short)31); return; }
      returnToState(GameConfig.dialogReturnState);
    }
  }

  public final void initPhaseIntro() {
    // Phase 0 also resets the avatar before its intro, so a new story starts from a fresh avatar.
    if (BitBuffer.instance == null) { BitBuffer.instance = new BitBuffer((byte)1);
      BitBuffer.instance.load();
    }
    GameView.setMenuState(-1, (byte)-1, -1, (byte)-1);
    GameConfig.introLoops = 0; int frame = 0;
    // Phase 0 plays sound 5 from frame 0. Phases 1 to 4 play sound 6 and start layer 7 seven
    // frames apart: at frames 2, 9, 16 and 23.
    switch (GameConfig.phase) {
      case 0:
        BitBuffer.instance.reset((byte)1);
        SoundPlayer.playSound(5, 1); frame = 0; break;
      case 1:
        SoundPlayer.playSound(6, 1); frame = 2; break;
      case 2:
        SoundPlayer.playSound(6, 1); frame = 9; break;
      case 3:
        SoundPlayer.playSound(6, 1); frame = 16; break;
      case 4:
        SoundPlayer.playSound(6, 1); frame = 23; break;
    }
    ItemManager.startAnimation((byte)7, frame);
  }

  public final void updatePhaseIntro() {
    // GameConfig.phaseHintShown makes dialog 2 appear only once, at phase 0.
    if (!GameConfig.phaseHintShown && GameConfig.phase == 0) { GameConfig.phaseHintShown = true;
      showDialog((byte)2); return;
    }
    // Event 59 ends the intro: phase 0 goes to state 10, phase 1 to state 39 and every other phase
    // to state 20.
    if (KeyRegistry.isKeyDown(59)) {
      if (GameConfig.phase == 0) {
        switchScreen((short)10, (short)31);
        GameConfig.characterViewBack = false; return;
      } else if (GameConfig.phase == 1) {
        switchScreen((short)39, (short)31); return;
      }
      switchScreen((short)20, (short)31); return;
    }
  }

  public final void initCharacterView() { GameConfig.showScoreInPause = true;
    if (BitBuffer.instance == null) { BitBuffer.instance = new BitBuffer((byte)1); BitBuffer.instance.load(); }
    // Layer 19 is started hidden and is shown only when event 59 arrives in updateCharacterView.
    ItemManager.startAnimation((byte)19); ItemManager.setHidden(ItemManager.indexOf(19), true);
    ItemManager.startAnimation((byte)53, 0, 0, false);
  }

  public final void updateCharacterView() {
    // Event 59 shows layer 19 and, on the first visit only, dialog 1. Event 69 goes on to state 11
    // and event 71 opens dialog 14.
    if (KeyRegistry.isKeyDown(59))
      { ItemManager.setHidden(ItemManager.indexOf(19), false);
      if (!GameConfig.characterHintShown) { GameConfig.characterHintShown = true;
        showDialog((byte)1);
      }
    } else if (KeyRegistry.isKeyDown(69)) {
      SoundPlayer.playSound(8, 1); switchScreen((short)11, (short)31);
    } else if (KeyRegistry.isKeyDown(71)) showDialog((byte)14);
    // The menu bar is set on every update from the avatar's cursor: at 0 the right key is labelled
    // 33 and sends event 71, and at 1 it is labelled 34 and sends event 68.
    if (BitBuffer.instance.cursor == 0) {
      GameView.setMenuState(30, (byte)66, 33, (byte)71); return;
    } else if (BitBuffer.instance.cursor == 1) {
      GameView.setMenuState(30, (byte)66, 34, (byte)68); return;
    }
  }

  public final void initCharacterConfirm() {
    // Each step has its own catch, so a failure while creating the avatar or starting a layer does
    // not stop the menu bar from being set.
    try {
      if (BitBuffer.instance == null) { try { BitBuffer.instance = new BitBuffer((byte)1); } catch (Throwable _t) {}
        try { BitBuffer.instance.load(); } catch (Throwable _t) {} }
      try { ItemManager.startAnimation((byte)20); } catch (Throwable _t) {}
      GameView.setMenuState(30, (byte)66, 34, (byte)68);
      try { ItemManager.startAnimation((byte)53, 0, 0, false); } catch (Throwable _t) {}
    } catch (Throwable _t) { }
  }

  public final void updateCharacterConfirm() {
    if (KeyRegistry.isKeyDown(59)) { showDialog((byte)1); return; }
    else if (KeyRegistry.isKeyDown(66)) { SoundPlayer.playSound(8, 1); GameConfig.phase = 1;
      switchScreen((short)9, (short)31); return;
    } else if (KeyRegistry.isKeyDown(68)) { switchScreen((short)10, (short)31);
      GameConfig.characterViewBack = true; return;
    }
  }

  // Shared by the four preview states 39-42, each showing the avatar from another side.
  private void initPreview() {
    if (BitBuffer.instance == null) { BitBuffer.instance = new BitBuffer((byte)1);
      BitBuffer.instance.load();
    }
    // Layer 9 starts at its last frame; layer 19 starts at frame 8, 2, 6 or 4 for states 39 to 42
    // and stays hidden until event 59.
    ItemManager.startAnimation((byte)9, GameData.getCount(9) - 1);
    GameView.setMenuState(30, (byte)66, 33, (byte)68); int frame = 0;
    switch (activeStateId) {
      case 39: frame = 8; break;
      case 40: frame = 2; break;
      case 41: frame = 6; break;
      case 42: frame = 4; break;
    }
    ItemManager.startAnimation((byte)19, frame);
    ItemManager.setHidden(ItemManager.indexOf(19), true); ItemManager.startAnimation((byte)53, 0, 0, false);
  }

  private void updatePreview() {
    if (KeyRegistry.isKeyDown(59)) {
      // In phase 1 the first event 59 opens dialog 3 instead of showing layer 19; exitDialog for
      // dialog 3 shows layer 19 afterwards.
      if (GameConfig.phase == 1 && !GameConfig.previewHintShown) {
        GameConfig.previewHintShown = true; showDialog((byte)3);
      } else ItemManager.setHidden(ItemManager.indexOf(19), false);
    }
    if (KeyRegistry.isKeyDown(66)) {
      SoundPlayer.playSound(8, 1); GameConfig.detailView = false;
      switchScreen((short)13, (short)31); return;
    } else if (KeyRegistry.isKeyDown(68)) { showDialog((byte)14); return;
    } else if (KeyRegistry.isKeyDown(69)) {
      // Event 69 steps 39 to 40, 40 to 41, 41 to 42 and 42 to 39. State 40 is visited only when
      // the avatar's attribute 3 is above 3; otherwise 39 goes straight to 41.
      switch (activeStateId) {
        case 39: if (BitBuffer.instance.getType(3) > 3) { switchScreen((short)40, (short)31);
          return; } switchScreen((short)41, (short)31); return;
        case 42: switchScreen((short)39, (short)31); return;
        case 41: switchScreen((short)42, (short)31); return;
        case 40: switchScreen((short)41, (short)31); return;
      }
    } else if (KeyRegistry.isKeyDown(70)) {
      // Event 70 steps the other way: 39 to 42, 42 to 41, 41 to 40 or, when attribute 3 is 3 or
      // less, to 39, and 40 to 39. Other states ignore the event.
      switch (activeStateId) {
        case 39: switchScreen((short)42, (short)31); return;
        case 41: if (BitBuffer.instance.getType(3) > 3) { switchScreen((short)40, (short)31);
          return; } break;
        case 42: switchScreen((short)41, (short)31); return;
        case 40: break;
        default: return;
      } switchScreen((short)39, (short)31); return;
    }
  }

  public final void initPreviewUp() { initPreview(); }
  public final void updatePreviewUp() { updatePreview(); }
  public final void initPreviewDown() { initPreview(); }
  public final void updatePreviewDown() { updatePreview(); }
  public final void initPreviewLeft() { initPreview(); }
  public final void updatePreviewLeft() { updatePreview(); }
  public final void initPreviewRight() { initPreview(); }
  public final void updatePreviewRight() { updatePreview(); }

  public final void initOutfitCheck() { if (BitBuffer.instance == null) { BitBuffer.instance = new BitBuffer((byte)1);
      BitBuffer.instance.load(); }
    ItemManager.startAnimation((byte)20); GameView.setMenuState(30, (byte)66, 34, (byte)68);
    ItemManager.startAnimation((byte)53, 0, 0, false);
  }

  public final void updateOutfitCheck() {
    if (KeyRegistry.isKeyDown(66)) {
      SoundPlayer.playSound(8, 1);
      // The first confirm switches the avatar to detailSequence and stays; a second confirm goes
      // to state 14. Back in detail view returns to summarySequence, and otherwise returns to the
      // preview in state 39.
      if (!GameConfig.detailView) {
        GameConfig.detailView = true;
        BitBuffer.instance.setSequence(KeyTables.detailSequence);
        GameView.setMenuState(30, (byte)66, 34, (byte)68);
      } else {
        SoundPlayer.playSound(8, 1);
        switchScreen((short)14, (short)31);
      }
    }
    if (KeyRegistry.isKeyDown(68)) {
      if (GameConfig.detailView) {
        GameConfig.detailView = false;
        BitBuffer.instance.setSequence(KeyTables.summarySequence);
        GameView.setMenuState(30, (byte)66, 34, (byte)68);
        return;
      }
      switchScreen((short)39, (short)31);
    }
  }

  public final void initOutfitSummary() { if (BitBuffer.instance == null) { BitBuffer.instance = new BitBuffer((byte)1);
      BitBuffer.instance.load(); }
    // showScoreLayer(true) starts the phase's layer, 29 to 32 for phases 1 to 4, at its first
    // frame.
    showScoreLayer(true); GameView.setMenuState(30, (byte)66, 34, (byte)68);
    ItemManager.startAnimation((byte)53, 0, 0, false);
  }

  public final void updateOutfitSummary() {
    if (KeyRegistry.isKeyDown(66)) switchScreen((short)15, (short)2);
    if (KeyRegistry.isKeyDown(68)) { GameConfig.detailView = true; switchScreen((short)13, (short)31); }
  }

  public final void initScore() { GameView.setMenuState(30, (byte)66, 33, (byte)68);
    // decodeTable sets GameLogic.total for this phase; a total below 10 plays sound 4 and any
    // other total plays sound 3. Phases 1 to 4 start layers 36, 35, 38 and 37 in that order.
    GameLogic.decodeTable(BitBuffer.instance, GameConfig.phase);
    if (GameLogic.total < 10) SoundPlayer.playSound(4, 1); else SoundPlayer.playSound(3, 1);
    switch (GameConfig.phase) {
      case 1: ItemManager.startAnimation((byte)36); break;
      case 2: ItemManager.startAnimation((byte)35); break;
      case 3: ItemManager.startAnimation((byte)38); break;
      case 4: ItemManager.startAnimation((byte)37); break;
    }
    ItemManager.startAnimation((byte)53, 0, 0, false);
  }

  public final void updateScore() {
    if (KeyRegistry.isKeyDown(66)) switchScreen((short)18, (short)2);
    if (KeyRegistry.isKeyDown(68)) showDialog((byte)14);
  }

  public final void initScoreDetails() { if (BitBuffer.instance == null) { BitBuffer.instance = new BitBuffer((byte)1);
      BitBuffer.instance.load(); }
    showScoreLayer(false); ItemManager.startAnimation((byte)42); ItemManager.startAnimation((byte)43);
    // Layer 43 starts paused, and the left key first sends event 59; updateScoreDetails then
    // unpauses layers 42 and 43 and remaps the key to 66, which goes to state 19.
    ItemManager.setPaused(ItemManager.indexOf(43), true); GameView.setMenuState(30, (byte)59, 33, (byte)68);
    ItemManager.startAnimation((byte)53, 0, 0, false);
  }

  public final void updateScoreDetails() {
    if (KeyRegistry.isKeyDown(59)) {
      ItemManager.setPaused(ItemManager.indexOf(42), false); ItemManager.setPaused(ItemManager.indexOf(43), false);
      GameView.setMenuState(30, (byte)66, 33, (byte)68);
    }
    if (KeyRegistry.isKeyDown(66)) switchScreen((short)19, (short)2);
    if (KeyRegistry.isKeyDown(68)) showDialog((byte)14);
    if (KeyRegistry.isKeyDown(46) || KeyRegistry.isKeyDown(47)) {
      // Only a layer that has reached its last frame gets its arrows refreshed, and layer 42 is
      // checked first, so layer 43 is refreshed only when layer 42 is not at its end.
      if (ItemManager.indexOf(42) >= 0 && ItemManager.frames[ItemManager.indexOf(42)] == ItemManager.frameCounts[ItemManager.indexOf(42)] - 1) {
        GameView.getSpriteAt(42, 1).setActive(((TextLabel)GameView.getSpriteAt(42, 0)).scrolling);
        GameView.getSpriteAt(42, 2).setActive(((TextLabel)GameView.getSpriteAt(42, 0)).overflowing);
        return;
      }
      if (ItemManager.indexOf(43) >= 0 && ItemManager.frames[ItemManager.indexOf(43)] == ItemManager.frameCounts[ItemManager.indexOf(43)] - 1) {
        GameView.getSpriteAt(43, 1).setActive(((TextLabel)GameView.getSpriteAt(43, 0)).scrolling);
        GameView.getSpriteAt(43, 2).setActive(((TextLabel)GameView.getSpriteAt(43, 0)).overflowing);
      }
    }
  }

  public final void initReward() { if (BitBuffer.instance == null) { BitBuffer.instance = new BitBuffer((byte)1);
      BitBuffer.instance.load(); }
    // GameLogic.tallyTimer fires event 43, and updateReward starts it again after each tally step.
    GameConfig.tallyCount = -1; GameLogic.tallyTimer = EventScheduler.start(60, 43, true); EventScheduler.resume(GameLogic.tallyTimer);
    // When resumed, tallyDone is set at once so no tally runs. Otherwise GameLogic.marks[phase - 1]
    // is written, so phase must be 1 to 4 here.
    if (GameConfig.resumed) { GameConfig.tallyDone = true; GameConfig.resumed = false;
      GameView.setMenuState(30, (byte)66, -1, (byte)-1); }
    else { GameLogic.marks[GameConfig.phase - 1] = GameLogic.total; GameView.setMenuState(-1, (byte)-1, -1, (byte)-1);
      GameConfig.tallyDone = false; }
    GameConfig.tallyStep = 0;
    showScoreLayer(false); ItemManager.startAnimation((byte)39); ItemManager.startAnimation((byte)40);
    if (GameConfig.phase == 4) ItemManager.startAnimation((byte)41);
  }

  public final void updateReward() {
    if (!GameConfig.tallyDone && KeyRegistry.isKeyDown(43)) {
      // Each event 43 tick raises tallyCount and works on the current step. With total 8, step 0
      // shows score + 0 to score + 8 over nine ticks, and step 2 counts money up to 8 * 250 / 100
      // = 20.
      GameConfig.tallyCount++;
      switch (GameConfig.tallyStep) {
        case 0:
          ((TextLabel)GameView.getSpriteAt(39, 0)).setText(new StringBuffer().append("").append(GameLogic.score + GameConfig.tallyCount).toString().getBytes());
          // tallyCount starts each step at -1, so the first tick shows +0.
          if (GameConfig.tallyCount == GameLogic.total) { GameConfig.tallyCount = -1; GameConfig.tallyStep = 1; }
          break;
        case 1:
          if (GameConfig.tallyCount != GameConfig.tallyTarget) {
            // Sprites of layer 40 are marked one per tick with one of two codes, chosen by whether
            // tallyCount is even or odd, until tallyCount reaches tallyTarget.
            int frame = GameConfig.tallyCount % 2 == 0 ? 196622 : 393230;
            ((GameSprite)GameView.getSpriteAt(40, GameConfig.tallyCount)).setFromCode(frame);
            break;
          }
          GameConfig.tallyCount = -1; GameConfig.tallyStep = 2;
          break;
        case 2:
          ((TextLabel)GameView.getSpriteAt(39, 1)).setText(new StringBuffer().append("").append(GameLogic.money + GameConfig.tallyCount).toString().getBytes());
          // Exact equality ends the step. Progress is added once and tallyDone then stops further
          // ticks.
          if (GameConfig.tallyCount == GameLogic.total * 250 / 100) {
            GameLogic.addProgress(GameLogic.total);
            GameConfig.tallyDone = true;
            GameView.setMenuState(30, (byte)66, -1, (byte)-1);
          }
          break;
      }
      EventScheduler.resume(GameLogic.tallyTimer);
    }
    if (KeyRegistry.isKeyDown(66)) {
      // Confirm ends the phase: phase 1 goes to phase 2 in state 9, phase 2 to phase 3 in state
      // 17, phase 3 to phase 4 in state 9, and phase 4 starts a timed round in state 32.
      SoundPlayer.stopSound();
      if (GameConfig.phase == 1) { GameConfig.phase = 2; switchScreen((short)9, (short)31); return; }
      if (GameConfig.phase == 2) { GameConfig.phase = 3; switchScreen((short)17, (short)31); return; }
      if (GameConfig.phase == 3) { GameConfig.phase = 4; switchScreen((short)9, (short)31); return; }
      if (GameConfig.phase == 4) { GameConfig.showScoreInPause = false; GameConfig.timedRound = true; switchScreen((short)32, (short)31); }
    }
  }

  /**
   * Ten slots exist. outfitSlot is the selected slot and firstShownSlot the first visible row.
   * firstShownSlot is clamped so that the visible rows fit within the ten slots; for example, with
   * 4 rows and outfitSlot 8, firstShownSlot becomes 6.
   */
  public final void initSlotSelect() {
    // Sound 2 is started as looping music and inOutfits is set, which the pause menu reads to
    // choose dialog 6.
    SoundPlayer.playSound(2, -1);
    GameConfig.inOutfits = true;
    if (BitBuffer.instance == null) BitBuffer.instance = new BitBuffer((byte)1);
    ItemManager.startAnimation((byte)50);
    GameConfig.firstShownSlot = GameConfig.outfitSlot;
    if (GameConfig.firstShownSlot + GameView.starCounts[ItemManager.indexOf(50)] > 10)
      GameConfig.firstShownSlot = 10 - GameView.starCounts[ItemManager.indexOf(50)];
    refreshSlotNames();
    // Slots 0 to 3 are presets and can always be opened; slots 4 to 9 with -1 as their first byte
    // are empty, and for them the confirm key is hidden.
    if (RecordStoreManager.outfits[GameConfig.outfitSlot][0] == -1 && GameConfig.outfitSlot >= 4)
      GameView.setMenuState(-1, (byte)-1, 33, (byte)68);
    else GameView.setMenuState(41, (byte)66, 33, (byte)68);
    // slideshowTimer -1 marks that no auto-advance runs when a slot is opened from this list.
    GameConfig.slideshowTimer = -1;
  }

  public final void updateSlotSelect() {
    if (KeyRegistry.isKeyDown(12)) {
      // Moving up from slot 0 wraps to slot 9 with the window at the end. With 4 rows,
      // firstShownSlot becomes 6.
      if (--GameConfig.outfitSlot < 0) { GameConfig.outfitSlot = 9;
        GameConfig.firstShownSlot = GameConfig.outfitSlot - GameView.starCounts[ItemManager.indexOf(50)] + 1;
      } else if (GameConfig.outfitSlot < GameConfig.firstShownSlot) GameConfig.firstShownSlot--;
      if (RecordStoreManager.outfits[GameConfig.outfitSlot][0] == -1 && GameConfig.outfitSlot >= 4)
        GameView.setMenuState(-1, (byte)-1, 33, (byte)68);
      else GameView.setMenuState(41, (byte)66, 33, (byte)68);
      refreshSlotNames();
      return;
    }
    // Down from slot 9 wraps to slot 0 and moves the window to the top. When the slot moves just
    // past the last visible row, the window scrolls by one; with 4 rows and firstShownSlot 0, slot
    // 3 to 4 makes firstShownSlot 1.
    if (KeyRegistry.isKeyDown(13)) {
      if (++GameConfig.outfitSlot == 10) { GameConfig.outfitSlot = 0; GameConfig.firstShownSlot = 0;
      } else if (GameConfig.outfitSlot == GameConfig.firstShownSlot + GameView.starCounts[ItemManager.indexOf(50)]) GameConfig.firstShownSlot++;
      if (RecordStoreManager.outfits[GameConfig.outfitSlot][0] == -1 && GameConfig.outfitSlot >= 4)
        GameView.setMenuState(-1, (byte)-1, 33, (byte)68);
      else GameView.setMenuState(41, (byte)66, 33, (byte)68);
      refreshSlotNames();
      return;
    }
    if (KeyRegistry.isKeyDown(68)) { switchScreen((short)6, (short)31); return; }
    // Confirm opens state 27 only for a filled slot or a preset, the same rule that decides
    // whether the confirm key is shown.
    if (KeyRegistry.isKeyDown(66) && (RecordStoreManager.outfits[GameConfig.outfitSlot][0] != -1 || GameConfig.outfitSlot < 4))
      switchScreen((short)27, (short)2);
  }

  public final void initSlotView() {
    int category;
    // A preset slot shows layer 29 + outfitSlot. For saved slots, readEntry's result 1 to 4 chooses
    // among layers 29 to 32.
    if (GameConfig.outfitSlot < 4 && RecordStoreManager.outfits[GameConfig.outfitSlot][0] == -1) {
      category = GameConfig.outfitSlot + 1; GameLogic.encodeTable(GameConfig.outfitSlot, BitBuffer.instance);
    } else category = GameLogic.readEntry(GameConfig.outfitSlot, BitBuffer.instance);

    switch (category) {
      case 1: ItemManager.startAnimation((byte)29, GameData.getCount(29) - 1, false); break;
      case 2: ItemManager.startAnimation((byte)30, GameData.getCount(30) - 1, false); break;
      case 3: ItemManager.startAnimation((byte)31, GameData.getCount(31) - 1, false); break;
      case 4: ItemManager.startAnimation((byte)32, GameData.getCount(32) - 1, false); break;
    } ItemManager.startAnimation((byte)61);
    // When a slideshow timer is running, the menu bar is left unchanged and layer 61 is kept
    // hidden; otherwise the view shows labels 42 and 34.
    if (GameConfig.slideshowTimer < 0)
      GameView.setMenuState(42, (byte)66, 34, (byte)68);
    else ItemManager.setHidden(ItemManager.indexOf(61), true);
  }

  public final void updateSlotView() {
    // Event 72 moves to the next slot that is a preset or filled, wrapping from 9 to 0, and
    // reopens state 27. The do loop always stops because slots 0 to 3 never meet the skip test.
    if (KeyRegistry.isKeyDown(72)) { do { if (++GameConfig.outfitSlot == 10) GameConfig.outfitSlot = 0;
      } while (RecordStoreManager.outfits[GameConfig.outfitSlot][0] == -1 && GameConfig.outfitSlot >= 4);
      switchScreen((short)27, (short)2); GameData.updateImages((short)27); return;
    } else if (KeyRegistry.isKeyDown(68)) {
      // Back cancels a running slideshow timer before returning to the list, so no event 72
      // arrives after leaving.
      if (GameConfig.slideshowTimer >= 0) { EventScheduler.stop(GameConfig.slideshowTimer); GameConfig.slideshowTimer = -1; }
      switchScreen((short)12, (short)2); return;
    } else if (KeyRegistry.isKeyDown(66)) {
      // slideshowTimer of -1 means no auto-advance timer is running. Key 66 starts a repeating 3000
      // timer for event 72 and freezes layer 61; pressing it again cancels the timer.
      if (GameConfig.slideshowTimer < 0) {
        GameConfig.slideshowTimer = EventScheduler.start(3000, 72, true);
        EventScheduler.resume(GameConfig.slideshowTimer); ItemManager.setHidden(ItemManager.indexOf(61), true);
        GameView.setMenuState(44, (byte)66, 34, (byte)68); return;
      } ItemManager.setHidden(ItemManager.indexOf(61), false);
      EventScheduler.stop(GameConfig.slideshowTimer); GameConfig.slideshowTimer = -1;
      GameView.setMenuState(42, (byte)66, 34, (byte)68); return;
    } else if (KeyRegistry.isKeyDown(14) && GameConfig.slideshowTimer < 0) {
      do { if (--GameConfig.outfitSlot < 0) GameConfig.outfitSlot = 9;
      } while (RecordStoreManager.outfits[GameConfig.outfitSlot][0] == -1 && GameConfig.outfitSlot >= 4);
      switchScreen((short)27, (short)2); GameData.updateImages((short)27); return;
    } else if (KeyRegistry.isKeyDown(15) && GameConfig.slideshowTimer < 0) { do { if (++GameConfig.outfitSlot == 10) GameConfig.outfitSlot = 0;
      } while (RecordStoreManager.outfits[GameConfig.outfitSlot][0] == -1 && GameConfig.outfitSlot >= 4);
      switchScreen((short)27, (short)2); GameData.updateImages((short)27); return;
    }
  }

  public final void initShop() { if (BitBuffer.instance == null) { BitBuffer.instance = new BitBuffer((byte)1);
      BitBuffer.instance.load(); }
    // itemBought starts false on each visit; updateShop sets it on a purchase. The shop's cells
    // are built from phase - 1, so phase must be 1 to 4.
    SoundPlayer.playSound(2, -1); GameLogic.index = 0; GameConfig.itemBought = false;
    GameLogic.buildCells(GameConfig.phase - 1); ItemManager.startAnimation((byte)46, 0, false, false);
    ItemManager.setPaused(ItemManager.indexOf(46), true);
    GameView.setMenuState(39, (byte)66, 35, (byte)68); ItemManager.startAnimation((byte)53, 0, 0, false);
  }

  public final void updateShop() {
    // Shop keys act only while layer 44 is at frame 9. Right moves forward (advance(true)) and
    // left backward, with layer 46 shown at frame 3 or 1.
    if (ItemManager.frames[ItemManager.indexOf(44)] == 9) {
      if (KeyRegistry.isKeyDown(15) || KeyRegistry.isKeyDown(14)) {
        Sprite current = GameView.getSpriteAt(44, 0);
        TextLabel label = (TextLabel)GameView.getSpriteAt(44, 1);
        GameView.replaceSprite(current, GameLogic.advance(!KeyRegistry.isKeyDown(14)), true);
        label.setText(new StringBuffer().append("").append(GameLogic.currentPrice()).toString().getBytes());
        ItemManager.setFrameFor(46, KeyRegistry.isKeyDown(14) ? 1 : 3);
      }
      if (KeyRegistry.isKeyDown(66)) {
        // A purchase that would leave money below zero is refused with notice 76.
        // GameConfig.itemBought records a purchase, so that back asks with dialog 20.
        if (GameLogic.money - GameLogic.currentPrice() < 0) { showNotice(76); return; }
        GameConfig.itemBought = true;
        // A purchase plays layer 46 from frame 5 and blocks input while it runs.
        ItemManager.setFrameFor(46, 5);
        GameView.setInputBlocked(true);
      }
      if (KeyRegistry.isKeyDown(68)) {
        SoundPlayer.stopSound();
        // After a purchase, back asks with dialog 20, which in exitDialog goes to state 39;
        // without one it goes to state 39 at once.
        if (GameConfig.itemBought) { showDialog((byte)20); return; }
        switchScreen((short)39, (short)2);
      }
    }
  }

  public final void initRivals() { SoundPlayer.playSound(5, 1);
    if (BitBuffer.instance == null) { BitBuffer.instance = new BitBuffer((byte)1);
      BitBuffer.instance.load();
    } GameLogic.packState(activeStateId); RecordStoreManager.saveRecords();
    rivals = new BitBuffer[3];
    int[] picks = new int[3];
    // Rival types are 0 to 2. rivals[1] copies the player's attribute 0, and rivals[0] randomly
    // takes one of the other two. rivals[2] gets the remaining one because 0 + 1 + 2 = 3. For
    // example, with the player at 0 and rivals[0] at 1, rivals[2] is 3 - 1 - 0 = 2.
    rivals[0] = new BitBuffer((byte)(((LcgRandom.next() & 255) % 2 + (BitBuffer.instance.getType(0) + 1)) % 3));
    rivals[1] = new BitBuffer((byte)BitBuffer.instance.getType(0));
    rivals[2] = new BitBuffer((byte)(3 - rivals[0].getType(0) - rivals[1].getType(0)));
    for (int rival = 0; rival < 3; rival++) { rivals[rival].loadSlots(KeyTables.modelOrder);
      rivals[rival].setEditing(false); boolean unique = false;
      // Draw a random outfit that no earlier rival already uses.
      while (!unique) {
        // Picks cover the rows of outfitSets[2] followed by those of outfitSets[3]; with 5 and 4
        // rows, pick 6 gives table 3, row 1. The uniqueness loop needs at least three rows in
        // total to end.
        picks[rival] = (LcgRandom.next() & 255) % (Tables.outfitSets[2].length + Tables.outfitSets[3].length);
        unique = true;
        for (int other = 0; other < rival; other++)
          if (picks[rival] == picks[other]) { unique = false; break; }
      }
      int table = picks[rival] >= Tables.outfitSets[2].length ? 3 : 2;
      int row = table == 2 ? picks[rival] : picks[rival] - Tables.outfitSets[2].length;
      for (int attribute = 3; attribute <= 6; attribute++) {
        byte value;
        // Attributes 3 to 6 read columns 0 to 3 of the chosen row; a value of -2 leaves that
        // attribute as it was.
        if ((value = Tables.outfitSets[table][row][attribute - 3]) != -2) { rivals[rival].setItem(attribute, value); }
      }
    }
    ItemManager.startAnimation((byte)55); GameView.setMenuState(30, (byte)66, 33, (byte)68);
  }

  public final void updateRivals() {
    // Both exits drop the rivals array so the three avatars do not outlive this screen.
    if (KeyRegistry.isKeyDown(66)) { switchScreen((short)29, (short)31); rivals = null; return;
    } else if (KeyRegistry.isKeyDown(68)) { showDialog((byte)14); rivals = null; return; }
  }

  public final void initNameEntry() {
    try {
      ItemManager.startAnimation((byte)54);
      // highScoreRow of -1 means no slot is being named, so the confirm key is hidden.
      if (GameConfig.highScoreRow != -1) GameView.setMenuState(40, (byte)66, -1, (byte)-1);
      else if (GameConfig.inStory) GameView.setMenuState(-1, (byte)-1, 33, (byte)68); else GameView.setMenuState(-1, (byte)-1, 34, (byte)68);
      GameView.activeLayer = 0;
    } catch (Throwable _t) { _t.printStackTrace(); }
  }

  public final void updateNameEntry() {
    // Without name entry, back leaves for state 6 after resetting and saving the story, or for
    // state 35 outside story mode.
    if (GameConfig.nameEntryOpen == false) {
      if (KeyRegistry.isKeyDown(68)) {
        if (GameConfig.inStory) { GameLogic.reset(); RecordStoreManager.saveRecords();
          switchScreen((short)6, (short)31);
        } else switchScreen((short)35, (short)31);
      }
    } else if (KeyRegistry.isKeyDown(66)) { byte[] trimmed;
      // A name that is empty after trimming spaces is refused with notice 62 and the field stays
      // open.
      if ((trimmed = TextLabel.trimSpaces(((TextField)GameView.overlays[0]).getText())).length == 0) {
        showNotice(62); return;
      }
      System.arraycopy(trimmed, 0, RecordStoreManager.highScores[GameConfig.highScoreRow], 0, trimmed.length);
      RecordStoreManager.saveRecords(); GameConfig.nameEntryOpen = false; GameView.useAltKeys = true;
      ((TextField)GameView.overlays[0]).setInputActive(false); GameView.clearOverlays();
      TextLabel label;
      (label = (TextLabel)GameView.getSpriteAt(54, 0)).setText(GameLogic.padBytes(trimmed, label.font, label.bounds.getWidth(), '.'));
      GameView.getSpriteAt(54, 0).setActive(true); GameView.setMenuState(-1, (byte)66, 33, (byte)68);
    }
  }

  /**
   * Images are loaded for previousStateId, the state that was left, and the counters restart for
   * updateReload.
   */
  public final void initReload() { GameData.updateImages(previousStateId); GameData.resetLoadCounters(); }

  public final void updateReload() {
    if (!GameData.loadNextImage()) {
      // When every image is loaded, the last layer is removed before onLoaded is called.
      ItemManager.removeLast(1);
      onLoaded();
    }
  }

  /**
   * When showScoreInPause is set and pauseReturnState is not 19, three layers are opened (34, 39,
   * 40). exitPauseMenu closes three in that case and one otherwise, and the two conditions must
   * stay the same.
   */
  public final void initPauseMenu() { ItemManager.setHidden(ItemManager.indexOf(61), true); pushState();
    if (GameConfig.showScoreInPause && GameConfig.pauseReturnState != 19) {
      // The score view starts layer 34 at frame 1 and adds layers 39 and 40; otherwise frame 1 is
      // used only when pausing state 19.
      ItemManager.startAnimation((byte)34, 1); ItemManager.startAnimation((byte)39); ItemManager.startAnimation((byte)40);
    } else ItemManager.startAnimation((byte)34, GameConfig.pauseReturnState == 19 ? 1 : 0);
    GameView.setMenuState(37, (byte)66, -1, (byte)-1);
  }

  public final void updatePauseMenu() {
    // While the volume selector is open, every update goes to it and the menu does not react.
    if (GameConfig.volumeSelectOpen) { updateVolumeSelect(); return; }
    if (!KeyRegistry.isKeyDown(13) && !KeyRegistry.isKeyDown(12)) {
      if (KeyRegistry.isKeyDown(66)) {
        int entry;
        // The selected entry is the label drawn in font 6; the scan gives its index, or the entry
        // count when no label has that font.
        for (entry = 0; entry < GameView.starCounts[ItemManager.indexOf(34)] && ((TextLabel)GameView.getSpriteAt(34, entry)).font != 6; entry++) { }
        switch (entry) {
          // Entry 0 returns to the paused state. Entry 3 leaves it: from state 29 in story mode
          // the story is reset and saved, state 29 or 34 goes to 35, state 12 goes to 6, state 27
          // asks with dialog 33, and other states ask with dialog 4 or 14.
          case 0: returnToState(GameConfig.pauseReturnState); return;
          case 3: if (GameConfig.pauseReturnState == 29 && GameConfig.inStory) { GameLogic.reset(); RecordStoreManager.saveRecords();
            switchScreen((short)6, (short)31);
          } else if (GameConfig.pauseReturnState == 29 || GameConfig.pauseReturnState == 34)
            switchScreen((short)35, (short)31);
          else if (GameConfig.pauseReturnState == 12) switchScreen((short)6, (short)31);
          else if (GameConfig.pauseReturnState == 27) showDialog((byte)33);
          else if (!GameConfig.showScoreInPause && (!GameConfig.inStory || GameConfig.inRound)) showDialog((byte)4);
          else showDialog((byte)14); return;
          // Entry 1 shows a dialog chosen by mode: in story mode 36 from state 17, 17 outside a
          // round and 23 in a round; outside story mode 18 from state 7, then 19, 30, 23 or 31, or
          // 6, tested in that order.
          case 1: if (GameConfig.inStory) { if (GameConfig.pauseReturnState == 17) showDialog((byte)36);
            else if (!GameConfig.inRound) showDialog((byte)17);
            else showDialog((byte)23);
          } else { if (GameConfig.pauseReturnState == 7) showDialog((byte)18);
            else if (GameConfig.inFreeDressing) showDialog((byte)19);
            else if (GameConfig.inRound) showDialog(GameConfig.puzzleMode ? (byte)30 : GameConfig.timedRound ? (byte)23 : (byte)31);
            else if (GameConfig.inOutfits) showDialog((byte)6);
          } break;
          // Entry 2 hides the menu labels and opens the volume selector; updateVolumeSelect makes
          // them active again when it is closed in state 16.
          case 2: for (int i = 0; i < ResourceTable.layoutData[3].length; i++)
            ((TextLabel)GameView.getSpriteAt(34, i)).setActive(false); enterModeB(); return;
        }
      }
      return;
    }
    // Move the highlight (style 6) to the next or previous entry.
    int entry;
    for (entry = 0; entry < GameView.starCounts[ItemManager.indexOf(34)]; entry++) {
      TextLabel label;
      if ((label = (TextLabel)GameView.getSpriteAt(34, entry)).font == 6) {
        // The old highlight is set back to font 4 before the new one is set, so only one label has
        // font 6.
        label.font = 4;
        label.setText(label.text);
        break;
      }
    }
    // Down wraps from the last entry to 0 and up from 0 to the last; with 4 entries, down on entry
    // 3 gives entry 0.
    if (KeyRegistry.isKeyDown(13)) {
      entry++;
      if (entry >= GameView.starCounts[ItemManager.indexOf(34)]) entry = 0;
    } else if (--entry < 0) entry = GameView.starCounts[ItemManager.indexOf(34)] - 1;
    TextLabel label;
    (label = (TextLabel)GameView.getSpriteAt(34, entry)).font = 6;
    label.setText(label.text);
  }

  public final void exitPauseMenu() {
    // The layer count removed must match what initPauseMenu started under the same condition:
    // three layers, or one.
    if (GameConfig.showScoreInPause && GameConfig.pauseReturnState != 19) ItemManager.removeLast(3);
    else ItemManager.removeLast(1);
    // In state 6 every pushed level is popped, so nothing saved remains; elsewhere one level is
    // popped and layer 61 is shown again unless a slideshow is running.
    if (currentStateId == 6) {
      while (stackDepth > 0) popState();
    } else {
      popState();
      if (GameConfig.slideshowTimer < 0) ItemManager.setHidden(ItemManager.indexOf(61), false);
    }
  }

  private void enterModeB() {
    // State 24 pushes the current state first, and updateVolumeSelect pops it on back. State 26
    // uses layer 48 with only a confirm key; other states use layer 51 with only a back key. Every
    // branch starts the layer paused at the current volume level.
    GameConfig.volumeSelectOpen = true;
    if (activeStateId == 24) {
      pushState();
      ItemManager.startAnimation((byte)48, SoundPlayer.volumeLevel);
      ItemManager.setPaused(ItemManager.indexOf(48), true);
      GameView.setMenuState(-1, (byte)-1, 34, (byte)68);
    } else if (activeStateId == 26) {
      ItemManager.startAnimation((byte)48, SoundPlayer.volumeLevel);
      ItemManager.setPaused(ItemManager.indexOf(48), true);
      GameView.setMenuState(37, (byte)66, -1, (byte)-1);
    } else {
      ItemManager.startAnimation((byte)51, SoundPlayer.volumeLevel);
      ItemManager.setPaused(ItemManager.indexOf(51), true);
      GameView.setMenuState(-1, (byte)-1, 34, (byte)68);
    }
    // volumeChoice starts at the current level, so confirm without a change stores the same level
    // again.
    GameConfig.volumeChoice = SoundPlayer.volumeLevel;
  }

  private void updateVolumeSelect() {
    if (!KeyRegistry.isKeyDown(14) && !KeyRegistry.isKeyDown(15)) {
      // Confirm applies and saves the chosen level and plays sound 11 at that level. In state 26
      // the selector closes and the game goes to state 3; elsewhere it stays open with only back
      // offered.
      if (KeyRegistry.isKeyDown(66)) {
        SoundPlayer.volumeLevel = GameConfig.volumeChoice;
        SoundPlayer.setVolume(SoundPlayer.volumeLevels[SoundPlayer.volumeLevel]);
        SoundPlayer.playSound(11, 1);
        RecordStoreManager.volumeLevel = SoundPlayer.volumeLevel;
        RecordStoreManager.saveRecords();
        if (activeStateId == 26) {
          GameConfig.volumeSelectOpen = false;
          switchScreen((short)3, (short)2);
          return;
        }
        GameView.setMenuState(-1, (byte)-1, 34, (byte)68);
        return;
      }
      if (KeyRegistry.isKeyDown(68)) {
        // Back removes the selector layer. In state 16 the pause labels are made active again, and
        // in state 24 the pushed state is popped and the menu music restarts.
        ItemManager.removeLast(1);
        GameConfig.volumeSelectOpen = false;
        if (activeStateId == 16) {
          for (int i = 0; i < ResourceTable.layoutData[3].length; i++)
            ((TextLabel)GameView.getSpriteAt(34, i)).setActive(true);
          GameView.setMenuState(37, (byte)66, -1, (byte)-1);
          return;
        }
        if (activeStateId == 24) {
          GameView.setMenuState(37, (byte)66, -1, (byte)-1);
          popState();
          SoundPlayer.playSound(1, -1);
        }
      }
      return;
    }
    // The choice stays within 0 to 3: left at 0 and right at 3 return at once. For example, at 3 a
    // right press changes nothing.
    if (GameConfig.volumeChoice == (KeyRegistry.isKeyDown(14) ? 0 : 3)) return;
    GameConfig.volumeChoice += KeyRegistry.isKeyDown(14) ? -1 : 1;
    if (activeStateId != 26) {
      // Outside state 26 the confirm key, labelled 43, is offered only while the choice differs
      // from the current level.
      int leftLabel = GameConfig.volumeChoice == SoundPlayer.volumeLevel ? -1 : 43;
      if (GameConfig.volumeChoice != SoundPlayer.volumeLevel) GameView.setMenuState(leftLabel, (byte)66, 34, (byte)68);
      else GameView.setMenuState(-1, (byte)-1, 34, (byte)68);
    }
    // Layer 48 gets the new frame when it has a slot; otherwise layer 51 does.
    if (ItemManager.indexOf(48) >= 0) { ItemManager.setFrameFor(48, GameConfig.volumeChoice); return; }
    ItemManager.setFrameFor(51, GameConfig.volumeChoice);
  }

  /**
   * In free dressing every item of the avatar is unlocked, and the avatar is not loaded from
   * storage.
   */
  public final void initFreeWardrobe() { if (BitBuffer.instance == null) { BitBuffer.instance = new BitBuffer((byte)1); }
    for (int i = 0; i < BitBuffer.instance.unlocked.length; i++)
      for (int j = 0; j < BitBuffer.instance.unlocked[i].length; j++)
        BitBuffer.instance.unlocked[i][j] = true;
    GameView.setMenuState(30, (byte)66, 33, (byte)68);
    ItemManager.startAnimation((byte)19); ItemManager.setHidden(ItemManager.indexOf(19), true);
  }

  public final void updateFreeWardrobe() {
    if (KeyRegistry.isKeyDown(59)) {
      // The first event 59 also opens dialog 9 once; layer 19 is shown in both cases.
      if (!GameConfig.wardrobeHintShown) { GameConfig.wardrobeHintShown = true; showDialog((byte)9); }
      ItemManager.setHidden(ItemManager.indexOf(19), false);
      return;
    }
    // Event 69 goes on to review state 43 and unbinds the avatar's keys.
    if (KeyRegistry.isKeyDown(69)) {
      SoundPlayer.playSound(8, 1); switchScreen((short)43, (short)2);
      BitBuffer.instance.unbindKeys();
      return;
    }
    if (KeyRegistry.isKeyDown(68)) { showDialog((byte)4); return; }
    if (KeyRegistry.isKeyDown(66)) SoundPlayer.playSound(8, 1);
  }

  public final void initFreeOutfitCheck() {
    ItemManager.startAnimation((byte)20); GameView.setMenuState(30, (byte)66, 34, (byte)68);
  }

  public final void updateFreeOutfitCheck() {
    if (KeyRegistry.isKeyDown(66)) {
      SoundPlayer.playSound(8, 1);
      // The first confirm switches to the detail sequence, and the second goes to category
      // selection in state 23 with category 1 selected and the avatar's keys unbound.
      if (!GameConfig.detailView) {
        GameConfig.detailView = true;
        BitBuffer.instance.setSequence(KeyTables.detailSequence);
        GameView.setMenuState(30, (byte)66, 34, (byte)68);
      } else {
        switchScreen((short)23, (short)31);
        GameConfig.outfitCategory = 1;
        BitBuffer.instance.unbindKeys();
      }
    }
    if (KeyRegistry.isKeyDown(68)) {
      if (GameConfig.detailView) {
        GameConfig.detailView = false;
        BitBuffer.instance.setSequence(KeyTables.summarySequence);
        GameView.setMenuState(30, (byte)66, 34, (byte)68);
        return;
      }
      switchScreen((short)43, (short)31);
    }
  }

  // Shared by the four review states 43-46 of the free wardrobe.
  private void initReview() {
    GameView.setMenuState(30, (byte)66, 34, (byte)68);
    // Layer 9 starts at its last frame, and layer 19 at frame 8, 2, 6 or 4 for states 43 to 46,
    // the same frames as the preview states.
    ItemManager.startAnimation((byte)9, GameData.getCount(9) - 1);
    int frame = 0;
    switch (activeStateId) {
      case 43: frame = 8; break;
      case 44: frame = 2; break;
      case 45: frame = 6; break;
      case 46: frame = 4; break;
    }
    ItemManager.startAnimation((byte)19, frame);
    ItemManager.setHidden(ItemManager.indexOf(19), true);
  }

  private void updateReview() {
    if (KeyRegistry.isKeyDown(59)) ItemManager.setHidden(ItemManager.indexOf(19), false);
    if (KeyRegistry.isKeyDown(66)) {
      SoundPlayer.playSound(8, 1); switchScreen((short)22, (short)31);
      GameConfig.detailView = false; BitBuffer.instance.unbindKeys();
    }
    if (KeyRegistry.isKeyDown(68)) switchScreen((short)21, (short)2);
    if (KeyRegistry.isKeyDown(69)) {
      // Event 69 steps 43 to 44 or, when attribute 3 is 3 or less, to 45; then 44 to 45, 45 to 46
      // and 46 to 43.
      switch (activeStateId) {
        case 43: if (BitBuffer.instance.getType(3) <= 3) { switchScreen((short)45, (short)31);
          return; } switchScreen((short)44, (short)31); return;
        case 44: switchScreen((short)45, (short)31); return;
        case 45: switchScreen((short)46, (short)31); return;
        case 46: switchScreen((short)43, (short)31); break;
      }
      return;
    }
    if (KeyRegistry.isKeyDown(70)) {
      // Event 70 steps 43 to 46, 46 to 45, 45 to 44 or, when attribute 3 is 3 or less, to 43, and
      // 44 to 43.
      switch (activeStateId) {
        case 43: switchScreen((short)46, (short)31); return;
        case 44: break;
        case 45: if (BitBuffer.instance.getType(3) <= 3) break;
          switchScreen((short)44, (short)31); return;
        case 46: switchScreen((short)45, (short)31); return;
        default: return;
      }
      switchScreen((short)43, (short)31);
    }
  }

  public final void initReviewUp() { initReview(); }
  public final void updateReviewUp() { updateReview(); }
  public final void initReviewDown() { initReview(); }
  public final void updateReviewDown() { updateReview(); }
  public final void initReviewLeft() { initReview(); }
  public final void updateReviewLeft() { updateReview(); }
  public final void initReviewRight() { initReview(); }
  public final void updateReviewRight() { updateReview(); }

  public final void initCategorySelect() { ItemManager.startAnimation((byte)49, 0, 0, false);
    GameView.setMenuState(37, (byte)66, 34, (byte)68);
  }

  public final void updateCategorySelect() {
    if (KeyRegistry.isKeyDown(14)) {
      // The category stays in 1 to 4: left from 1 wraps to 4 and right from 4 wraps to 1, and
      // layer 49 animates on each change.
      if (--GameConfig.outfitCategory == 0) GameConfig.outfitCategory = 4;
      ItemManager.setPaused(ItemManager.indexOf(49), false);
    }
    if (KeyRegistry.isKeyDown(15)) {
      if (++GameConfig.outfitCategory == 5) GameConfig.outfitCategory = 1;
      ItemManager.setPaused(ItemManager.indexOf(49), false);
    }
    if (KeyRegistry.isKeyDown(66)) {
      SoundPlayer.playSound(8, 1);
      // Categories 1 to 4 open states 47 to 50; back returns to the outfit check in state 22 in
      // detail view.
      switch (GameConfig.outfitCategory) {
        case 1: switchScreen((short)47, (short)31); break;
        case 2: switchScreen((short)48, (short)31); break;
        case 3: switchScreen((short)49, (short)31); break;
        case 4: switchScreen((short)50, (short)31); break;
      }
    }
    if (KeyRegistry.isKeyDown(68)) { GameConfig.detailView = true; switchScreen((short)22, (short)31); }
  }

  private static void initCategoryConfirm() {
    GameView.setMenuState(40, (byte)66, 34, (byte)68);
  }

  private void updateCategoryConfirm() {
    // Each category confirmation goes on to state 25 on confirm and back to category selection in
    // state 23.
    if (KeyRegistry.isKeyDown(66)) switchScreen((short)25, (short)31);
    if (KeyRegistry.isKeyDown(68)) switchScreen((short)23, (short)31);
  }

  public final void initCategoryOne() { initCategoryConfirm(); }
  public final void updateCategoryOne() { updateCategoryConfirm(); }
  public final void initCategoryTwo() { initCategoryConfirm(); }
  public final void updateCategoryTwo() { updateCategoryConfirm(); }
  public final void initCategoryThree() { initCategoryConfirm(); }
  public final void updateCategoryThree() { updateCategoryConfirm(); }
  public final void initCategoryFour() { initCategoryConfirm(); }
  public final void updateCategoryFour() { updateCategoryConfirm(); }

  /**
   * The options menu uses group 1 and restores its last row.
   */
  public final void initOptionsMenu() { GameConfig.menuGroup = 1; GameConfig.menuRow = GameConfig.lastMenuRows[1];
    ItemManager.startAnimation((byte)0, 3); GameView.setMenuState(37, (byte)66, 34, (byte)68); SoundPlayer.playSound(1, -1);
  }

  public final void updateOptionsMenu() {
    // resetDone is set when dialog 11 is confirmed. It makes this screen show dialog 12 once on
    // the next update.
    if (GameConfig.resetDone) { GameConfig.resetDone = false;
      redrawPending = false; showDialog((byte)12); return;
    } if (GameConfig.volumeSelectOpen) { updateVolumeSelect(); return; } scrollMenu();
    // Row 0 opens the volume selector and row 1 asks with dialog 11 before the reset.
    if (KeyRegistry.isKeyDown(66)) { GameConfig.lastMenuRows[1] = GameConfig.menuRow;
      switch (GameConfig.menuRow) {
        case 0: enterModeB(); break;
        case 1: showDialog((byte)11); return;
      } return;
    } else if (KeyRegistry.isKeyDown(68)) switchScreen((short)4, (short)2);
  }

  /**
   * The save list always opens at slot 0 with the window at the top.
   */
  public final void initSaveSlots() { GameConfig.outfitSlot = 0; GameConfig.firstShownSlot = 0;
    ItemManager.startAnimation((byte)50); refreshSlotNames(); GameView.activeLayer = 0;
    GameView.setMenuState(40, (byte)66, 33, (byte)68);
  }

  /**
   * This shows entries firstShownSlot to firstShownSlot + rows - 1, so firstShownSlot + rows must
   * not exceed 10. Names are 8 bytes long, with trailing spaces trimmed for display.
   */
  private static void refreshSlotNames() {
    int slot = ItemManager.indexOf(50);
    byte[] name = new byte[8];
    for (int row = 0; row < GameView.starCounts[slot]; row++) {
      TextLabel label = (TextLabel)GameView.getSpriteAt(50, row);
      int entry = row + GameConfig.firstShownSlot;
      System.arraycopy(RecordStoreManager.outfits[entry], 0, name, 0, 8);
      if (entry == GameConfig.outfitSlot) {
        // The two cursor sprites are aligned to the label of the selected slot when it is among
        // the visible rows.
        ItemManager.findSprite(slot, 262169).setRegionAligned(label.bounds, false);
        ItemManager.findSprite(slot, 327705).setRegionAligned(label.bounds, false);
      }
      // Empty slots show a preset name (first four) or a numbered placeholder.
      if (RecordStoreManager.outfits[entry][0] == -1) {
        if (entry < 4) {
          label.setResource(22 + entry);
        } else {
          // "#" in text 49 is replaced by the slot's number among slots 4 to 9, so slot 4 shows
          // "1" and slot 9 shows "6".
          label.setText(TextLabel.replaceBytes(GameData.getBytes(49), "#".getBytes(),
              new StringBuffer().append("").append(entry - 4 + 1).toString().getBytes()));
        }
      } else {
        label.setText(TextLabel.trimSpaces(name));
      }
    }
  }

  public final void updateSaveSlots() {
    if (GameConfig.nameEntryOpen) {
      if (KeyRegistry.isKeyDown(66)) { byte[] trimmed;
        byte[] typed;
        // The typed name is trimmed and padded with spaces to 8 bytes so it can be compared byte
        // for byte with stored names.
        if ((trimmed = TextLabel.trimSpaces((typed = ((TextField)GameView.overlays[0]).getText()))).length == 0) {
          showNotice(62); return;
        }
        byte[] padded = new byte[8];
        System.arraycopy(trimmed, 0, padded, 0, trimmed.length);
        for (int i = trimmed.length; i < padded.length; i++)
          padded[i] = (byte)' ';
        // Reject a name that another slot or a preset already uses.
        for (int i = 0; i < RecordStoreManager.outfits.length; i++) {
          if (i == GameConfig.outfitSlot) continue;
          boolean taken = true;
          // An empty preset slot is matched by its preset name, ignoring case; any other slot is
          // matched on all 8 stored bytes.
          if (i < 4 && RecordStoreManager.outfits[i][0] == -1) {
            taken = false;
            if (new String(trimmed).toUpperCase().equals(GameData.getString(22 + i).toUpperCase()))
              taken = true;
          } else for (int j = 0; j < 8; j++) { if (padded[j] != RecordStoreManager.outfits[i][j]) { taken = false; break; }
          }
          if (taken) { showNotice(63); return; }
        }
        // The slot is stored from the untrimmed typed text, with the current category and avatar.
        // Notice 56 follows, and returnToMenu makes that notice go to state 6.
        GameLogic.storeEntry(GameConfig.outfitSlot, typed, GameConfig.outfitCategory, BitBuffer.instance);
        RecordStoreManager.saveRecords(); GameConfig.nameEntryOpen = false; GameView.useAltKeys = true;
        ((TextField)GameView.overlays[0]).setInputActive(false); GameView.clearOverlays();
        GameView.getSpriteAt(50, GameConfig.outfitSlot - GameConfig.firstShownSlot).setActive(true);
        refreshSlotNames(); showNotice(56); GameConfig.returnToMenu = true; return;
      } else if (KeyRegistry.isKeyDown(68)) { GameConfig.nameEntryOpen = false; GameView.useAltKeys = true;
        ((TextField)GameView.overlays[0]).setInputActive(false); GameView.clearOverlays();
        GameView.getSpriteAt(50, GameConfig.outfitSlot - GameConfig.firstShownSlot).setActive(true);
        refreshSlotNames(); GameView.setMenuState(40, (byte)66, 33, (byte)68); return;
      }
    } else {
      if (KeyRegistry.isKeyDown(12)) { if (--GameConfig.outfitSlot < 0) { GameConfig.outfitSlot = 9;
          GameConfig.firstShownSlot = GameConfig.outfitSlot - GameView.starCounts[ItemManager.indexOf(50)] + 1;
        } else if (GameConfig.outfitSlot < GameConfig.firstShownSlot) GameConfig.firstShownSlot--; refreshSlotNames(); return;
      } else if (KeyRegistry.isKeyDown(13)) {
        if (++GameConfig.outfitSlot == 10) { GameConfig.outfitSlot = 0; GameConfig.firstShownSlot = 0;
        } else if (GameConfig.outfitSlot == GameConfig.firstShownSlot + GameView.starCounts[ItemManager.indexOf(50)]) GameConfig.firstShownSlot++;
        refreshSlotNames(); return;
      } else if (KeyRegistry.isKeyDown(68)) { showDialog((byte)4); return;
      } else if (KeyRegistry.isKeyDown(66)) {
        // An empty slot 4 to 9 opens the name field at once; any other slot asks with dialog 10,
        // whose answer 1 opens the same field in exitDialog.
        if (RecordStoreManager.outfits[GameConfig.outfitSlot][0] == -1 && GameConfig.outfitSlot >= 4) { Sprite row;
          (row = GameView.getSpriteAt(50, GameConfig.outfitSlot - GameConfig.firstShownSlot)).setActive(false); TextField field;
          (field = new TextField(row.bounds, (byte)4, 8, 5, true, (byte)1)).setInputActive(true);
          GameView.addOverlay(field); GameConfig.nameEntryOpen = true; GameView.useAltKeys = false;
          GameView.setMenuState(40, (byte)66, 26, (byte)68); return;
        } else { showDialog((byte)10);
          return;
        }
      }
    }
  }

  /**
   * GameConfig.timedRound selects the timed round, where the clock counts down from durations and
   * is always durations[0] in story mode. Otherwise the free round counts up, with sizes[freeLevel]
   * rounds.
   */
  public final void initRound() {
    if (GameConfig.resumed) {
      // A resumed round is always timed and shows its hint again; a story round saves its state
      // before it starts.
      GameConfig.showScoreInPause = false; GameConfig.timedRound = true; GameConfig.resumed = false; GameConfig.roundHintShown = false;
    } else if (GameConfig.inStory) {
      GameConfig.roundHintShown = false; GameLogic.packState(activeStateId); RecordStoreManager.saveRecords();
    }
    GameConfig.inRound = true; GameConfig.rowFill = 0;
    if (GameConfig.timedRound) { GameLogic.warnTile = 0; GameLogic.roundScore = 0;
      if (GameConfig.inStory) GameLogic.clock = Tables.durations[0];
      else GameLogic.clock = Tables.durations[GameLogic.timedLevel];
      // The timed round has seven rows, each set to -1 for both faces.
      for (int i = 0; i < 7; i++)
        GameLogic.rowBack[i] = GameLogic.rowFront[i] = -1;
    } else { GameLogic.clock = 0; GameLogic.penalty = 0; GameLogic.rounds = Tables.sizes[GameLogic.freeLevel];
      // The free round allocates four arrays of length rounds before shuffleRows fills the row
      // order.
      GameLogic.freeRowFront = new int[GameLogic.rounds]; GameLogic.freeRowBack = new int[GameLogic.rounds];
      GameLogic.leftRow = new int[GameLogic.rounds]; GameLogic.rightRow = new int[GameLogic.rounds];
      GameLogic.shuffleRows();
      for (int i = 0; i < GameLogic.rounds; i++)
        GameLogic.freeRowBack[i] = GameLogic.freeRowFront[i] = -1;
    }
    // A repeating 1000 timer delivers event 77, and each delivery moves the clock by one.
    EventScheduler.resume(EventScheduler.start(1000, 77, true));
    ItemManager.startAnimation((byte)58); ItemManager.startAnimation((byte)59, 0, 0, false);
    ItemManager.startAnimation((byte)60, 0, 0, false);
    // Layer 60 is centred on the 240-wide screen by half the width of frame 1 of resource 108; for
    // a width of 40 the offset is 120 - 20 = 100.
    ItemManager.setOffset(ItemManager.indexOf(60), (short)(120 - GameData.getFrameWidth(108, 1) / 2), (short)0);
    GameView.setMenuState(45, (byte)66, 33, (byte)68);
  }

  public final void updateRound() {
    if (GameConfig.timedRound) {
      if (!GameConfig.roundHintShown) { showDialog((byte)32); GameConfig.roundHintShown = true;
      }
      if (KeyRegistry.isKeyDown(77)) { GameLogic.clock--; ((TextLabel)GameView.getSpriteAt(58, 1)).setText(new StringBuffer().append(GameLogic.clock).append("").toString().getBytes());
        // Under 10, each tick swaps the clock's font between 1 and 4.
        if (GameLogic.clock < 10) {
          int style = ((TextLabel)GameView.getSpriteAt(58, 1)).font == 1 ? 4 : 1;
          ((TextLabel)GameView.getSpriteAt(58, 1)).font = (byte)style;
        }
        // In story mode, the end of the clock sets gameMenuUnlocked, which opens play menu entry 4,
        // and shows dialog 22. Otherwise a score below the level's target, or of zero, shows dialog
        // 29. At level 2 a passing score shows dialog 28, and below it dialog 27; both record the
        // score.
        if (GameLogic.clock == 0) { if (GameConfig.inStory) {
            GameConfig.gameMenuUnlocked = true;
            GameLogic.storeFlags(); RecordStoreManager.saveRecords(); showDialog((byte)22);
          } else if (GameLogic.roundScore < GameLogic.readPair(GameLogic.timedLevel, true) || GameLogic.roundScore == 0) { showDialog((byte)29);
          } else { if (GameLogic.timedLevel == 2) { showDialog((byte)28);
            } else showDialog((byte)27);
            GameLogic.writePair(GameLogic.timedLevel, true, GameLogic.roundScore); RecordStoreManager.saveRecords();
          }
        }
      }
    } else if (KeyRegistry.isKeyDown(77)) { GameLogic.clock++;
      ((TextLabel)GameView.getSpriteAt(58, 1)).setText(new StringBuffer().append(GameLogic.clock).append("").toString().getBytes());
    }
    if (KeyRegistry.isKeyDown(68)) showDialog((byte)4);
    int slot;
    // Confirm unpauses layer 60, and moves are accepted only while it is paused.
    if (KeyRegistry.isKeyDown(66) && ItemManager.isPaused((byte)60)) ItemManager.setPaused(slot = ItemManager.indexOf(60), false);
    // Events 75 and 14 move layer 60 10 to the left, and 15 and 76 move it 10 to the right. The
    // move is kept only while its centre stays within 0 to 239; for width 40 at offset 100, a left
    // move gives 90 with centre 110.
    if ((KeyRegistry.isKeyDown(75) || KeyRegistry.isKeyDown(14) || KeyRegistry.isKeyDown(15) || KeyRegistry.isKeyDown(76))
        && ItemManager.isPaused((byte)60)) { slot = ItemManager.indexOf(60);
      short x;
      if (!KeyRegistry.isKeyDown(14) && !KeyRegistry.isKeyDown(75))
        x = (short)(ItemManager.offsetsX[slot] + 10);
      else x = (short)(ItemManager.offsetX(slot) - 10);
      if (x + GameData.getFrameWidth(108, 1) / 2 >= 0 && x + GameData.getFrameWidth(108, 1) / 2 < 240)
        ItemManager.setOffset(slot, x, (short)0);
    }
  }

  public final void initModeSelect() { SoundPlayer.stopSound();
    // Puzzle mode starts layer 65 at frame 1, so the timed or free choice of frame 0 is skipped.
    if (GameConfig.puzzleMode) ItemManager.startAnimation((byte)65, 1); else ItemManager.startAnimation((byte)65, 0);
    GameView.setMenuState(37, (byte)66, 33, (byte)68);
  }

  public final void updateModeSelect() {
    if (KeyRegistry.isKeyDown(46) || KeyRegistry.isKeyDown(47)) updateModeArrows();
    if (ItemManager.frames[ItemManager.indexOf(65)] == 0) {
      // On frame 0, down switches from timed to free and up from free to timed; confirm shows
      // frame 1 for timed or 2 for free.
      if (KeyRegistry.isKeyDown(13) && GameConfig.timedRound || KeyRegistry.isKeyDown(12) && !GameConfig.timedRound) {
        GameConfig.timedRound = !GameConfig.timedRound;
        ItemManager.updateColors(0); return;
      } else if (KeyRegistry.isKeyDown(66)) {
        ItemManager.setFrameFor(65, GameConfig.timedRound ? 1 : 2);
        GameView.setMenuState(37, (byte)66, 34, (byte)68); return;
      } else if (KeyRegistry.isKeyDown(68)) switchScreen((short)35, (short)31);
    }

    if (ItemManager.frames[ItemManager.indexOf(65)] == 1 ||
       ItemManager.frames[ItemManager.indexOf(65)] == 2) {
      // On a level frame, confirm starts the puzzle (state 33) or the round (state 32). Back
      // leaves puzzle mode for state 35, and otherwise returns to frame 0.
      if (KeyRegistry.isKeyDown(66)) { switchScreen(GameConfig.puzzleMode ? (short)33 : (short)32, (short)31); return; }
      else if (KeyRegistry.isKeyDown(68)) {
        if (GameConfig.puzzleMode) switchScreen((short)35, (short)31);
        else { GameView.setMenuState(37, (byte)66, 33, (byte)68); ItemManager.setFrameFor(65, 0); }
      } if (KeyRegistry.isKeyDown(14) || KeyRegistry.isKeyDown(15)) {
        // Each level is clamped to 0 to 2; left at 0 and right at 2 leave it unchanged.
        if (GameConfig.puzzleMode) {
          if (KeyRegistry.isKeyDown(14)) { GameLogic.puzzleLevel--; if (GameLogic.puzzleLevel < 0) GameLogic.puzzleLevel = 0;
          } else { GameLogic.puzzleLevel++; if (GameLogic.puzzleLevel > 2) GameLogic.puzzleLevel = 2; }
        } else if (GameConfig.timedRound) {
          if (KeyRegistry.isKeyDown(14)) { GameLogic.timedLevel--; if (GameLogic.timedLevel < 0) GameLogic.timedLevel = 0;
          } else { GameLogic.timedLevel++; if (GameLogic.timedLevel > 2) GameLogic.timedLevel = 2; }
        } else {
          if (KeyRegistry.isKeyDown(14)) { GameLogic.freeLevel--; if (GameLogic.freeLevel < 0) GameLogic.freeLevel = 0;
          } else { GameLogic.freeLevel++; if (GameLogic.freeLevel > 2) GameLogic.freeLevel = 2; }
        }
        ItemManager.updateColors(1); updateModeArrows();
      }
    }
  }

  private static void showScoreLayer(boolean first) {
    // A phase outside 1 to 4 leaves the layer id at -10.
    byte layer = (byte)-10;
    switch (GameConfig.phase) {
      case 1: layer = 29; break;
      case 2: layer = 30; break;
      case 3: layer = 31; break;
      case 4: layer = 32; break;
    } if (first) ItemManager.startAnimation(layer, 0);
    else ItemManager.startAnimation(layer, GameData.getCount(layer) - 1);
  }

  public final void startTransition(int textId, int leftLabel, short leftState, int rightLabel, short rightState, short transition) {
    // State 5's init and update read these fields, so they are set before the switch.
    GameConfig.messageLeftLabel = leftLabel; GameConfig.messageRightLabel = rightLabel;
    GameConfig.messageText = textId; GameConfig.messageLeftState = leftState;
    GameConfig.messageRightState = rightState; switchScreen((short)5, transition);
  }

  /**
   * The calling state is recorded in GameConfig.dialogReturnState for the exit path. updateEnabled
   * is cleared, so run() stops calling updateState after the switch.
   */
  public final void showDialog(byte dialogId) { GameConfig.dialogId = dialogId; GameConfig.dialogReturnState = activeStateId;
    switchScreen((short)8, (short)2); updateEnabled = false;
  }

  /**
   * Notices use the same fields as dialogs. dialogText holds the text, and dialogReturnState holds
   * the state to return to.
   */
  private void showNotice(int textId) {
    GameConfig.dialogText = textId; GameConfig.dialogReturnState = activeStateId;
    switchScreen((short)30, (short)2); updateEnabled = false;
  }

  /**
   * The state that opened the pause menu is kept in GameConfig.pauseReturnState, which the menu's
   * actions test.
   */
  public final void openPauseMenu() {
    GameConfig.pauseReturnState = activeStateId;
    // The pause menu is opened as state 16.
    switchScreen((short)16, (short)2); updateEnabled = false;
  }

  public static void updateModeArrows() {
    TextLabel label = (TextLabel)GameView.getSpriteAt(65, 3);
    GameView.getSpriteAt(65, 4).setActive(label.scrolling); GameView.getSpriteAt(65, 5).setActive(label.overflowing);
    // The level is the puzzle, timed or free level, chosen in that order; sprites 6 and 7 are
    // active unless the level is at 0 or at 2.
    byte level = GameConfig.puzzleMode ? GameLogic.puzzleLevel : GameConfig.timedRound ? GameLogic.timedLevel : GameLogic.freeLevel;
    GameView.getSpriteAt(65, 6).setActive(level != 0); GameView.getSpriteAt(65, 7).setActive(level != 2);
  }

  private static void updateMessageArrows() {
    TextLabel label;
    // A label that cannot scroll leaves its arrows unchanged.
    if (!(label = (TextLabel)GameView.getSpriteAt(3, 0)).isScrollable()) return;
    GameView.getSpriteAt(3, 1).setActive(label.scrolling); GameView.getSpriteAt(3, 2).setActive(label.overflowing);
  }

  private static void updateAnswerScroll() {
    TextLabel label = (TextLabel)GameView.getSpriteAt(4, 1);
    GameView.getSpriteAt(4, 3).setActive(label.overflowing);
  }

  // Saves layer, timer and music state before a popup so popState can restore it.
  private static void pushState() {
    if (savedFlags == null) { savedFlags = new int[2];
      savedMasks = new int[2]; savedKeys = new int[2]; stackDepth = 0;
    }
    // Only looping music (loopCount -1) is saved; any other sound is stopped and saved as -1, so
    // it does not restart after popState.
    savedKeys[stackDepth] = SoundPlayer.loopCount == -1 ? SoundPlayer.soundId : -1;
    SoundPlayer.stopSound(); GameView.menuBar.pushState();
    KeyRegistry.saveState(); KeyRegistry.clearListeners(); KeyRegistry.clearKeyBits(); KeyRegistry.clearQueue();
    savedFlags[stackDepth] = ItemManager.pausedMask;
    // Layers already paused keep their bits in the saved mask; only the others are paused now, and
    // popState unpauses just those.
    for (int i = 0; i < ItemManager.count; i++)
      if ((savedFlags[stackDepth] & 1 << i) == 0)
        ItemManager.setPaused(i, true);
    // The timer mask is saved before EventScheduler.pause is applied. stackDepth is raised last, so every
    // saved value above shares the same index.
    savedMasks[stackDepth] = EventScheduler.pausedMask(); EventScheduler.pause(-1000); stackDepth++;
  }

  private static void popState() {
    // popState with nothing pushed does nothing.
    if (stackDepth - 1 < 0) return;
    System.gc(); try { Thread.sleep(30L); } catch (Exception _t) {}
    stackDepth--;
    for (int i = 0; i < ItemManager.count; i++)
      if ((savedFlags[stackDepth] & 1 << i) == 0)
        ItemManager.setPaused(i, false);
    GameView.menuBar.popState(); KeyRegistry.clearListeners();
    KeyRegistry.clearKeyBits(); KeyRegistry.clearQueue(); KeyRegistry.restoreState();
    // The looping music saved by pushState is restarted as a loop.
    if (savedKeys[stackDepth] != -1) {
      SoundPlayer.playSound(savedKeys[stackDepth], -1);
    }
    // Timers 0 to 14 whose bit was clear at the push are resumed; the rest stay paused.
    for (int timer = 0; timer < 15; timer++)
      if ((savedMasks[stackDepth] & 1 << timer) == 0)
        EventScheduler.resume(timer);
  }

  private static void renderToImage(int imageId, boolean fullHeight) {
    // The image is created once per id, 240 by 304 at full height or 240 by 293 otherwise; later
    // calls draw into the same image.
    if (GameData.images[imageId] == null) {
      int height = 304;
      if (!fullHeight) height = 293;
      GameData.images[imageId] = Image.createImage(240, height);
    } GameView.markAllDirty();
    screen.render(GameData.images[imageId].getGraphics());
    GameView.markAllDirty();
  }

  public final void initMinigame() { GameConfig.inRound = true; BitBuffer.instance = new BitBuffer((byte)1);
    // The choices are the frames of layer 62 plus every preset or filled slot. With 5 frames, 4
    // presets and 2 saved slots there are 11 choices; picks 0 to 4 are frames and picks 5 to 10
    // are slots.
    int choices = GameData.getCount(62);
    for (int i = 0; i < 10; i++)
      if (RecordStoreManager.outfits[i][0] != -1 || i < 4) choices++;
    int pick = (LcgRandom.next() & 255) % choices;
    if (pick >= GameData.getCount(62)) { int slotIndex = 0, i;
      // slotIndex counts the usable slots passed; i stops at the picked one.
      for (i = 0; i < 10; i++) {
        // The else binds to the inner if, so slotIndex rises only for usable slots. Pick 7 with 5
        // frames stops at the third usable slot, slot 2.
        if (RecordStoreManager.outfits[i][0] != -1 || i < 4) if (slotIndex + GameData.getCount(62) == pick) break;
        else slotIndex++;
      }
      GameConfig.outfitSlot = i; initSlotView(); ItemManager.setHidden(ItemManager.indexOf(61), true); }
    else ItemManager.startAnimation((byte)62, pick);
    // The snapshot into image 126 must come before widgets, overlays and timers are cleared,
    // because the SlidingPuzzle overlay is built from that image.
    renderToImage(126, false); GameView.resetLayers(); GameView.clearOverlays(); EventScheduler.stopAll();
    GameView.activeLayer = 9999;
    // The grid size comes from the current puzzleLevel.
    GameView.addOverlay(new SlidingPuzzle(126, Tables.gridSizes[GameLogic.puzzleLevel]));
    EventScheduler.resume(EventScheduler.start(1000, 77, true)); GameLogic.puzzleTime = Tables.puzzleTimes[GameLogic.puzzleLevel];
    ItemManager.startAnimation((byte)63, false, false);
    // The start delay for event 62 also depends on the puzzleLevel; the left key, labelled 36,
    // sends event 62 as well.
    EventScheduler.resume(EventScheduler.start(Tables.startDelays[GameLogic.puzzleLevel], 62, false));
    GameView.setMenuState(36, (byte)62, -1, (byte)-1);
  }

  public final void updateMinigame() {
    if (KeyRegistry.isKeyDown(68)) showDialog((byte)4); else {
      SlidingPuzzle puzzle;
      // The puzzle starts on event 62 only while its state is 3; notice 0 is then shown.
      if ((puzzle = (SlidingPuzzle)GameView.overlays[0]).state == 3 && KeyRegistry.isKeyDown(62)) { puzzle.start();
        GameView.setMenuState(37, (byte)66, 33, (byte)68);
        showNotice(0);
      }

      if (KeyRegistry.isKeyDown(77) && puzzle.state != 3) {
        // Each event 77 tick after the start takes one from the time; reaching -1 opens dialog 26.
        if (--GameLogic.puzzleTime == -1) { showDialog((byte)26); return; }
        // Layer 63 plays forward from frame 0 every 20 ticks and on every tick in the last 10; for
        // example, at 40 it plays. The text is updated only while the layer is at its last frame,
        // and event 65 plays it back.
        if ((GameLogic.puzzleTime % 20 == 0 || GameLogic.puzzleTime <= 10)
        && ItemManager.frames[ItemManager.indexOf(63)] == 0) { ItemManager.setReverse(ItemManager.indexOf(63), false);
          ItemManager.setPaused(ItemManager.indexOf(63), false);
        }
        if (ItemManager.frames[ItemManager.indexOf(63)] == GameData.getCount(63) - 1) ((TextLabel)GameView.getSpriteAt(63, 0)).setText(GameLogic.formatTime(GameLogic.puzzleTime));
      }
      if (KeyRegistry.isKeyDown(65)) { ItemManager.setReverse(ItemManager.indexOf(63), true);
        ItemManager.setPaused(ItemManager.indexOf(63), false);
      }
      // Puzzle state 0 ends the round with dialog 24 below level 2 and dialog 25 at level 2.
      if (((SlidingPuzzle)GameView.overlays[0]).state == 0) { showDialog(GameLogic.puzzleLevel < 2 ? (byte)24 : (byte)25); return; }
    }
  }

  /**
   * The game menu uses group 4 and clears inRound.
   */
  public final void initGameMenu() { GameConfig.inRound = false; GameConfig.menuGroup = 4; GameConfig.menuRow = GameConfig.lastMenuRows[4];
    ItemManager.startAnimation((byte)0, 3); ItemManager.startAnimation((byte)64, false, false);
    GameView.setMenuState(37, (byte)66, 34, (byte)68); SoundPlayer.playSound(1, -1);
  }

  public final void updateGameMenu() {
    scrollMenu();
    if (KeyRegistry.isKeyDown(66)) {
      GameConfig.lastMenuRows[4] = GameConfig.menuRow; ItemManager.removeSlot(64);
      switch (GameConfig.menuRow){
        // Row 0 starts timed mode at level 0 with the free level also reset, and row 1 starts
        // puzzle mode at level 0; both open mode selection in state 34. Row 2 goes to state 29.
        case 0: GameConfig.timedRound = true; GameConfig.puzzleMode = false;
          GameLogic.timedLevel = 0; GameLogic.freeLevel = 0;
          switchScreen((short)34, (short)31); return;
        case 1: GameConfig.puzzleMode = true; GameLogic.puzzleLevel = 0;
          switchScreen((short)34, (short)31); return;
        case 2: switchScreen((short)29, (short)31); return;
      } return;
    } else if (KeyRegistry.isKeyDown(68)) switchScreen((short)6, (short)2);
  }

  public final void initLinks() {
    SoundPlayer.stopSound();
    GameConfig.linkIndex = 0;
    ItemManager.startAnimation((byte)66);
    GameView.setMenuState(39, (byte)66, 34, (byte)68);
  }

  public final void updateLinks() {
    if (KeyRegistry.isKeyDown(68)) { switchScreen((short)4, (short)31); return;
    } else if (KeyRegistry.isKeyDown(66)) { showDialog((byte)21); return;
    } else if (KeyRegistry.isKeyDown(46) || KeyRegistry.isKeyDown(47)) { TextLabel label;
      if (!(label = (TextLabel)GameView.getSpriteAt(66, 0)).isScrollable()) return;
      GameView.getSpriteAt(66, 1).setActive(label.scrolling);
      GameView.getSpriteAt(66, 2).setActive(label.overflowing);
    } if (KeyRegistry.isKeyDown(14) && links.length > 1) {
      // linkIndex wraps over links.length, which loadAppProperties may have reduced.
      if (--GameConfig.linkIndex < 0) GameConfig.linkIndex += links.length;
      // Changing the link restarts layer 66 from frame 0.
      ItemManager.setFrameFor(66, 0);
    } if (KeyRegistry.isKeyDown(15) && links.length > 1) {
      if (++GameConfig.linkIndex == links.length) GameConfig.linkIndex = 0;
      ItemManager.setFrameFor(66, 0);
    }
  }

  // Reads the optional link texts from the application properties; when any is set,
  // an extra entry is inserted into the main menu.
  private void loadAppProperties() {
    int found = 0;
    for (int i = 0; i < appPropertyValues.length; i++) {
      // The property names are text resources 158 to 160, one for each of the three link slots.
      appPropertyValues[i] = CMIDlet.instance.getAppProperty(GameData.getString(158 + i));
      if (appPropertyValues[i] != null) found++;
    }
    if (found == 0) return;
    int[][] entries = new int[found][];
    String[] values = new String[found];
    int next = 0;
    // Only the entries and values of the properties that are set are kept, in their original
    // order. Afterwards links.length equals the number found, and updateLinks cycles over
    // that length.
    for (int i = 0; i < appPropertyValues.length; i++)
      if (appPropertyValues[i] != null)
      { entries[next] = new int[]{links[i][0], links[i][1]};
        values[next] = appPropertyValues[i]; next++;
      }
    links = entries;
    appPropertyValues = values;
    // The new main menu has one more row, inserted at index 2; later rows move down by one. With 4
    // rows, rows 2 and 3 become 3 and 4. The inserted row's first value, 155, is the one
    // updateMainMenu sends to state 51.
    int[][] menu = new int[ResourceTable.layoutData[0].length + 1][];
    int row = 0;
    for (int i = 0; i < ResourceTable.layoutData[0].length; i++) {
      if (row == 2) {
        menu[row] = new int[3];
        menu[row][0] = 155;
        menu[row][1] = 1048596;
        menu[row][2] = 156;
        row++;
      } menu[row] = new int[ResourceTable.layoutData[0][i].length];
      for (int j = 0; j < ResourceTable.layoutData[0][i].length; j++)
        menu[row][j] = ResourceTable.layoutData[0][i][j];
      row++;
    }
    ResourceTable.layoutData[0] = menu;
  }

}
