/**
 * Base of Loader: the state ids, the queued switch that Loader.run() commits, and the dispatch from
 * a state id to Loader's init and update handlers. A nextStateId of 2 means no switch is pending.
 */
public abstract class StateMachine {
  /**
   * 2 is the "none" value for all four state fields.
   */
  public short nextStateId = 2;
  public short currentStateId = 2;
  public short previousStateId = 2;
  /** The state the handlers, GameView and ItemManager see; 2 until the first state is entered. */
  public short activeStateId = 2;
  public boolean stateChanged = false;
  public boolean updateEnabled = true;
  public boolean redrawPending = false;

  /**
   * Queues a switch to target. With via 2 the switch is direct; otherwise the loader state via (1
   * at start, 31 after) is entered first and loads target's resources, then onLoaded enters it.
   * Leaving the pause menu by a loading switch runs its exit handler.
   */
  public void switchScreen(short target, short via) {
    if (via == 2) nextStateId = target;
    else {
      // The loader state via is queued, and target is kept in currentStateId for it to load.
      currentStateId = target; nextStateId = via;
      // The pause menu's exit handler runs here, since this switch does not go through
      // returnToState.
      if (activeStateId == 16) ((Loader)this).exitPauseMenu();
    }
    stateChanged = true; redrawPending = true;
  }

  /** Called when the loader state is done: enters the target it loaded. */
  public void onLoaded() {
    nextStateId = previousStateId; stateChanged = true;
  }

  /**
   * Event 42 steps the state machine on every processed pass. Only the loader states, which load
   * one image a pass, ask for passes without events; elsewhere the next pass waits for a key or a
   * timer, so a key that arrives is not wiped by a pass already under way.
   */
  public void handleFrame() {
    // Only loader states 1 and 31 keep redrawPending set, so passes keep coming while they load.
    redrawPending = activeStateId == 1 || activeStateId == 31;
    KeyRegistry.setKeyDown(42);
  }

  /**
   * Closes the popup on top (dialog 8 or pause menu 16) and resumes state id under it without
   * entering it again, unless the popup's exit handler queued a switch. A dialog that left the
   * pause menu it was opened from resumes the state under the pause menu.
   */
  public void returnToState(short id) {
    if (activeStateId == 8) {
      ((Loader)this).exitDialog();
      // If the dialog's answer left the pause menu, the state stored under the pause menu is
      // resumed instead.
      if (id == 16 && GameConfig.dialogAnswer != 2) id = GameConfig.pauseReturnState;
    } else if (activeStateId == 16) ((Loader)this).exitPauseMenu();
    // No init runs here. Both fields change only if the popup's exit handler queued no switch.
    if (nextStateId == 2) currentStateId = activeStateId = id;
    updateEnabled = true;
  }

  public void initState() {
    // The pending switch is cleared before the init handler runs, so a switch the handler queues
    // survives.
    stateChanged = false; nextStateId = 2; updateEnabled = true;
    dispatch(true);
  }

  public void updateState() {
    dispatch(false);
  }

  private void dispatch(boolean init) {
    Loader l = (Loader)this;
    // Ids with no case, such as 2, do nothing.
    switch (activeStateId) {
      case 1: if (init) l.initLoading(); else l.updateLoading(); break;
      case 3: if (init) l.initIntro(); else l.updateIntro(); break;
      case 4: if (init) l.initMainMenu(); else l.updateMainMenu(); break;
      case 5: if (init) l.initMessage(); else l.updateMessage(); break;
      case 6: if (init) l.initPlayMenu(); else l.updatePlayMenu(); break;
      case 7: if (init) l.initQuestionnaire(); else l.updateQuestionnaire(); break;
      case 8: if (init) l.initDialog(); else l.updateDialog(); break;
      case 9: if (init) l.initPhaseIntro(); else l.updatePhaseIntro(); break;
      case 10: if (init) l.initCharacterView(); else l.updateCharacterView(); break;
      case 11: if (init) l.initCharacterConfirm(); else l.updateCharacterConfirm(); break;
      case 12: if (init) l.initSlotSelect(); else l.updateSlotSelect(); break;
      case 13: if (init) l.initOutfitCheck(); else l.updateOutfitCheck(); break;
      case 14: if (init) l.initOutfitSummary(); else l.updateOutfitSummary(); break;
      case 15: if (init) l.initScore(); else l.updateScore(); break;
      case 16: if (init) l.initPauseMenu(); else l.updatePauseMenu(); break;
      case 17: if (init) l.initExam(); else l.updateExam(); break;
      case 18: if (init) l.initScoreDetails(); else l.updateScoreDetails(); break;
      case 19: if (init) l.initReward(); else l.updateReward(); break;
      case 20: if (init) l.initShop(); else l.updateShop(); break;
      case 21: if (init) l.initFreeWardrobe(); else l.updateFreeWardrobe(); break;
      case 22: if (init) l.initFreeOutfitCheck(); else l.updateFreeOutfitCheck(); break;
      case 23: if (init) l.initCategorySelect(); else l.updateCategorySelect(); break;
      case 24: if (init) l.initOptionsMenu(); else l.updateOptionsMenu(); break;
      case 25: if (init) l.initSaveSlots(); else l.updateSaveSlots(); break;
      case 26: if (init) l.initSplash(); else l.updateSplash(); break;
      case 27: if (init) l.initSlotView(); else l.updateSlotView(); break;
      case 28: if (init) l.initRivals(); else l.updateRivals(); break;
      case 29: if (init) l.initNameEntry(); else l.updateNameEntry(); break;
      case 30: if (init) l.initNotice(); else l.updateNotice(); break;
      case 31: if (init) l.initReload(); else l.updateReload(); break;
      case 32: if (init) l.initRound(); else l.updateRound(); break;
      case 33: if (init) l.initMinigame(); else l.updateMinigame(); break;
      case 34: if (init) l.initModeSelect(); else l.updateModeSelect(); break;
      case 35: if (init) l.initGameMenu(); else l.updateGameMenu(); break;
      case 39: if (init) l.initPreviewUp(); else l.updatePreviewUp(); break;
      case 40: if (init) l.initPreviewDown(); else l.updatePreviewDown(); break;
      case 41: if (init) l.initPreviewLeft(); else l.updatePreviewLeft(); break;
      case 42: if (init) l.initPreviewRight(); else l.updatePreviewRight(); break;
      case 43: if (init) l.initReviewUp(); else l.updateReviewUp(); break;
      case 44: if (init) l.initReviewDown(); else l.updateReviewDown(); break;
      case 45: if (init) l.initReviewLeft(); else l.updateReviewLeft(); break;
      case 46: if (init) l.initReviewRight(); else l.updateReviewRight(); break;
      case 47: if (init) l.initCategoryOne(); else l.updateCategoryOne(); break;
      case 48: if (init) l.initCategoryTwo(); else l.updateCategoryTwo(); break;
      case 49: if (init) l.initCategoryThree(); else l.updateCategoryThree(); break;
      case 50: if (init) l.initCategoryFour(); else l.updateCategoryFour(); break;
      case 51: if (init) l.initLinks(); else l.updateLinks(); break;
    }
  }
}
