import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

public final class Loader extends StateMachine implements Runnable {
  public static GameScreen screen = null;
  private static Loader instance = null;
  public Avatar[] units;
  /**
   * These are parallel save stacks for pushState and popState. stackDepth indexes the next free
   * entry.
   */
  private static int[] savedFlags;
  private static int[] savedMasks;
  private static int[] savedKeys;
  private static int stackDepth;
  /**
   * These are parallel arrays, one entry per optional application property. loadAppProperties
   * shrinks both to the properties actually set.
   */
  public int[][] keyPositions = {{121, 152}, {122, 153}, {123, 154}};
  public String[] appPropertyValues = {"", "", ""};

  public static Loader getInstance() {
    if (instance == null) instance = new Loader();
    return instance;
  }

  /**
   * screen is taken from CMIDlet.canvas, so the canvas must exist before the first getInstance.
   * The final switch queues state 26 as the first state.
   */
  private Loader() {
    Animator.register(this);
    Resources.init();
    Resources.loadSettings();
    screen = CMIDlet.canvas;
    Rng.seed();
    switchScreen((short)26, (short)1);
  }

  public final void run() {
    while (CMIDlet.appState != 2) {
      // While paused, the rest of the loop, including the sleep and yield, is skipped on every
      // pass.
      if (GameScreen.paused) continue;
      try {
        // Failures in timers, resets, frame handling, state updates and painting are each caught
        // on their own, so one failing step does not skip the rest of the frame.
        try { Timers.tick(); } catch (Throwable _t) { }
        if (Events.poll() || redrawPending) {
          try { if (Events.needsReset()) {
              GameScreen.refresh(); Events.clearKeys(); } } catch (Throwable _t) { }
          if (Animator.pendingCount != 0) Animator.processPending();
          try { handleFrame(); } catch (Throwable _t) { }
          // Event 42 drives the state machine. The state update, state commit and state entry
          // happen only on frames where it fired, and it is consumed afterwards.
          if (Events.fired(42)) {
            if (updateEnabled)
              try { updateState(); } catch (Throwable _t) { }
            try { if (GameScreen.needsRepaint) { screen.paintFrame((Graphics)null);
              ((GameCanvas)screen).flushGraphics(); } } catch (Throwable _t) { }
            // A nextStateId of 2 is treated as "no change pending". Otherwise the switch is
            // committed here: the current state becomes previousStateId, and redrawPending forces
            // another pass through the frame work even when no event arrives.
            if (nextStateId != 2) { previousStateId = currentStateId; currentStateId = nextStateId; redrawPending = true; }
            // Handlers read activeStateId rather than currentStateId. It is updated after the
            // commit, so loadStateResources and the init handler below already see the new state's
            // id.
            activeStateId = currentStateId;
            Thread.yield();
            // Resources for the new state are loaded before its init handler runs, because init
            // handlers show and freeze layers that loadStateResources may first have cleared.
            try { if (stateChanged) { loadStateResources(); initState(); }
            } catch (Throwable _t) { new StringBuffer().append("entry ").append(_t).toString(); }
            Events.consume(42);
          }
          Events.flush();
          // This second paint also shows what the entry handler of a newly committed state drew.
          try { if (GameScreen.needsRepaint) { screen.paintFrame((Graphics)null);
            ((GameCanvas)screen).flushGraphics(); } } catch (Throwable _t) { new StringBuffer().append("pnt2").append(_t).toString(); _t.printStackTrace(); }
        }
        if (Globals.throttle) try { Thread.sleep(50L); } catch (InterruptedException _t) { }
        // Below 100000 free bytes, the loop collects garbage and pauses 30 ms before the next
        // pass.
        if (Runtime.getRuntime().freeMemory() < 100000L) {
          System.gc(); try { Thread.sleep(30L); } catch (InterruptedException _t) { }
        }
        Thread.yield();
      } catch (Throwable _t) { new StringBuffer().append("runing ").append(_t).toString();
        _t.printStackTrace();
        GameScreen.needsRepaint = true; ((Canvas)Loader.screen).repaint();
        ((Canvas)Loader.screen).serviceRepaints();
      }
    }
    // The loop ends only when appState becomes 2, for example through dialog 0 in exitDialog.
    CMIDlet.instance.destroyApp(false);
  }

  private void loadStateResources() {
    try {
      System.out.println(new StringBuffer().append("->st ").append(activeStateId).toString());
      short[] is;
      // Bit 0x8 of the state's first flag word keeps running timers. Bit 0x4 keeps widgets,
      // overlays and events. Any failure here is swallowed and leaves the state partly set up.
      if (((is = Resources.getStateData(activeStateId, 2))[0] & 0x8) == 0) Timers.clearAll();
      if ((is[0] & 0x4) == 0) { GameScreen.clearWidgets(); GameScreen.clearOverlays(); Events.clearEvents(); }
      is = Resources.getStateData(activeStateId, 0);
      for (int i = 0; i < is.length; i++)
        Animator.show((byte)is[i]);
    } catch (Throwable _t) { }
  }

  public final void initLoading() {
    Sound.init();
    Resources.addPack(0); Resources.addGroup((byte)0); Resources.addPackData(0); Resources.addState(previousStateId); Resources.startLoading();
    Resources.addImages(3); Resources.addFrames((byte)3, -1); Resources.addPackData(3);
    Resources.addImages(2); Resources.addFrames((byte)2, -1); Resources.addPackData(2);
    Resources.addGroup((byte)1); Resources.addPackData(1);
    SaveData.load();
    Game.init();
    GameScreen.initialize();
    loadAppProperties();
    Resources.loadMedia(11, false, null);
    Resources.loadMedia(12, false, null);
    Animator.show((byte)18);
  }

  public final void updateLoading() {
    // The frame is (loaded - 1) * frames / total in integer arithmetic. With 10 frames and a total
    // of 20, loading item 11 gives frame 5, and the last item gives frame 9, so the frame stays
    // below the frame count. totalCount must not be 0.
    Animator.setFrame(18, (Resources.loadedCount - 1) * Resources.frameCount(18) / Resources.totalCount);
    if (!Resources.isLoading()) { Resources.finishLoading(); onLoaded(); }
  }

  public final void initSplash() {
    Sound.setVolume(Sound.volumeLevels[Sound.volumeIndex]);
    Timers.start(Timers.create(2000, 59, false));
  }

  public final void updateSplash() {
    if (Events.fired(59)) {
      FilledRect lw;
      (lw = new FilledRect((short)0, (short)0, (short)240, (short)304, 0)).color2 = 16746683;
      GameScreen.addOverlay(lw); GameScreen.idleTicks = 0; enterModeB();
    }
    if (Globals.volumeOpen) updateVolumeSelect();
  }

  public final void initIntro() {
    try { Thread.sleep(200L); } catch (Throwable _t) { }
    Sound.play(0, 1); Timers.start(Timers.create(8000, 59, false));
  }

  public final void updateIntro() {
    if (Events.fired(44) || Events.fired(59)) switchScreen((short)4, (short)31);
  }

  public final void initMainMenu() {
    Globals.menuId = 0; Globals.menuCursor = Globals.menuCursors[0]; Animator.showFrame((byte)0, 3);
    Animator.showLooped((byte)64, false, false);
    GameScreen.setSoftkeys(37, (byte)66, -1, (byte)-1);
    for (int i = 1; i < Globals.menuCursors.length; i++)
      Globals.menuCursors[i] = 0;
    Sound.play(1, -1);
  }

  public final void updateMainMenu() {
    scrollMenu();
    if (Events.fired(66)) {
      Globals.menuCursors[0] = Globals.menuCursor; Animator.hide(64);
      // The row's first value is used rather than the cursor index, because loadAppProperties can
      // insert a row with id 155 at index 2 and shift the rows below it.
      switch (MenuData.layoutData[Globals.menuId][Globals.menuCursor][0]) {
        case 0:   switchScreen((short)6, (short)2);   break;
        case 155: switchScreen((short)51, (short)31); break;
        case 2:   startTransition(146, -1, (short)-1, 34, (short)4, (short)31); break;
        case 3:   startTransition(147, -1, (short)-1, 34, (short)4, (short)31); break;
        case 1:   switchScreen((short)24, (short)2);  break;
        case 4:   showDialog((byte)0); break;
      }
    }
  }

  public final void initPlayMenu() {
    Globals.storyMode = false; Globals.won = false; Globals.freeMode = false; Globals.selected = false;
    Avatar.instance = null; Globals.menuId = 2; Globals.menuCursor = Globals.menuCursors[2]; Globals.menuCursors[4] = 0;
    Animator.showFrame((byte)0, 3); Animator.showLooped((byte)64, false, false);
    GameScreen.setSoftkeys(37, (byte)66, 34, (byte)68); Sound.play(1, -1);
  }

  public final void updatePlayMenu() {
    scrollMenu();
    if (Events.fired(66)) {
      Globals.menuCursors[2] = Globals.menuCursor;
      switch (Globals.menuCursor) {
        case 0:
          Animator.hide(64); Globals.storyMode = true;
          Sound.stop(); Animator.hide(64);
          // history[0] of -1 means no story is in progress, so a new one starts. Otherwise dialog
          // 13 offers to resume.
          if (SaveData.history[0] == -1) { Game.resetStory(); Globals.phase = 0; switchScreen((short)9, (short)31); }
          else showDialog((byte)13); break;
        case 1:
          Sound.stop(); Globals.freeMode = true; switchScreen((short)21, (short)31); Animator.hide(64); break;
        case 2:
          Sound.stop(); switchScreen((short)7, (short)31); Animator.hide(64); break;
        case 3:
          Globals.offsetX = 0; Globals.offsetY = 0;
          Sound.stop(); switchScreen((short)12, (short)31); Animator.hide(64); break;
        case 4:
          // Entry 4 opens only after moveFlag is set at the end of a story round. Otherwise dialog
          // 35 is shown and the event 60 timer is cancelled.
          if (Globals.moveFlag) { switchScreen((short)35, (short)2); Animator.hide(64); }
          else { showDialog((byte)35); Animator.hide(64);
            int timerId;
            if ((timerId = Timers.find((byte)60)) != -1) Timers.remove(timerId);
          } break;
      }
    } else if (Events.fired(68)) switchScreen((short)4, (short)2);
  }

  private static void scrollMenu() {
    // Input is ignored while layer 0 animates, so each key press moves the cursor exactly one row.
    if (!Animator.isIdle((byte)0)) return;
    if (Events.fired(13)) {
      // Key 13 moves down and wraps to the first row. Key 12 moves up, wraps to the last row, and
      // plays layer 0 in reverse down to frame 4.
      if (++Globals.menuCursor >= MenuData.layoutData[Globals.menuId].length) Globals.menuCursor = 0;
      Animator.setReverse(Animator.slotOf(0), false); Animator.setStopFrame(Animator.slotOf(0), -1);
      Animator.setFrozen(Animator.slotOf(0), false);
    } else if (Events.fired(12)) {
      if (--Globals.menuCursor < 0) Globals.menuCursor = MenuData.layoutData[Globals.menuId].length - 1;
      Animator.setFrozen(Animator.slotOf(0), false); Animator.setReverse(Animator.slotOf(0), true);
      Animator.setStopFrame(Animator.slotOf(0), 4);
    }
    // slotOf returns -10 for a layer that is not shown. Moving the cursor replays layer 64 up to
    // frame 3 and cancels the pending event 60 timer. Event 60 on a three-value row plays it back
    // to frame 0.
    if (Animator.slotOf(64) != -10) {
      int slot;
      if (Events.fired(12) || Events.fired(13)) {
        if (Animator.frames[slot = Animator.slotOf(64)] != 0) {
          Animator.setStopFrame(slot, 3); Animator.setFrozen(slot, false);
        }
        int timerId;
        if ((timerId = Timers.find((byte)60)) != -1) Timers.remove(timerId);
      } else if (Events.fired(60) && MenuData.layoutData[Globals.menuId][Globals.menuCursor].length == 3) {
        slot = Animator.slotOf(64); Animator.setStopFrame(slot, 0); Animator.setFrozen(slot, false);
      }
    }
  }

  public final void initMessage() {
    GameScreen.setSoftkeys(Globals.timerB, (byte)66, Globals.timerC, (byte)68);
  }

  public final void updateMessage() {
    // A value of -1 for moveX or moveY disables that key. Key 66 leads to moveX (the left state)
    // and key 68 to moveY (the right state), as set by startTransition.
    if (Events.fired(68) && Globals.moveY != -1) {
      switchScreen(Globals.moveY, (short)31); return;
    } else if (Events.fired(66) && Globals.moveX != -1) {
      switchScreen(Globals.moveX, (short)31); return;
    }
    if (Events.fired(46) || Events.fired(47)) updateMessageArrows();
  }

  public final void initQuestionnaire() {
    Game.startQuiz();
    if (Globals.hintShown) Sound.play(7, 1); Game.pending = true; Game.mode = 0;
    Animator.show((byte)4); GameScreen.setSoftkeys(-1, (byte)-1, 33, (byte)68);
  }

  public final void updateQuestionnaire() {
    updateAnswerArrows();
    if (!Globals.hintShown) { Globals.hintShown = true; showDialog((byte)7); }
    if (Events.fired(68)) {
      if (!Game.pending) {
        // Going back is allowed only after the current question has an answer (pending false). The
        // points it added are removed through Game.mode; for example, an answer worth 2 added 2 to
        // phase, and 2 is subtracted here.
        Game.pending = true; Game.count = 0; Game.cursor--;
        Game.phase -= Game.mode;
        if (Animator.frames[Animator.slotOf(4)] == 5) {
          TextBox la = (TextBox)GameScreen.getWidget(4, 0);
          // "%/%" becomes the 1-based question number out of 15. For example, cursor 3 shows
          // "4/15".
          TextBox.pendingSearch = "%/%".getBytes();
          TextBox.pendingReplace = new StringBuffer().append(Game.cursor + 1).append("/").append(15).toString().getBytes();
          // Text resources for a question are laid out from candidates[cursor]: the question text
          // comes first, then answer k at +1 + 2k, with its score byte at +2 + 2k. For example,
          // with base 100 and answer 1, the text is 103 and the score is 104.
          la.setResource(Game.candidates[Game.cursor]);
          TextBox la2;
          (la2 = (TextBox)GameScreen.getWidget(4, 1)).setResource(Game.candidates[Game.cursor] + 1 + Game.count * 2);
        } else Animator.setFrame(4, 5);
        GameScreen.setSoftkeys(-1, (byte)-1, 33, (byte)68);
      } else showDialog((byte)4);
    }
    if (Animator.frames[Animator.slotOf(4)] == 6) {
      if (Events.fired(15) || Events.fired(14)) changeAnswer();
      if (Events.fired(66)) {
        byte[] bs = Resources.getText(Game.candidates[Game.cursor] + 1 + Game.count * 2 + 1);
        // The first byte of the score resource is added to phase. mode keeps it so that a later
        // step back can subtract it.
        Game.phase += bs[0];
        Game.mode = bs[0]; Game.pending = false;
        GameScreen.setSoftkeys(-1, (byte)-1, 34, (byte)68);
        Animator.setFrozen(Animator.slotOf(4), false); Sound.play(9, 1);
      }
    }
  }

  public final void initExam() {
    if (Avatar.instance == null) {
      Avatar.instance = new Avatar((byte)1); Avatar.instance.reset();
    }
    Game.startExam(); Game.pending = true;
    if (Game.lastMove != -1) Animator.showFrame((byte)4, Resources.frameCount(4) - 1);
    else Animator.show((byte)4);
    if (Globals.tutorial) {
      GameScreen.setSoftkeys(30, (byte)66, Game.useFixed ? 39 : -1, Game.useFixed ? (byte)68 : (byte)-1); Globals.tutorial = false;
    } else GameScreen.setSoftkeys(-1, (byte)-1, 33, (byte)68);
  }

  public final void updateExam() {
    if (!Globals.inputLock) {
      Globals.inputLock = true; showDialog((byte)8);
    }
    if (Events.fired(43)) {
      if (Game.done) { Animator.show((byte)6); Sound.play(10, 1); }
      else GameScreen.setSoftkeys(30, (byte)66, Game.useFixed ? 39 : -1, Game.useFixed ? (byte)68 : (byte)-1);
    }
    if (Events.fired(59)) { Animator.hide(6);
      GameScreen.setSoftkeys(30, (byte)66, Game.useFixed ? 39 : -1, Game.useFixed ? (byte)68 : (byte)-1);
    }
    if (Animator.frames[Animator.slotOf(4)] == 5 || Animator.frames[Animator.slotOf(4)] == 6) {
      if (Events.fired(68)) {
        if (!Game.pending) {
          Game.count = 0; Game.cursor--;
          Game.phase -= Game.mode;
          if (Animator.frames[Animator.slotOf(4)] == 5) {
            TextBox la;
            (la = (TextBox)GameScreen.getWidget(4, 0)).setResource(Game.candidates[Game.cursor]);
            TextBox la2;
            (la2 = (TextBox)GameScreen.getWidget(4, 1)).setResource(Game.candidates[Game.cursor] + 1 + Game.count * 2);
          } else { Animator.setFrame(4, 5); }
          GameScreen.setSoftkeys(-1, (byte)-1, 33, (byte)68);
        } else showDialog((byte)14);
      }
    }
    updateAnswerArrows();
    if (Animator.frames[Animator.slotOf(4)] == 6) {
      if (Events.fired(15) || Events.fired(14)) changeAnswer();
      if (Events.fired(66)) {
        byte[] answer = Resources.getText(Game.candidates[Game.cursor] + 1 + Game.count * 2 + 1);
        Game.phase += answer[0];
        // A nonzero score marks the exam question as done. Event 43 then shows layer 6 and plays
        // sound 10.
        Game.done = answer[0] != 0;
        GameScreen.setSoftkeys(-1, (byte)-1, -1, (byte)-1);
        Animator.setFrozen(Animator.slotOf(4), false);
      }
    }
    if (Animator.frames[Animator.slotOf(4)] == Resources.frameCount(4) - 1) {
      if (Events.fired(66)) {
        Game.cursor++;
        // After the last question (cursor equals size), dialog 15 awards phase * 3 progress and
        // leads to state 9.
        if (Game.cursor == Game.size) { showDialog((byte)15); return; }
        GameScreen.setSoftkeys(-1, (byte)-1, 33, (byte)68); Animator.setFrame(4, 5);
      }
      if (Events.fired(68)) {
        TextBox la3;
        (la3 = (TextBox)GameScreen.getWidget(4, 0)).setResource(la3.resourceId + 1);
      }
      if (Events.fired(12) || Events.fired(13)) {
        TextBox la4 = (TextBox)GameScreen.getWidget(4, 0);
        ((Sprite)GameScreen.getWidget(4, 1)).setVisible(la4.overflowing);
      }
    }
  }

  private void changeAnswer() {
    // The answer index wraps over answerCount in either direction.
    Game.count = Game.wrap(Game.count, Events.fired(15) ? 1 : -1, Game.answerCount);
    ((TextBox)GameScreen.getWidget(4, 1)).setResource(Game.candidates[Game.cursor] + 1 + Game.count * 2);
    // Layer 5's frame is the answer index, offset by 4 outside state 7. For example, answer 2
    // shows frame 2 in state 7 and frame 6 elsewhere.
    int frameOffset = activeStateId == 7 ? 0 : 4;
    Animator.setFrame(5, Game.count + frameOffset);
  }

  private void updateAnswerArrows() {
    if (Animator.frames[Animator.slotOf(4)] == 5) {
      TextBox la = (TextBox)GameScreen.getWidget(4, 0);
      ((Sprite)GameScreen.getWidget(4, 2)).setFrame(la.overflowing ? 393245 : 262173);
      // Frame 5 of layer 4 shows the question and frame 6 the answers. Key 13 moves to the answers
      // only once the question text no longer overflows.
      if (!la.overflowing && Events.fired(13)) {
        Animator.setFrame(4, 6);
        GameScreen.setSoftkeys(37, (byte)66, Game.pending ? 33 : 34, (byte)68);
      }
    }
    if (Animator.frames[Animator.slotOf(4)] == 6) {
      TextBox la = (TextBox)GameScreen.getWidget(4, 1);
      ((Sprite)GameScreen.getWidget(4, 2)).setFrame(la.scrolling ? 327709 : 196637);
      // Key 12 returns to the question only while the answer text is not scrolling.
      if (!la.scrolling && Events.fired(12)) {
        Animator.setFrame(4, 5);
        GameScreen.setSoftkeys(-1, (byte)-1, Game.pending ? 33 : 34, (byte)68);
        return;
      }
      updateAnswerScroll();
    }
  }

  /**
   * The push comes first, so the screen underneath is frozen and its timers and music are saved.
   * Globals.scoreA selects the dialog, and Globals.scoreB is set to the text resource shown in it.
   */
  public final void initDialog() {
    pushState();
    switch (Globals.scoreA) {
      case 15:
        GameScreen.setSoftkeys(30, (byte)66, -1, (byte)-1);
        // Dialog 15 awards three points per phase and fills "%" with the amount. For example,
        // phase 4 adds 12 and shows text 61 with "12". Phase 0 adds nothing and shows text 60.
        if (Game.phase != 0) { Game.addProgress(Game.phase * 3); TextBox.pendingSearch = "%".getBytes();
          TextBox.pendingReplace = new StringBuffer().append(Game.phase * 3).append("").toString().getBytes();
          Globals.scoreB = 61;
        } else Globals.scoreB = 60;
        Animator.show((byte)2); break;
      case 22:
        Timers.start(Timers.create(2000, 80, false));
        GameScreen.setSoftkeys(-1, (byte)-1, -1, (byte)-1);
        TextBox.pendingSearch = "%".getBytes();
        TextBox.pendingReplace = new StringBuffer().append(Game.roundScore).append("").toString().getBytes();
        Globals.scoreB = 61;
        Animator.show((byte)2); break;
      case 27:
        Timers.start(Timers.create(2000, 80, false));
        GameScreen.setSoftkeys(-1, (byte)-1, -1, (byte)-1);
        Globals.scoreB = 71 + (Globals.victory ? Game.timedLevel : Game.freeLevel);
        Animator.show((byte)2); break;
      case 0:
        Sound.play(12, 1); GameScreen.setSoftkeys(31, (byte)66, 32, (byte)68);
        Globals.scoreB = 65; Animator.show((byte)2); break;
      case 1:
        GameScreen.setSoftkeys(30, (byte)66, -1, (byte)-1); Globals.scoreB = 58; Animator.show((byte)2); break;
      case 2:
        GameScreen.setSoftkeys(30, (byte)66, -1, (byte)-1); Globals.scoreB = 90; Animator.show((byte)2); break;
      case 3:
        GameScreen.setSoftkeys(30, (byte)66, -1, (byte)-1);
        Globals.scoreB = 86; TextBox.pendingSearch = "%".getBytes();
        // Avatar.instance must be set when dialog 3 opens. Its attribute 0 indexes
        // MenuData.keyCodes to find the text substituted for "%".
        TextBox.pendingReplace = Resources.getText(MenuData.keyCodes[Avatar.instance.getAttribute(0)]);
        Animator.show((byte)33); break;
      case 4:
        Sound.play(12, 1); GameScreen.setSoftkeys(31, (byte)66, 32, (byte)68);
        Globals.scoreB = 78; Animator.show((byte)2); break;
      case 7:
        Sound.play(7, 1); GameScreen.setSoftkeys(30, (byte)66, -1, (byte)-1);
        Globals.scoreB = 89; Animator.show((byte)2); break;
      case 8:
        GameScreen.setSoftkeys(30, (byte)66, -1, (byte)-1); Globals.scoreB = 59; Animator.show((byte)2); break;
      case 9:
        GameScreen.setSoftkeys(30, (byte)66, -1, (byte)-1); Globals.scoreB = 88; Animator.show((byte)2); break;
      case 10:
        Sound.play(12, 1); GameScreen.setSoftkeys(31, (byte)66, 32, (byte)68);
        Globals.scoreB = 64; Animator.show((byte)2); break;
      case 11:
        Sound.play(12, 1); GameScreen.setSoftkeys(31, (byte)66, 32, (byte)68);
        Globals.scoreB = 67; Animator.show((byte)2); break;
      case 12:
        Sound.play(12, 1); GameScreen.setSoftkeys(-1, (byte)-1, 34, (byte)68);
        Globals.scoreB = 54; Animator.show((byte)2); break;
      case 13:
        Sound.play(12, 1); GameScreen.setSoftkeys(31, (byte)66, 32, (byte)68);
        Globals.scoreB = 79; Animator.show((byte)2); break;
      case 14:
        Sound.play(12, 1); GameScreen.setSoftkeys(31, (byte)66, 32, (byte)68);
        Globals.scoreB = 77; Animator.show((byte)2); break;
      case 20:
        GameScreen.setSoftkeys(30, (byte)66, -1, (byte)-1); Globals.scoreB = 57; Animator.show((byte)2); break;
      case 21:
        GameScreen.setSoftkeys(-1, (byte)-1, 34, (byte)68); Globals.scoreB = 151; Animator.show((byte)2); break;
      case 24:
        GameScreen.setSoftkeys(31, (byte)66, 32, (byte)68); Globals.scoreB = 81; Animator.show((byte)2); break;
      case 25:
        GameScreen.setSoftkeys(31, (byte)66, 32, (byte)68); Globals.scoreB = 83; Animator.show((byte)2); break;
      case 26:
        GameScreen.setSoftkeys(31, (byte)66, 32, (byte)68); Globals.scoreB = 82; Animator.show((byte)2); break;
      case 28:
        Timers.start(Timers.create(2000, 80, false));
        GameScreen.setSoftkeys(-1, (byte)-1, -1, (byte)-1);
        Globals.scoreB = 73; Animator.show((byte)2); break;
      case 29:
        Timers.start(Timers.create(2000, 80, false));
        GameScreen.setSoftkeys(-1, (byte)-1, -1, (byte)-1);
        Globals.scoreB = 74; Animator.show((byte)2); break;
      case 34:
        Timers.start(Timers.create(2000, 80, false));
        GameScreen.setSoftkeys(-1, (byte)-1, -1, (byte)-1);
        Globals.scoreB = 75; Animator.show((byte)2); break;
      case 16:
        GameScreen.setSoftkeys(30, (byte)66, -1, (byte)-1); Globals.scoreB = 87; Animator.show((byte)2); break;
      // The two chains assign texts by dialog id. Ids 17 and 18 get theirs in the first chain and
      // match nothing in the second, so they keep it.
      case 6: case 17: case 18: case 19: case 23: case 30: case 31: case 36:
        GameScreen.setSoftkeys(-1, (byte)-1, 34, (byte)68);
        if (Globals.scoreA == 17) { Globals.scoreB = 133; }
        else if (Globals.scoreA == 18) { Globals.scoreB = 132; }
        if (Globals.scoreA == 36) { Globals.scoreB = 131; }
        else if (Globals.scoreA == 19) { Globals.scoreB = 134; }
        else if (Globals.scoreA == 30) { Globals.scoreB = 137; }
        else if (Globals.scoreA == 23) { Globals.scoreB = 135; }
        else if (Globals.scoreA == 31) { Globals.scoreB = 136; }
        else if (Globals.scoreA == 6) { Globals.scoreB = 130; }
        Animator.show((byte)2); break;
      case 32:
        GameScreen.setSoftkeys(30, (byte)66, -1, (byte)-1); Globals.scoreB = 135; Animator.show((byte)2); break;
      case 33:
        Sound.play(12, 1); GameScreen.setSoftkeys(31, (byte)66, 32, (byte)68);
        Globals.scoreB = 66; Animator.show((byte)2); break;
      case 35:
        Sound.play(12, 1); GameScreen.setSoftkeys(-1, (byte)-1, 34, (byte)68);
        Globals.scoreB = 84; Animator.show((byte)2); break;
      case 37:
        GameScreen.setSoftkeys(30, (byte)66, -1, (byte)-1); Globals.scoreB = 157; Animator.show((byte)2); break;
    }
  }

  public final void updateDialog() {
    // Event 80 comes from the 2000 timer started in initDialog. These dialogs open with no
    // softkeys and only get them once it fires.
    if (Events.fired(80)) switch (Globals.scoreA) {
      case 34:
        GameScreen.setSoftkeys(31, (byte)66, 32, (byte)68); break;
      case 29:
        GameScreen.setSoftkeys(31, (byte)66, 32, (byte)68); break;
      case 28:
        GameScreen.setSoftkeys(31, (byte)66, 32, (byte)68); break;
      case 27:
        GameScreen.setSoftkeys(31, (byte)66, 32, (byte)68); break;
      case 22:
        GameScreen.setSoftkeys(30, (byte)66, -1, (byte)-1); break;
    }
    // Either softkey closes the dialog by playing its layer in reverse; that is layer 2, or layer
    // 33 when layer 2 is not shown. Globals.lives then records the answer for exitDialog: 1 for
    // event 66 and 2 for event 68.
    if (Events.fired(66) || Events.fired(68)) {
      int slt;
      if ((slt = Animator.slotOf(2)) == -10) slt = Animator.slotOf(33);
      Animator.setReverse(slt, true); Animator.setFrozen(slt, false);
      if (Events.fired(66)) Globals.lives = 1; else Globals.lives = 2;
    }
    // Here slt is a layer id, not a slot. It picks layer 33 when layer 2 has no slot (-10).
    if (Events.fired(46) || Events.fired(47)) { int slt = Animator.slotOf(2) == -10 ? 33 : 2;
      GameScreen.getWidget(slt, 1).setVisible(((TextBox)GameScreen.getWidget(slt, 0)).scrolling);
      GameScreen.getWidget(slt, 2).setVisible(((TextBox)GameScreen.getWidget(slt, 0)).overflowing);
    }
  }

  /**
   * The dialog layer is closed and the pushed state restored before acting on the answer. When the
   * dialog was opened from the pause menu (stage 16) and the answer was not 2, the pause menu is
   * left too, and its own push is popped there.
   */
  public final void exitDialog() {
    Animator.closeTop(1); popState();
    if (Globals.stage == 16 && Globals.lives != 2) exitPauseMenu();

    switch (Globals.scoreA) {
      case 0:
        if (Globals.lives == 1) { CMIDlet.appState = 2; return; } break;
      case 1: case 3: case 9:
        Animator.setPaused(Animator.slotOf(19), false);
        if (Avatar.instance != null) { Avatar.instance.revert(); return; }
        break;
      case 2:
        Sound.play(5, 1); break;
      case 4:
        if (Globals.lives == 1) { switchScreen(Globals.saved && !Globals.storyMode ? (short)35 : (short)6, (short)31);
          Globals.saved = false; return; } break;
      case 10:
        // The slot's text row is hidden and an 8-character TextInput is placed over its bounds.
        // The row index is offsetX - offsetY because only a window of slots is shown.
        if (Globals.lives == 1) { Widget lu;
          (lu = GameScreen.getWidget(50, Globals.offsetX - Globals.offsetY)).setVisible(false); TextInput lj;
          (lj = new TextInput(lu.bounds, (byte)4, 8, 5, true, (byte)1)).setActive2(true);
          GameScreen.addOverlay(lj); Globals.ready = true;
          GameScreen.setSoftkeys(40, (byte)66, 26, (byte)68); GameScreen.useAltKeys = false; return;
        } break;
      case 11:
        if (Globals.lives == 1) { Globals.fullScreen = true; redrawPending = true;
          SaveData.clear(); SaveData.save(); return;
        } break;
      case 13:
        // When the answer is not 1, the story is reset and execution falls through into case 15,
        // which switches to state 9.
        if (Globals.lives == 1) { Globals.won = true;
          switchScreen(Game.resumeState(), (short)31); return;
        } Game.resetStory(); Globals.phase = 0;
      case 15:
        switchScreen((short)9, (short)31); return;
      case 14:
        if (Globals.lives == 1) { Game.enterStage(Globals.stage == 16 ? Globals.bonus : Globals.stage);
          SaveData.save(); Avatar.instance = null;
          switchScreen(Globals.saved ? (short)35 : (short)6, (short)31);
          return;
        } break;
      case 20:
        switchScreen((short)39, (short)31); return;
      case 22:
        if (Globals.storyMode) { Globals.saved = false;
          Game.points += Game.roundScore;
          switchScreen((short)28, (short)31);
          return;
        } switchScreen((short)35, (short)31); return;
      case 25: case 26:
        if (Globals.lives == 1) { switchScreen((short)33, (short)31); return; }
        switchScreen((short)35, (short)31); return;
      case 24:
        // Only the level increment depends on the answer. The switch to state 33 happens either
        // way.
        if (Globals.lives == 1) Game.challengeLevel++; switchScreen((short)33, (short)31); return;
      case 27:
        if (Globals.lives == 2) { switchScreen((short)32, (short)2); return; }
        if (Globals.victory) Game.timedLevel++; else Game.freeLevel++;
        switchScreen((short)32, (short)2); return;
      case 28:
        if (Globals.lives == 2) { switchScreen((short)35, (short)31); return; }
        switchScreen((short)32, (short)2); return;
      case 29: case 34:
        if (Globals.lives == 2) { switchScreen((short)35, (short)31); return; }
        switchScreen((short)32, (short)2); return;
      case 33:
        // Case 33 switches to state 6 on answer 1 and then falls through into case 35 as well.
        // Both paths restart layer 64 and the 2000 timer for event 60.
        if (Globals.lives == 1) { switchScreen((short)6, (short)31); }
      case 35:
        Animator.showLooped((byte)64, false, false);
        int timerId = Timers.create(2000, 60, false);
        Timers.start(timerId); break;
    }
  }

  public final void initNotice() {
    pushState();
    // A notice opened from state 33 plays no sound.
    if (Globals.stage != 33) Sound.play(12, 1);
    Animator.show((byte)57); GameScreen.setSoftkeys(-1, (byte)-1, -1, (byte)-1);
    Timers.start(Timers.create(1500, 74, false));
  }

  public final void updateNotice() {
    if (Events.fired(74)) { Animator.closeTop(1);
      popState();
      // After a save (returnToMenu), the notice leads to state 6 instead of back to the state in
      // Globals.stage.
      if (Globals.returnToMenu) { Globals.returnToMenu = false; switchScreen((short)6, (short)31); return; }
      returnToState(Globals.stage);
    }
  }

  /**
   * Layer 7's frame follows the phase: 0 gives frame 0, 1 gives 2, 2 gives 9, 3 gives 16 and 4
   * gives 23.
   */
  public final void initPhaseIntro() {
    if (Avatar.instance == null) { Avatar.instance = new Avatar((byte)1);
      Avatar.instance.reset();
    }
    GameScreen.setSoftkeys(-1, (byte)-1, -1, (byte)-1);
    Globals.phaseStep = 0; int frame = 0;
    switch (Globals.phase) {
      case 0:
        Avatar.instance.setView((byte)1);
        Sound.play(5, 1); frame = 0; break;
      case 1:
        Sound.play(6, 1); frame = 2; break;
      case 2:
        Sound.play(6, 1); frame = 9; break;
      case 3:
        Sound.play(6, 1); frame = 16; break;
      case 4:
        Sound.play(6, 1); frame = 23; break;
    }
    Animator.showFrame((byte)7, frame);
  }

  public final void updatePhaseIntro() {
    // Globals.done makes dialog 2 appear only once, at phase 0.
    if (!Globals.done && Globals.phase == 0) { Globals.done = true;
      showDialog((byte)2); return;
    }
    // Phase 0 goes to state 10, phase 1 to state 39, and later phases to state 20.
    if (Events.fired(59)) {
      if (Globals.phase == 0) {
        switchScreen((short)10, (short)31);
        Globals.freeze = false; return;
      } else if (Globals.phase == 1) {
        switchScreen((short)39, (short)31); return;
      }
      switchScreen((short)20, (short)31); return;
    }
  }

  public final void initCharacterView() { Globals.won = true;
    if (Avatar.instance == null) { Avatar.instance = new Avatar((byte)1); Avatar.instance.reset(); }
    Animator.show((byte)19); Animator.setPaused(Animator.slotOf(19), true);
    Animator.showOffset((byte)53, 0, 0, false);
  }

  public final void updateCharacterView() {
    if (Events.fired(59))
      { Animator.setPaused(Animator.slotOf(19), false);
      if (!Globals.dirty) { Globals.dirty = true;
        showDialog((byte)1);
      }
    } else if (Events.fired(69)) {
      Sound.play(8, 1); switchScreen((short)11, (short)31);
    } else if (Events.fired(71)) showDialog((byte)14);
    if (Avatar.instance.cursor == 0) {
      GameScreen.setSoftkeys(30, (byte)66, 33, (byte)71); return;
    } else if (Avatar.instance.cursor == 1) {
      GameScreen.setSoftkeys(30, (byte)66, 34, (byte)68); return;
    }
  }

  public final void initCharacterConfirm() {
    try {
      if (Avatar.instance == null) { try { Avatar.instance = new Avatar((byte)1); } catch (Throwable _t) {}
        try { Avatar.instance.reset(); } catch (Throwable _t) {} }
      try { Animator.show((byte)20); } catch (Throwable _t) {}
      GameScreen.setSoftkeys(30, (byte)66, 34, (byte)68);
      try { Animator.showOffset((byte)53, 0, 0, false); } catch (Throwable _t) {}
    } catch (Throwable _t) { }
  }

  public final void updateCharacterConfirm() {
    if (Events.fired(59)) { showDialog((byte)1); return; }
    else if (Events.fired(66)) { Sound.play(8, 1); Globals.phase = 1;
      switchScreen((short)9, (short)31); return;
    } else if (Events.fired(68)) { switchScreen((short)10, (short)31);
      Globals.freeze = true; return;
    }
  }

  // Shared by the four preview states 39-42, each showing the avatar from another side.
  private void initPreview() {
    if (Avatar.instance == null) { Avatar.instance = new Avatar((byte)1);
      Avatar.instance.reset();
    }
    Animator.showFrame((byte)9, Resources.frameCount(9) - 1);
    GameScreen.setSoftkeys(30, (byte)66, 33, (byte)68); int frame = 0;
    switch (activeStateId) {
      case 39: frame = 8; break;
      case 40: frame = 2; break;
      case 41: frame = 6; break;
      case 42: frame = 4; break;
    }
    Animator.showFrame((byte)19, frame);
    Animator.setPaused(Animator.slotOf(19), true); Animator.showOffset((byte)53, 0, 0, false);
  }

  private void updatePreview() {
    if (Events.fired(59)) {
      // The first time in phase 1, dialog 3 appears before the avatar animation resumes.
      if (Globals.phase == 1 && !Globals.soundOn) {
        Globals.soundOn = true; showDialog((byte)3);
      } else Animator.setPaused(Animator.slotOf(19), false);
    }
    if (Events.fired(66)) {
      Sound.play(8, 1); Globals.flashOn = false;
      switchScreen((short)13, (short)31); return;
    } else if (Events.fired(68)) { showDialog((byte)14); return;
    } else if (Events.fired(69)) {
      switch (activeStateId) {
        // State 40 is part of the cycle only when attribute 3 exceeds 3. Forward runs 39, 40, 41,
        // 42 and back to 39; backward reverses this, with the same skip.
        case 39: if (Avatar.instance.getAttribute(3) > 3) { switchScreen((short)40, (short)31);
          return; } switchScreen((short)41, (short)31); return;
        case 42: switchScreen((short)39, (short)31); return;
        case 41: switchScreen((short)42, (short)31); return;
        case 40: switchScreen((short)41, (short)31); return;
      }
    } else if (Events.fired(70)) {
      switch (activeStateId) {
        case 39: switchScreen((short)42, (short)31); return;
        case 41: if (Avatar.instance.getAttribute(3) > 3) { switchScreen((short)40, (short)31);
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

  public final void initOutfitCheck() { if (Avatar.instance == null) { Avatar.instance = new Avatar((byte)1);
      Avatar.instance.reset(); }
    Animator.show((byte)20); GameScreen.setSoftkeys(30, (byte)66, 34, (byte)68);
    Animator.showOffset((byte)53, 0, 0, false);
  }

  public final void updateOutfitCheck() {
    if (Events.fired(66)) {
      Sound.play(8, 1);
      // The first confirm switches to the detail view and the second moves on. Back leaves the
      // detail view before leaving the state.
      if (!Globals.flashOn) {
        Globals.flashOn = true;
        Avatar.instance.setView(AvatarData.detailView);
        GameScreen.setSoftkeys(30, (byte)66, 34, (byte)68);
      } else {
        Sound.play(8, 1);
        switchScreen((short)14, (short)31);
      }
    }
    if (Events.fired(68)) {
      if (Globals.flashOn) {
        Globals.flashOn = false;
        Avatar.instance.setView(AvatarData.normalView);
        GameScreen.setSoftkeys(30, (byte)66, 34, (byte)68);
        return;
      }
      switchScreen((short)39, (short)31);
    }
  }

  public final void initOutfitSummary() { if (Avatar.instance == null) { Avatar.instance = new Avatar((byte)1);
      Avatar.instance.reset(); }
    showScoreLayer(true); GameScreen.setSoftkeys(30, (byte)66, 34, (byte)68);
    Animator.showOffset((byte)53, 0, 0, false);
  }

  public final void updateOutfitSummary() {
    if (Events.fired(66)) switchScreen((short)15, (short)2);
    if (Events.fired(68)) { Globals.flashOn = true; switchScreen((short)13, (short)31); }
  }

  public final void initScore() { GameScreen.setSoftkeys(30, (byte)66, 33, (byte)68);
    Game.evaluate(Avatar.instance, Globals.phase);
    if (Game.score < 10) Sound.play(4, 1); else Sound.play(3, 1);
    switch (Globals.phase) {
      case 1: Animator.show((byte)36); break;
      case 2: Animator.show((byte)35); break;
      case 3: Animator.show((byte)38); break;
      case 4: Animator.show((byte)37); break;
    }
    Animator.showOffset((byte)53, 0, 0, false);
  }

  public final void updateScore() {
    if (Events.fired(66)) switchScreen((short)18, (short)2);
    if (Events.fired(68)) showDialog((byte)14);
  }

  public final void initScoreDetails() { if (Avatar.instance == null) { Avatar.instance = new Avatar((byte)1);
      Avatar.instance.reset(); }
    showScoreLayer(false); Animator.show((byte)42); Animator.show((byte)43);
    Animator.setFrozen(Animator.slotOf(43), true); GameScreen.setSoftkeys(30, (byte)59, 33, (byte)68);
    Animator.showOffset((byte)53, 0, 0, false);
  }

  public final void updateScoreDetails() {
    if (Events.fired(59)) {
      Animator.setFrozen(Animator.slotOf(42), false); Animator.setFrozen(Animator.slotOf(43), false);
      GameScreen.setSoftkeys(30, (byte)66, 33, (byte)68);
    }
    if (Events.fired(66)) switchScreen((short)19, (short)2);
    if (Events.fired(68)) showDialog((byte)14);
    if (Events.fired(46) || Events.fired(47)) {
      if (Animator.slotOf(42) >= 0 && Animator.frames[Animator.slotOf(42)] == Animator.frameCounts[Animator.slotOf(42)] - 1) {
        GameScreen.getWidget(42, 1).setVisible(((TextBox)GameScreen.getWidget(42, 0)).scrolling);
        GameScreen.getWidget(42, 2).setVisible(((TextBox)GameScreen.getWidget(42, 0)).overflowing);
        return;
      }
      if (Animator.slotOf(43) >= 0 && Animator.frames[Animator.slotOf(43)] == Animator.frameCounts[Animator.slotOf(43)] - 1) {
        GameScreen.getWidget(43, 1).setVisible(((TextBox)GameScreen.getWidget(43, 0)).scrolling);
        GameScreen.getWidget(43, 2).setVisible(((TextBox)GameScreen.getWidget(43, 0)).overflowing);
      }
    }
  }

  public final void initReward() { if (Avatar.instance == null) { Avatar.instance = new Avatar((byte)1);
      Avatar.instance.reset(); }
    // Game.tallyTimer fires event 43, and updateReward starts it again after each tally step.
    Globals.tileX = -1; Game.tallyTimer = Timers.create(60, 43, true); Timers.start(Game.tallyTimer);
    // In the tutorial, debugMode is set at once so no tally runs. Otherwise phaseScores[phase - 1]
    // is written, so phase must be 1 to 4 here.
    if (Globals.tutorial) { Globals.debugMode = true; Globals.tutorial = false;
      GameScreen.setSoftkeys(30, (byte)66, -1, (byte)-1); }
    else { Game.phaseScores[Globals.phase - 1] = Game.score; GameScreen.setSoftkeys(-1, (byte)-1, -1, (byte)-1);
      Globals.debugMode = false; }
    Globals.tallyStep = 0;
    showScoreLayer(false); Animator.show((byte)39); Animator.show((byte)40);
    if (Globals.phase == 4) Animator.show((byte)41);
  }

  public final void updateReward() {
    if (!Globals.debugMode && Events.fired(43)) {
      Globals.tileX++;
      // The tally runs in three steps, one unit per event 43. Step 0 counts the shown points up by
      // score. Step 1 sets layer 40's sprites, alternating two frames, until tallyTarget. Step 2
      // counts money up by score * 250 / 100; for example, score 7 gives 17.
      switch (Globals.tallyStep) {
        case 0:
          ((TextBox)GameScreen.getWidget(39, 0)).setText(new StringBuffer().append("").append(Game.points + Globals.tileX).toString().getBytes());
          // tileX starts each step at -1, so the first tick shows +0.
          if (Globals.tileX == Game.score) { Globals.tileX = -1; Globals.tallyStep = 1; }
          break;
        case 1:
          if (Globals.tileX != Globals.tallyTarget) {
            int frame = Globals.tileX % 2 == 0 ? 196622 : 393230;
            ((Sprite)GameScreen.getWidget(40, Globals.tileX)).setFrame(frame);
            break;
          }
          Globals.tileX = -1; Globals.tallyStep = 2;
          break;
        case 2:
          ((TextBox)GameScreen.getWidget(39, 1)).setText(new StringBuffer().append("").append(Game.money + Globals.tileX).toString().getBytes());
          // Exact equality ends the step. Progress is added once and debugMode then stops further
          // ticks.
          if (Globals.tileX == Game.score * 250 / 100) {
            Game.addProgress(Game.score);
            Globals.debugMode = true;
            GameScreen.setSoftkeys(30, (byte)66, -1, (byte)-1);
          }
          break;
      }
      Timers.start(Game.tallyTimer);
    }
    // Phase 1 goes to state 9, 2 to state 17, and 3 to state 9, each with the phase raised by one.
    // Phase 4 ends the story and enters timed mode in state 32.
    if (Events.fired(66)) {
      Sound.stop();
      if (Globals.phase == 1) { Globals.phase = 2; switchScreen((short)9, (short)31); return; }
      if (Globals.phase == 2) { Globals.phase = 3; switchScreen((short)17, (short)31); return; }
      if (Globals.phase == 3) { Globals.phase = 4; switchScreen((short)9, (short)31); return; }
      if (Globals.phase == 4) { Globals.won = false; Globals.victory = true; switchScreen((short)32, (short)31); }
    }
  }

  /**
   * Ten slots exist. offsetX is the selected slot and offsetY the first visible row. offsetY is
   * clamped so that the visible rows fit within the ten slots; for example, with 4 rows and
   * offsetX 8, offsetY becomes 6.
   */
  public final void initSlotSelect() {
    Sound.play(2, -1);
    Globals.selected = true;
    if (Avatar.instance == null) Avatar.instance = new Avatar((byte)1);
    Animator.show((byte)50);
    Globals.offsetY = Globals.offsetX;
    if (Globals.offsetY + GameScreen.widgetCounts[Animator.slotOf(50)] > 10)
      Globals.offsetY = 10 - GameScreen.widgetCounts[Animator.slotOf(50)];
    refreshSlotNames();
    // Slots 0 to 3 hold presets and can be used while empty (first byte -1). Slots 4 to 9 can only
    // be chosen once filled, so the confirm key is hidden for them.
    if (SaveData.entries[Globals.offsetX][0] == -1 && Globals.offsetX >= 4)
      GameScreen.setSoftkeys(-1, (byte)-1, 33, (byte)68);
    else GameScreen.setSoftkeys(41, (byte)66, 33, (byte)68);
    Globals.lastChoice = -1;
  }

  public final void updateSlotSelect() {
    if (Events.fired(12)) {
      // Moving up from slot 0 wraps to slot 9 with the window at the end. With 4 rows, offsetY
      // becomes 6.
      if (--Globals.offsetX < 0) { Globals.offsetX = 9;
        Globals.offsetY = Globals.offsetX - GameScreen.widgetCounts[Animator.slotOf(50)] + 1;
      } else if (Globals.offsetX < Globals.offsetY) Globals.offsetY--;
      if (SaveData.entries[Globals.offsetX][0] == -1 && Globals.offsetX >= 4)
        GameScreen.setSoftkeys(-1, (byte)-1, 33, (byte)68);
      else GameScreen.setSoftkeys(41, (byte)66, 33, (byte)68);
      refreshSlotNames();
      return;
    }
    if (Events.fired(13)) {
      if (++Globals.offsetX == 10) { Globals.offsetX = 0; Globals.offsetY = 0;
      } else if (Globals.offsetX == Globals.offsetY + GameScreen.widgetCounts[Animator.slotOf(50)]) Globals.offsetY++;
      if (SaveData.entries[Globals.offsetX][0] == -1 && Globals.offsetX >= 4)
        GameScreen.setSoftkeys(-1, (byte)-1, 33, (byte)68);
      else GameScreen.setSoftkeys(41, (byte)66, 33, (byte)68);
      refreshSlotNames();
      return;
    }
    if (Events.fired(68)) { switchScreen((short)6, (short)31); return; }
    if (Events.fired(66) && (SaveData.entries[Globals.offsetX][0] != -1 || Globals.offsetX < 4))
      switchScreen((short)27, (short)2);
  }

  public final void initSlotView() {
    int slt;
    // A preset slot shows layer 29 + offsetX. For saved slots, loadOutfit's result 1 to 4 chooses
    // among layers 29 to 32.
    if (Globals.offsetX < 4 && SaveData.entries[Globals.offsetX][0] == -1) {
      slt = Globals.offsetX + 1; Game.loadPreset(Globals.offsetX, Avatar.instance);
    } else slt = Game.loadOutfit(Globals.offsetX, Avatar.instance);

    switch (slt) {
      case 1: Animator.showFrameOnce((byte)29, Resources.frameCount(29) - 1, false); break;
      case 2: Animator.showFrameOnce((byte)30, Resources.frameCount(30) - 1, false); break;
      case 3: Animator.showFrameOnce((byte)31, Resources.frameCount(31) - 1, false); break;
      case 4: Animator.showFrameOnce((byte)32, Resources.frameCount(32) - 1, false); break;
    } Animator.show((byte)61);
    if (Globals.lastChoice < 0)
      GameScreen.setSoftkeys(42, (byte)66, 34, (byte)68);
    else Animator.setPaused(Animator.slotOf(61), true);
  }

  public final void updateSlotView() {
    // Moving through slots skips empty slots from 4 upward. The loop always ends because slots 0
    // to 3 qualify.
    if (Events.fired(72)) { do { if (++Globals.offsetX == 10) Globals.offsetX = 0;
      } while (SaveData.entries[Globals.offsetX][0] == -1 && Globals.offsetX >= 4);
      // State 27 is queued for loading again after the switch, so re-entering it reloads its data
      // for the newly selected slot.
      switchScreen((short)27, (short)2); Resources.addState((short)27); return;
    } else if (Events.fired(68)) {
      if (Globals.lastChoice >= 0) { Timers.remove(Globals.lastChoice); Globals.lastChoice = -1; }
      switchScreen((short)12, (short)2); return;
    } else if (Events.fired(66)) {
      // lastChoice of -1 means no auto-advance timer is running. Key 66 starts a repeating 3000
      // timer for event 72 and freezes layer 61; pressing it again cancels the timer.
      if (Globals.lastChoice < 0) {
        Globals.lastChoice = Timers.create(3000, 72, true);
        Timers.start(Globals.lastChoice); Animator.setPaused(Animator.slotOf(61), true);
        GameScreen.setSoftkeys(44, (byte)66, 34, (byte)68); return;
      } Animator.setPaused(Animator.slotOf(61), false);
      Timers.remove(Globals.lastChoice); Globals.lastChoice = -1;
      GameScreen.setSoftkeys(42, (byte)66, 34, (byte)68); return;
    } else if (Events.fired(14) && Globals.lastChoice < 0) {
      do { if (--Globals.offsetX < 0) Globals.offsetX = 9;
      } while (SaveData.entries[Globals.offsetX][0] == -1 && Globals.offsetX >= 4);
      switchScreen((short)27, (short)2); Resources.addState((short)27); return;
    } else if (Events.fired(15) && Globals.lastChoice < 0) { do { if (++Globals.offsetX == 10) Globals.offsetX = 0;
      } while (SaveData.entries[Globals.offsetX][0] == -1 && Globals.offsetX >= 4);
      switchScreen((short)27, (short)2); Resources.addState((short)27); return;
    }
  }

  public final void initShop() { if (Avatar.instance == null) { Avatar.instance = new Avatar((byte)1);
      Avatar.instance.reset(); }
    Sound.play(2, -1); Game.shopIndex = 0; Globals.muted = false;
    Game.enterStage(Globals.phase - 1); Animator.showFrameLooped((byte)46, 0, false, false);
    Animator.setFrozen(Animator.slotOf(46), true);
    GameScreen.setSoftkeys(39, (byte)66, 35, (byte)68); Animator.showOffset((byte)53, 0, 0, false);
  }

  public final void updateShop() {
    if (Animator.frames[Animator.slotOf(44)] == 9) {
      if (Events.fired(15) || Events.fired(14)) {
        Sprite ls = (Sprite)GameScreen.getWidget(44, 0);
        TextBox la = (TextBox)GameScreen.getWidget(44, 1);
        GameScreen.setSpriteImage(ls, Game.nextItem(!Events.fired(14)), true);
        la.setText(new StringBuffer().append("").append(Game.getPrice()).toString().getBytes());
        Animator.setFrame(46, Events.fired(14) ? 1 : 3);
      }
      if (Events.fired(66)) {
        // A purchase that would leave money below zero is refused with notice 76. Globals.muted
        // records a purchase, so that back asks with dialog 20.
        if (Game.money - Game.getPrice() < 0) { showNotice(76); return; }
        Globals.muted = true;
        Animator.setFrame(46, 5);
        GameScreen.setLocked(true);
      }
      if (Events.fired(68)) {
        Sound.stop();
        if (Globals.muted) { showDialog((byte)20); return; }
        switchScreen((short)39, (short)2);
      }
    }
  }

  public final void initRivals() { Sound.play(5, 1);
    if (Avatar.instance == null) { Avatar.instance = new Avatar((byte)1);
      Avatar.instance.reset();
    } Game.enterStage(activeStateId); SaveData.save();
    units = new Avatar[3];
    int[] picks = new int[3];
    // Rival types are 0 to 2. units[1] copies the player's attribute 0, and units[0] randomly
    // takes one of the other two. units[2] gets the remaining one because 0 + 1 + 2 = 3. For
    // example, with the player at 0 and units[0] at 1, units[2] is 3 - 1 - 0 = 2.
    units[0] = new Avatar((byte)(((Rng.next() & 255) % 2 + (Avatar.instance.getAttribute(0) + 1)) % 3));
    units[1] = new Avatar((byte)Avatar.instance.getAttribute(0));
    units[2] = new Avatar((byte)(3 - units[0].getAttribute(0) - units[1].getAttribute(0)));
    for (int unit = 0; unit < 3; unit++) { units[unit].setPose(AvatarData.rivalPose);
      units[unit].setEditable(false); boolean unique = false;
      // Draw a random outfit that no earlier rival already uses.
      while (!unique) {
        // Picks index the rows of table 2 followed by the rows of table 3. The tables need at
        // least three rows between them, or the uniqueness loop never ends.
        picks[unit] = (Rng.next() & 255) % (Tables.offsetTable[2].length + Tables.offsetTable[3].length);
        unique = true;
        for (int other = 0; other < unit; other++)
          if (picks[unit] == picks[other]) { unique = false; break; }
      }
      // For example, with 5 rows in table 2, pick 7 maps to row 2 of table 3.
      int table = picks[unit] >= Tables.offsetTable[2].length ? 3 : 2;
      int row = table == 2 ? picks[unit] : picks[unit] - Tables.offsetTable[2].length;
      for (int attribute = 3; attribute <= 6; attribute++) {
        byte value;
        // The four columns map to attributes 3 to 6. A value of -2 leaves the rival's attribute as
        // it is.
        if ((value = Tables.offsetTable[table][row][attribute - 3]) != -2) { units[unit].setAttribute(attribute, value); }
      }
    }
    Animator.show((byte)55); GameScreen.setSoftkeys(30, (byte)66, 33, (byte)68);
  }

  public final void updateRivals() {
    if (Events.fired(66)) { switchScreen((short)29, (short)31); units = null; return;
    } else if (Events.fired(68)) { showDialog((byte)14); units = null; return; }
  }

  public final void initNameEntry() {
    try {
      Animator.show((byte)54);
      // camY of -1 means no slot is being named, so the confirm key is hidden.
      if (Globals.camY != -1) GameScreen.setSoftkeys(40, (byte)66, -1, (byte)-1);
      else if (Globals.storyMode) GameScreen.setSoftkeys(-1, (byte)-1, 33, (byte)68); else GameScreen.setSoftkeys(-1, (byte)-1, 34, (byte)68);
      GameScreen.idleTicks = 0;
    } catch (Throwable _t) { Throwable th = _t; _t.printStackTrace(); }
  }

  public final void updateNameEntry() {
    if (Globals.ready == false) {
      if (Events.fired(68)) {
        if (Globals.storyMode) { Game.resetStory(); SaveData.save();
          switchScreen((short)6, (short)31);
        } else switchScreen((short)35, (short)31);
      }
    } else if (Events.fired(66)) { byte[] trimmed;
      byte[] typed;
      // A name that is empty after trimming shows notice 62 and keeps the input open.
      if ((trimmed = TextBox.trimSpaces((typed = ((TextInput)GameScreen.overlays[0]).getText()))).length == 0) {
        showNotice(62); return;
      }
      System.arraycopy(trimmed, 0, SaveData.slots[Globals.camY], 0, trimmed.length);
      SaveData.save(); Globals.ready = false; GameScreen.useAltKeys = true;
      ((TextInput)GameScreen.overlays[0]).setActive2(false); GameScreen.clearOverlays();
      TextBox la;
      (la = (TextBox)GameScreen.getWidget(54, 0)).setText(Game.ellipsize(trimmed, la.style, ((Widget)la).bounds.getWidth(), '.'));
      GameScreen.getWidget(54, 0).setVisible(true); GameScreen.setSoftkeys(-1, (byte)66, 33, (byte)68);
    }
  }

  /**
   * This reloads the data of the state left before, then updateReload closes the top layer and
   * finishes through onLoaded.
   */
  public final void initReload() { Resources.addState(previousStateId); Resources.startLoading(); }

  public final void updateReload() {
    if (!Resources.isLoading()) {
      Animator.closeTop(1);
      onLoaded();
    }
  }

  /**
   * When won and bonus is not 19, three layers are opened (34, 39, 40). exitPauseMenu closes three
   * in that case and one otherwise, and the two conditions must stay the same.
   */
  public final void initPauseMenu() { Animator.setPaused(Animator.slotOf(61), true); pushState();
    if (Globals.won && Globals.bonus != 19) {
      Animator.showFrame((byte)34, 1); Animator.show((byte)39); Animator.show((byte)40);
    } else Animator.showFrame((byte)34, Globals.bonus == 19 ? 1 : 0);
    GameScreen.setSoftkeys(37, (byte)66, -1, (byte)-1);
  }

  public final void updatePauseMenu() {
    if (Globals.volumeOpen) { updateVolumeSelect(); return; }
    if (!Events.fired(13) && !Events.fired(12)) {
      if (Events.fired(66)) {
        int entry;
        // The highlighted entry is the one with style 6. If none has it, entry ends at the count
        // and no case matches.
        for (entry = 0; entry < GameScreen.widgetCounts[Animator.slotOf(34)] && ((TextBox)GameScreen.getWidget(34, entry)).style != 6; entry++) { }
        switch (entry) {
          case 0: returnToState(Globals.bonus); return;
          case 3: if (Globals.bonus == 29 && Globals.storyMode) { Game.resetStory(); SaveData.save();
            switchScreen((short)6, (short)31);
          } else if (Globals.bonus == 29 || Globals.bonus == 34)
            switchScreen((short)35, (short)31);
          else if (Globals.bonus == 12) switchScreen((short)6, (short)31);
          else if (Globals.bonus == 27) showDialog((byte)33);
          else if (!Globals.won && (!Globals.storyMode || Globals.saved)) showDialog((byte)4);
          else showDialog((byte)14); return;
          case 1: if (Globals.storyMode) { if (Globals.bonus == 17) showDialog((byte)36);
            else if (!Globals.saved) showDialog((byte)17);
            else showDialog((byte)23);
          } else { if (Globals.bonus == 7) showDialog((byte)18);
            else if (Globals.freeMode) showDialog((byte)19);
            else if (Globals.saved) showDialog(Globals.hurt ? (byte)30 : Globals.victory ? (byte)23 : (byte)31);
            else if (Globals.selected) showDialog((byte)6);
          } break;
          case 2: for (int i = 0; i < MenuData.layoutData[3].length; i++)
            ((TextBox)GameScreen.getWidget(34, i)).setVisible(false); enterModeB(); return;
        }
      }
      return;
    }
    // Move the highlight (style 6) to the next or previous entry.
    int entry;
    // The old highlight is reset to style 4 before the new entry gets style 6, so only one entry
    // is highlighted. The move wraps at both ends.
    for (entry = 0; entry < GameScreen.widgetCounts[Animator.slotOf(34)]; entry++) {
      TextBox la;
      if ((la = (TextBox)GameScreen.getWidget(34, entry)).style == 6) {
        la.style = 4;
        la.setText(la.text);
        break;
      }
    }
    if (Events.fired(13)) {
      entry++;
      if (entry >= GameScreen.widgetCounts[Animator.slotOf(34)]) entry = 0;
    } else if (--entry < 0) entry = GameScreen.widgetCounts[Animator.slotOf(34)] - 1;
    TextBox la;
    (la = (TextBox)GameScreen.getWidget(34, entry)).style = 6;
    la.setText(la.text);
  }

  public final void exitPauseMenu() {
    if (Globals.won && Globals.bonus != 19) Animator.closeTop(3);
    else Animator.closeTop(1);
    // Leaving to state 6 unwinds every pushed level. Otherwise one level is popped, and layer 61
    // resumes unless the auto-advance timer holds it.
    if (currentStateId == 6) {
      while (stackDepth > 0) popState();
    } else {
      popState();
      if (Globals.lastChoice < 0) Animator.setPaused(Animator.slotOf(61), false);
    }
  }

  private void enterModeB() {
    Globals.volumeOpen = true;
    // State 24 pushes state before showing layer 48, and its back path pops it. State 26 uses
    // layer 48 without a push. Other states use layer 51.
    if (activeStateId == 24) {
      pushState();
      Animator.showFrame((byte)48, Sound.volumeIndex);
      Animator.setFrozen(Animator.slotOf(48), true);
      GameScreen.setSoftkeys(-1, (byte)-1, 34, (byte)68);
    } else if (activeStateId == 26) {
      Animator.showFrame((byte)48, Sound.volumeIndex);
      Animator.setFrozen(Animator.slotOf(48), true);
      GameScreen.setSoftkeys(37, (byte)66, -1, (byte)-1);
    } else {
      Animator.showFrame((byte)51, Sound.volumeIndex);
      Animator.setFrozen(Animator.slotOf(51), true);
      GameScreen.setSoftkeys(-1, (byte)-1, 34, (byte)68);
    }
    Globals.volumeCursor = Sound.volumeIndex;
  }

  private void updateVolumeSelect() {
    if (!Events.fired(14) && !Events.fired(15)) {
      if (Events.fired(66)) {
        Sound.volumeIndex = Globals.volumeCursor;
        Sound.setVolume(Sound.volumeLevels[Sound.volumeIndex]);
        Sound.play(11, 1);
        SaveData.volume = Sound.volumeIndex;
        SaveData.save();
        // In state 26, confirming closes the selector and moves on to state 3. Elsewhere the
        // selector stays open.
        if (activeStateId == 26) {
          Globals.volumeOpen = false;
          switchScreen((short)3, (short)2);
          return;
        }
        GameScreen.setSoftkeys(-1, (byte)-1, 34, (byte)68);
        return;
      }
      if (Events.fired(68)) {
        Animator.closeTop(1);
        Globals.volumeOpen = false;
        // In the pause menu (state 16), the entries hidden by case 2 of updatePauseMenu are shown
        // again.
        if (activeStateId == 16) {
          for (int i = 0; i < MenuData.layoutData[3].length; i++)
            ((TextBox)GameScreen.getWidget(34, i)).setVisible(true);
          GameScreen.setSoftkeys(37, (byte)66, -1, (byte)-1);
          return;
        }
        if (activeStateId == 24) {
          GameScreen.setSoftkeys(37, (byte)66, -1, (byte)-1);
          popState();
          Sound.play(1, -1);
        }
      }
      return;
    }
    // The cursor is limited to 0 to 3. A step past either end is ignored.
    if (Globals.volumeCursor == (Events.fired(14) ? 0 : 3)) return;
    Globals.volumeCursor += Events.fired(14) ? -1 : 1;
    if (activeStateId != 26) {
      // The confirm label appears only when the cursor differs from the applied volume.
      int leftLabel = Globals.volumeCursor == Sound.volumeIndex ? -1 : 43;
      if (Globals.volumeCursor != Sound.volumeIndex) GameScreen.setSoftkeys(leftLabel, (byte)66, 34, (byte)68);
      else GameScreen.setSoftkeys(-1, (byte)-1, 34, (byte)68);
    }
    // Layer 48 is updated when shown, otherwise layer 51.
    if (Animator.slotOf(48) >= 0) { Animator.setFrame(48, Globals.volumeCursor); return; }
    Animator.setFrame(51, Globals.volumeCursor);
  }

  /**
   * Free wardrobe mode unlocks every item of the avatar.
   */
  public final void initFreeWardrobe() { if (Avatar.instance == null) { Avatar.instance = new Avatar((byte)1); }
    for (int i = 0; i < Avatar.instance.unlocked.length; i++)
      for (int j = 0; j < Avatar.instance.unlocked[i].length; j++)
        Avatar.instance.unlocked[i][j] = true;
    GameScreen.setSoftkeys(30, (byte)66, 33, (byte)68);
    Animator.show((byte)19); Animator.setPaused(Animator.slotOf(19), true);
  }

  public final void updateFreeWardrobe() {
    if (Events.fired(59)) {
      if (!Globals.wardrobeHintShown) { Globals.wardrobeHintShown = true; showDialog((byte)9); }
      Animator.setPaused(Animator.slotOf(19), false);
      return;
    }
    if (Events.fired(69)) {
      Sound.play(8, 1); switchScreen((short)43, (short)2);
      Avatar.instance.commit();
      return;
    }
    if (Events.fired(68)) { showDialog((byte)4); return; }
    if (Events.fired(66)) Sound.play(8, 1);
  }

  public final void initFreeOutfitCheck() {
    Animator.show((byte)20); GameScreen.setSoftkeys(30, (byte)66, 34, (byte)68);
  }

  public final void updateFreeOutfitCheck() {
    if (Events.fired(66)) {
      Sound.play(8, 1);
      if (!Globals.flashOn) {
        Globals.flashOn = true;
        Avatar.instance.setView(AvatarData.detailView);
        GameScreen.setSoftkeys(30, (byte)66, 34, (byte)68);
      } else {
        switchScreen((short)23, (short)31);
        Globals.difficulty = 1;
        Avatar.instance.commit();
      }
    }
    if (Events.fired(68)) {
      if (Globals.flashOn) {
        Globals.flashOn = false;
        Avatar.instance.setView(AvatarData.normalView);
        GameScreen.setSoftkeys(30, (byte)66, 34, (byte)68);
        return;
      }
      switchScreen((short)43, (short)31);
    }
  }

  // Shared by the four review states 43-46 of the free wardrobe.
  private void initReview() {
    GameScreen.setSoftkeys(30, (byte)66, 34, (byte)68);
    Animator.showFrame((byte)9, Resources.frameCount(9) - 1);
    int frame = 0;
    switch (activeStateId) {
      case 43: frame = 8; break;
      case 44: frame = 2; break;
      case 45: frame = 6; break;
      case 46: frame = 4; break;
    }
    Animator.showFrame((byte)19, frame);
    Animator.setPaused(Animator.slotOf(19), true);
  }

  private void updateReview() {
    if (Events.fired(59)) Animator.setPaused(Animator.slotOf(19), false);
    if (Events.fired(66)) {
      Sound.play(8, 1); switchScreen((short)22, (short)31);
      Globals.flashOn = false; Avatar.instance.commit();
    }
    if (Events.fired(68)) switchScreen((short)21, (short)2);
    if (Events.fired(69)) {
      switch (activeStateId) {
        // State 44 is part of the cycle only when attribute 3 exceeds 3. Forward runs 43, 44, 45,
        // 46 and back to 43; backward reverses this, with the same skip.
        case 43: if (Avatar.instance.getAttribute(3) <= 3) { switchScreen((short)45, (short)31);
          return; } switchScreen((short)44, (short)31); return;
        case 44: switchScreen((short)45, (short)31); return;
        case 45: switchScreen((short)46, (short)31); return;
        case 46: switchScreen((short)43, (short)31); break;
      }
      return;
    }
    if (Events.fired(70)) {
      switch (activeStateId) {
        case 43: switchScreen((short)46, (short)31); return;
        case 44: break;
        case 45: if (Avatar.instance.getAttribute(3) <= 3) break;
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

  public final void initCategorySelect() { Animator.showOffset((byte)49, 0, 0, false);
    GameScreen.setSoftkeys(37, (byte)66, 34, (byte)68);
  }

  public final void updateCategorySelect() {
    if (Events.fired(14)) {
      // Difficulty cycles through 1 to 4 in both directions and selects category states 47 to 50.
      if (--Globals.difficulty == 0) Globals.difficulty = 4;
      Animator.setFrozen(Animator.slotOf(49), false);
    }
    if (Events.fired(15)) {
      if (++Globals.difficulty == 5) Globals.difficulty = 1;
      Animator.setFrozen(Animator.slotOf(49), false);
    }
    if (Events.fired(66)) {
      Sound.play(8, 1);
      switch (Globals.difficulty) {
        case 1: switchScreen((short)47, (short)31); break;
        case 2: switchScreen((short)48, (short)31); break;
        case 3: switchScreen((short)49, (short)31); break;
        case 4: switchScreen((short)50, (short)31); break;
      }
    }
    if (Events.fired(68)) { Globals.flashOn = true; switchScreen((short)22, (short)31); }
  }

  private static void initCategoryConfirm() {
    GameScreen.setSoftkeys(40, (byte)66, 34, (byte)68);
  }

  private void updateCategoryConfirm() {
    if (Events.fired(66)) switchScreen((short)25, (short)31);
    if (Events.fired(68)) switchScreen((short)23, (short)31);
  }

  public final void initCategoryOne() { initCategoryConfirm(); }
  public final void updateCategoryOne() { updateCategoryConfirm(); }
  public final void initCategoryTwo() { initCategoryConfirm(); }
  public final void updateCategoryTwo() { updateCategoryConfirm(); }
  public final void initCategoryThree() { initCategoryConfirm(); }
  public final void updateCategoryThree() { updateCategoryConfirm(); }
  public final void initCategoryFour() { initCategoryConfirm(); }
  public final void updateCategoryFour() { updateCategoryConfirm(); }

  public final void initOptionsMenu() { Globals.menuId = 1; Globals.menuCursor = Globals.menuCursors[1];
    Animator.showFrame((byte)0, 3); GameScreen.setSoftkeys(37, (byte)66, 34, (byte)68); Sound.play(1, -1);
  }

  public final void updateOptionsMenu() {
    // fullScreen is set when dialog 11 is confirmed. It makes this screen show dialog 12 once on
    // the next update.
    if (Globals.fullScreen) { Globals.fullScreen = false;
      redrawPending = false; showDialog((byte)12); return;
    } if (Globals.volumeOpen) { updateVolumeSelect(); return; } scrollMenu();
    if (Events.fired(66)) { Globals.menuCursors[1] = Globals.menuCursor;
      switch (Globals.menuCursor) {
        case 0: enterModeB(); break;
        case 1: showDialog((byte)11); return;
      } return;
    } else if (Events.fired(68)) switchScreen((short)4, (short)2);
  }

  public final void initSaveSlots() { Globals.offsetX = 0; Globals.offsetY = 0;
    Animator.show((byte)50); refreshSlotNames(); GameScreen.idleTicks = 0;
    GameScreen.setSoftkeys(40, (byte)66, 33, (byte)68);
  }

  /**
   * This shows entries offsetY to offsetY + rows - 1, so offsetY + rows must not exceed 10. Names
   * are 8 bytes long, with trailing spaces trimmed for display.
   */
  private static void refreshSlotNames() {
    int slot = Animator.slotOf(50);
    byte[] bs = new byte[8];
    for (int row = 0; row < GameScreen.widgetCounts[slot]; row++) {
      TextBox la = (TextBox)GameScreen.getWidget(50, row);
      int entry = row + Globals.offsetY;
      System.arraycopy(SaveData.entries[entry], 0, bs, 0, 8);
      if (entry == Globals.offsetX) {
        Sprite ls;
        (ls = Animator.findSprite(slot, 262169)).alignTo(((Widget)la).bounds, false);
        Sprite ls1;
        (ls1 = Animator.findSprite(slot, 327705)).alignTo(((Widget)la).bounds, false);
      }
      // Empty slots show a preset name (first four) or a numbered placeholder.
      if (SaveData.entries[entry][0] == -1) {
        if (entry < 4) {
          la.setResource(22 + entry);
        } else {
          // "#" is replaced by the slot's 1-based number among slots 4 to 9. For example, entry 4
          // shows "1" and entry 9 shows "6".
          la.setText(TextBox.replace(Resources.getText(49), "#".getBytes(),
              new StringBuffer().append("").append(entry - 4 + 1).toString().getBytes()));
        }
      } else {
        la.setText(TextBox.trimSpaces(bs));
      }
    }
  }

  public final void updateSaveSlots() {
    if (Globals.ready) {
      if (Events.fired(66)) { byte[] trimmed;
        byte[] typed;
        if ((trimmed = TextBox.trimSpaces((typed = ((TextInput)GameScreen.overlays[0]).getText()))).length == 0) {
          showNotice(62); return;
        }
        byte[] padded = new byte[8];
        System.arraycopy(trimmed, 0, padded, 0, trimmed.length);
        // Stored names are always 8 bytes, padded with spaces. The comparison below relies on
        // this.
        for (int i = trimmed.length; i < padded.length; i++)
          padded[i] = (byte)' ';
        // Reject a name that another slot or a preset already uses.
        for (int i = 0; i < SaveData.entries.length; i++) {
          if (i == Globals.offsetX) continue;
          boolean taken = true;
          // An empty preset slot still reserves its preset name (text 22 + i), compared without
          // regard to case. Filled slots are compared on all 8 padded bytes.
          if (i < 4 && SaveData.entries[i][0] == -1) {
            taken = false; String name;
            if ((name = new String(trimmed)).toUpperCase().equals(Resources.getString(22 + i).toUpperCase()))
              taken = true;
          } else for (int j = 0; j < 8; j++) { if (padded[j] != SaveData.entries[i][j]) { taken = false; break; }
          }
          if (taken) { showNotice(63); return; }
        }
        Game.saveOutfit(Globals.offsetX, typed, Globals.difficulty, Avatar.instance);
        SaveData.save(); Globals.ready = false; GameScreen.useAltKeys = true;
        ((TextInput)GameScreen.overlays[0]).setActive2(false); GameScreen.clearOverlays();
        GameScreen.getWidget(50, Globals.offsetX - Globals.offsetY).setVisible(true);
        // returnToMenu makes updateNotice switch to state 6 once notice 56 closes, instead of
        // returning to this state.
        refreshSlotNames(); showNotice(56); Globals.returnToMenu = true; return;
      } else if (Events.fired(68)) { Globals.ready = false; GameScreen.useAltKeys = true;
        ((TextInput)GameScreen.overlays[0]).setActive2(false); GameScreen.clearOverlays();
        GameScreen.getWidget(50, Globals.offsetX - Globals.offsetY).setVisible(true);
        refreshSlotNames(); GameScreen.setSoftkeys(40, (byte)66, 33, (byte)68); return;
      }
    } else {
      if (Events.fired(12)) { if (--Globals.offsetX < 0) { Globals.offsetX = 9;
          Globals.offsetY = Globals.offsetX - GameScreen.widgetCounts[Animator.slotOf(50)] + 1;
        } else if (Globals.offsetX < Globals.offsetY) Globals.offsetY--; refreshSlotNames(); return;
      } else if (Events.fired(13)) {
        if (++Globals.offsetX == 10) { Globals.offsetX = 0; Globals.offsetY = 0;
        } else if (Globals.offsetX == Globals.offsetY + GameScreen.widgetCounts[Animator.slotOf(50)]) Globals.offsetY++;
        refreshSlotNames(); return;
      } else if (Events.fired(68)) { showDialog((byte)4); return;
      } else if (Events.fired(66)) {
        if (SaveData.entries[Globals.offsetX][0] == -1 && Globals.offsetX >= 4) { Widget lu;
          (lu = GameScreen.getWidget(50, Globals.offsetX - Globals.offsetY)).setVisible(false); TextInput lj;
          (lj = new TextInput(lu.bounds, (byte)4, 8, 5, true, (byte)1)).setActive2(true);
          GameScreen.addOverlay(lj); Globals.ready = true; GameScreen.useAltKeys = false;
          GameScreen.setSoftkeys(40, (byte)66, 26, (byte)68); return;
        } else { showDialog((byte)10);
          return;
        }
      }
    }
  }

  /**
   * Globals.victory selects the timed round, where the clock counts down from durations and is
   * always durations[0] in story mode. Otherwise the free round counts up, with sizes[freeLevel]
   * rounds.
   */
  public final void initRound() {
    if (Globals.tutorial) {
      Globals.won = false; Globals.victory = true; Globals.tutorial = false; Globals.gameOver = false;
    } else if (Globals.storyMode) {
      Globals.gameOver = false; Game.enterStage(activeStateId); SaveData.save();
    }
    Globals.saved = true; Globals.roundStep = 0;
    if (Globals.victory) { Game.combo = 0; Game.roundScore = 0;
      if (Globals.storyMode) Game.clock = Tables.durations[0];
      else Game.clock = Tables.durations[Game.timedLevel];
      for (int i = 0; i < 7; i++)
        Game.rowBack[i] = Game.rowFront[i] = -1;
    } else { Game.clock = 0; Game.progress = 0; Game.rounds = Tables.sizes[Game.freeLevel];
      Game.scratchA = new int[Game.rounds]; Game.scratchB = new int[Game.rounds];
      Game.matchKind = new int[Game.rounds]; Game.rightRow = new int[Game.rounds];
      Game.prepareRound();
      for (int i = 0; i < Game.rounds; i++)
        Game.scratchB[i] = Game.scratchA[i] = -1;
    }
    Timers.start(Timers.create(1000, 77, true));
    Animator.show((byte)58); Animator.showOffset((byte)59, 0, 0, false);
    Animator.showOffset((byte)60, 0, 0, false);
    // Layer 60 is centred on x = 120 using size value 1 of image 108. For example, a size of 40
    // gives x = 100.
    Animator.setPosition(Animator.slotOf(60), (short)(120 - Resources.getImageSize(108, 1) / 2), (short)0);
    GameScreen.setSoftkeys(45, (byte)66, 33, (byte)68);
  }

  public final void updateRound() {
    if (Globals.victory) {
      if (!Globals.gameOver) { showDialog((byte)32); Globals.gameOver = true;
      }
      // The clock is displayed once per event 77 from the 1000 timer.
      if (Events.fired(77)) { Game.clock--; ((TextBox)GameScreen.getWidget(58, 1)).setText(new StringBuffer().append(Game.clock).append("").toString().getBytes());
        if (Game.clock < 10) {
          // Below 10, the clock text alternates between styles 1 and 4 on each tick.
          int style = ((TextBox)GameScreen.getWidget(58, 1)).style == 1 ? 4 : 1;
          ((TextBox)GameScreen.getWidget(58, 1)).style = (byte)style;
        }
        // In story mode, the end of the clock sets moveFlag, which opens play menu entry 4, and
        // shows dialog 22. Otherwise a score below the level's target, or of zero, shows dialog
        // 29. At level 2 a passing score shows dialog 28, and below it dialog 27; both record the
        // score.
        if (Game.clock == 0) { if (Globals.storyMode) {
            Globals.moveFlag = true;
            Game.finishStory(); SaveData.save(); showDialog((byte)22);
          } else if (Game.roundScore < Game.getTarget(Game.timedLevel, true) || Game.roundScore == 0) { showDialog((byte)29);
          } else { if (Game.timedLevel == 2) { showDialog((byte)28);
            } else showDialog((byte)27);
            Game.recordScore(Game.timedLevel, true, Game.roundScore); SaveData.save();
          }
        }
      }
    } else if (Events.fired(77)) { Game.clock++;
      ((TextBox)GameScreen.getWidget(58, 1)).setText(new StringBuffer().append(Game.clock).append("").toString().getBytes());
    }
    if (Events.fired(68)) showDialog((byte)4);
    int slot;
    if (Events.fired(66) && Animator.isIdle((byte)60)) Animator.setFrozen(slot = Animator.slotOf(60), false);
    // Each event moves layer 60 by 10 pixels: events 14 and 75 move left, 15 and 76 right. A move
    // only happens while the layer is idle.
    if ((Events.fired(75) || Events.fired(14) || Events.fired(15) || Events.fired(76))
        && Animator.isIdle((byte)60)) { slot = Animator.slotOf(60);
      short x;
      if (!Events.fired(14) && !Events.fired(75))
        x = (short)(Animator.xPositions[slot] + 10);
      else x = (short)(Animator.getX(slot) - 10);
      // A move is kept only if the layer's centre stays within 0 to 239. For example, with size
      // 40, x = -20 puts the centre at 0 and is allowed, while x = -30 is rejected.
      if (x + Resources.getImageSize(108, 1) / 2 >= 0 && x + Resources.getImageSize(108, 1) / 2 < 240)
        Animator.setPosition(slot, x, (short)0);
    }
  }

  public final void initModeSelect() { Sound.stop();
    if (Globals.hurt) Animator.showFrame((byte)65, 1); else Animator.showFrame((byte)65, 0);
    GameScreen.setSoftkeys(37, (byte)66, 33, (byte)68);
  }

  public final void updateModeSelect() {
    if (Events.fired(46) || Events.fired(47)) updateModeArrows();
    if (Animator.frames[Animator.slotOf(65)] == 0) {
      // Key 13 while timed, or key 12 while free, swaps the mode, and the menu animation restarts.
      if (Events.fired(13) && Globals.victory || Events.fired(12) && !Globals.victory) {
        Globals.victory = !Globals.victory;
        Animator.restart(0); return;
      } else if (Events.fired(66)) {
        Animator.setFrame(65, Globals.victory ? 1 : 2);
        GameScreen.setSoftkeys(37, (byte)66, 34, (byte)68); return;
      } else if (Events.fired(68)) switchScreen((short)35, (short)31);
    }

    if (Animator.frames[Animator.slotOf(65)] == 1 ||
       Animator.frames[Animator.slotOf(65)] == 2) {
      if (Events.fired(66)) { switchScreen(Globals.hurt ? (short)33 : (short)32, (short)31); return; }
      else if (Events.fired(68)) {
        if (Globals.hurt) switchScreen((short)35, (short)31);
        else { GameScreen.setSoftkeys(37, (byte)66, 33, (byte)68); Animator.setFrame(65, 0); }
      } if (Events.fired(14) || Events.fired(15)) {
        if (Globals.hurt) {
          // Each level stays within 0 to 2, and updateModeArrows hides the arrow at either end.
          if (Events.fired(14)) { Game.challengeLevel--; if (Game.challengeLevel < 0) Game.challengeLevel = 0;
          } else { Game.challengeLevel++; if (Game.challengeLevel > 2) Game.challengeLevel = 2; }
        } else if (Globals.victory) {
          if (Events.fired(14)) { Game.timedLevel--; if (Game.timedLevel < 0) Game.timedLevel = 0;
          } else { Game.timedLevel++; if (Game.timedLevel > 2) Game.timedLevel = 2; }
        } else {
          if (Events.fired(14)) { Game.freeLevel--; if (Game.freeLevel < 0) Game.freeLevel = 0;
          } else { Game.freeLevel++; if (Game.freeLevel > 2) Game.freeLevel = 2; }
        }
        Animator.restart(1); updateModeArrows();
      }
    }
  }

  private static void showScoreLayer(boolean first) {
    // Phases 1 to 4 select layers 29 to 32. Any other phase leaves -10, so callers must be in
    // phase 1 to 4.
    byte layer = (byte)-10;
    switch (Globals.phase) {
      case 1: layer = 29; break;
      case 2: layer = 30; break;
      case 3: layer = 31; break;
      case 4: layer = 32; break;
    } if (first) Animator.showFrame(layer, 0);
    else Animator.showFrame(layer, Resources.frameCount(layer) - 1);
  }

  public final void startTransition(int textId, int leftLabel, short leftState, int rightLabel, short rightState, short transition) {
    Globals.timerB = leftLabel; Globals.timerC = rightLabel;
    Globals.timerA = textId; Globals.moveX = leftState;
    Globals.moveY = rightState; switchScreen((short)5, transition);
  }

  /**
   * The calling state is recorded in Globals.stage for the exit path. updateEnabled is cleared, so
   * run() stops calling updateState after the switch.
   */
  public final void showDialog(byte dialogId) { Globals.scoreA = dialogId; Globals.stage = activeStateId;
    switchScreen((short)8, (short)2); updateEnabled = false;
  }

  /**
   * Notices use the same fields as dialogs. scoreB holds the text, and stage holds the state to
   * return to.
   */
  private void showNotice(int textId) {
    Globals.scoreB = textId; Globals.stage = activeStateId;
    switchScreen((short)30, (short)2); updateEnabled = false;
  }

  /**
   * The state that opened the pause menu is kept in Globals.bonus, which the menu's actions test.
   */
  public final void openPauseMenu() {
    Globals.bonus = activeStateId;
    switchScreen((short)16, (short)2); updateEnabled = false;
  }

  /**
   * Arrows 6 and 7 are hidden at levels 0 and 2, the ends of the level range.
   */
  public static void updateModeArrows() {
    TextBox la = (TextBox)GameScreen.getWidget(65, 3);
    ((Sprite)GameScreen.getWidget(65, 4)).setVisible(la.scrolling); ((Sprite)GameScreen.getWidget(65, 5)).setVisible(la.overflowing);
    byte level;
    level = Globals.hurt ? Game.challengeLevel : Globals.victory ? Game.timedLevel : Game.freeLevel;
    ((Sprite)GameScreen.getWidget(65, 6)).setVisible(level != 0); ((Sprite)GameScreen.getWidget(65, 7)).setVisible(level != 2);
  }

  private static void updateMessageArrows() {
    TextBox la;
    if (!(la = (TextBox)GameScreen.getWidget(3, 0)).updateScroll()) return;
    ((Sprite)GameScreen.getWidget(3, 1)).setVisible(la.scrolling); ((Sprite)GameScreen.getWidget(3, 2)).setVisible(la.overflowing);
  }

  private static void updateAnswerScroll() {
    TextBox la = (TextBox)GameScreen.getWidget(4, 1);
    ((Sprite)GameScreen.getWidget(4, 3)).setVisible(la.overflowing);
  }

  // Saves layer, timer and music state before a popup so popState can restore it.
  private static void pushState() {
    // The save stacks are allocated on first use with two entries each. At most two pushes may be
    // outstanding, since a third would index past the arrays.
    if (savedFlags == null) { savedFlags = new int[2];
      savedMasks = new int[2]; savedKeys = new int[2]; stackDepth = 0;
    }
    // Only looping music (loopCount -1) is remembered for popState to resume. One-shot sounds are
    // stored as -1 and are not replayed.
    savedKeys[stackDepth] = Sound.loopCount == -1 ? Sound.soundId : -1;
    Sound.stop(); GameScreen.menuBar.save();
    Events.suspend(); Events.clearEvents(); Events.flush(); Events.clearKeys();
    // The layer mask and the timer mask hold one bit per slot or timer, so slotCount must stay
    // within the 32 bits of an int. Layers whose bit is clear are frozen here, and popState
    // unfreezes the same set.
    savedFlags[stackDepth] = Animator.activeMask;
    for (int i = 0; i < Animator.slotCount; i++)
      if ((savedFlags[stackDepth] & 1 << i) == 0)
        Animator.setFrozen(i, true);
    // The timer mask is saved before Timers.shift is applied. stackDepth is raised last, so every
    // saved value above shares the same index.
    savedMasks[stackDepth] = Timers.getActiveMask(); Timers.shift(-1000); stackDepth++;
  }

  private static void popState() {
    // Popping with nothing pushed does nothing. This lets exitPauseMenu loop on stackDepth and
    // lets exitDialog pop again without a guard.
    if (stackDepth - 1 < 0) return;
    System.gc(); try { Thread.sleep(30L); } catch (Exception _t) {}
    stackDepth--;
    for (int i = 0; i < Animator.slotCount; i++)
      if ((savedFlags[stackDepth] & 1 << i) == 0)
        Animator.setFrozen(i, false);
    GameScreen.menuBar.restore(); Events.clearEvents();
    Events.flush(); Events.clearKeys(); Events.resume();
    if (savedKeys[stackDepth] != -1) {
      Sound.play(savedKeys[stackDepth], -1);
    }
    // Timer ids 0 to 14 are covered. Each timer whose bit was clear in the saved mask is started
    // again.
    for (int timer = 0; timer < 15; timer++)
      if ((savedMasks[stackDepth] & 1 << timer) == 0)
        Timers.start(timer);
  }

  private static void renderToImage(int imageId, boolean fullHeight) {
    // The image is created once, 240 wide and 304 or 293 high. Later calls reuse it at whatever
    // height the first call chose.
    if (Resources.images[imageId] == null) {
      int height = 304;
      if (!fullHeight) height = 293;
      Resources.images[imageId] = Image.createImage(240, height);
    } GameScreen.toggleOffscreen();
    screen.paintFrame(Resources.images[imageId].getGraphics());
    GameScreen.toggleOffscreen();
  }

  public final void initMinigame() { Globals.saved = true; Avatar.instance = new Avatar((byte)1);
    // The choices are every frame of layer 62 plus every usable slot. Slots 0 to 3 are always
    // usable, and slots 4 to 9 only when their first byte is not -1.
    int choices = Resources.frameCount(62);
    for (int i = 0; i < 10; i++)
      if (SaveData.entries[i][0] != -1 || i < 4) choices++;
    int pick = (Rng.next() & 255) % choices;
    if (pick >= Resources.frameCount(62)) { int slotIndex = 0;
      for (int i = 0; i < 10; i++) {
        if (SaveData.entries[i][0] != -1 || i < 4) if (slotIndex + Resources.frameCount(62) == pick) break;
        else slotIndex++;
      }
      Globals.offsetX = slotIndex; initSlotView(); Animator.setPaused(Animator.slotOf(61), true); }
    else Animator.showFrame((byte)62, pick);
    // The snapshot into image 126 must come before widgets, overlays and timers are cleared,
    // because the Minigame overlay is built from that image.
    renderToImage(126, false); GameScreen.clearWidgets(); GameScreen.clearOverlays(); Timers.clearAll();
    GameScreen.idleTicks = 9999; Minigame lk;
    GameScreen.addOverlay(lk = new Minigame(126, Tables.counts[Game.challengeLevel]));
    // The countdown start and the delay before event 62 both depend on the challenge level, which
    // initModeSelect limits to 0 to 2.
    Timers.start(Timers.create(1000, 77, true)); Game.countdown = Tables.timeouts[Game.challengeLevel];
    Animator.showLooped((byte)63, false, false);
    Timers.start(Timers.create(Tables.scores[Game.challengeLevel], 62, false));
    GameScreen.setSoftkeys(36, (byte)62, -1, (byte)-1);
  }

  public final void updateMinigame() {
    if (Events.fired(68)) showDialog((byte)4); else {
      Minigame lk;
      // State 3 of the overlay waits for event 62 from the delay timer. Then the game starts and
      // notice 0 is shown over it.
      if ((lk = (Minigame)GameScreen.overlays[0]).state == 3 && Events.fired(62)) { lk.start();
        GameScreen.setSoftkeys(37, (byte)66, 33, (byte)68);
        showNotice(0);
      }

      if (Events.fired(77) && lk.state != 3) {
        // The round ends with dialog 26 on the tick after the countdown shows 0. For example, a
        // countdown of 0 becomes -1 on the next tick.
        if (--Game.countdown == -1) { showDialog((byte)26); return; }
        // Layer 63 plays forward on every twentieth tick and on each of the last ten, but only
        // from its first frame. The text changes once it reaches its last frame.
        if ((Game.countdown % 20 == 0 || Game.countdown <= 10)
        && Animator.frames[Animator.slotOf(63)] == 0) { Animator.setReverse(Animator.slotOf(63), false);
          Animator.setFrozen(Animator.slotOf(63), false);
        }
        if (Animator.frames[Animator.slotOf(63)] == Resources.frameCount(63) - 1) ((TextBox)GameScreen.getWidget(63, 0)).setText(Game.formatTime(Game.countdown));
      }
      if (Events.fired(65)) { Animator.setReverse(Animator.slotOf(63), true);
        Animator.setFrozen(Animator.slotOf(63), false);
      }
      // Overlay state 0 ends the game. Levels 0 and 1 show dialog 24, and level 2 shows dialog 25.
      if (((Minigame)GameScreen.overlays[0]).state == 0) { showDialog(Game.challengeLevel < 2 ? (byte)24 : (byte)25); return; }
    }
  }

  public final void initGameMenu() { Globals.saved = false; Globals.menuId = 4; Globals.menuCursor = Globals.menuCursors[4];
    Animator.showFrame((byte)0, 3); Animator.showLooped((byte)64, false, false);
    GameScreen.setSoftkeys(37, (byte)66, 34, (byte)68); Sound.play(1, -1);
  }

  public final void updateGameMenu() {
    scrollMenu();
    if (Events.fired(66)) {
      Globals.menuCursors[4] = Globals.menuCursor; Animator.hide(64);
      switch (Globals.menuCursor){
        case 0: Globals.victory = true; Globals.hurt = false;
          Game.timedLevel = 0; Game.freeLevel = 0;
          switchScreen((short)34, (short)31); return;
        case 1: Globals.hurt = true; Game.challengeLevel = 0;
          switchScreen((short)34, (short)31); return;
        case 2: switchScreen((short)29, (short)31); return;
      } return;
    } else if (Events.fired(68)) switchScreen((short)6, (short)2);
  }

  public final void initLinks() {
    Sound.stop();
    Globals.pendingLevel = 0;
    Animator.show((byte)66);
    GameScreen.setSoftkeys(39, (byte)66, 34, (byte)68);
  }

  public final void updateLinks() {
    if (Events.fired(68)) { switchScreen((short)4, (short)31); return;
    } else if (Events.fired(66)) { showDialog((byte)21); return;
    } else if (Events.fired(46) || Events.fired(47)) { TextBox la;
      if (!(la = (TextBox)GameScreen.getWidget(66, 0)).updateScroll()) return;
      GameScreen.getWidget(66, 1).setVisible(la.scrolling);
      GameScreen.getWidget(66, 2).setVisible(la.overflowing);
    } if (Events.fired(14) && keyPositions.length > 1) {
      // pendingLevel wraps over keyPositions.length, which loadAppProperties may have reduced.
      if (--Globals.pendingLevel < 0) Globals.pendingLevel += keyPositions.length;
      Animator.setFrame(66, 0);
    } if (Events.fired(15) && keyPositions.length > 1) {
      if (++Globals.pendingLevel == keyPositions.length) Globals.pendingLevel = 0;
      Animator.setFrame(66, 0);
    }
  }

  // Reads the optional link texts from the application properties; when any is set,
  // an extra entry is inserted into the main menu.
  private void loadAppProperties() {
    int found = 0;
    for (int i = 0; i < appPropertyValues.length; i++) {
      appPropertyValues[i] = ((MIDlet)CMIDlet.instance).getAppProperty(Resources.getString(158 + i));
      if (appPropertyValues[i] != null) found++;
    }
    if (found == 0) return;
    int[][] positions = new int[found][];
    String[] values = new String[found];
    int next = 0;
    // Only the positions and values of the properties that are set are kept, in their original
    // order. Afterwards keyPositions.length equals the number found, and updateLinks cycles over
    // that length.
    for (int i = 0; i < appPropertyValues.length; i++)
      if (appPropertyValues[i] != null)
      { positions[next] = new int[]{keyPositions[i][0], keyPositions[i][1]};
        values[next] = appPropertyValues[i]; next++;
      }
    keyPositions = positions;
    appPropertyValues = values;
    // The menu grows by one row. The new row (ids 155, 1048596, 156) is placed at index 2, and the
    // old rows from index 2 onward move down one. For example, 5 rows become 6, with old rows 2 to
    // 4 now at 3 to 5. This needs at least three existing rows, because the insert only happens
    // when the loop reaches row 2.
    int[][] menu = new int[MenuData.layoutData[0].length + 1][];
    int row = 0;
    for (int i = 0; i < MenuData.layoutData[0].length; i++) {
      if (row == 2) {
        menu[row] = new int[3];
        menu[row][0] = 155;
        menu[row][1] = 1048596;
        menu[row][2] = 156;
        row++;
      } menu[row] = new int[MenuData.layoutData[0][i].length];
      for (int j = 0; j < MenuData.layoutData[0][i].length; j++)
        menu[row][j] = MenuData.layoutData[0][i][j];
      row++;
    }
    MenuData.layoutData[0] = menu;
  }

}
