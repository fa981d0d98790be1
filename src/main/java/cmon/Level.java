/*
 * Runs one level of a tile-based platform game. It reads a level resource of tile layers and
 * object records, loads images step by step, moves the player with fixed-point physics and tile
 * collision, handles contact with level objects, and draws the scene and HUD. loadStage must be
 * called with 0, 10, 20, 30, 40 and so on in rising order, because later stages read fields that
 * earlier ones fill in. After that, call setListener and reset, then update and render once per
 * frame. Score, sounds, vibration, the level end and the outcome go out through the GameListener.
 * The static tileSize and imageCache are shared by every Level instance.
 */
package cmon;

import game.GameListener;
import game.GameMidlet;
import game.StringTable;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Level
{
  // Positions and speeds are fixed-point values with 10 fractional bits, one unit being one tile.
  static int tileSize = 32;
  /**
   * In fixed units, about 0.15 tile. At 32 px tiles, fixedToPixels(150) = 32*150>>10 = 4 px either
   * side of the feet point.
   */
  private static int playerHalfWidth = 150;
  /**
   * Body height above the feet, in fixed units. At 32 px tiles that is 32*1500>>10 = 46 px, used
   * for the collision box and for the attack effect's height.
   */
  private static int headRoom = 1500;
  int hudPadding;
  int variant;
  private Animation player;
  int groundOffset;
  private boolean tinyTiles;
  private int lives;
  private int taggedCount;
  private int paintLevel;
  private int targetCount;
  private Random random = new Random(System.currentTimeMillis());
  /**
   * Speeds are applied as speed*elapsed>>10 with elapsed in milliseconds. So 3 tiles (3072) moves
   * the player 3072 fixed units about every 1024 ms.
   */
  private static final int maxHorizontalSpeed = tileToFixed(3);
  private static final int minPush = tileToFixed(1);
  private static final int maxVerticalSpeed = tileToFixed(17);
  private static final int jumpSpeed = tileToFixed(10);
  private static final int gravity = tileToFixed(16);
  private static final int acceleration = tileToFixed(16);
  private static final int friction = tileToFixed(8);
  private boolean airborne;
  private int speedX;
  private int speedY;
  private int posX;
  private int posY;
  private int spawnX = 0;
  private int spawnY = 0;
  private Animation attackEffect;
  private boolean attacking;
  private int attackX;
  private int attackY;
  private int facing = 1;
  int levelIndex;
  private int mapHeight;
  private int mapWidth;
  private int mapPixelWidth;
  private int mapPixelHeight;
  private int topMargin;
  private int bottomBarHeight;
  private int fallStartY;
  private int messageSlot;
  private Animation[] entities;
  /**
   * Keyed by resource name and shared across levels, so each image already loaded is reused and
   * not read again.
   */
  private static Hashtable imageCache = new Hashtable();
  /**
   * One row per object: [type, active flag, row, column]. The flag is 1 while the object is shown
   * and collidable, and 0 once it has been collected.
   */
  private byte[][] objects;
  /**
   * Per object [x, y] displacement in fixed units, added to the tile anchor when drawing and when
   * testing collisions. Only the type-14 object moves it.
   */
  private int[][] objectOffsets;
  /**
   * Indexed [layer][column][row]. Layers 0 and 1 hold tile image numbers, where 0 means empty, and
   * layer 2 holds collision flag bits.
   */
  private byte[][][] tileLayers;
  private Image[] tileImages;
  private Image background;
  private boolean tagHintShown;
  private boolean gmHintShown;
  private boolean garageHintShown;
  private boolean canHintShown;
  private Image barLeft;
  private Image barRight;
  private Image barMiddle;
  private Image lifeFullImage;
  private Image lifeEmptyImage;
  private Image canEmptyImage;
  private Image canFullImage;
  private Image tagitImage;
  /**
   * Scratch [x, y] pair that moveWithCollision fills with the corrected position. It is reused
   * every frame so no array is allocated per frame.
   */
  private int[] collisionOut;
  private boolean running;
  private GameListener listener;
  /**
   * Time until which the message box is drawn. It is compared against the time render receives; -1
   * disables the box.
   */
  private long messageUntil;
  private String[] messageLines;
  /**
   * Example at tileSize 32: 1536 (1.5 tiles) gives 32*1536>>10 = 48 px.
   */
  private static int fixedToPixels(int value)
  {
    return tileSize * value >> 10;
  }
  private static int tileToPixels(int value) {
    return tileSize * value; }

  /**
   * An arithmetic shift rounds toward minus infinity, so -1 maps to tile -1 and not 0.
   */
  private static int fixedToTile(int value) { return value >> 10; }

  private static int tileToFixed(int value) {
    return value << 10; }

  /**
   * Integer division rounds toward zero, so pixels -31..-1 map to tile 0.
   */
  private static int pixelsToTile(int value) {
    return value / tileSize; }

  /**
   * Example at tileSize 32: 16 px gives (16<<10)/32 = 512, half a tile.
   */
  private static int pixelsToFixed(int value) {
    return (value << 10) / tileSize;
  }

  /**
   * Bit 0 of layer 2 marks a solid cell and bit 1 a platform you can stand on. Neither test checks
   * bounds, so callers must pass indices inside the map.
   */
  private boolean isBlocked(int column, int row) {
    return (tileLayers[2][column][row] & 0x1) == 1;
  }
  private boolean isPlatform(int column, int row) {
    return (tileLayers[2][column][row] & 0x2) == 2;
  }

  /**
   * Range-checked form of isPlatform: cells outside the map count as having no platform.
   */
  private boolean isPlatformAt(int column, int row) {
    return (column >= 0) && (column < this.mapWidth) && (row >= 0) && (row < this.mapHeight) && (isPlatform(column, row));
  }
  /**
   * When edition is 0, createPlayer picks one of these by levelIndex modulo the array length.
   */
  static final String[] playerSkins = { "blue", "cherri", "red", "", "white" };

  static final String[] defaultSkins = { "blue" };

  /**
   * Rows of [tile number, tile whose image it borrows], read by the last pass of loadTileImages.
   * Each row needs both entries.
   */
  private int[][] tileAliases = {};
  /**
   * Rows of [time limit, bonus]. When a target is tagged, the first row whose limit is above the
   * current time adds its bonus.
   */
  static final int[][] tagTimeBonuses = {};
  /**
   * Only sets the HUD spacing and the variant from the graphics level. If graphicsLevel is outside
   * 0..2, both stay 0. Nothing is loaded until loadStage is called.
   */
  public Level(int levelIndex)
  {
    this.levelIndex = levelIndex;
    this.collisionOut = new int[2];

    switch (GameMidlet.graphicsLevel)
    {
    case 0:
      this.hudPadding = 2;
      this.variant = 0;
      break;
    case 1:
      this.hudPadding = 10;
      this.variant = 1;
      break;
    case 2:
      this.hudPadding = 10;
      this.variant = 2;
    }
  }

  /**
   * Each call does one loading step, and values that match no case do nothing. Stages 10 and 20
   * read tileLayers and stage 40 reads objects, all filled in by stage 0. reset needs stages 30
   * and 40, and update needs stage 80 and a listener.
   */
  public final void loadStage(int stage)
  {
    byte[][] frameData;
    switch (stage) {
    case 0:
      // The resource name is the 1-based level number, so levelIndex 0 reads /levels/1.
      loadLevel("" + (this.levelIndex + 1));
      break;
    case 10:
      this.tileImages = loadTileImages(".png", imageCache);

      for (int i = 0; i < this.tileImages.length; i++) {
        if (this.tileImages[i] != null) {
          tileSize = this.tileImages[i].getWidth();
          break;
        }

      }

      // Tiles narrower than 32 px select the small layout. The sprites sit 6 px lower instead of
      // 12, and tinyTiles also decides which zone smoke hurts in and whether the character sprites
      // animate.
      if (tileSize < 32) {
        this.groundOffset = 6;
        this.tinyTiles = true;
      }
      else {
        this.tinyTiles = false;
        this.groundOffset = 12;
      }
      break;
    case 20:
      // The first index after the layer is the column, so its length is the map width. Stage 20
      // needs the tileSize measured in stage 10.
      this.mapWidth = this.tileLayers[0].length;
      this.mapHeight = this.tileLayers[0][0].length;
      this.mapPixelHeight = (this.mapHeight * tileSize);
      this.mapPixelWidth = (this.mapWidth * tileSize);
      break;
    case 30:
      createPlayer();
      break;
    case 40:
      // entities, objects and objectOffsets are parallel arrays sharing index i. A type with no
      // case leaves its entity null, and null entities are skipped when drawing, updating and
      // testing collisions.
      this.entities = new Animation[this.objects.length];
      this.targetCount = 0;
      this.objectOffsets = new int[this.objects.length][];
      for (int i = 0; i < this.objects.length; i++)
      {
        this.objectOffsets[i] = new int[2];
        try {
          switch (this.objects[i][0]) {
          case 24:
            // The four character sprites are built only in edition 0. In any other edition the
            // entity stays null, so the object is neither drawn nor touched.
            if (GameMidlet.edition == 0) {
              this.entities[i] = new Animation("/common/moo", ".png", 4, 5, imageCache);

              frameData = new byte[][] { { 10, 0, 0 } };
              this.entities[i].setFrameData(frameData);
            }
            break;
          case 21:
            if (GameMidlet.edition == 0) {
              this.entities[i] = new Animation("/common/blue", ".png", 4, 5, imageCache);

              frameData = new byte[][] { { 10, 0, 0 } };
              this.entities[i].setFrameData(frameData);
            }
            break;
          case 22:
            if (GameMidlet.edition == 0) {
              this.entities[i] = new Animation("/common/cherri", ".png", 4, 5, imageCache);

              frameData = new byte[][] { { 10, 0, 0 } };
              this.entities[i].setFrameData(frameData);
            }
            break;
          case 23:
            if (GameMidlet.edition == 0) {
              this.entities[i] = new Animation("/common/red", ".png", 4, 5, imageCache);

              frameData = new byte[][] { { 10, 0, 0 } };
              this.entities[i].setFrameData(frameData);
            }
            break;
          case 20:
            this.entities[i] = new Animation("/common/garage", ".png", 0, -1, imageCache);

            frameData = new byte[][] { { 10, 0, 0 } };
            this.entities[i].setFrameData(frameData);
            break;
          case 15:
            this.entities[i] = new Animation("/common/can", ".png", 0, -1, imageCache);

            frameData = new byte[][] { { 10, 0, 0 } };
            this.entities[i].setFrameData(frameData);
            break;
          case 16:
            this.entities[i] = new Animation("/common/sticker", ".png", 0, -1, imageCache);

            frameData = new byte[][] { { 10, 0, 0 } };
            this.entities[i].setFrameData(frameData);
            break;
          case 17:
            this.entities[i] = new Animation("/common/gm", ".png", 0, -1, imageCache);

            // Random.nextInt() can be negative, so nextInt() % 4 lies in -3..3. The first duration
            // is therefore 5..11 and the third 16..24, so separate instances drift out of step.
            frameData = new byte[][] { { (byte)(8 + this.random.nextInt() % 4), 1, 0 }, { 20, 1, 2 }, { (byte)(20 + this.random.nextInt() % 5), 1, 1 } };

            this.entities[i].setFrameData(frameData);
            break;
          case 18:
            this.entities[i] = new Animation("/common/water", ".png", 0, -1, imageCache);

            frameData = new byte[][] { { 10, 0, 0 } };
            this.entities[i].setFrameData(frameData);
            break;
          case 14:
            this.entities[i] = new Animation("/common/rat", ".png", 0, -1, imageCache);

            frameData = new byte[][] { { 10, 1, 0 }, { 10, 1, 1 } };
            this.entities[i].setFrameData(frameData);
            break;
          case 19:
            this.entities[i] = new Animation("/common/corsa", ".png", 0, -1, imageCache);

            frameData = new byte[][] { { 10, 0, 0 } };
            this.entities[i].setFrameData(frameData);
            break;
          case 13:
            this.entities[i] = new Animation("/common/tagit", ".png", 0, -1, imageCache);

            frameData = new byte[][] { { 10, 0, 0 }, { 10, 0, 1 } };
            this.entities[i].setFrameData(frameData);
            // Counted only after its animation has been built, so a type-13 object whose images
            // fail to load is not a target. The HUD shows targetCount minus taggedCount.
            this.targetCount += 1;
            break;
          case 12:
            this.entities[i] = new Animation("/common/smoke", ".png", 0, -1, imageCache);

            frameData = new byte[][] { { 20, 1, 0 }, { 20, 1, 1 } };
            this.entities[i].setFrameData(frameData);
            break;
          }
        }
        catch (Exception e) {
          this.entities[i] = null;
        }

      }
      break;

    case 50:
      this.barLeft = GameMidlet.loadImage("ml.png");
      this.barRight = GameMidlet.loadImage("mr.png");
      this.barMiddle = GameMidlet.loadImage("mm.png");

      // Falls back to the font height if mm.png is missing. The value shrinks the tile drawing
      // area and shifts the vertical camera limits.
      this.bottomBarHeight = this.barMiddle != null ? this.barMiddle.getHeight() : GameMidlet.font.getHeight();

      break;
    case 60:
      this.lifeFullImage = GameMidlet.loadImage("life_ok.png");
      this.lifeEmptyImage = GameMidlet.loadImage("life_de.png");
      break;
    case 70:
      this.canEmptyImage = GameMidlet.loadImage("can_empty.png");
      this.canFullImage = GameMidlet.loadImage("can_full.png");
      this.tagitImage = GameMidlet.loadImage("tagit.png");
      break;
    case 80:
      // update calls attackEffect.isFinished every frame, so this stage must have run before the
      // first update.
      this.attackEffect = new Animation("/common/attack", ".png", 0, -1, imageCache);

      frameData = new byte[][] { { 3, 1, 0 } };
      this.attackEffect.setFrameData(frameData);
      break;
    case 90:
      // If this load returns null, render fills the screen with a flat colour instead.
      this.background = GameMidlet.loadDirImage("common", "clouds.png");
    }
  }

  /**
   * Frame rows are indexed by sequence: 0/1 walk, 2/3 airborne (2 + facing), 4 standing and 5
   * dying. update and applyInput switch between them by these numbers.
   */
  private void createPlayer()
  {
    String[] skins = GameMidlet.edition == 0 ? playerSkins : defaultSkins;
    this.player = new Animation("/common/" + skins[(this.levelIndex % skins.length)], ".png", 0, -1, imageCache);

    byte[][] frameData = new byte[][] { { 4, 0, 0 }, { 4, 0, 1 }, { 4, 0, 2 }, { 4, 0, 3 }, { 10, 0, 4 }, { 10, 1, 5 } };
    this.player.setFrameData(frameData);
  }

  /**
   * Reads 3-byte records [type, row, column] until a read returns 2 bytes or fewer, such as -1 at
   * end of stream. A type-11 record only sets the spawn point; the others become 4-byte rows with
   * the flag set to 1.
   */
  private byte[][] readObjects(InputStream in) {
    Vector records = new Vector();
    int count = 0;
    do { byte[] record = new byte[3];
      try {
        count = in.read(record);
      }
      catch (IOException e) {
        e.printStackTrace();
      }
      if (count <= 2) break;
      // type 11 marks the player's spawn point
      if (record[0] == 11) {
        // The spawn is centred in its column and sits one fixed unit above the top of its row. For
        // column 5, row 7 that gives x = 5*1024+512 = 5632 and y = 7*1024-1 = 7167.
        this.spawnX = (tileToFixed(record[2]) + tileToFixed(1) / 2);
        this.spawnY = (tileToFixed(record[1]) - 1);
      }
      else {
        records.addElement(record);
      }
    }while (true);
    byte[][] result = new byte[records.size()][];
    for (int j = 0; j < records.size(); j++) {
      byte[] object = new byte[4];
      byte[] record = (byte[])records.elementAt(j);
      object[0] = record[0];
      object[3] = record[2];
      object[2] = record[1];
      object[1] = 1;
      result[j] = object;
    }
    return result;
  }

  /**
   * The first pass finds the largest tile number in layers 0 and 1 to size the array. The second
   * loads each number's image once, from "<number><suffix>" in the common directory, through the
   * shared cache. The third fills any still-empty slot from tileAliases.
   */
  private Image[] loadTileImages(String suffix, Hashtable cache)
  {
    int maxIndex = 0;
    for (int layer = 0; layer < 2; layer++) {
      for (int x = 0; x < this.tileLayers[layer].length; x++)
        for (int y = 0; y < this.tileLayers[layer][x].length; y++)
          if (this.tileLayers[layer][x][y] > maxIndex)
            maxIndex = this.tileLayers[layer][x][y];
    }
    Image[] images = new Image[maxIndex + 1];
    for (int layer = 0; layer < 2; layer++) {
      for (int x = 0; x < this.tileLayers[layer].length; x++) {
        for (int y = 0; y < this.tileLayers[layer][x].length; y++) {
          int index = this.tileLayers[layer][x][y];
          // Each tile number is loaded at most once, however many cells use it. Number 0 is an
          // empty cell and never has an image.
          if (images[index] != null)
            continue;
          if (index == 0)
            continue;
          String name = index + suffix;

          Image image = (Image)cache.get(name);
          if (image == null) {
            image = GameMidlet.loadDirImage("common", name);
            // Only successful loads go into the cache, so a missing image is looked up again the
            // next time it is needed.
            if (image != null) cache.put(name, image);
          }
          images[index] = image;
        }
      }
    }
    // tiles without an image of their own borrow the image of an aliased tile
    for (int layer = 0; layer < 2; layer++) {
      for (int x = 0; x < this.tileLayers[layer].length; x++) {
        for (int y = 0; y < this.tileLayers[layer][x].length; y++) {
          int index = this.tileLayers[layer][x][y];
          if ((index == 0) || (images[index] != null))
            continue;
          boolean found = false;
          for (int alias = 0; (alias < this.tileAliases.length) && (!found); alias++)
            if (this.tileAliases[alias][0] == index) {
              images[index] = images[this.tileAliases[alias][1]];
              found = true;
            }
        }
      }
    }
    return images;
  }
  public final void setListener(GameListener listener) {
    this.listener = listener;
  }
  /**
   * Restores lives, paint, tag count, position and object flags for a new attempt. Every object
   * becomes active again, and the hint flags are cleared so each hint can show once more.
   */
  public final void reset() {
    this.speedX = 0;
    this.speedY = 0;
    this.posX = this.spawnX;
    this.posY = this.spawnY;
    this.messageUntil = -1L;
    this.messageLines = null;
    this.lives = 5;
    this.taggedCount = 0;
    this.paintLevel = 0;
    this.attacking = false;
    this.attackX = 0;
    this.attackY = 0;

    for (int i = 0; i < this.objects.length; i++) {
      this.objects[i][1] = 1;
    }
    this.player.setSequence(4, true, 0L);

    for (int i = 0; i < this.objects.length; i++) {
      this.objectOffsets[i][0] = 0;
      this.objectOffsets[i][1] = 0;
      if (this.entities[i] != null) {
        switch (this.objects[i][0]) {
        case 24:
          // The four character sprites animate only when tiles are not tiny; with tiny tiles they
          // keep whatever state setFrameData left.
          if (!this.tinyTiles)
            this.entities[i].setSequence(0, true, 0L);
          break;
        case 21:
          if (!this.tinyTiles)
            this.entities[i].setSequence(0, true, 0L);
          break;
        case 22:
          if (!this.tinyTiles)
            this.entities[i].setSequence(0, true, 0L);
          break;
        case 23:
          if (!this.tinyTiles)
            this.entities[i].setSequence(0, true, 0L);
          break;
        case 20:
          this.entities[i].setSequence(0, true, 0L);
          break;
        case 15:
          this.entities[i].setSequence(0, true, 0L);
          break;
        case 16:
          this.entities[i].setSequence(0, true, 0L);
          break;
        case 17:
          this.entities[i].setSequence(0, true, 0L);
          break;
        case 18:
          this.entities[i].setSequence(0, true, 0L);
          break;
        case 14:
          this.entities[i].setSequence(0, true, 0L);
          break;
        case 19:
          this.entities[i].setSequence(0, true, 0L);
          break;
        case 13:
          this.entities[i].setSequence(0, true, 0L);
          break;
        case 12:
          this.entities[i].setSequence(0, true, 0L);
        }
      }

      this.objects[i][1] = 1;
    }
    this.tagHintShown = false;
    this.gmHintShown = false;
    this.garageHintShown = false;
    this.canHintShown = false;

    this.running = true;

    // messageUntil becomes 0 + 3000, so the intro text shows only while the time passed to render
    // is below 3000.
    if (this.levelIndex == 0)
      showMessage(StringTable.strings[80], 0, 0L, 3000L);
  }

  /**
   * Everything is drawn in pixels in this order: sky, tiles, active objects, player, attack
   * effect, message box, HUD. The camera is centred on the player's feet point and clamped to the
   * map.
   */
  public final void render(Graphics g, long animationTime, long frameTime)
  {
    int playerX = fixedToPixels(this.posX);
    int playerY = fixedToPixels(this.posY);
    int cameraX = clampCameraX(playerX);
    int cameraY = clampCameraY(playerY);
    if (this.background != null) {
      // the clouds scroll at half the camera speed
      int startX = -cameraX / 2 % this.background.getWidth();
      int startY = -cameraY / 2 % this.background.getHeight();

      if (startX > 0) startX -= this.background.getWidth();
      if (startY > 0) startY -= this.background.getHeight();
      for (int x = startX; x < GameMidlet.screenWidth; x += this.background.getWidth())
        for (int y = startY; y < GameMidlet.screenHeight; y += this.background.getHeight())
          g.drawImage(this.background, x, y, Graphics.LEFT | Graphics.TOP);
    }
    else {
      g.setColor(9889279);
      g.fillRect(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
    }

    drawTiles(g, cameraX, cameraY);
    for (int i = 0; i < this.objects.length; i++) {
      if ((this.objects[i][1] != 1) || (this.entities[i] == null))
        continue;

      // Objects are anchored at the horizontal centre and bottom edge of their tile. For column 3
      // at 32 px tiles, x = 96 + 16 = 112 before the offset and camera.
      int x = tileToPixels(this.objects[i][3]) + tileSize / 2 + fixedToPixels(this.objectOffsets[i][0]) - cameraX;

      int y = tileToPixels(this.objects[i][2]) + tileSize + fixedToPixels(this.objectOffsets[i][1]) - cameraY;

      // Every type except 20, 12, 13 and 18 is lowered by groundOffset, the same shift the player
      // sprite gets.
      if ((this.objects[i][0] != 20) && (this.objects[i][0] != 12) && (this.objects[i][0] != 13) && (this.objects[i][0] != 18))
      {
        y += this.groundOffset;
      }
      if (this.objects[i][0] == 18) {
        y += tileSize;
      }
      this.entities[i].draw(g, x, y, animationTime);
    }

    // posX/posY is the feet point, so groundOffset moves the sprite down to meet the ground art.
    this.player.draw(g, playerX - cameraX, playerY - cameraY + this.groundOffset, animationTime);

    if (this.attacking) {
      this.attackEffect.draw(g, this.attackX - cameraX, this.attackY - cameraY + this.groundOffset, animationTime);
    }

    renderMessage(g, animationTime);
    drawHud(g);
  }
  /**
   * Tiles the bar middle between the end caps, then lays out the lives, paint can, tag icon and
   * count of remaining targets from left to right. Each item moves x along, and all items are
   * bottom-anchored at baseY.
   */
  private void drawHud(Graphics g) {
    int bottomInset = 1;
    if (GameMidlet.graphicsLevel == 2) bottomInset = 3;
    int baseY = GameMidlet.screenHeight - bottomInset;

    int leftWidth = this.barLeft != null ? this.barLeft.getWidth() : 0;
    int rightWidth = this.barRight != null ? this.barRight.getWidth() : 0;
    int x;
    for (x = leftWidth; (this.barMiddle != null) && (x < GameMidlet.screenWidth - rightWidth); x += this.barMiddle.getWidth()) g.drawImage(this.barMiddle, x, GameMidlet.screenHeight, Graphics.LEFT | Graphics.BOTTOM);
    if ((this.barLeft != null) && (this.barRight != null)) {
      g.drawImage(this.barLeft, 0, GameMidlet.screenHeight, Graphics.LEFT | Graphics.BOTTOM);
      g.drawImage(this.barRight, GameMidlet.screenWidth, GameMidlet.screenHeight, Graphics.RIGHT | Graphics.BOTTOM);
    }
    if ((this.lifeFullImage != null) && (this.lifeEmptyImage != null))
    {
      // Total width of the row: five life icons, two gaps of 2*hudPadding, the can, the tag icon
      // and three digits. The start is centred in min(leftWidth, screenWidth - rightWidth) and
      // clamped at 0, so with leftWidth 120 and hudWidth 100, x = 10.
      int hudWidth = this.lifeFullImage.getWidth() * 5 + (this.hudPadding << 2) + (this.canEmptyImage != null ? this.canEmptyImage.getWidth() : 0) + (this.tagitImage != null ? this.tagitImage.getWidth() : 0) + GameMidlet.stringWidth("000");

      x = (Math.min(leftWidth, GameMidlet.screenWidth - rightWidth) - hudWidth) / 2;
      if (x < 0) x = 0;
      int life;
      for (life = 0; life < this.lives; life++) {
        g.drawImage(this.lifeFullImage, x, baseY, Graphics.LEFT | Graphics.BOTTOM);
        x += this.lifeFullImage.getWidth();
      }
      for (; life < 5; life++) {
        g.drawImage(this.lifeEmptyImage, x, baseY, Graphics.LEFT | Graphics.BOTTOM);
        x += this.lifeEmptyImage.getWidth();
      }
    }
    else {
      // Text fallback. x still holds the value the bar loop left, which is leftWidth when mm.png
      // is missing.
      String livesText = "" + this.lives;
      GameMidlet.drawText(g, livesText, x, baseY, Graphics.LEFT | Graphics.BOTTOM);
      x += GameMidlet.stringWidth(livesText);
    }
    x += (this.hudPadding << 1);
    if ((this.canEmptyImage != null) && (this.canFullImage != null)) {
      g.drawImage(this.canEmptyImage, x, baseY, Graphics.LEFT | Graphics.BOTTOM);

      // the full can is clipped to the current paint level
      int fillTop = baseY - this.canEmptyImage.getHeight() * this.paintLevel / 100;
      g.setClip(0, fillTop, GameMidlet.screenWidth, GameMidlet.screenHeight);
      g.drawImage(this.canFullImage, x, baseY, Graphics.LEFT | Graphics.BOTTOM);

      x += this.canEmptyImage.getWidth();
      // The clip now runs from the top of the screen down to baseY, where the remaining items are
      // bottom-anchored.
      g.setClip(0, 0, GameMidlet.screenWidth, baseY);
    }
    else {
      String paintText = "" + this.paintLevel + "%";
      GameMidlet.drawText(g, paintText, x, baseY, Graphics.LEFT | Graphics.BOTTOM);
      x += GameMidlet.stringWidth(paintText);
    }
    x += (this.hudPadding << 1);
    if (this.tagitImage != null) {
      g.drawImage(this.tagitImage, x, baseY, Graphics.LEFT | Graphics.BOTTOM);
      x += this.tagitImage.getWidth();
    }
    // Adds 0, 4 or 8 px before the number, depending on the graphics variant.
    x += this.variant * 4;
    String remainingText = "" + (this.targetCount - this.taggedCount);
    GameMidlet.drawText(g, remainingText, x, baseY, Graphics.LEFT | Graphics.BOTTOM);
  }
  /**
   * Walks a screen grid shifted by the camera's sub-tile offset, so that tiles line up with map
   * cells. Each screen cell is mapped back to a map cell, and empty, out-of-range or image-less
   * cells are skipped. Rows are drawn only down to the top of the bottom bar.
   */
  private void drawTiles(Graphics g, int cameraX, int cameraY) {
    int visibleHeight = GameMidlet.screenHeight - this.topMargin - this.bottomBarHeight;
    int visibleWidth = GameMidlet.screenWidth;
    int offsetX = cameraX % tileSize;
    int offsetY = cameraY % tileSize;
    // layer 1 is drawn first; layer 0 is drawn on top, raised by half a tile
    for (int layer = 1; layer >= 0; layer--) {
      int raise = 0;
      // Layer 0 is drawn after layer 1, so it covers it, and it is raised by half a tile: 16 px at
      // 32 px tiles.
      if (layer == 0) raise = tileSize * 1 / 2;
      for (int y = -offsetY; y < visibleHeight; y += tileSize)
        for (int x = -offsetX; x < visibleWidth; x += tileSize) {
          int column = pixelsToTile(x + cameraX);
          int row = pixelsToTile(y + cameraY);
          // The tile number must be positive and inside tileImages. Negative byte values and
          // numbers with no image are not drawn.
          if ((column >= 0) && (column < this.mapWidth) && (row >= 0) && (row < this.mapHeight) && (this.tileLayers[layer][column][row] > 0) && (this.tileLayers[layer][column][row] < this.tileImages.length) && (this.tileImages[this.tileLayers[layer][column][row]] != null))
            g.drawImage(this.tileImages[this.tileLayers[layer][column][row]], x, y - raise, Graphics.LEFT | Graphics.TOP);
        }
    }
  }
 
  /**
   * Centres the view on the player, then keeps it inside the map. Example: screen 240, player at x
   * 100 gives 100 - 120 = -20, clamped to 0.
   */
  private int clampCameraX(int centerX) {
    int cameraX = centerX - (GameMidlet.screenWidth >> 1);
    int maxX = this.mapPixelWidth - GameMidlet.screenWidth;
    if (cameraX < 0)
      cameraX = 0;
    else if (cameraX > maxX)
      cameraX = maxX;

    return cameraX;
  }

  private int clampCameraY(int centerY) {
    // Centres within the area above the bottom bar. The upper limit lets the last map row sit just
    // above the bar and not behind it.
    int cameraY = centerY - (GameMidlet.screenHeight - this.bottomBarHeight) / 2;
    int maxY = this.mapPixelHeight - GameMidlet.screenHeight + this.bottomBarHeight;
    if (cameraY < 0)
      cameraY = 0;
    else if (cameraY > maxY)
      cameraY = maxY;

    return cameraY;
  }

  private void showMessage(String text, int slot, long time, long duration) {
    this.messageSlot = slot;
    this.messageUntil = (time + duration);
    // Wraps to the screen width minus 4 because drawMessageBox adds 4 px of frame to the text
    // width.
    this.messageLines = GameMidlet.wrapText(text, GameMidlet.screenWidth - 4);
  }

  private void renderMessage(Graphics g, long time) {
    // Draws only while a message is set and its end time has not passed. After reset, messageUntil
    // is -1, so nothing is drawn until showMessage runs.
    if ((this.messageUntil > 0L) && (time < this.messageUntil) && (this.messageLines != null) && (this.messageLines.length > 0))
    {
      drawMessageBox(g);
    }
  }

  private void drawMessageBox(Graphics g) {
    // Placed below the listener's HUD height, so a listener must be set before any message is
    // drawn. Line pitch is font height plus variant.
    int top = this.topMargin + this.listener.getHudHeight();
    int textHeight = this.messageLines.length * (GameMidlet.getFontHeight() + this.variant);
    int boxHeight = textHeight + 4;
    int textWidth = GameMidlet.screenWidth;
    int boxWidth;
    // A single line that fits narrows the box to the text. Multi-line text always spans the full
    // screen width.
    if (this.messageLines.length == 1) {
      boxWidth = GameMidlet.stringWidth(this.messageLines[0]);
      if (boxWidth <= GameMidlet.screenWidth - 4) {
        textWidth = boxWidth;
      }
    }

    boxWidth = textWidth + 4;
    // Subtraction binds tighter than the shift, so this is (screenWidth - boxWidth)/2. A 104 px
    // box on a 240 px screen starts at 68.
    int left = GameMidlet.screenWidth - boxWidth >> 1;
    g.setColor(13786142);
    g.fillRoundRect(left, top, boxWidth, boxHeight, 3, 3);
    g.setColor(16238104);
    g.drawRect(left + 1, top + 1, boxWidth - 3, boxHeight - 3);
    g.setColor(15451193);
    g.fillRect(left + 2, top + 2, boxWidth - 4, boxHeight - 4);
    top += 3;
    left += 2;
    // Clipped to the text area so lines cannot spill over the frame. The full-screen clip is
    // restored afterwards.
    g.setClip(0, top, GameMidlet.screenWidth, textHeight);
    g.setColor(6118492);
    for (int line = 0; line < this.messageLines.length; line++) {
      int lineY = top + line * (GameMidlet.getFontHeight() + this.variant);
      if ((lineY + GameMidlet.getFontHeight() + this.variant >= top) && (lineY - (GameMidlet.getFontHeight() + this.variant) <= top + textHeight))
        GameMidlet.drawText(g, this.messageLines[line], left + textWidth / 2, lineY, 6118492, Graphics.HCENTER | Graphics.TOP);
    }
    g.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
  }

  /**
   * One frame. It handles the death animation, then input, friction, gravity, speed limits,
   * movement with collision, ground detection, object animation, the attack, object contact and
   * finally the player's sequence. It returns false only when running is false.
   */
  public final boolean update(boolean[] keys, long lastTime, long now) {
    if (!this.running) return false;

    int elapsed = (int)(now - lastTime);
    // Caps a single step at 100 ms, so after a long pause the player moves at most 0.3 tile
    // horizontally in one frame.
    if (elapsed > 100) elapsed = 100;

    int sequence = this.player.getSequence();
    // While the death sequence plays, everything else is frozen. Once it finishes, the player
    // respawns or the game ends, and the same frame then carries on with normal movement.
    if (sequence == 5) {
      if (this.player.isFinished()) respawnOrFail(now); else {
        return true;
      }
    }
    int oldX = this.posX;
    int oldY = this.posY;

    applyInput(keys, elapsed);

    if ((this.speedX != 0) && (!this.airborne)) {
      if (this.speedX > 0) {
        // Friction applies only on the ground. At 16 ms per frame it removes 8192*16>>10 = 128, so
        // full speed 3072 stops in 24 frames.
        this.speedX -= (friction * elapsed >> 10);
        if (this.speedX < 0) this.speedX = 0; 
      }
      else {
        this.speedX += (friction * elapsed >> 10);
        if (this.speedX > 0) this.speedX = 0;
      }
    }

    if (this.airborne)
      this.speedY += gravity * elapsed / 1000;
    if (this.speedX > maxHorizontalSpeed) {
      this.speedX = maxHorizontalSpeed; }
    else if (this.speedX < -maxHorizontalSpeed) {
      this.speedX = -maxHorizontalSpeed;
    }

    if (this.speedY > maxVerticalSpeed) {
      this.speedY = maxVerticalSpeed; }
    else if (this.speedY < -maxVerticalSpeed) {
      this.speedY = -maxVerticalSpeed;
    }

    // Example: speedX 3072 for 16 ms moves 48 fixed units, about 1.5 px at 32 px tiles.
    this.posX += this.speedX * elapsed >> 10;
    this.posY += this.speedY * elapsed >> 10;
    // An axis whose position was corrected loses its speed. A downward move that ends exactly on a
    // pixel row that is a tile boundary also stops vertically, which is how landing on a platform
    // takes effect.
    if (moveWithCollision(oldX, oldY, this.posX, this.posY, this.collisionOut, now)) {
      if (this.collisionOut[0] != this.posX) {
        this.posX = this.collisionOut[0];
        this.speedX = 0;
      }

      if ((this.collisionOut[1] != this.posY) || ((this.speedY > 0) && (fixedToPixels(this.posY) % tileSize == 0))) {
        this.posY = this.collisionOut[1];
        this.speedY = 0;
      }

    }

    // The player counts as standing only when the feet are exactly on a tile top and there is no
    // vertical speed. Either foot edge (posX ± playerHalfWidth) over a platform in that row is
    // enough. Equal columns avoid testing the same cell twice.
    if ((fixedToPixels(this.posY) % tileSize == 0) && (this.speedY == 0)) {
      int row = fixedToTile(this.posY);
      int leftColumn = fixedToTile(this.posX - playerHalfWidth);
      int rightColumn = fixedToTile(this.posX + playerHalfWidth);
      if ((!isPlatformAt(leftColumn, row)) && ((rightColumn == leftColumn) || (!isPlatformAt(rightColumn, row))))
      {
        if (!this.airborne) {
          this.fallStartY = this.posY;
          this.airborne = true;
        }
      }
      else if (this.airborne) {
        // landing after a fall of more than 8 tiles costs a life
        if (row - fixedToTile(this.fallStartY) > 8) {
          this.listener.playSound(1);
          loseLife(now);
        }
        else {
          this.airborne = false;
          this.player.setSequence(4, false, now);
        }
      }
    }
    else if (!this.airborne) {
      this.fallStartY = this.posY;
      this.airborne = true;
    }

    // Tracks the highest point reached (the smallest y), so after a jump the fall is measured from
    // the peak.
    if ((this.airborne) && (this.posY < this.fallStartY)) {
      this.fallStartY = this.posY;
    }
    updateEntities(now);
    if (this.attackEffect.isFinished()) this.attacking = false;
    // The attack lasts only while key 10 or 4 is held. Each held frame restarts the effect's
    // sequence and plays its sound again.
    if ((keys[10]) || (keys[4])) {
      this.attacking = true;
      this.attackEffect.setSequence(0, false, now);
      this.listener.playSound(6);
    }
    else {
      this.attacking = false;
    }
    if (this.attacking) {
      this.attackX = fixedToPixels(this.posX);
      // The effect is drawn one headRoom above the feet, near head height.
      this.attackY = fixedToPixels(this.posY - headRoom);
    }
    checkEntityCollisions(keys, this.posX, this.posY, now);
    sequence = this.player.getSequence();
    // checkEntityCollisions may have just started the death sequence; skipping the sprite choice
    // keeps that sequence running.
    if (sequence == 5) return true;
    if (this.speedX > 0) { this.facing = 1; }
    else if (this.speedX < 0) { this.facing = 0; }

    if (this.lives <= 0) this.listener.finish(1);
    else if (this.airborne)
      this.player.setSequence(2 + this.facing, false, now);
    else if ((this.speedX == 0) || (chebyshevDistance(oldX, oldY, this.posX, this.posY) < 10))
      this.player.setSequence(4, false, now);
    else
      this.player.setSequence(0 + this.facing, false, now);
    
     return true;
  }
  /**
   * Larger of the two axis distances. (0,0) to (3,-7) gives 7.
   */
  private static int chebyshevDistance(int x1, int y1, int x2, int y2) { return Math.max(Math.abs(x1 - x2), Math.abs(y1 - y2)); }

  /**
   * Moves only the player back to the spawn point. Lives, paint and objects keep their current
   * state.
   */
  private void respawn(long time) {
    this.speedX = 0;
    this.speedY = 0;
    this.posX = this.spawnX;
    this.posY = this.spawnY;
    this.airborne = false;
    this.player.setSequence(4, true, time);
  }
  /**
   * Input counts only in sequences 0 to 4. On the ground (0, 1, 4) the player can walk and jump;
   * in the air (2, 3) they can only steer; while dying (5) input is ignored. Left and right are
   * tested before jump, so a held direction takes precedence.
   */
  private void applyInput(boolean[] keys, int elapsed) {
    switch (this.player.getSequence())
    {
    case 0:
    case 1:
    case 4:
      if ((keys[0]) || (keys[9])) {
        // Elapsed time is at least 0 whenever now >= lastTime. At 16 ms the push is 16384*16>>10 =
        // 256, and net of ground friction 128 the player reaches full speed in 24 frames.
        int push = elapsed >= 0 ? acceleration * elapsed >> 10 : minPush;
        this.speedX -= push; this.facing = 0;
      }
      else if ((keys[1]) || (keys[11])) {
        int push = elapsed >= 0 ? acceleration * elapsed >> 10 : minPush;
        this.speedX += push; this.facing = 1;
      }
      else if ((keys[2]) || (keys[7])) {
        // A jump sets speedY to -10240. Gravity of 16384 per 1000 ms brings it to zero after about
        // 625 ms.
        this.speedY = (-jumpSpeed); this.airborne = true; this.fallStartY = this.posY; this.listener.playSound(2);
      } else {
        if ((keys[2]) && (keys[1]) || (keys[8])) {
          // Keys 8 and 6 jump while setting full horizontal speed right or left.
          this.speedY = (-jumpSpeed); this.speedX = maxHorizontalSpeed; this.airborne = true; this.fallStartY = this.posY; this.listener.playSound(2);
        }
        else if ((keys[2]) && (keys[0]) || (keys[6])) {
          this.speedY = (-jumpSpeed); this.speedX = (-maxHorizontalSpeed); this.airborne = true; this.fallStartY = this.posY; this.listener.playSound(2);
        } }
      break;
    case 2:
    case 3:
      if ((keys[0]) || (keys[9])) {
        int push = elapsed >= 0 ? acceleration * elapsed >> 10 : minPush;
        this.speedX -= push; this.facing = 0;
      }
      else if ((keys[1]) || (keys[11])) {
        int push = elapsed >= 0 ? acceleration * elapsed >> 10 : minPush;
        this.speedX += push; this.facing = 1;
      }
    }
  }
  /**
   * Moves the feet point from (fromX, fromY) toward (toX, toY). Its corrected position goes in
   * result. It returns true when the move was cut short, a platform was landed on, or the player
   * fell out of the map. It steps at most about one tile at a time and stops at the first step
   * that collides.
   */
  private boolean moveWithCollision(int fromX, int fromY, int toX, int toY, int[] result, long time)
  {
    int deltaX = toX - fromX;
    int deltaY = toY - fromY;
    int stepX = deltaX;
    int stepY = deltaY;
    int steps = 1;
    // No movement returns false and leaves result untouched, so update keeps its position.
    if ((fromX == toX) && (fromY == toY)) return false;

    int x = fromX;
    int y = fromY;

    result[0] = fromX;
    result[1] = fromY;

    boolean done = false;
    boolean collided = false;

    int distX = deltaX < 0 ? -deltaX : deltaX;
    int distY = deltaY < 0 ? -deltaY : deltaY;

    // long moves are split into steps of at most one tile
    if ((distX > 1024) || (distY > 1024)) {
      int largest = distX >= distY ? distX : distY;
      steps = (largest >> 10) + 1;
      stepX = deltaX / steps;
      stepY = deltaY / steps;
    }
    for (int step = 0; (step < steps) && (!done); step++) {
      int prevX = x;
      int prevY = y;

      if (step == steps - 1) {
        x = toX;
        y = toY;
      }
      else {
        x += stepX;
        y += stepY;
      }
      boolean landed = false;

      // Tests a platform crossing along the path of the left foot edge, then the right one. A hit
      // sets the position to the crossing point on the platform top and marks the step as landed.
      if (findWallHit(prevX - playerHalfWidth, prevY, x - playerHalfWidth, y, result))
      {
        x = result[0] + playerHalfWidth;
        y = result[1];
        landed = true;
      } else if (findWallHit(prevX + playerHalfWidth, prevY, x + playerHalfWidth, y, result))
      {
        x = result[0] - playerHalfWidth;
        y = result[1];
        landed = true;
      }

      // falling out of the bottom of the map costs a life
      if (y >= tileToFixed(this.mapHeight)) {
          if (!landed) {
            result[0] = this.spawnX;
            result[1] = this.spawnY;

            this.lives -= 1;
            if (this.lives <= 0) this.listener.finish(1); else {
              respawn(time);
            }
            return true;
          }

      }

      int pixelX = fixedToPixels(x);
      int pixelY = fixedToPixels(y);
      // Tries the full step, then keeps the old x, then keeps the old y, so the player slides
      // along a wall on the free axis. If nothing fits, the player stays put. A free step only
      // continues the loop when no landing happened.
      if (isPlaceFree(pixelX, pixelY)) {
        result[0] = x;
        result[1] = y;

        if (!landed) continue;
      } else if (isPlaceFree(fixedToPixels(prevX), pixelY)) {
        result[0] = prevX;
        result[1] = y;
      } else if (isPlaceFree(pixelX, fixedToPixels(prevY))) {
        result[0] = x;
        result[1] = prevY;
      } else {
        result[0] = prevX;
        result[1] = prevY;
      }
      collided = true;
      done = true;
    }
    return collided;
  }
  /**
   * Detects a downward crossing into a new row whose cell is a platform. The crossing x is found
   * by linear interpolation. Only the destination row is examined, and toY > fromY is then
   * certain, so the division never divides by zero.
   */
  private boolean findWallHit(int fromX, int fromY, int toX, int toY, int[] result) {
    boolean hit = false;
    if (toY < 0) return false;

    int fromRow = fixedToTile(fromY);
    int toRow = fixedToTile(toY);
    if ((toRow < 0) || (toRow >= this.mapHeight)) {
      return false;
    }
    if (toRow > fromRow) {
      int rowTop = tileToFixed(toRow);

      // Example: from (1000, 1900) to (1300, 2100) crosses rowTop 2048 at 1000 + 148*300/200 =
      // 1222, which is column 1.
      int crossX = fromX + (rowTop - fromY) * (toX - fromX) / (toY - fromY);

      int column = fixedToTile(crossX);
      if ((column < 0) || (column >= this.mapWidth)) {
        return false;
      }

      if (isPlatform(column, toRow)) {
        result[0] = crossX;
        result[1] = rowTop;
        hit = true;
      }
    }
    return hit;
  }

  /**
   * Takes pixel coordinates of the feet. It tests a box playerHalfWidth wide on each side and
   * headRoom tall against solid cells (bit 0). A feet point outside the map width is never free.
   * Rows and columns beyond the map are clamped to the edge cells.
   */
  private boolean isPlaceFree(int x, int y) {
    if ((x < 0) || (x >= this.mapPixelWidth))
      return false;
    int left = x - fixedToPixels(playerHalfWidth);
    int right = x + fixedToPixels(playerHalfWidth);
    int top = y - fixedToPixels(headRoom);
    int bottom = y;
    int firstColumn = pixelsToTile(left);
    int firstRow = pixelsToTile(top);
    int lastColumn = pixelsToTile(right);
    int lastRow = pixelsToTile(bottom);

    if (left % tileSize > tileSize - 1) firstColumn++;
    if (top % tileSize > tileSize - 1) firstRow++;
    // An edge lying exactly on a tile boundary does not reach into the next cell. For example
    // right = 64 at 32 px leaves out column 2, and feet at y = 96 leave out row 3, the row being
    // stood on.
    if (right % tileSize < 1) lastColumn--;
    if (bottom % tileSize == 0) lastRow--;

    if (firstColumn < 0) firstColumn = 0;
    if (lastColumn >= this.mapWidth) lastColumn = this.mapWidth - 1;
    if (firstRow < 0) firstRow = 0;
    if (lastRow >= this.mapHeight) lastRow = this.mapHeight - 1;

    // Ensures at least one cell is tested even when clamping has inverted the range.
    if (lastColumn < firstColumn) lastColumn = firstColumn;
    if (lastRow < firstRow) lastRow = firstRow;
    for (int column = firstColumn; column <= lastColumn; column++) {
      for (int row = firstRow; row <= lastRow; row++) {
        if (isBlocked(column, row)) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Flips the smoke (12), rat (14) and gm (17) between sequences 0 and 1 each time one finishes.
   * Any sequence other than 0 returns to 0, so a gm set to sequence 2 by an attack recovers once
   * that ends.
   */
  private void updateEntities(long time) {
    for (int i = 0; i < this.objects.length; i++) {
      if (this.entities[i] == null)
        continue;
      switch (this.objects[i][0]) {
      case 12:
        if (this.entities[i].isFinished()) {
          if (this.entities[i].getSequence() == 0)
            this.entities[i].setSequence(1, true, time); else {
            this.entities[i].setSequence(0, true, time);
          }
        }
        break;
      case 14:
        if (this.entities[i].isFinished()) {
          if (this.entities[i].getSequence() == 0)
            this.entities[i].setSequence(1, true, time); else {
            this.entities[i].setSequence(0, true, time);
          }
        }
        // the rat runs back and forth by one tile per second
        if (this.entities[i].getSequence() == 0)
          this.objectOffsets[i][0] = ((int)((this.entities[i].getStartTime() - time) * tileToFixed(1) / 1000L + tileToFixed(1) / 2));

        else this.objectOffsets[i][0] = ((int)((time - this.entities[i].getStartTime()) * tileToFixed(1) / 1000L - tileToFixed(1) / 2));

        break;
      case 17:
        if (this.entities[i].isFinished()) {
          if (this.entities[i].getSequence() == 0)
            this.entities[i].setSequence(1, true, time); else {
            this.entities[i].setSequence(0, true, time);
          }
        }
      }
    }
  }
  /**
   * Marks the tagged count as complete and switches every type-13 object with an entity to
   * sequence 1. Each one, tagged before or not, scores 100, and no paint is used.
   */
  public final void tagAllTargets() {
    this.taggedCount = this.targetCount;
    for (int i = 0; i < this.objects.length; i++) {
      if (this.entities[i] != null)
        switch (this.objects[i][0]) {
        case 13:
          this.listener.addScore(100);
          this.entities[i].setSequence(1, true, 0L);
        }
    }
  }
  /**
   * Tests the player's body against each active object in three zones. The body is 1.5 tiles tall
   * with its centre 0.75 tile above the feet and a half width of 0.75 tile. touching requires
   * overlap; inReach widens both sides; inTallReach makes the body 2.5 tiles tall. It runs every
   * frame, so contact repeats while the overlap lasts.
   */
  private void checkEntityCollisions(boolean[] keys, int x, int y, long time) {
    int unit = tileToFixed(1);

    int bodyHeight = unit + (unit >> 1);
    int centerY = y - (bodyHeight >> 1);

    int bodyHalfWidth = unit * 3 / 4;
    int wideHalfWidth = bodyHalfWidth << 1;
    int tallHeight = tileToFixed(2) + (unit >> 1);

    for (int i = 0; i < this.objects.length; i++)
    {
      if ((this.objects[i][1] != 1) || (this.entities[i] == null))
        continue;

      int halfWidth = pixelsToFixed(this.entities[i].getHalfWidth());
      int height = pixelsToFixed(this.entities[i].getHeight());

      // Small sprites still get a box at least half a tile wide each side and one tile tall. An 8
      // px half width at 32 px tiles gives 256, which is raised to 512.
      if (halfWidth < unit >> 1) halfWidth = unit >> 1;
      if (height < unit) height = unit;

      int reachHalfWidth = halfWidth << 2;
      // The same anchor render uses: column centre and row bottom, plus the object's offset.
      int objectX = tileToFixed(this.objects[i][3]) + (unit >> 1) + this.objectOffsets[i][0];

      int objectBottom = tileToFixed(this.objects[i][2]) + unit + this.objectOffsets[i][1];

      int objectCenterY = objectBottom - (height >> 1);

      // Contact means either the feet x and body centre fall inside the object's box, or the
      // object's centre falls inside the player's body.
      boolean touching = ((x >= objectX - halfWidth) && (x <= objectX + halfWidth) && (centerY >= objectBottom - height) && (centerY <= objectBottom)) || ((objectX >= x - bodyHalfWidth) && (objectX <= x + bodyHalfWidth) && (objectCenterY >= y - bodyHeight) && (objectCenterY <= y));

      // Same test with the object's half width multiplied by four and the player's by two.
      boolean inReach = ((x >= objectX - reachHalfWidth) && (x <= objectX + reachHalfWidth) && (centerY >= objectBottom - height) && (centerY <= objectBottom)) || ((objectX >= x - wideHalfWidth) && (objectX <= x + wideHalfWidth) && (objectCenterY >= y - bodyHeight) && (objectCenterY <= y));

      boolean inTallReach = ((x >= objectX - halfWidth) && (x <= objectX + halfWidth) && (centerY >= objectBottom - height) && (centerY <= objectBottom)) || ((objectX >= x - bodyHalfWidth) && (objectX <= x + bodyHalfWidth) && (objectCenterY >= y - tallHeight) && (objectCenterY <= y));

      int sequence = this.entities[i].getSequence();

      if (touching) {
        switch (this.objects[i][0]) {
        case 12:
          // Smoke hurts through touching only with normal tiles, and only in sequence 0; with tiny
          // tiles the tall-reach test below handles it.
          if (!this.tinyTiles && sequence == 0) {
            this.listener.playSound(1);
            this.listener.vibrate();
            loseLife(time);
          }
          break;
        case 14:
          this.listener.playSound(1);
          this.listener.vibrate();
          loseLife(time);
          break;
        case 18:
          this.listener.playSound(1);
          this.listener.vibrate();
          loseLife(time);
          break;
        case 17:
          // A gm hurts only in sequence 0 and only while neither attack key is held.
          if ((sequence == 0) && (!keys[10]) && (!keys[4])) {
            this.listener.playSound(1);
            this.listener.vibrate();
            loseLife(time);
          }
          break;
        case 16:
          // With five lives the sticker stays active so it can be picked up later.
          if (this.lives >= 5) break;
          this.listener.playSound(3);
          this.lives += 1;
          if (this.lives > 5) this.lives = 5;
          this.listener.addScore(1);
          this.objects[i][1] = 0;
          break;
        case 15:
          if (this.paintLevel < 100) {
            this.listener.playSound(0);

            // Each can adds 25 up to 100. Four fill it, and a fifth touched at 100 stays in place
            // and shows its hint once per reset.
            this.paintLevel += 25;
            if (this.paintLevel > 100) this.paintLevel = 100;
            this.listener.addScore(10);
            this.objects[i][1] = 0;
          } else if (!this.canHintShown) {
              this.canHintShown = true;
              showMessage(StringTable.strings[84], 0, time, 3000L);
          }
          break;
        case 19:
          // The level completes only when every target is tagged, which a level with no targets
          // meets at once.
          if (this.taggedCount == this.targetCount) {
            this.listener.levelComplete();
          } else if ((this.levelIndex == 0) && (!this.garageHintShown)) {
            this.garageHintShown = true;
            showMessage(StringTable.strings[83], 0, time, 3000L);
          } }
      }
      if (inReach)
        switch (this.objects[i][0]) {
        case 17:
          // Attacking a gm within reach in sequence 0 sets it to sequence 2 and scores 50.
          // Sequence 2 then blocks further scoring until it has cycled back to 0.
          if (sequence == 0) {
            if ((!keys[10]) && (!keys[4])) {
              if ((this.levelIndex == 0) && (!this.gmHintShown)) {
                this.gmHintShown = true;
                showMessage(StringTable.strings[82], 0, time, 3000L);
              }
            }
            else {
              this.entities[i].setSequence(2, true, time);
              this.listener.addScore(50);
            }
          }

          break;
        }
      if (inTallReach)
        switch (this.objects[i][0]) {
        case 12:
          if (this.tinyTiles && sequence == 0) {
            this.listener.playSound(1);
            this.listener.vibrate();
            loseLife(time);
          }
          break;
        case 13:
          // Only untagged targets (sequence 0) react. Sequence 1 marks a target as tagged, so each
          // can be tagged only once.
          if (sequence != 0) break;
          if ((!keys[10]) && (!keys[4]))
          {
            if ((this.levelIndex == 0) && (!this.tagHintShown)) {
              this.tagHintShown = true;
              showMessage(StringTable.strings[81], 0, time, 3000L);
            }
          }
          else {
            // tagging uses a quarter of the can
            if (this.paintLevel < 25) {
              // With less than a quarter can, tagging shows a message and changes nothing.
              showMessage(StringTable.strings[77], 0, time, 3000L);
            }
            else {
              this.paintLevel -= 25; if (this.paintLevel < 0) this.paintLevel = 0;
              this.taggedCount += 1;
              if (this.taggedCount == this.targetCount) {
                this.listener.playSound(4);
                showMessage(StringTable.strings[76], 0, time, 4000L);
              }
              else {
                this.listener.playSound(5);
              }
              this.listener.addScore(10);
              // With the empty table no time bonus is added.
              for (int j = 0; j < tagTimeBonuses.length; j++)
                if (time < tagTimeBonuses[j][0]) {
                  this.listener.addScore(tagTimeBonuses[j][1]);
                  break;
                }
              this.entities[i].setSequence(1, true, time);
            }
          }
        }
    }
  }

  /**
   * Lives never go below 0. The death sequence makes update wait until it finishes, then
   * respawnOrFail decides what happens.
   */
  private void loseLife(long time) {
    this.lives -= 1;
    if (this.lives < 0) this.lives = 0;
    this.player.setSequence(5, true, time);
  }

  private void respawnOrFail(long time) {
    if (this.lives <= 0) this.listener.finish(1);
    else
      respawn(time);
  }

  /**
   * The resource /levels/<name> holds the tile cube followed by the object records in one stream.
   * An IOException becomes a RuntimeException naming the level, and the stream is closed in every
   * case.
   */
  private void loadLevel(String name)
  {
    InputStream in = null;
    try {
      in = getClass().getResourceAsStream(new StringBuffer().append("/levels/").append(name).toString());

      this.tileLayers = ((byte[][][])readLevelData(in));

      this.objects = readObjects(in);
    } catch (IOException e) {
      e.printStackTrace();
      throw new RuntimeException(new StringBuffer().append("Cannot load ").append(name).toString());
    } finally {
      try {
        if (in != null) in.close();
      } catch (IOException e) {
      }
    }
  }

  /**
   * The header is a count byte followed by three size bytes. Each is 0..255 because
   * InputStream.read returns an unsigned byte.
   */
  private static int[] readDimensions(InputStream in)
    throws IOException
  {
    int count = in.read();
    int[] dimensions = new int[count];
    for (int i = 0; i < 3; i++) {
      dimensions[i] = in.read();
    }
    return dimensions;
  }

  /**
   * The last dimension is the array length. It loops because read may return fewer bytes than
   * asked, and end of stream before the array is full throws with the offset reached.
   */
  private static byte[] readByteArray(int[] dimensions, InputStream in)
    throws IOException
  {
    int length = dimensions[(dimensions.length - 1)];
    byte[] data = new byte[length];
    for (int offset = 0; offset < length;) {
      int read = in.read(data, offset, length - offset);
      if (read == -1) throw new RuntimeException(new StringBuffer().append("load1d() : Read past stream end, position:").append(offset).toString());
      offset += read;
    }
    return data;
  }

  /**
   * Reads as many arrays as the second-to-last dimension. Header sizes 3, 40, 15 produce 3 layers
   * of 40 columns of 15 bytes, the [layer][column][row] order used throughout.
   */
  private static byte[][] readByteMatrix(int[] dimensions, InputStream in) throws IOException
  {
    int length = dimensions[(dimensions.length - 2)];
    byte[][] data = new byte[length][];
    for (int j = 0; j < length; j++)
      data[j] = readByteArray(dimensions, in);
    return data;
  }

  private static byte[][][] readByteCube(int[] dimensions, InputStream in)
    throws IOException
  {
    int length = dimensions[(dimensions.length - 3)];
    byte[][][] data = new byte[length][][];
    for (int j = 0; j < length; j++)
      data[j] = readByteMatrix(dimensions, in);
    return data;
  }

  /**
   * Picks the reader by dimension count. loadLevel casts the result to a three-dimensional array,
   * so level files need three dimensions.
   */
  private static Object readLevelData(InputStream in)
    throws IOException
  {
    Object data = null;
    int[] dimensions = readDimensions(in);
    if (dimensions.length == 1) data = readByteArray(dimensions, in);
    if (dimensions.length == 2) data = readByteMatrix(dimensions, in);
    if (dimensions.length == 3) data = readByteCube(dimensions, in);
    return data;
  }
}
