/*
 * Runs the opening screens on top of Engine: a logo in state 3, loading in state 0 and the title
 * in state 1. For each state, update loads the resources it needs, tick moves it forward and paint
 * draws it, and all three share the static state field. The logo state counts five ticks and then
 * switches to state 0. Loading waits until BattleScreen.initStage returns 1 and then asks for
 * state 1. On the title, the first event 11 ends the intro and a second one asks for state 64.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen extends Engine {
  private static Image logo;
  public boolean introDone = false;
  private static int frameCounter = 0;

  public final int update() {

    switch (state) {
      case 0:
        startLogo();
        break;
      case 1:
        loadTitle();
        break;
      case 3:
        loadLogo();
        break;
    }
    // The ring background is drawn again into a new image on every update, whatever the state.
    buildBackground();
    return -1;
  }

  public final void clearImages() {
    super.clearImages();
    logo = null;
  }

  public final void tick() {
    switch (state) {
      case 0:
        waitForInput();
        return;
      case 1:
        handleTitleInput();
        return;
      case 3:
        advanceFrame();
        return;
      default:
        return;
    }
  }

  public final void paint(Graphics g) {
    // States 64 and 3 skip the ring background; the logo state clears the screen itself.
    if ((state != 64) && (state != 3)) drawBackground(g);
    switch (state) {
      case 0:
        drawLoading(g);
        return;
      case 1:
        drawTitle(g);
        return;
      case 3:
        drawLogo(g);
        return;
      default:
        return;
    }
  }

  public final void loadLogo() {
    try {
      logo = Image.createImage("/infusio.png");
    } catch (Exception err) {
    }
  }

  public final void startLogo() {
    writeBits(220, 1, 0);
    selectFont(3);
  }

  /**
   * The counter is static, so it carries across instances; it is set back to 0 when it reaches 5.
   */
  public final void advanceFrame() {
    frameCounter++;
    if (frameCounter == 5) {
      frameCounter = 0;
      host.changeState(0);
    }
  }

  public final void waitForInput() {
    if (BattleScreen.initStage() == 1) requestState(1);
  }

  public final void drawLogo(Graphics g) {
    g.setColor(0xffffff);
    g.fillRect(0, 0, screenWidth, screenHeight);
    drawImageRegion(g, logo, screenWidth - logo.getWidth() >> 1, screenHeight - logo.getHeight() >> 1, 0, 0, logo.getWidth(), logo.getHeight(), 0);
  }

  public final void drawLoading(Graphics g) {
    applyFont(g);
    String csLoading = "present...";
    // The bar grows as progress rises and spans the whole text width at 23; for text 60 pixels
    // wide, progress 10 gives a 26-pixel bar.
    int presentBarX = (screenWidth - measureText(csLoading) >> 1);
    fillRectColor(
      g,
      presentBarX,
      ((screenHeight - 93 >> 1) + 93 + 4 + fontHeight() + 2),
      (progress * measureText(csLoading)) / 23,
      2,
      -65536);
  }

  /**
   * Selects table bank 0, so title keys map through the first 63 entries.
   */
  public final void loadTitle() {
    setTableBank(0);
    loadImage(27, 0x31, 0);
    try {
      images[26] = Image.createImage("/INTERFACE_IMAGE_TITLE_MidRes.png");
    } catch (Exception err) {
    }
    selectFont(3);
  }

  /**
   * Event 11 first skips the intro animation; once the intro is done, it resets progress and
   * requests state 64.
   */
  public final void handleTitleInput() {
    if (pendingEvent == 11) {
      if (!introDone) {
        introDone = true;
      } else {
        progress = 0;
        requestState(64);
      }
    }
  }

  public final void drawTitle(Graphics g) {
    int logoX;

    // The small logo moves 16 pixels per frame from -128 and stops at the centre; with a screen
    // 176 wide and an image 80 wide, it stops at 48 from frame 11 on.
    if ((logoX = (-128 + (frame << 4))) > (screenWidth - images[27].getWidth() >> 1)) logoX = (screenWidth - images[27].getWidth() >> 1);
    drawImageRegion(
      g,
      images[27],
      logoX,
      (screenHeight - images[27].getHeight() >> 1) - 13,
      0,
      0,
      images[27].getWidth(),
      images[27].getHeight(),
      0);
    boolean mainLogo = false;
    // The main logo enters from x = 256 and moves left 16 pixels per frame; once the intro is
    // done, it is placed at the centre.
    int mainLogoX = 256 - (frame << 4);
    if (introDone) mainLogoX = (screenWidth - images[26].getWidth() >> 1);
    // the main logo slides in from the right and flashes when it reaches the centre
    if (mainLogoX < (screenWidth - images[26].getWidth() >> 1)) {
      // For its first 64 pixels past the centre (four frames), the screen is filled on even frames
      // only; after that the intro counts as done.
      if (mainLogoX > (screenWidth - images[26].getWidth() >> 1) - 64) {
        if ((frame & 1) == 0) {
          fillRectColor(
            g,
            0,
            0,
            screenWidth,
            screenHeight,
            -1);
        }
      } else {
        introDone = true;
        mainLogo = true;
      }

      mainLogoX = (screenWidth - images[26].getWidth() >> 1);
    }

    if (mainLogo || introDone) {
      applyFont(g);
      String prompt = GameTextRenderer.dicoTexts[140];
      int color = -16777131;
      // The prompt switches between two colours on alternate frames.
      if ((frame & 1) == 0) color = -65536;
      ResourceLoader.drawOutlinedText(
        g,
        prompt,
        screenWidth - measureText(prompt) >> 1,
        (screenHeight - fontHeight() - 1) - 3,
        color,
        -1);
    }

    drawImageRegion(
      g,
      images[26],
      mainLogoX,
      (screenHeight - images[26].getHeight() >> 1) - 8,
      0,
      0,
      images[26].getWidth(),
      images[26].getHeight(),
      0);
  }

  public final void buildBackground() {
    images[28] = Image.createImage(screenWidth, screenHeight);
    Graphics g = images[28].getGraphics();
    // The radius is half the larger side; on a 240x320 screen, r = 160 gives 20 rings, which
    // becomes 21 rings with r = 168.
    int r = (screenWidth > screenHeight ? screenWidth >> 1 : screenHeight >> 1);
    int count = r >> 3;
    // keep an odd number of rings
    if ((count & 1) == 0) {
      count++;
      r += 8;
    }

    fillRectColor(g, 0, 0, screenWidth, screenHeight, 85);
    // Rings go from the largest to the smallest, each 8 pixels smaller; with an odd count, the
    // outer and inner rings share a colour.
    for (int i = count - 1; i >= 0; i--) {
      int color;
      if ((i & 1) == 0) color = -12298889;
      else color = -5329234;
      ResourceLoader.fillCircle(g, screenWidth >> 1, screenHeight >> 1, r - ((count - 1 - i) << 3), color);
    }
  }

  /**
   * Two 10-pixel bands cover the top and bottom edges of the ring image.
   */
  public final void drawBackground(Graphics g) {
    fillRectColor(g, 0, 0, screenWidth, screenHeight, -16777131);
    drawImageRegion(g, images[28], 0, 0, 0, 0, screenWidth, screenHeight, 0);
    fillRectColor(g, 0, 0, screenWidth, 10, -16777131);
    fillRectColor(g, 0, screenHeight - 10, screenWidth, 10, -16777131);
  }
}
