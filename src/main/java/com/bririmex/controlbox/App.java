/*
 * Runs a game's screens: a level grid over three pages that scrolls and swipes, the play screen
 * with a hint button, and the leave, finish, game-over, hint and stop overlays. setState is the
 * hub: each state change disables all sixteen buttons, then lays out and enables only the rects
 * that state uses, while draw and handleTapAction switch on the same state value. updateInput
 * polls the pointer each frame, turns vertical moves into scrolling and horizontal ones into page
 * swipes, and on release runs handleTapAction with the button or level chosen while the finger was
 * down. Level cells are hit-tested while they are drawn, so a level tap depends on draw having run
 * with the press position. init must run before onResize, which returns until the board exists.
 */
package com.bririmex.controlbox;

import unnamed.Analytics;
import unnamed.BaseApp;
import unnamed.AdManager;
import unnamed.IntRect;
import unnamed.GameBoard;
import unnamed.GameEngine;
import unnamed.ImageRegion;
import unnamed.IntPoint;
import unnamed.RewardListener;
import unnamed.RewardedAdController;

public class App extends BaseApp {

  /**
   * Set by the last onResize; both stay 0 until then, as does margin, so every rect laid out
   * earlier has zero size.
   */
  public int screenWidth = 0;
  public int screenHeight = 0;

  // used states
  public int state = 0;
  /**
   * GAME_START equals 0, the initial state; init, isBackConsumed and the page change in
   * updateAndDraw use the literal 0 for this screen.
   */
  final static int GAME_START = 0;
  // button index of the next level button on the finish screen
  final static int NEXT_LEVEL_BUTTON = 12;

  /**
   * Any state value not listed here falls to the GAME_START branch of setState, draw and
   * handleTapAction.
   */
  public final static int PLAY_EXPERT = 1;
  public final static int PLAY_GAME = 4;
  public final static int PLAY_FINISH_CONFIRM = 5;
  public final static int PLAY_GAMEOVER_CONFIRM = 6;
  public final static int PLAY_FINISH = 7;
  public final static int PLAY_STOP = 8;
  public final static int GAME_HINT = 12;

  /**
   * Cleared by setState and on release; while it is true, updateInput ignores the held press.
   */
  public boolean tapHandled = false;

  // number of buttons
  final static int MAX_BUTTONS = 16;

  // button geometry
  public IntRect[] buttonRects = new IntRect[MAX_BUTTONS];
  /**
   * buttonPressed marks the button under the current press; buttonEnabled gates hit-testing, and
   * setState clears all of it before enabling the buttons of the new state.
   */
  public boolean[] buttonPressed = new boolean[MAX_BUTTONS];
  public boolean[] buttonEnabled = new boolean[MAX_BUTTONS];
  // touch coordinates since pointerDown
  public IntPoint touchDown = new IntPoint(-1, -1);
  // last touch coordinates until scrolling detected
  public IntPoint touchStart = new IntPoint(-1, -1);

  // image brushes
  public ImageRegion shareButton;
  public ImageRegion menuBackground;
  public ImageRegion finishText;
  public ImageRegion gameOverText;
  public ImageRegion leaveGameText;
  public ImageRegion moreGamesButton;
  public ImageRegion settingsButton;
  public ImageRegion leaveButton;
  public ImageRegion replayButton;
  public ImageRegion playButton;
  public ImageRegion prevButton;
  public ImageRegion stopButton;

  public ImageRegion soundOnButton;
  public ImageRegion soundOffButton;
  public ImageRegion okButton;
  public ImageRegion exitButton;
  public ImageRegion levelOnButton;
  public ImageRegion levelOffButton;

  public ImageRegion unlockButton;
  public ImageRegion topBanner;
  public ImageRegion bottomBanner;
  public ImageRegion hintButton;
  public ImageRegion aboutButton;

  public ImageRegion nextButton;
  public ImageRegion prevPageButton;

  public int selectedButton = 0;

  public int[] pageOffsets = new int[5];

  // button size, scroll offset of the level grid and of the background
  public int margin = 0;
  /**
   * Kept between minScroll and 0 by every path that changes it: dragging, the fling and
   * computeScroll.
   */
  public int scrollOffset = 0;
  /**
   * Moves only by the clamped change of scrollOffset, so the background stops when the grid hits
   * either end; updateAndDraw wraps it into the range from minus boardRect.height to 0.
   */
  public int scrollRemainder = 0;

  // lowest scroll offset and size of a level cell
  public int minScroll = 0;
  public int cellSize = 0;
  // scaling factor for drawing level numbers
  public float scale = 1.0f;
  // horizontal gap between cells and vertical spacing between rows
  public int gap = 0;
  public int spacing = 0;

  // level that flashes in the grid
  public int currentLevel = -1;
  // area of the background image
  public IntRect boardRect = new IntRect(0,0,0,0);

  // current page (level set)
  public int pageIndex = 0;
  // settings toolbar is visible
  public boolean menuOpen = false;
  public boolean soundEnabled = true;
  // vertical scrolling of the level grid is active
  public boolean dragging = false;
  // horizontal page swipe is active
  public boolean swiping = false;

  // horizontal offset of the page swipe
  public float swipeOffset = 0.0f;
  // vertical position and time where the current drag measurement started
  public int dragStartY = 0;
  // auto-scrolling speed
  public float momentum = 0.0f;
  public long dragStartTime = 0;

  // level number digits, normal and locked
  public ImageRegion[][] digitImages = new ImageRegion[2][10];

  /**
   * Created by showHintAd when a level starts; it stays null while ad-free mode is on or hints are
   * unlimited.
   */
  public RewardedAdController hintAd;
  /**
   * Hints left. 1000 marks unlimited hints granted by the rewarded ad; that value is never
   * decremented and shows the plain hint image.
   */
  public int hintCount = 3;

  /**
   * Index 0 is drawn when only the general reward can be offered, 1 to 3 for the hints remaining,
   * 4 when the hint ad is loaded; see drawPlayScreen.
   */
  public ImageRegion[] hintImages = new ImageRegion[5];

  /**
   * Computed in onResize; a press that starts within either banner's height band sets ignoreTouch.
   */
  public IntRect topBannerRect = new IntRect(0, 0, 0, 0);
  public IntRect bottomBannerRect = new IntRect(0, 0, 0, 0);

  // page titles
  public ImageRegion[] levelImages = new ImageRegion[3];

  /**
   * Sound handles from loadSound, -1 until init loads them.
   */
  public int winSound = -1;

  public int loopSound = -1;

  public int loseSound = -1;

  public int connectionSound = -1;

  public int backgroundSound = -1;

  // progress of the fade-in after a page change
  public int slideTicks;

  // selected level
  public int selectedLevel;

  /**
   * Order matters: the board must exist before setState(0), whose GAME_START branch asks it for
   * the current level, and the sounds are loaded before loadSettings starts the music. Button
   * rects start with zero size and get real geometry from setState once onResize has set the
   * screen size.
   */
  @Override
  public void init() {
    GameEngine.instance.setBannerState(false);

    GameEngine.instance.initImageCache(2);
    GameEngine.instance.loadImage("images");
    GameEngine.instance.loadLayer("images2", 1);

    pageGrid = new GameBoard(this);

    for (int k = 0; k < MAX_BUTTONS; k++) {
      buttonRects[k] = new IntRect(0, 0, 0, 0);
    }
    for (int k = 0; k < 5; k++) {
      pageOffsets[k] = 0;
    }

    setState(0);

    winSound = GameEngine.instance.loadSound("win");
    loopSound = GameEngine.instance.loadSound("loop");
    loseSound = GameEngine.instance.loadSound("lose");
    connectionSound = GameEngine.instance.loadSound("connection");
    backgroundSound = GameEngine.instance.loadSound("background");
    GameEngine.instance.setSoundVolume(backgroundSound, 70);
    GameEngine.instance.setSoundVolume(loopSound, 90);
    GameEngine.instance.setSoundVolume(connectionSound, 80);
    GameEngine.instance.setSoundVolume(winSound, 80);
    GameEngine.instance.setSoundVolume(loseSound, 100);
    // Settings start the background music, so they are read once the sounds are known.
    loadSettings();

    shareButton = GameEngine.instance.getImage("share");
    GameEngine.instance.getImage("more_games");
    menuBackground = GameEngine.instance.getImage("menubackground");
    finishText = GameEngine.instance.getImage("finish_text");
    gameOverText = GameEngine.instance.getImage("gameover");
    leaveGameText = GameEngine.instance.getImage("leavegame");
    stopButton = GameEngine.instance.getImageFor("stop", 1);
    moreGamesButton = GameEngine.instance.getImage("more_games");
    settingsButton = GameEngine.instance.getImage("settings");
    GameEngine.instance.getImage("prev");
    GameEngine.instance.getImage("vibration_on");
    GameEngine.instance.getImage("vibration_off");
    soundOnButton = GameEngine.instance.getImage("sound_on");
    soundOffButton = GameEngine.instance.getImage("sound_off");
    okButton = GameEngine.instance.getImage("ok");
    exitButton = GameEngine.instance.getImage("exit");
    leaveButton = GameEngine.instance.getImage("leave");
    replayButton = GameEngine.instance.getImage("replay");
    playButton = GameEngine.instance.getImage("play");
    prevButton = GameEngine.instance.getImage("prev");
    levelOnButton = GameEngine.instance.getImage("level_on");
    levelOffButton = GameEngine.instance.getImage("level_off");
    // Row 0 holds the digits drawn on solved or flashing cells, row 1 those on all other cells;
    // drawPageCell indexes a row by digit value.
    digitImages[0][0] = GameEngine.instance.getImage("n0");
    digitImages[0][1] = GameEngine.instance.getImage("n1");
    digitImages[0][2] = GameEngine.instance.getImage("n2");
    digitImages[0][3] = GameEngine.instance.getImage("n3");
    digitImages[0][4] = GameEngine.instance.getImage("n4");
    digitImages[0][5] = GameEngine.instance.getImage("n5");
    digitImages[0][6] = GameEngine.instance.getImage("n6");
    digitImages[0][7] = GameEngine.instance.getImage("n7");
    digitImages[0][8] = GameEngine.instance.getImage("n8");
    digitImages[0][9] = GameEngine.instance.getImage("n9");
    digitImages[1][0] = GameEngine.instance.getImage("n0o");
    digitImages[1][1] = GameEngine.instance.getImage("n1o");
    digitImages[1][2] = GameEngine.instance.getImage("n2o");
    digitImages[1][3] = GameEngine.instance.getImage("n3o");
    digitImages[1][4] = GameEngine.instance.getImage("n4o");
    digitImages[1][5] = GameEngine.instance.getImage("n5o");
    digitImages[1][6] = GameEngine.instance.getImage("n6o");
    digitImages[1][7] = GameEngine.instance.getImage("n7o");
    digitImages[1][8] = GameEngine.instance.getImage("n8o");
    digitImages[1][9] = GameEngine.instance.getImage("n9o");
    unlockButton = GameEngine.instance.getImage("unlock");
    nextButton = GameEngine.instance.getImage("next");
    prevPageButton = GameEngine.instance.getImage("prev");
    // One title per page; pageIndex, wrapped to 0..2 by resetLayout, indexes this array in
    // updateAndDraw.
    levelImages[0] = GameEngine.instance.getImage("beginner");
    levelImages[1] = GameEngine.instance.getImage("intermediate");
    levelImages[2] = GameEngine.instance.getImage("advanced");
    
    topBanner = GameEngine.instance.getImage("top_banner");
    bottomBanner = GameEngine.instance.getImage("bottom_banner");
    hintButton = GameEngine.instance.getImage("hint");
    hintImages[0] = GameEngine.instance.getImage("hint_lock");
    hintImages[1] = GameEngine.instance.getImage("hint_1");
    hintImages[2] = GameEngine.instance.getImage("hint_2");
    hintImages[3] = GameEngine.instance.getImage("hint_3");
    hintImages[4] = GameEngine.instance.getImage("hint_ad");
    aboutButton = GameEngine.instance.getImage("about");

    slideTicks = 0;
    tapHandled = false;
  }

  /**
   * Engine setup: orientation mode 0, full screen, safe-area mode 0, non-premium, an analytics
   * instance and the two ad unit ids.
   */
  @Override
  public void configure() {
    GameEngine.instance.setOrientation(0);
    GameEngine.instance.setFullscreen(true);
    GameEngine.instance.setSafeAreaMode(0);

    GameEngine.instance.setPremium(false);
    GameEngine.instance.setAnalytics(new Analytics());
    GameEngine.instance.setAccount("AD_UNIT_ID_1", "AD_UNIT_ID_2");
  }

  /**
   * Lets the engine drive the screen through the same setState path that taps use.
   */
  @Override
  public void onStateChange(int s) {
    setState(s);
  }

  public void onPause() {

  }

  public int getMargin() {
    return margin;
  }

  /**
   * Recomputes all geometry for a new screen size. margin, one sixth of the width, is set before
   * setState(state) because every button rect is a multiple of it. Example for 600x1000 with 30
   * levels: margin 100, cellSize 150, gap 37, visibleSlots floor(800/168.5) = 4, spacing
   * (800-600)/5 = 40, 10 rows, so minScroll = -(6*190) = -1140.
   */
  @Override
  public void onResize(int width, int height) {
    if (pageGrid == null)
      return;

    screenWidth = width;
    screenHeight = height;

    margin = width / 6;
    setState(state);

    // three cells per row with four gaps
    cellSize = screenWidth / 4;
    gap = (screenWidth - 3 * cellSize) / 4;

    // rows needed for the levels of the current page
    int slots = pageGrid.getLevelCount(pageIndex) / 3;
    if (pageGrid.getLevelCount(pageIndex) % 3 > 0)
      slots++;

    // rows visible at once
    int visibleSlots = (int) Math.floor((float) (screenHeight - 2 * margin) / (cellSize + gap / 2.0f));

    // vertical space between rows
    spacing = (screenHeight - 2 * margin - visibleSlots * cellSize) / (visibleSlots + 1);

    // lowest scroll offset
    minScroll = -((slots - visibleSlots) * (cellSize + spacing));
    if (minScroll > 0) {
      minScroll = 0;
    }

    // The larger of the two ratios scales the background so it covers the whole display, and
    // centring boardRect splits the overflow evenly on both sides.
    double fitScaleW = GameEngine.instance.getDisplayWidth() / (double) menuBackground.getWidth();
    double fitScaleH = GameEngine.instance.getDisplayHeight() / (double) menuBackground.getHeight();
    double fitScale = fitScaleW;

    if (fitScaleH > fitScaleW) {
      fitScale = fitScaleH;
    }
    int imageWidth = (int) (menuBackground.getWidth() * fitScale);
    int imageHeight = (int) (menuBackground.getHeight() * fitScale);

    boardRect = new IntRect(screenWidth / 2 - imageWidth / 2, screenHeight / 2 - imageHeight / 2, imageWidth, imageHeight);

    // Makes the digit 3 image one fifth of a cell wide; cellSize 150 and a 60 pixel wide digit
    // give 0.5.
    scale = cellSize / (5.0f * digitImages[0][3].getWidth());

    // Banner height is 1.2 margins, truncated by the int cast (margin 100 gives 120). The width
    // follows the image ratio but never drops below the screen width, and the banner is centred
    // horizontally.
    double bannerScale = ((int) (1.2 * margin)) / (double) topBanner.getHeight();
    int bannerW = (int) (topBanner.getWidth() * bannerScale);
    if (bannerW < width) {
      bannerW = width;
    }
    // The top banner starts one pixel above the screen, and the bottom one is one pixel taller
    // than its scaled height, so each overlaps its edge by a pixel.
    topBannerRect = new IntRect(screenWidth / 2 - bannerW / 2, -1, bannerW, (int) (topBanner.getHeight() * bannerScale));

    double bannerScale2 = ((int) (1.2 * margin)) / (double) bottomBanner.getHeight();
    int bannerW2 = (int) (bottomBanner.getWidth() * bannerScale2);
    if (bannerW2 < width) {
      bannerW2 = width;
    }
    int bannerH2 = (int) (bottomBanner.getHeight() * bannerScale2);
    bottomBannerRect = new IntRect(screenWidth / 2 - bannerW2 / 2, screenHeight - bannerH2, bannerW2, bannerH2 + 1);

    pageGrid.resize(width, height);

    // No button stays highlighted after the layout changes.
    selectedButton = -1;
  }

  /**
   * Called once per frame. It returns at once while a page slide or fade runs (slideTicks
   * non-zero) and while the board reports busy during play. During a press, touchStart is the
   * origin for the drag and swipe thresholds and touchDown the latest position; on release the
   * code picks between a slide, a fling and a tap. Drag and swipe detection runs only on the start
   * screen.
   */
  @Override
  public void updateInput() {
    // pointer events are polled
    if (slideTicks != 0)
      return;

    if ((state == PLAY_GAME) && pageGrid.isBusy()) {
      return;
    }

    // check if pointer is pressed
    int dragThreshold = (int) (0.7 * margin); // radius which has to be crossed for pointerdragged action
    // dragThreshold is 0.7 margin, 70 pixels when margin is 100. Any press stops a running fling
    // at once.
    if (GameEngine.instance.isTouchDown() > 0) {
      // check if first move after click
      momentum = 0.0f;
      if (tapHandled)
        return;

      // touchStart.x of -1 marks the first frame of this press. A press that starts in the top or
      // bottom banner band sets ignoreTouch, which blocks scrolling and starting a level for the
      // whole press.
      if (touchStart.x == -1) {
        touchStart.x = GameEngine.instance.getTouchXFor(0);
        touchStart.y = GameEngine.instance.getTouchYFor(0);
        if ((touchStart.y < topBannerRect.height) || (touchStart.y > (screenHeight - bottomBannerRect.height))) {
          ignoreTouch = true;
        }
      }
      // The highlight and pressed flags are rebuilt from scratch on every frame the finger is
      // down.
      selectedButton = -1;
      for (int k = 0; k < MAX_BUTTONS; k++) {
        buttonPressed[k] = false;
      }
      touchDown.x = GameEngine.instance.getTouchXFor(0);
      touchDown.y = GameEngine.instance.getTouchYFor(0);

      if (state == GAME_START) {
        // The vertical test runs first: while vertical travel exceeds the threshold, a horizontal
        // swipe cannot start, even when ignoreTouch keeps the drag from starting. Starting a drag
        // clears selectedLevel and resets the origin.
        if ((Math.abs(touchStart.y - touchDown.y) > dragThreshold) && !dragging && !swiping) {
          if (ignoreTouch == false) {
            dragging = true;
            selectedLevel = -1;
            touchStart.x = touchDown.x;
            touchStart.y = touchDown.y;
            dragStartY = touchDown.y;
            dragStartTime = System.currentTimeMillis();
          }
        } else if ((Math.abs(touchStart.x - touchDown.x) > dragThreshold) && !dragging && !swiping) {
          // A swipe keeps this origin, and swipeOffset then follows the finger's x distance from
          // it.
          swipeOffset = 0.0f;
          touchStart.x = touchDown.x;
          touchStart.y = touchDown.y;
          swiping = true;
          slideTicks = 0;
        }

        // While dragging, touchStart.y advances every frame, so each frame adds only its own move
        // to scrollOffset.
        if (dragging) {
          int lastY = scrollOffset;
          scrollOffset += (touchDown.y - touchStart.y);

          // scroll to the next position
          touchStart.y = touchDown.y;

          if (scrollOffset > 0) {
            scrollOffset = 0;
          } else if (scrollOffset < minScroll) {
            scrollOffset = minScroll;
          }

          // scrollRemainder gets only the clamped change; at scrollOffset 0, a downward move of 30
          // leaves both values unchanged.
          scrollRemainder -= (lastY - scrollOffset);
          // The fling window restarts every 300 ms, so on release only the recent part of the drag
          // sets the speed.
          if ((System.currentTimeMillis() - dragStartTime) > 300) {
            dragStartY = touchDown.y;
            dragStartTime = System.currentTimeMillis();
          }
          // A drag or swipe consumes the press, so no button is hit-tested.
          return;
        } else if (swiping) {
          swipeOffset = (touchDown.x - touchStart.x);
          return;
        }
      }

      // test if an enabled button is hit
      for (int k = 0; k < MAX_BUTTONS; k++) {
        // The lowest-numbered enabled rect that contains the point wins; the release hands its
        // index to handleTapAction.
        if (buttonEnabled[k]) {

          IntRect rect = buttonRects[k];
          if (rect.contains(touchDown.x, touchDown.y)) {
            selectedButton = k;
            buttonPressed[k] = true;
            return;
          }
        }
      }
    } else {
      // On release, a swipe past the threshold starts the page slide: slideTicks 1 with swiping
      // still true lets updateAndDraw push the page off screen, and touchDown.x -1 cancels the
      // tap. A shorter swipe is dropped, and it also cancels the tap if the swipe had started.
      if (GameEngine.absFloat(swipeOffset) >= dragThreshold) {
        slideTicks = 1;
        touchDown.x = -1;
      } else {
        if (swiping) {
          touchDown.x = -1;
        }
        swiping = false;
        swipeOffset = 0.0f;
      }

      if (dragging) {
        // Fling: momentum is the vertical travel in the current window times 1.5 * screenHeight /
        // elapsed ms, plus 1. For example, 200 pixels in 100 ms on a 1000 pixel screen gives 200 *
        // 15 + 1 = 3001. The elapsed time is at least 1, so the division never uses zero.
        float diffTime = System.currentTimeMillis() - dragStartTime;
        if (diffTime < 1.0f) {
          diffTime = 1.0f;
        }
        float speed = 1.5f / diffTime * screenHeight;

        momentum = (touchDown.y - dragStartY) * speed + 1.0f;
      } else {
        // The tap acts only if the press was not cancelled. It uses the selectedButton and
        // selectedLevel left by the last frame the finger was held.
        if (touchDown.x != -1) {
          handleTapAction();

          for (int k = 0; k < MAX_BUTTONS; k++) {
            buttonPressed[k] = false;
          }
        }
      }

      // Each release returns all press state to its idle values, so the next press again starts
      // with touchStart at -1.
      touchDown.x = -1;
      touchDown.y = -1;
      touchStart.x = -1;
      touchStart.y = -1;

      dragging = false;
      tapHandled = false;
      selectedButton = -1;
      ignoreTouch = false;
    }
  }
  /**
   * Set for a press that began in a banner band and cleared on release.
   */
  public boolean ignoreTouch = false;

  /**
   * Runs once per release, using the selectedButton left by the last held frame, and dispatches on
   * state. The indices match the rects setState enabled for that state, so a button acts only in a
   * state that laid it out.
   */
  public final void handleTapAction() {
    switch (state) {
    case PLAY_EXPERT:
      if (selectedButton == 0) {
        setState(GAME_START);
      }
      break;
    case GAME_HINT:
      if (selectedButton == 0) {
        setState(PLAY_GAME);
      }
      break;
    case PLAY_GAME:
      switch (selectedButton) {
      case 0:
        setState(PLAY_FINISH_CONFIRM);
        break;
      case 2:
        // With no hints left and no ad-free mode, a loaded hint ad is checked; otherwise the
        // general rewarded ad is offered if one can be shown. Neither path changes hintCount,
        // which is still saved below.
        if (hintCount <= 0 && !GameEngine.instance.isAdFree()) {
          if (hasHintAd()) {
            // do not reduce counter
            hintAd.checkLoaded();
          } else if (GameEngine.instance.canShowReward()) {
            // show optional ad
            GameEngine.instance.showRewardedAd();
            // do not reduce counter
          }
        } else {
          // 1000 means unlimited hints, so it is never decremented.
          if (hintCount != 1000) {
            hintCount--;
          }
          setState(GAME_HINT);
        }
        saveHintCount();
        break;
      }
      break;
    case PLAY_FINISH_CONFIRM:
      switch (selectedButton) {
      case 0:
        GameEngine.instance.switchState(0);
        break;
      case 1:
        setState(PLAY_GAME);
        break;
      // Button 2 is the replay position here: the state returns to play, then the board restarts
      // the level.
      case 2:
        setState(PLAY_GAME);
        pageGrid.restartLevel();
        break;
      }
      break;
    case PLAY_GAMEOVER_CONFIRM: {

      switch (selectedButton) {
      case 0:
        setState(GAME_START);
        break;
      case 2:
        pageGrid.resumeLevel();
        break;
      }

    }
      break;
    case PLAY_FINISH: {

      switch (selectedButton) {
      case 0:
        setState(GAME_START);
        break;
      case 2:
        pageGrid.restartLevel();
        break;
      // It advances to the next level; startLevel loads it only if it is not past the current
      // level.
      case NEXT_LEVEL_BUTTON:
        // selectedLevel still holds the level just finished, since only updateAndDraw resets it
        // each frame and that runs on the start screen alone; finishing index 4 asks startLevel
        // for index 5.
        selectedLevel++;
        startLevel();
        break;
      }

    }
      break;

    case PLAY_STOP:
      switch (selectedButton) {
      case 0:
        pageGrid.resumeLevel();
        break;
      }
      break;
    case GAME_START:
    default:
      switch (selectedButton) {
      case 4:
        GameEngine.instance.showShare();
        break;
      case 5:
        GameEngine.instance.showMoreGames();
        break;
      case 6:
        menuOpen = !menuOpen;
        setState(GAME_START);
        break;
      case 8:
        if (menuOpen) {
          soundEnabled = !soundEnabled;
          toggleSound();
        }
        break;
      case 10:
        if (GameEngine.instance.canShowReward() && !GameEngine.instance.isAdFree()) {
          GameEngine.instance.showRewardedAd();
        }
        break;
      case 12:
        selectedLevel = -1;
        startLevel();
        break;

      // The arrows start a slide with no finger: swipeOffset of -1 or +1 only gives updateAndDraw
      // the direction. 13 moves the page left to the next page, and 14 moves it right to the
      // previous one.
      case 13:
        slideTicks = 1;
        swipeOffset = -1.0f;
        swiping = true;
        break;

      case 14:
        slideTicks = 1;
        swipeOffset = 1.0f;
        swiping = true;
        break;
      case 15: // about page
        GameEngine.instance.showAbout();
        break;
      }
      // A level picked by drawPageCell during the press starts here unless the press began in a
      // banner band; startLevel then decides whether it may open.
      if ((selectedLevel != -1) && (ignoreTouch == false)) {
        startLevel();
      }
      break;
    }

  }

  /**
   * Returns false only on the start screen with the settings toolbar closed.
   */
  @Override
  public boolean isBackConsumed() {
    if (state != 0 || menuOpen) {
      return true;
    }
    return false;
  }

  /**
   * Code -1 is ignored and only code 1 acts, one step per state. Play opens the leave prompt, the
   * overlays return to play or to the start screen, the stop screen resumes the board, and on the
   * start screen it only closes an open toolbar.
   */
  @Override
  public void onKey(int key, int code) {
    if (code == -1)
      return;

    switch (state) {
    case PLAY_FINISH_CONFIRM:
      if (code == 1)
        setState(PLAY_GAME);
      break;
    case PLAY_GAMEOVER_CONFIRM:
      if (code == 1)
        setState(GAME_START);
      break;
    case PLAY_GAME:
      if (code == 1)
        setState(PLAY_FINISH_CONFIRM);
      break;
    case PLAY_STOP:
      if (code == 1) {
        pageGrid.resumeLevel();
      }
      break;
    case PLAY_FINISH:
      if (code == 1)
        setState(GAME_START);
      break;
    case GAME_START:
      if (code == 1 && menuOpen) {
        menuOpen = false;
        setState(GAME_START);
      }
      break;

    case PLAY_EXPERT:
      if (code == 1)
        setState(GAME_START);
      break;
    case GAME_HINT:
      if (code == 1)
        setState(PLAY_GAME);
      break;

    }

  }

  /**
   * Every state first gets the background drawn once into boardRect, then its own screen on top.
   */
  @Override
  public void draw() {
    GameEngine.instance.onEmptyHook(1);
    GameEngine.instance.drawImageRect(menuBackground, boardRect);

    switch (state) {
    case GAME_HINT:
      drawHintScreen();
      break;
    case PLAY_STOP:
      drawStopScreen();
      break;
    case PLAY_GAMEOVER_CONFIRM:
      drawGameOverScreen();
      break;
    case PLAY_EXPERT:
      drawBlankScreen();
      break;
    case PLAY_FINISH_CONFIRM:
      drawLeaveScreen();
      break;
    case PLAY_GAME:
      drawPlayScreen();
      break;
    case PLAY_FINISH:
      drawFinishScreen();
      break;
    case GAME_START:
    default:
      updateAndDraw();
      break;
    }
  }

  /**
   * Fits img inside the button rect with the smaller of the two ratios, so the aspect ratio is
   * kept: a 200x100 image in a 100x100 rect gets 0.5 and is drawn 100x50, centred.
   */
  public float drawButton(ImageRegion img, int buttonIndex) {
    float factorW = (float) (buttonRects[buttonIndex].width) / img.getWidth();
    float factorH = (float) (buttonRects[buttonIndex].height) / img.getHeight();
    float factor = factorW;
    if (factorW > factorH)
      factor = factorH;

    drawButtonScaled(img, buttonIndex, factor);
    return factor;
  }

  /**
   * Draws the image centred on the rect at the given factor. The highlighted button is drawn at
   * alpha 150, and alpha is then set back to 255.
   */
  public float drawButtonScaled(ImageRegion img, int buttonIndex, float factor) {
    if (buttonIndex == selectedButton) {
      GameEngine.instance.setAlpha(150);
    }

    int imageWidth = (int) (img.getWidth() * factor);
    int imageHeight = (int) (img.getHeight() * factor);
    GameEngine.instance.drawImageAt(img, buttonRects[buttonIndex].x + buttonRects[buttonIndex].width / 2 - imageWidth / 2,
        buttonRects[buttonIndex].y + buttonRects[buttonIndex].height / 2
            - imageHeight / 2,
        imageWidth, imageHeight);

    if (buttonIndex == selectedButton) {
      GameEngine.instance.setAlpha(255);
    }
    return factor;
  }

  /**
   * The hint button shows the hint state: the plain image when ad-free or unlimited, a count image
   * while hints remain, the ad image when the hint ad is loaded, the lock image when only the
   * general reward is available, and nothing otherwise.
   */
  public void drawPlayScreen() {
    pageGrid.draw(true, false, true);

    drawButton(leaveButton, 0);
    if (GameEngine.instance.isAdFree() || hintCount == 1000) {
      drawButton(hintButton, 2);
    } else {
      if (hintCount > 0) {
        int hintIndex = GameEngine.clampInt(1, hintCount, 3);
        drawButton(hintImages[hintIndex], 2);
      } else {
        if (hasHintAd()) {
          drawButton(hintImages[4], 2);
        } else if (GameEngine.instance.canShowReward()) {

          drawButton(hintImages[0], 2);
        }
      }
    }

  }

  public void drawStopScreen() {
    pageGrid.draw(true, false, true);

    if (state == PLAY_STOP) {
      drawButton(stopButton, 0);
    }
  }

  /**
   * The board is darkened with black at alpha 100. The text fits from a half-margin border down to
   * two margins above the bottom, which leaves room for the row of buttons that setState lays out.
   */
  public void drawLeaveScreen() {
    pageGrid.draw(true, false, false);

    GameEngine.instance.setColorRgba255(0, 0, 0, 100);
    GameEngine.instance.drawRect(0.0f, 0.0f, screenWidth, screenHeight);
    GameEngine.instance.resetColor();

    GameEngine.instance.drawImageInRect(leaveGameText,
        new IntRect(margin / 2, margin / 2, screenWidth - margin, screenHeight - 2 * margin - margin / 2));
    drawButton(okButton, 0);
    drawButton(exitButton, 1);
    drawButton(replayButton, 2);
  }

  public void drawFinishScreen() {
    pageGrid.draw(true, false, false);

    GameEngine.instance.setColorRgba255(0, 0, 0, 100);
    GameEngine.instance.drawRect(0.0f, 0.0f, screenWidth, screenHeight);
    GameEngine.instance.resetColor();

    GameEngine.instance.drawImageInRect(finishText, new IntRect(margin / 2, margin / 2, screenWidth - margin, screenHeight - 2 * margin - margin / 2));

    drawButton(replayButton, 2);
    drawButton(leaveButton, 0);
    // Drawn only when setState enabled it, which happens only when another level follows on this
    // page.
    if (buttonEnabled[NEXT_LEVEL_BUTTON]) {
      drawButton(playButton, NEXT_LEVEL_BUTTON);
    }
  }

  public void drawHintScreen() {
    pageGrid.draw(false, true, true);

    drawButton(prevButton, 0);
  }

  public void drawGameOverScreen() {
    pageGrid.draw(true, false, true);

    GameEngine.instance.setColorRgba255(0, 0, 0, 100);
    GameEngine.instance.drawRect(0.0f, 0.0f, screenWidth, screenHeight);
    GameEngine.instance.resetColor();

    GameEngine.instance.drawImageInRect(gameOverText, new IntRect(margin / 2, margin / 2, screenWidth - margin, screenHeight - 2 * margin - margin / 2));

    drawButton(prevButton, 2);
    drawButton(leaveButton, 0);
  }

  public void drawBlankScreen() {
    drawButton(prevButton, 0);
  }

  /**
   * Draws one level cell at x shifted by the swipe, reusing buttonRects[2] as its drawing rect;
   * that rect is not enabled on the start screen, so it is never hit-tested there. When no button
   * or level is chosen yet and no drag runs, a press inside the cell sets selectedLevel, which
   * handleTapAction reads on release.
   */
  public void drawPageCell(int x, int y, int size, int slot) {
    int cellX = (int) (x + swipeOffset);

    buttonRects[2].x = cellX;
    buttonRects[2].y = y;

    int imageIndex = 0;

    // The current level blinks: it shows the on image in even seconds and the off image in odd
    // ones, unless it is solved.
    boolean flash = (currentLevel == slot) && ((GameEngine.instance.currentTimeMillis() / 1000) % 2 == 0);
    if (pageGrid.isLevelSolved(pageIndex, slot) || flash) {
      drawButton(levelOnButton, 2);
    } else {
      imageIndex = 1;
      drawButton(levelOffButton, 2);
    }

    // select the level under the touch
    if ((selectedButton == -1) && (selectedLevel == -1)) {

      if (!dragging) {
        int deltaX = (touchDown.x - cellX);
        int deltaY = (touchDown.y - y);
        if ((deltaX >= 0) && (deltaX <= size) && (deltaY >= 0) && (deltaY <= size)) {
          this.selectedLevel = slot;
        }
      }
    }

    // draw number
    int number = slot + 1;
    // Digits are collected least significant first and drawn in reverse. Only three are taken, so
    // numbers above 999 lose their leading digits. For example, slot 41 gives 42, digits {2,4},
    // drawn 4 then 2 and centred by their total scaled width.
    int[] digits = new int[3];
    int digitCount = 0;

    int totalWidth = 0;

    for (int k = 0; k < 3; k++) {
      if (number > 0) {
        int digit = number % 10;
        digits[k] = digit;
        number /= 10;

        digitCount++;

        totalWidth += (int) (digitImages[imageIndex][digit].getWidth() * scale);
      }
    }
    int startX = cellX + size / 2 - totalWidth / 2;
    // The vertical centre uses the height of the 0 digit of the same set.
    int startY = y + size / 2 - (int) ((digitImages[imageIndex][0].getHeight() * scale)) / 2;

    for (int k = 0; k < digitCount; k++) {
      ImageRegion theDigitImage = digitImages[imageIndex][digits[digitCount - k - 1]];
      int digitWidth = (int) (theDigitImage.getWidth() * scale);
      int digitHeight = (int) (theDigitImage.getHeight() * scale);

      GameEngine.instance.drawImageAt(theDigitImage, startX, startY, digitWidth, digitHeight);
      startX += digitWidth;
    }
  }

  /**
   * Start-screen frame: advances the fling, runs the page slide and fade, tiles the background,
   * draws the visible cell rows (which also hit-tests them), then draws the banners, page arrows,
   * title and toolbar on top.
   */
  public void updateAndDraw() {

    // momentum loses momentum/250 per unit of frame delta, so it decays in proportion to itself,
    // and the grid moves momentum/150 pixels per frame until that step truncates to 0. For
    // example, 3001 with a frame delta of 16 loses 192, then steps 2809/150 = 18 pixels.
    if (momentum != 0.0f) {
      float delta = (momentum / 250.0f) * (float) GameEngine.instance.getFrameDelta();

      if (momentum > 0) {
        momentum -= delta;
        if (momentum < 0) {
          momentum = 0.0f;
        }
      } else {
        momentum -= delta;
        if (momentum > 0) {
          momentum = 0.0f;
        }
      }

      int lastY = scrollOffset;
      int step = (int) (momentum / 150.0f);
      if (step == 0) {
        momentum = 0.0f;
      }
      scrollOffset += step;

      // Hitting either end stops the fling.
      if (scrollOffset > 0) {
        scrollOffset = 0;
        momentum = 0.0f;
      } else if (scrollOffset < minScroll) {
        scrollOffset = minScroll;
        momentum = 0.0f;
      }
      scrollRemainder -= (lastY - scrollOffset);
    }

    float alpha = 0.0f;
    // slideTicks > 0 with swiping false is the fade-in after a page change. It grows by the frame
    // delta, with alpha = slideTicks/300 (150 gives 0.5), until it passes 300 and resets to 0,
    // which also lets updateInput run again.
    if (slideTicks > 0) {
      if (!swiping) {
        slideTicks += GameEngine.instance.getFrameDelta();
        if (slideTicks > 300) {
          alpha = 1.0f;
          slideTicks = 0;
        } else {
          alpha = slideTicks / 300.0f;
        }
      } else {
        // During the slide the page keeps moving in the direction of its sign, by two scroll
        // speeds per frame, and is drawn at full alpha.
        if (swipeOffset < 0) {
          swipeOffset -= 2 * GameEngine.instance.getScrollSpeed();
        } else {
          swipeOffset += 2 * GameEngine.instance.getScrollSpeed();
        }

        int action = -1;
        // Once a full screen width is covered, the page changes: leftward goes to the next page
        // and rightward to the previous. resetLayout wraps the index, recomputes rows for the new
        // page's level count and saves it; setState(0) refreshes the current level, and
        // computeScroll jumps near the first unsolved level. The slide then hands over to the
        // fade.
        if (swipeOffset <= -screenWidth) {
          action = 13;
          pageIndex++;
          resetLayout(true);
          setState(0);
          computeScroll();
        } else if (swipeOffset >= screenWidth) {
          action = 14;
          pageIndex--;
          resetLayout(true);
          setState(0);
          computeScroll();
        }

        if (action != -1) {
          swipeOffset = 0;
          swiping = false;
          slideTicks = 1;
        } else {
          alpha = 1.0f;
        }
      }
    } else {
      alpha = 1.0f;
    }
    // top of the first row
    int offset = spacing + scrollOffset + margin;
    // reset selected level
    selectedLevel = -1;

    // draw background image(s)
    scrollRemainder %= boardRect.height;
    // After %, the remainder lies between minus and plus one height; a positive value is shifted
    // down by one height so tiling starts at or above the top. With height 1200, a remainder of
    // 500 becomes -700.
    if (scrollRemainder > 0) {
      scrollRemainder -= boardRect.height;
    }
    // Each background row is drawn three times, at the swipe offset and one width to each side, so
    // the neighbouring copies fill the screen while a page slides.
    for (int k = scrollRemainder; k < screenHeight; k += boardRect.height) {
      if ((k >= 0) || ((k + boardRect.height) <= screenHeight)) {
        GameEngine.instance.drawImageAt(menuBackground, boardRect.x + (int) swipeOffset, k, boardRect.width, boardRect.height);
        GameEngine.instance.drawImageAt(menuBackground, boardRect.x + (int) swipeOffset + boardRect.width, k, boardRect.width, boardRect.height);
        GameEngine.instance.drawImageAt(menuBackground, boardRect.x + (int) swipeOffset - boardRect.width, k, boardRect.width, boardRect.height);
      }
    }

    // Cells are drawn at the fade alpha; full opaque white is restored before the banners and
    // buttons.
    GameEngine.instance.setColorAll(alpha);

    buttonRects[2].width = cellSize;
    buttonRects[2].height = cellSize;

    // Each pass draws one row of three and advances k itself. Rows wholly above the screen skip
    // three levels without drawing, and the loop stops at the first row whose top lies below the
    // display height minus button 0's height. The columns sit at gap, 2*gap + cellSize and 3*gap +
    // 2*cellSize.
    for (int k = 0; k < pageGrid.getLevelCount(pageIndex); k++) {
      if ((offset + cellSize) < 0) {
        k += 2;
        offset += spacing + cellSize;
        continue;
      }

      if (offset > GameEngine.instance.getDisplayHeight() - buttonRects[0].height) {
        break;
      }

      if (k < pageGrid.getLevelCount(pageIndex)) {
        drawPageCell(gap, offset, cellSize, k);
      }

      k++;
      if (k < pageGrid.getLevelCount(pageIndex)) {
        drawPageCell(gap * 2 + cellSize, offset, cellSize, k);
      }

      k++;
      if (k < pageGrid.getLevelCount(pageIndex)) {
        drawPageCell(gap * 3 + 2 * cellSize, offset, cellSize, k);
      }

      offset += spacing + cellSize;
    }

    GameEngine.instance.setColorRgba(1.0f, 1.0f, 1.0f, 1.0f);
    if (buttonEnabled[1]) {
      drawButton(playButton, 1);
    }

    // The banners are drawn after the grid, so cells scroll under them.
    GameEngine.instance.drawImageAt(topBanner, topBannerRect.x, topBannerRect.y, topBannerRect.width, topBannerRect.height);
    GameEngine.instance.drawImageAt(bottomBanner, bottomBannerRect.x, bottomBannerRect.y, bottomBannerRect.width, bottomBannerRect.height);
    drawButton(prevPageButton, 14);
    drawButton(nextButton, 13);
    // Button 9 is the page title; setState leaves it disabled, so it is only drawn.
    drawButton(levelImages[pageIndex], 9);

    drawToolbar();
  }

  /**
   * With the toolbar closed, this shows share, settings and more games. When open, button 6 shows
   * the back image and closes the toolbar, next to about, the sound toggle and, when a reward can
   * be shown, unlock; this matches what setState enables for menuOpen.
   */
  public void drawToolbar() {
    if (!menuOpen) {
      drawButton(shareButton, 4);
      drawButton(settingsButton, 6);
      drawButton(moreGamesButton, 5);
      return;
    }

    drawButton(prevButton, 6);
    drawButton(aboutButton, 15);
    if (soundEnabled) {
      drawButton(soundOnButton, 8);
    } else {
      drawButton(soundOffButton, 8);
    }
    if (GameEngine.instance.canShowReward()) {
      drawButton(unlockButton, 10);
    }
  }

  public ImageRegion getDigitImage(int i) {
    return digitImages[0][i];
  }

  /**
   * False until showHintAd creates the controller, then whatever readiness the controller reports.
   */
  public boolean hasHintAd() {
    if (hintAd == null) {
      return false;
    }
    return hintAd.isReady();
  }

  /**
   * Plays the connection sound once, and only with sound on.
   */
  public void playConnectionSound() {
    if (soundEnabled) {
      GameEngine.instance.playSound(connectionSound, false);
    }
  }

  @Override
  public BaseApp createApp() {
    return new App();
  }

  /**
   * Persists hintCount, including the 1000 unlimited marker.
   */
  public void saveHintCount() {
    GameEngine.instance.saveSettingInt("hintCount", hintCount);
  }

  /**
   * Called at each level start; it does nothing when ad-free or when hints are unlimited. The
   * controller is created once. Its listener sets unlimited hints and saves them on reward, and
   * shows a message on close only if the reward came. A load is scheduled unless an ad is already
   * ready.
   */
  public void showHintAd() {
    if (GameEngine.instance.isAdFree()) {
      return;
    }
    if (hintCount == 1000) {
      // already unlocked
      return;
    }
    if (hintAd == null) {
      hintAd = new RewardedAdController("Hints", "HINTS_AD_UNIT_ID",
          new RewardListener() {

            public boolean rewarded = false;

            @Override
            public void onClosed() {
              if (rewarded) {
                GameEngine.instance.showAlert("Congratulations", "You got an unlimited amount of hints for this game.");
              }
            }

            @Override
            public void onRewarded(String item, int amount) {
              rewarded = true;
              hintCount = 1000;
              saveHintCount();
            }
          });
    }
    if (hasHintAd()) {
      // already loaded
      return;
    }
    hintAd.scheduleLoad();
    GameEngine.logDebug("GAME", "load rewarded ad");
  }

  /**
   * Reads hintCount (default 3) and the sound flag (default on, stored as 1 or 0) and applies the
   * music state at once.
   */
  @Override
  public void loadSettings() {
    hintCount = GameEngine.instance.getSettingInt("hintCount", 3);
    if (GameEngine.instance.getSettingInt("sound", 1) == 1) {
      soundEnabled = true;
    } else {
      soundEnabled = false;
    }
    updateMusic();

  }

  /**
   * Wraps pageIndex into 0..2, so going back from page 0 gives 2 and forward from 2 gives 0. It
   * then repeats onResize's grid arithmetic for the new page's level count and saves the page
   * index.
   */
  public void resetLayout(boolean animate) {
    if (pageIndex < 0) {
      pageIndex = 2;
    } else if (pageIndex > 2) {
      pageIndex = 0;
    }

    // three cells per row with four gaps
    cellSize = screenWidth / 4;
    gap = (screenWidth - 3 * cellSize) / 4;

    // rows needed for the levels of the current page
    int slots = pageGrid.getLevelCount(pageIndex) / 3;
    if (pageGrid.getLevelCount(pageIndex) % 3 > 0)
      slots++;

    // rows visible at once
    int visibleSlots = (int) Math.floor((float) (screenHeight - 2 * margin) / (cellSize + gap / 2.0f));

    // vertical space between rows
    spacing = (screenHeight - 2 * margin - visibleSlots * cellSize) / (visibleSlots + 1);

    // lowest scroll offset
    minScroll = -((slots - visibleSlots) * (cellSize + spacing));
    if (minScroll > 0) {
      minScroll = 0;
    }

    GameEngine.instance.saveSettingInt("page", pageIndex);
  }

  /**
   * Entering the start screen from another state closes the settings toolbar. All buttons are
   * disabled, then the chosen state creates new rects and enables its own; every other state puts
   * its buttons as one-margin squares in the bottom row, at left, centre or right. The ad banner
   * shows in every state but the start screen.
   */
  public void setState(int newState) {
    if ((newState == GAME_START) && (state != GAME_START)) {
      menuOpen = false;
    }

    state = newState;
    tapHandled = false;
    for (int k = 0; k < MAX_BUTTONS; k++) {
      buttonEnabled[k] = false;
    }

    switch (state) {
    case PLAY_FINISH_CONFIRM: {
      GameEngine.instance.showScreen(2);

      buttonRects[0] = new IntRect(0, screenHeight - margin, margin, margin);
      buttonEnabled[0] = true;

      buttonRects[1] = new IntRect(screenWidth - margin, screenHeight - margin, margin, margin);
      buttonEnabled[1] = true;

      buttonRects[2] = new IntRect(screenWidth / 2 - margin / 2, screenHeight - margin, margin, margin);
      buttonEnabled[2] = true;

    }

      break;

    case PLAY_EXPERT: {
      GameEngine.instance.showScreen(6);

      buttonRects[0] = new IntRect(0, screenHeight - margin, margin, margin);
      buttonEnabled[0] = true;

    }

      break;
    case PLAY_GAMEOVER_CONFIRM:

    {

      GameEngine.instance.showScreen(5);

      buttonRects[2] = new IntRect(0, screenHeight - margin, margin, margin);
      buttonEnabled[2] = true;

      buttonRects[0] = new IntRect(screenWidth - margin, screenHeight - margin, margin, margin);
      buttonEnabled[0] = true;
    }

      break;

    case PLAY_STOP:

    {
      buttonRects[0] = new IntRect(0, screenHeight - margin, margin, margin);
      buttonEnabled[0] = true;
    }

      break;

    case GAME_HINT:

    {
      buttonRects[0] = new IntRect(0, screenHeight - margin, margin, margin);
      buttonEnabled[0] = true;
    }

      break;

    case PLAY_FINISH:

    {
      GameEngine.instance.showScreen(3);

      buttonRects[2] = new IntRect(0, screenHeight - margin, margin, margin);
      buttonEnabled[2] = true;

      // The next-level button appears only when a level was being played and another follows it on
      // this page; with 30 levels it is missing after index 29.
      if ((selectedLevel != -1) && (selectedLevel + 1 < pageGrid.getLevelCount(pageIndex))) {
        buttonRects[NEXT_LEVEL_BUTTON] = new IntRect(screenWidth / 2 - margin / 2, screenHeight - margin, margin, margin);
        buttonEnabled[NEXT_LEVEL_BUTTON] = true;
      }

      buttonRects[0] = new IntRect(screenWidth - margin, screenHeight - margin, margin, margin);
      buttonEnabled[0] = true;

    }

      break;

    case PLAY_GAME: {
      // The screen id reported to the engine depends on the page.
      if (pageIndex == 1) {
        GameEngine.instance.showScreen(8);
      } else if (pageIndex == 2) {
        GameEngine.instance.showScreen(9);
      } else {
        GameEngine.instance.showScreen(7);
      }

      buttonRects[2] = new IntRect(0, screenHeight - margin, margin, margin);
      buttonEnabled[2] = true;

      buttonRects[0] = new IntRect(screenWidth - margin, screenHeight - margin, margin, margin);
      buttonEnabled[0] = true;
    }

      break;

    case GAME_START:
    default: {

      GameEngine.instance.showScreen(1);

      tapHandled = false;
      // currentLevel, the blinking cell, is refreshed from the board each time the start screen is
      // entered.
      currentLevel = pageGrid.getCurrentLevel(pageIndex);

      // Top row: the title band between the arrows, the next arrow at right and the previous arrow
      // at left.
      buttonRects[9] = new IntRect(margin, 0, screenWidth - 2 * margin, margin);
      buttonEnabled[9] = false;

      buttonRects[13] = new IntRect(screenWidth - margin, 0, margin, margin);
      buttonEnabled[13] = true;

      buttonRects[14] = new IntRect(0, 0, margin, margin);
      buttonEnabled[14] = true;

      buttonRects[4] = new IntRect((screenWidth - margin) / 2, screenHeight - margin, margin, margin);
      buttonRects[5] = new IntRect((int) (screenWidth - 1.3 * margin), screenHeight - margin, margin, margin);

      buttonRects[6] = new IntRect(0, screenHeight - margin, margin, margin);

      // The open toolbar's bottom row spaces buttons 8, 15 and 10 with equal gaps. Without a
      // reward offer it uses only two gaps, which places button 10 past the screen edge, where it
      // stays disabled. For width 600 and margin 100 this gives x = 166, 333 and about 500 with
      // rewards, and 250, 500 and 750 without.
      float slots = (screenWidth - margin * 4) / 3.0f;
      if (!GameEngine.instance.canShowReward()) {
        slots = (screenWidth - margin * 3) / 2.0f;
      }

      float pos = margin + slots;
      buttonRects[8] = new IntRect((int) pos, screenHeight - margin, margin, margin);
      pos += margin + slots;
      buttonRects[15] = new IntRect((int) pos, screenHeight - margin, margin, margin);

      buttonRects[10] = new IntRect((int) (pos + (margin + slots)), screenHeight - margin, margin, margin);

      buttonEnabled[4] = !menuOpen;
      buttonEnabled[5] = !menuOpen;

      buttonEnabled[8] = menuOpen;
      buttonEnabled[15] = menuOpen;
      buttonEnabled[10] = menuOpen && GameEngine.instance.canShowReward();
      buttonEnabled[6] = true;

    }
    }
    GameEngine.instance.setBannerState(state != GAME_START);
  }

  /**
   * Scrolls so that the row above the first unsolved level's row is at the top; when all levels
   * are solved, the count stands for one past the last. First unsolved index 10 is row 3, which
   * gives -(2 * (cellSize + spacing)); indices 0 to 2 give a positive offset that clamps to 0.
   */
  public final void computeScroll() {

    int firstFree = pageGrid.getLevelCount(pageIndex);
    for (int k = 0; k < pageGrid.getLevelCount(pageIndex); k++) {
      if (!pageGrid.isLevelSolved(pageIndex, k)) {
        firstFree = k;
        break;
      }
    }

    int offset = -((firstFree / 3 - 1) * (cellSize + spacing));
    scrollOffset = offset;

    if (scrollOffset > 0) {
      scrollOffset = 0;
    } else if (scrollOffset < minScroll) {
      scrollOffset = minScroll;
    }
  }

  /**
   * Opens a level only if it is not past the board's current level: with current level 4, a tap on
   * 6 returns to the start screen while a tap on 3 loads. It also prepares the hint ad and stores
   * a fresh hint count before loading.
   */
  public void startLevel() {
    showHintAd();

    hintCount = 3;
    saveHintCount();

    // selectedLevel -1 means "play the current level". A current level of -1 opens every level of
    // the page.
    int lastPlayed = pageGrid.getCurrentLevel(pageIndex);
    if (selectedLevel == -1) {
      selectedLevel = lastPlayed;
    }

    int currentFirst = lastPlayed;
    if (currentFirst == -1) {
      currentFirst = pageGrid.getLevelCount(pageIndex) - 1;
    }

    if ((selectedLevel != -1) && (selectedLevel <= currentFirst)) {

      setState(PLAY_GAME);
      pageGrid.loadLevel(pageIndex, selectedLevel);
    } else {
      setState(GAME_START);
    }
  }

  /**
   * Stops the loop sound, then plays the win sound for status 1 and the lose sound for status 2,
   * and nothing for other values; all of this only with sound on.
   */
  public void playResultSound(int status) {
    if (soundEnabled) {
      GameEngine.instance.stopSound(loopSound);
      if (status == 1) {
        GameEngine.instance.playSound(winSound);
      } else if (status == 2) {
        GameEngine.instance.playSound(loseSound);
      }
    }
  }

  public void playLoopSound() {
    if (soundEnabled) {
      GameEngine.instance.playSound(loopSound, true);
    }
  }

  /**
   * Built in init with this app; it is null before that, which onResize checks.
   */
  public GameBoard pageGrid = null;

  public boolean ignoreTouchAfterSwipe = false;

  /**
   * Starts or stops the looping background music to match soundEnabled and passes the same flag to
   * AdManager.
   */
  public void updateMusic() {
    if (soundEnabled) {
      GameEngine.instance.playSound(backgroundSound, true);
    } else {
      GameEngine.instance.stopSound(backgroundSound);
    }
    AdManager.setSoundEnabled(soundEnabled);
  }

  /**
   * Saves the already flipped soundEnabled as 1 or 0 and applies it; the caller flips the flag
   * first.
   */
  public void toggleSound() {
    if (soundEnabled) {
      GameEngine.instance.saveSettingInt("sound", 1);
    } else {
      GameEngine.instance.saveSettingInt("sound", 0);
    }
    updateMusic();
  }

  @Override
  public void onResume() {
  }
}
