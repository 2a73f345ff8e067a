/*
 * Drives the startup sequence and holds the game's shared resources. The instance steps through
 * states 0 to 4: update advances when canLeave says the current state has been shown long enough
 * and isStateReady says the next state has what it needs, while paintIfReady and renderScene draw
 * the current state. The static side loads the localized string table and fonts, keeps menu images
 * in a seven-slot least-recently-used cache, and plays looping MIDI music governed by the flag in
 * GameState.states[1]. It also builds 3D models whose textures are decoded from palette-based .tex
 * files. resetCaches must run before getImage, because it allocates the image table.
 */
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.Texture;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class LoadingScreen extends GameView {

  /**
   * Indexed by resource id in getImage; entries 0 and 1 are the two splash images and entry 23 is
   * refused by getImage.
   */
  public static String[] IMAGE_FILES = new String[]{ 
                                 "/if.png",
                                 "/ms.png",
                                 "/softbuttons.png",
                                 "/menu_bottom.png",
                                 "/menu_right.png",
                                 "/menu_left.png",
                                 "/menu_top.png",
                                 "/menu_caption.png",
                                 "/menu_common.png",
                                 "/menu_raceicons.png",
                                 "/menu_caricons.png",
                                 "/menu_loading.png",
                                 "/menu_helpgame.png",
                                 "/menu_level_photos.png",
                                 "/menu_level_panel.png",
                                 "/menu_persons.png",
                                 "/triumph_map.png",
                                 "/speedometer.png",
                                 "/digits.png",
                                 "/digitsr.png",
                                 "/123go.png",
                                 "/splash_title.png",
                                 "/sky.png",
                                 "/menuback.png"};
  

  /**
   * Its length sizes mModels, and initialize subtracts one resource for each null entry.
   */
  public static String[] VEHICLE_NAMES = new String[]{"mini",
                                                      "ambulance",
                                                      "avalanche",
                                                      "majestic"}; 

  /**
   * One slot per vehicle name, sized to match VEHICLE_NAMES.
   */
  public static Object[] mModels = new Object[VEHICLE_NAMES.length];
  
  public static Figure arrowFigure  = null;
  
  public static Figure symbolFigure = null;
  
  public static Figure pedestrianFigure = null;

  public static Figure gurneyFigure = null;
  
  public static Figure boxFigure = null;
  
  public static Figure jumperFigure = null;
  
  public static Figure signFigure = null;
  
  public static Figure compassFigure = null;
  
  /**
   * Triples of face, style and size; loadStrings turns each triple into one entry of fonts, so the
   * six triples give six fonts.
   */
  public static int[] FONT_PARAMS = {
      Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL,
      Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM,
      Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE, 
      Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,  Font.SIZE_SMALL,
      Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,  Font.SIZE_MEDIUM,
      Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,  Font.SIZE_LARGE
  };
  
  /**
   * Same triple layout as FONT_PARAMS, chosen by loadStrings for the ru, uk and bg locales; its
   * first four fonts are all plain medium.
   */
  public static int[] RUS_FONT_PARAMS = {
      Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM,
      Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM,
      Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM,
      Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM,
      Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,  Font.SIZE_MEDIUM,
      Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,  Font.SIZE_LARGE
  };
    
  
  /**
   * Set by initialize to the image count less one per null vehicle name, which with the tables
   * above is 24.
   */
  public static short resourceCount;
  public static Image[] images; 
  /**
   * Sized from FONT_PARAMS, so RUS_FONT_PARAMS must not be longer or the loop in loadStrings runs
   * past the end.
   */
  public static Font[] fonts = new Font[FONT_PARAMS.length/3]; 
  public static Player music;
  /**
   * Entry time of each state, indexed by state number 0 to 4; canLeave measures the minimum
   * display time from it.
   */
  private long[] stateTimes = new long[5];
  private int state;
  /**
   * Page text wrapped by setState on entering state 3 and drawn by paintIfReady.
   */
  private String[] lines;
  
  public static String[] strings;

  /**
   * Tried in this order by chooseLocale; the first locale whose file loads wins.
   */
  public static String[] LOCALES = new String[]{"en", "de", "es", "fr", "it"};
  
  /**
   * Last access time of each image cache slot; zero marks a slot unused since resetCaches.
   */
  public static long[] imageLastUsed = new long[7];
  /**
   * Resource id held by each cache slot, parallel to imageLastUsed.
   */
  public static int[] imageKeys = new int[7];
  
  
  public LoadingScreen() {
    
    // state is still 0 here, so this stamps the start time of state 0.
    setState(state);
    
  }
  
  /**
   * States 1 and 2 show images 0 and 1 centered, state 3 shows the wrapped text page, and states 0
   * and 4 show caption string 177.
   */
  public final void paintIfReady(Graphics g) {
    if (state == 1) {
      g.drawImage(getImage(0), screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
    } else
      if (state == 2) {
        g.drawImage(getImage(1), screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
      } else
        if (state == 3) {
          
          g.setFont(fonts[0]);
          g.setColor(0);
          
          int textHeight = 0;
          for (int i = 0; i < lines.length; i++) {
            if (lines[i].length() == 0) {
              textHeight += 4;
            } else {
              textHeight += 18;
            }
          }
          
          int y = (screenHeight - textHeight) / 2;
      
          for (int i = 0; i < lines.length; i++) {
            if (lines[i].length() == 0) {
              y += 4;
            } else {
              g.drawString(lines[i], screenWidth/2, y, Graphics.HCENTER | Graphics.TOP);
              y += 18;
            }
          }
          
        } else {
          g.setFont(fonts[0]);
          g.setColor(0xffffff);
          g.drawString(getString(177), screenWidth/2, screenHeight/2 - 10, Graphics.HCENTER | Graphics.TOP);
        }
  }

  /**
   * Only the final state uses the game's default background; the other states clear to white.
   */
  public final void renderScene(Graphics g) {
    if (state == 4) {
      drawDefaultBackground(g);
    } else {
      g.setColor(0xffffff);
      g.fillRect(0, 0, screenWidth, screenHeight);
    }
  }

  /**
   * State 0 may always be left at once; states 1 to 3 must have been shown for more than 2000 ms
   * since setState stamped them, and state 4 is never left.
   */
  public final boolean canLeave(int state) {
    if (state < 4
        && (state == 0 || stateTimes[state] != 0
                               && System.currentTimeMillis() - stateTimes[state] > 2000)) {
      return true;
    } else {
      return false;
    }
  }

  
  /**
   * States 1, 2 and 4 need the image table from resetCaches, and state 3 needs the fonts from
   * loadStrings; any other state counts as ready.
   */
  public final boolean isStateReady(int state) {
    
    boolean ready = true;
    
    if (state == 1) {
      ready = images != null;
    }

    if (state == 2) {
      ready = images != null;
    }

    if (state == 4) {
      ready = images != null;
    }
    
    if (state == 3) {
      ready = fonts[0] != null;
    }
    return ready;
    
  }

  
  /**
   * The wrap needs fonts[0], which isStateReady checks before update enters state 3; lines are
   * wrapped to three quarters of the screen width.
   */
  public final void setState(int state) {
    this.state = state;
    stateTimes[state] = System.currentTimeMillis();
    if (state == 3) {
      lines = TextWrap.wrap(getString(216),
                        fonts[0],
                        null,
                        screenWidth * 3 / 4);
    }
  }

  public final void update() {
    
    // Key 13 in the final state throws IllegalThreadStateException. MMApp's game thread treats
    // that exception as the end of the app.
    if (isKeyPressed(13) && state == 4) {
      throw new IllegalThreadStateException();
    }

    // Moves at most one state per call.
    if (canLeave(state) && isStateReady(state + 1)) {
      setState(state + 1);
    }
  }

  /**
   * Each Figure is read from its .mbac resource, and only the jumper gets a texture here; a
   * failure stops the sequence, leaving the figures assigned so far in place.
   */
  public static final void loadFigures() throws IOException {
    pedestrianFigure = new Figure("/pedestrian.mbac");
    arrowFigure = new Figure("/arrow.mbac");
    symbolFigure = new Figure("/symbol.mbac");
    gurneyFigure = new Figure("/gurney.mbac");
    boxFigure = new Figure("/box.mbac");
    jumperFigure = new Figure("/jumper.mbac");
    jumperFigure.setTexture(new Texture("/jumper.bmp", true));
    signFigure = new Figure("/sign.mbac");
    compassFigure = new Figure("/compass.mbac");
  }
  
  /**
   * Drops the references so the figures can be collected; loadFigures must run again before they
   * are used.
   */
  public static final void unloadFigures() {
    pedestrianFigure = null;
    arrowFigure = null;
    symbolFigure = null;
    gurneyFigure = null;
    boxFigure = null;
    jumperFigure = null;
    signFigure = null;
    compassFigure = null;
  }
  
  /**
   * Loads strings and fonts, sets up the image cache and waits one second, then blocks until the
   * state machine reaches state 4, yielding between ticks. Returns false only when setup ends with
   * IllegalThreadStateException; any other Throwable is printed and still counts as started.
   */
  public final boolean initialize() {
    
    boolean started = false;
    try {
      
      chooseLocale();
    
      // Counts the image files, then takes one away for each null vehicle name.
      resourceCount = 0;
    
      for (int i = 0; i < IMAGE_FILES.length; i++) {
        resourceCount += 1;
      }
    
      for (int i = 0; i < VEHICLE_NAMES.length; i++) {
        if (VEHICLE_NAMES[i] == null) {
          resourceCount -= 1;
        }
      }
      
      resetCaches();
    
      Appearance appearance = new Appearance();
      CompositingMode cm = new CompositingMode();
      cm.setBlending(CompositingMode.ALPHA);
      appearance.setCompositingMode(cm);
    
      
      MMApp.sleep(1000);
      started = true;
      
    } catch (IllegalThreadStateException e) {
    } catch (Throwable e) {
      e.printStackTrace();
      started = true;
    }

    while (state < 4) {
      LoadingScreen.tick();
      Thread.yield();
    }
    return started;
  }
  

            
  /**
   * Decodes one-, two- and three-byte UTF-8 sequences into chars. A high-bit byte that is not a
   * two- or three-byte lead, such as a stray continuation byte, is dropped. Example: 0xC3 0xA9
   * gives 0x03 from the lead, then (0x03 << 6) | 0x29 = 0xE9. Bytes are signed, so the masks keep
   * only the bits each step needs.
   */
  public static final String decodeUtf8(byte[] data, int offset, int length) {
    StringBuffer result = new StringBuffer(1024);
    for (int i = 0; i < length; i++) {
      int c = data[offset + i];
      if ((c & 0x80) != 0) {
        int n = 0;
        if ((c & 0xf0) == 224) {
          n = 3;
          c &= 0xf;
        } else if ((c & 0xe0) == 192) {
          n = 2;
          c &= 0x1f;
        } else {
          continue;
        }
        for (int j = 1; j < n; j++) {
          c = (c << 6) | (data[offset + (++i)] & 0x3f);
        }
      }
      result.append((char) c);
    }
    return result.toString();
  }
  

  
  /**
   * If no locale loads, the fonts stay null, so isStateReady never reports state 3 ready.
   */
  public static final void chooseLocale() {
    for (int i = 0; i < LOCALES.length; i++) {
      if (loadStrings(LOCALES[i])) {
        return;
      }
    }
  }
  
  /**
   * A .str file holds a big-endian 16-bit count followed by that many zero-terminated UTF-8
   * strings; bytes 00 02 'H' 'i' 00 'Y' 00 give {"Hi", "Y"}. Any exception returns false,
   * including a missing file whose readResource result is null. strings is replaced before
   * parsing, so a failed file still leaves its partly filled array.
   */
  public static final boolean loadStrings(String locale) {
    try {
      byte[] data = readResource("/" + locale + ".str");
      int n = ((data[0] & 0xff) << 8) | (data[1] & 0xff);
      strings = new String[n];
      int offset = 2;
      for (int i = 0; i < n; i++) {
        int k = 0;
        while (data[offset + k] != 0) {
          k++;
        }
        strings[i] = decodeUtf8(data, offset, k);
        offset += (k + 1);
      }
  
      // Fonts are rebuilt only after the whole table parsed, from whichever parameter table the
      // locale selects.
      int[] parameters = FONT_PARAMS;
      
      if (   locale.compareTo("ru") == 0
          || locale.compareTo("uk") == 0   
          || locale.compareTo("bg") == 0) {
        
        parameters = RUS_FONT_PARAMS;
      }
      
      for (int i = 0, k = 0; k < parameters.length; k += 3, i++) {
        fonts[i] = Font.getFont(parameters[k + 0],
                                parameters[k + 1],
                                parameters[k + 2]);
      }
  
      return true;
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }
  }

  
  /**
   * Reads the whole resource one byte at a time and returns null if it is missing or reading
   * fails; the stream is closed in every case.
   */
  public static final byte[] readResource(String name) {
      InputStream in = null;
      try {
        in = MMApp.instance.getClass().getResourceAsStream(name);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b = in.read(); b >= 0; b = in.read()) {
          out.write(b);
        }
        return out.toByteArray();
      } catch (Exception e) {
        return null;
      } finally {
        try { if (in != null) in.close(); } catch (Throwable e) {}  
      }      
  }

  /**
   * An id outside the table, or no table at all, yields an empty string.
   */
  public static final String getString(int id) {
    
    try {
      return strings[id];
    } catch(Exception e) {
      return "";
    }
    
  }

  /**
   * Flips the music flag in GameState.states[1], where 0 means off; the flag changes only if
   * starting or stopping did not throw. Returns true when the toggle meant turning music off,
   * whether or not that succeeded.
   */
  public static final boolean toggleMusic() {
    boolean turnOn = GameState.states[1] == 0;
    
    try {
      if (turnOn) {
        playMusic();
      } else {
        stopMusic();
      }
      GameState.states[1] = turnOn ? (byte) 1 : (byte) 0;
    } catch (Throwable t) {
      
    }
    
    if (!turnOn) {
      return true;
    } else {
      return false;
    }
  }
  
 
  
  /**
   * Releases the player and requests collection so its memory can be reused.
   */
  public static final void stopMusic() {
    if (music != null) {
      try {
        music.stop();
      } catch (Exception e) {
        
      }
      music.close();
      music = null;
      System.gc();
    }
  }

  
  /**
   * Does nothing while a player is already started. Otherwise it first frees every cached image
   * and any old player, then plays the menu MIDI looped without end (a loop count of -1). On
   * failure the half-built player is closed and music is left null.
   */
  public static final void playMusic() {
    
    if (music == null || music.getState() != Player.STARTED) {
      
      try {
        
        resetCaches();
        System.gc();
        Thread.yield();
        
        try {
          if (music != null) {
            music.close();
            music = null;
            System.gc();
          }
        } catch (Exception e) {
          
        }
        
        music = Manager.createPlayer(
            new ByteArrayInputStream(LoadingScreen.readResource("/menu_background.mid")),
            "audio/midi");
        music.setLoopCount(-1); 
        music.start();
      } catch (Exception e) {
        e.printStackTrace();
        
        if (music != null) {
          music.close();
          music = null;
          System.gc();
        }
      }
    }
    
  }
  
  
  /**
   * Brings playback in line with the stored flag: 1 plays, and any other value stops.
   */
  public static final void refreshMusic() {  
     
    boolean enabled = GameState.states[1] == 1;
    
    if (enabled) {
      playMusic();
    } else {
      stopMusic();
    }
    
  }
  

  /**
   * Stops playback without touching the flag, so resumeMusic can restart it later.
   */
  public static final void silenceMusic() {
    stopMusic();
  }
  
  /**
   * Restarts only when the flag is nonzero.
   */
  public static final void resumeMusic() {
    if (GameState.states[1] != 0) {
      playMusic();
    }
  }
  
 
  /**
   * Models are Object arrays: slot 0 holds the Figure, slot 1 the resource name, then one lazily
   * filled Texture per frame.
   */
  public static final Figure getFigure(Object model) {
    return (Figure) ((Object[]) model)[0];
  }
  
  /**
   * An out-of-range index falls back to frame 0. A missing texture is loaded on demand, and if
   * that fails the result is null.
   */
  public static final Texture getTexture(Object model, int index) {
    
    Object[] model_ = (Object[]) model;
    
    if (2 + index >= model_.length) {
      index = 0;
    }
    
    if (model_[2 + index] == null) {
      
      try {
        
        loadTexture(model, index);
      } catch(IOException e) {
        System.out.println("Error loading texture");
        e.printStackTrace();
      }
    }
    return (Texture) model_[2 + index];
  }
  
  /**
   * Converts the little-endian shorts of .tex files from DataInputStream's big-endian reads;
   * 0x3412 becomes 0x1234.
   */
  public static final short swapBytes(short s) {
    return (short)(((s &  0xFF)  << 8) | 
                   ((s >> 8) & 0xFF));
  }
  
  /**
   * Builds the texture for one frame. A .tex file starts with six little-endian shorts: frame
   * count, palette size, per-frame entry count n, an ignored value, width and height. Next come
   * the shared palette entries n to colors-1, then one block of n entries per frame, then
   * width*height index bytes stored bottom row first.
   */
  public static final void loadTexture(Object model, int index)
      throws IOException {
    
    Object[] model_ = (Object[]) model;
    
    Class cls = MMApp.instance.getClass();
    
    DataInputStream is = null;
    String prefix = (String) model_[1];
    
    System.out.println("Loading: " + prefix);

    try {
      is = new DataInputStream(cls.getResourceAsStream("/" + prefix + ".tex"));
  
      short imageCount = swapBytes(is.readShort());
      
      short colors = swapBytes(is.readShort());
      short n = swapBytes(is.readShort());
      is.readShort();
      short width = swapBytes(is.readShort());
      short height = swapBytes(is.readShort());
      
      // Four bytes per palette entry, in blue, green, red order; the fourth byte stays zero.
      byte[] p = new byte[colors << 2];
      
      for (int i = n; i < colors; i++) {
        int c = swapBytes(is.readShort());
        // RGB565 is widened to 8 bits per channel by shifting; 0xF800 gives red 248, green 0 and
        // blue 0.
        int r = ((c >> 11) & 0x1f) << 3;
        int g = ((c >> 5) & 0x3f) << 2;
        int b = (c & 0x1f) << 3;
        p[(i << 2) + 0] = (byte) b;
        p[(i << 2) + 1] = (byte) g;
        p[(i << 2) + 2] = (byte) r;
      }
      
      // Skips the blocks of earlier frames at 2n bytes each; with n = 16 and index 2 that is 64
      // bytes.
      is.skip(index * n * 2);
      
      for (int i = 0; i < n; i++) {
        int c = swapBytes(is.readShort());
        int r = ((c >> 11) & 0x1f) << 3;
        int g = ((c >> 5) & 0x3f) << 2;
        int b = (c & 0x1f) << 3;
        p[(i << 2) + 0] = (byte) b;
        p[(i << 2) + 1] = (byte) g;
        p[(i << 2) + 2] = (byte) r;
      }
      
      // Skips the remaining frame blocks to reach the pixel data.
      is.skip((imageCount - index - 1) * n * 2);
      
      byte[] img = new byte[width * height];
      // Rows are filled from the last one down, flipping the bottom-first file order.
      for (int i = height; --i >= 0; ) {
        is.readFully(img, i * width, width);
      }
      
      is.close();
      is = null;
      
      byte[] data = concatBytes(p, img);
  
      try {
        System.out.println("Setting texture " + index);
        // A Texture failure is only logged, leaving the slot null, so a later getTexture call
        // tries again.
        model_[2 + index] = new Texture(data, true);
        System.out.println("Done" + model_[2 + index]);
  
      } catch (Exception e) {
        System.out.println("Error: " + prefix);
        e.printStackTrace();
      }
    } finally {
      if (is != null) {
        is.close();
      }
    } 
  }
  
  /**
   * When textureIndex is not negative, decodes all frame palettes and the shared image but builds
   * textures for only four frames, starting at textureIndex and wrapping modulo frameCount: with 6
   * frames and index 4 they are frames 4, 5, 0 and 1. Other slots stay null for getTexture to
   * fill. With a negative index only the frame count is read.
   */
  public static final Object loadModel(String name, int textureIndex) throws IOException {
    Figure figure = new Figure("/" + name + ".mbac");
    Class cls = MMApp.instance.getClass();
    DataInputStream is = new DataInputStream(cls.getResourceAsStream("/" + name + ".tex"));
    short frameCount = swapBytes(is.readShort());
    Object model[] = new Object[2 + frameCount];
    if (textureIndex >= 0) {

      short colors = swapBytes(is.readShort());
      short n = swapBytes(is.readShort());
      is.readShort();
      short width = swapBytes(is.readShort());
      short height = swapBytes(is.readShort());
      
      // p carries the shared entries across frames; each frame overwrites only its first n entries
      // before a copy is kept.
      byte[][] palette = new byte[frameCount][];
      byte[] p = new byte[colors << 2];
      
      for (int i = n; i < colors; i++) {
        int c = swapBytes(is.readShort());
        int r = ((c >> 11) & 0x1f) << 3;
        int g = ((c >> 5) & 0x3f) << 2;
        int b = (c & 0x1f) << 3;
        p[(i << 2) + 0] = (byte) b;
        p[(i << 2) + 1] = (byte) g;
        p[(i << 2) + 2] = (byte) r;
      }
      
      for (int j = 0; j < frameCount; j++) {
        
        for (int i = 0; i < n; i++) {
          int c = swapBytes(is.readShort());
          int r = ((c >> 11) & 0x1f) << 3;
          int g = ((c >> 5) & 0x3f) << 2;
          int b = (c & 0x1f) << 3;
          p[(i << 2) + 0] = (byte) b;
          p[(i << 2) + 1] = (byte) g;
          p[(i << 2) + 2] = (byte) r;
        }
        
        palette[j] = new byte[colors << 2];
        System.arraycopy(p, 0, palette[j], 0, colors << 2);
      }
      
      byte[] img = new byte[width * height];
      for (int i = height; --i >= 0; ) {
        is.readFully(img, i * width, width);
      }
      
      for (int n_ = 0; n_ < 4; n_++) {
        int index = (n_ + textureIndex) % frameCount;
        byte[] data = concatBytes(palette[index], img);
        try {
          model[2 + index] = new Texture(data, true);
        } catch (Exception e) {
          e.printStackTrace();
          System.out.println("Error: " + name);
        }
      }

    }
    is.close();
    
    model[0] = figure;
    model[1] = name;
    return model;
  }

  /**
   * Prefixes the texture header to the palette and the pixels to form the bytes passed to Texture;
   * returns null if either part is missing.
   */
  public static final byte[] concatBytes(byte[] a, byte[] b) {
    if (a == null || b == null) {
      return null;
    }
    byte[] array = new byte[ResourceHeader.textureHeader.length + a.length + b.length];
    System.arraycopy(ResourceHeader.textureHeader,
                     0, 
                     array,
                     0,
                     ResourceHeader.textureHeader.length);
    System.arraycopy(a, 0, array, ResourceHeader.textureHeader.length, a.length);
    System.arraycopy(b,
                     0,
                     array,
                     ResourceHeader.textureHeader.length + a.length,
                     b.length);
    return array;
  }

  /**
   * Drops every cached image and marks all seven slots unused.
   */
  public static final void resetCaches() {
    images = new Image[IMAGE_FILES.length];
    imageLastUsed = new long[7];
    imageKeys = new int[7];
  }
  
  
  /**
   * Holds at most seven images at once. A hit refreshes its slot's time, while a miss evicts the
   * least recently used slot and loads the file. Unused slots have time zero, so they are taken
   * first. If loading fails, the slot is still claimed and null is returned.
   */
  public static final Image getImage(int resId) {
    
    Image image;
    
    // "/menuback.png" is never loaded through the cache
    if (resId == 23) {
      return null;
    }

    int i = 0;
    
    image = images[resId];
    if (image != null) {
      // An image found in the table but in no slot is still returned, without updating any time.
      for (i = 0; i < 7; i++) {
        if (imageKeys[i] == resId) {
          imageLastUsed[i] = System.currentTimeMillis();
          return image;
        }
      }
      return image;
    }
    
    // pick the least recently used cache slot
    int slot = 0;
    for (i = 1; i < 7; i++) {
      if (imageLastUsed[i] < imageLastUsed[slot]) {
        slot = i;
      }
    }
    
    
    // A zero time means the slot held nothing, so there is no image to evict.
    if (imageLastUsed[slot] != 0) {
      images[imageKeys[slot]] = null;
    }
    
    imageLastUsed[slot] = System.currentTimeMillis();
    imageKeys[slot] = resId;
    
    
    try {
      image = Image.createImage(IMAGE_FILES[resId]);
      images[resId] = image;
    } catch (Exception e) {
    } 
    return image;
  }
  

  

  /**
   * Draws the source rectangle x, y, w, h of image at drawX, drawY as placed by anchor. The source
   * is clamped to the image, the clip is set to the destination, and the whole image is drawn
   * offset so only that rectangle shows. The earlier clip is restored afterwards; setClip replaces
   * the clip rather than intersecting it.
   */
  public static final void drawClippedImage(Graphics g, 
                                            Image image,
                                            int x,
                                            int y,
                                            int w,
                                            int h,
                                            int transparentColor,
                                            int drawX,
                                            int drawY,
                                            int anchor) {
    
    int oldClipX = g.getClipX();
    int oldClipY = g.getClipY();
    int oldClipW = g.getClipWidth();
    int oldClipH = g.getClipHeight();
    
    if (x < 0) {
      x = 0;
    }
    if (y < 0) {
      y = 0;
    }
    
    if (x + w > image.getWidth()) {
      w = image.getWidth() - x;
    }
    if (y + h > image.getHeight()) {
      h = image.getHeight() - y;
    }
    

    
    // Anchor bits shift the destination: with Graphics.RIGHT, drawX 80 and w 6, the rectangle
    // starts at 74.
    if ((anchor & Graphics.RIGHT) != 0) {
      drawX -= w;
    } else if ((anchor & Graphics.HCENTER) != 0) {
      drawX -= w/2;
    }
    
    if ((anchor & Graphics.BOTTOM) != 0) {
      drawY -= h;
    } else if ((anchor & Graphics.VCENTER) != 0) {
      drawY -= h/2;
    }
    
    
    
    g.setClip(drawX, drawY, w, h);
    g.drawImage(image, drawX - x, drawY - y, Graphics.TOP | Graphics.LEFT);
    g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
  }
  
}
