/*
 * Shows a code-entry screen and, once the typed digits match the text read from heslo.txt, a
 * viewer that steps through numbered pictures under /obrazky/. All state sits in static fields:
 * the constructor resets them, loads picture 0 and reads the code. keyPressed then either edits
 * the entry or moves the index and reloads the picture. paint draws one of the two screens purely
 * from those fields. The pound key exits from either screen.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PictureGateCanvas extends Canvas {
    public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
    /**
     * These are refreshed on every paint, because the canvas size can change after the switch to
     * full screen mode.
     */
    public static int screenWidth;
    public static int screenHeight;
    public static Image image;
    /**
     * The number of the current picture; it names the resource file, and the guards in keyPressed
     * keep it at zero or above.
     */
    public static int index;
    /**
     * Set when neither the PNG nor the JPG loads, and it blocks forward moves; with pictures 0 to
     * 3, stepping on from 3 reaches 4, fails, and then only backward keys work.
     */
    public static boolean imageFailed;
    public static boolean unlocked;
    public static boolean demoMode;
    public static String password;

    /**
     * The digits typed so far on the code-entry screen.
     */
    public static StringBuffer entered;

    public PictureGateCanvas() {
        this.index = 0;
        this.imageFailed = false;
        this.unlocked = false;
        this.demoMode = false;
        this.entered = new StringBuffer();
        // Full screen mode is set before the size is read, so the stored width and height match
        // the full screen.
        super.setFullScreenMode(true);
        this.loadImage();
        this.password = readResource("heslo.txt");
        this.screenWidth = super.getWidth();
        this.screenHeight = super.getHeight();
    }

    public final void paint(Graphics g) {
        int i;
        this.screenWidth = super.getWidth();
        this.screenHeight = super.getHeight();
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        g.setColor(0xFF9933);
        g.setFont(this.smallFont);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
        if (this.unlocked) {
            // loadImage sets imageFailed exactly when image is null, so the picture is drawn
            // whenever the last load worked.
            if (!this.imageFailed || this.image != null) {
                g.drawImage(this.image, this.screenWidth / 2, this.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                if (this.demoMode) {
                    // In demo mode the picture is covered with a dense grid
                    i = 0;
                    // The colour is still the background orange, so lines two pixels apart blank
                    // every other row and column of the picture.
                    while (i < this.screenHeight) {
                        g.drawLine(0, i, this.screenWidth, i);
                        i += 0x2;
                    }
                    i = 0;
                    while (i < this.screenWidth) {
                        g.drawLine(i, 0, i, this.screenHeight);
                        i += 0x2;
                    }
                }
            } else {
                g.setColor(0, 0, 0);
                g.drawString("Obr\u00e1zek nelze", this.screenWidth / 2, this.screenHeight / 2, Graphics.HCENTER | Graphics.BASELINE);
                g.drawString("nahr\u00e1t.", this.screenWidth / 2, this.screenHeight / 2 + this.smallFont.getHeight(), Graphics.HCENTER | Graphics.BASELINE);
            }
            // White is used for the index and the DEMO label, drawn over the picture.
            g.setColor(0xFF, 0xFF, 0xFF);
            // The index is right-aligned, two pixels in from the top right
            // corner.
            g.drawString(String.valueOf(this.index), this.screenWidth - 0x2, 0x2, Graphics.TOP | Graphics.RIGHT);
            if (this.demoMode) {
                g.drawString("DEMO", 0x2, 0x2, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            g.setColor(0, 0, 0);
            // The rectangle is inset one pixel, so its right and bottom edges land at width - 2
            // and height - 2.
            g.drawRect(0x1, 0x1, this.screenWidth - 0x3, this.screenHeight - 0x3);
            g.drawString("j2me.example", 0x3, 0x3, Graphics.TOP | Graphics.LEFT);
            g.drawString("Heslo: ", 0x3, this.screenHeight - 0x3, Graphics.BOTTOM | Graphics.LEFT);
            // The entry starts just past the label, offset by the label's width in the current
            // small font.
            g.drawString(this.entered.toString(), g.getFont().stringWidth("Heslo: ") + 0x3, this.screenHeight - 0x3, Graphics.BOTTOM | Graphics.LEFT);
            g.setColor(0, 0, 0);
            g.setFont(this.largeFont);
            g.drawString("iMaster", this.screenWidth / 2, this.screenHeight / 2, Graphics.HCENTER | Graphics.BASELINE);
        }
    }

    // Loads the picture for the current index, trying PNG first and then JPG
    public final void loadImage() {
        // For index 7 this tries /obrazky/7.png and then /obrazky/7.jpg.
        String name = String.valueOf(this.index);
        this.imageFailed = false;
        this.image = null;
        // The old picture is dropped before collecting, so its memory can be reclaimed before the
        // next one is decoded.
        System.gc();
        try {
            this.image = Image.createImage(new StringBuffer().append("/obrazky/").append(name).append(".png").toString());
        }
        catch (Exception pngError) {
            try {
                this.image = Image.createImage(new StringBuffer().append("/obrazky/").append(name).append(".jpg").toString());
            }
            catch (Exception jpgError) {
                this.image = null;
                this.imageFailed = true;
            }
        }
        super.repaint();
    }

    public final void keyPressed(int keyCode) {
        if(keyCode == KEY_POUND) {
            Midlet.instance.exit();
        }
        if(this.unlocked) {
            // Keys other than digits, star and pound are read as game actions: UP and DOWN move by
            // 1, LEFT and RIGHT by 5. Digit keys move by 1 with keys 1 and 2, by 5 with 4 and 5,
            // and by 20 with 7 and 8. A backward move happens only if the index stays at zero or
            // more, so at index 3 key 7 does nothing. A forward move happens only if the last load
            // worked.
            if(!(keyCode >= '0' && keyCode <= '9' || keyCode == KEY_POUND || keyCode == KEY_STAR)) {
                switch(super.getGameAction(keyCode)) {
                    case Canvas.UP:
                        if(this.index > 0) {
                            --this.index;
                        }

                        break;
                    case Canvas.LEFT:
                        if(this.index >= 5) {
                            this.index -= 5;
                        }

                        break;
                    case Canvas.RIGHT:
                        if(!this.imageFailed) {
                            index += 5;
                        }

                        break;
                    case Canvas.DOWN:
                        if(!this.imageFailed) {
                            index++;
                        }

                        break;
                    default:
                        break;
                }
            }
            else {
                switch(keyCode) {
                    case KEY_NUM1:
                        if(this.index > 0) {
                            --this.index;
                        }

                        break;
                    case KEY_NUM2:
                        if(!this.imageFailed) {
                            index++;
                        }

                        break;
                    case KEY_NUM4:
                        if(this.index >= 5) {
                            this.index -= 5;
                        }

                        break;
                    case KEY_NUM5:
                        if(!this.imageFailed) {
                            index += 5;
                        }

                        break;
                    case KEY_NUM7:
                        if(this.index >= 20) {
                            this.index -= 20;
                        }

                        break;
                    case KEY_NUM8:
                        if(!this.imageFailed) {
                            index += 20;
                        }

                        break;
                }
            }

            // Reloads after every key, even when the index did not change.
            this.loadImage();
        }
        else {
            if(keyCode >= '0' && keyCode <= '9') {
                // The digit's value is appended as text; key '5' has code 53, and 53 - 48 gives 5,
                // so "5" is added.
                this.entered.append(keyCode - '0');
            }

            if(keyCode == KEY_STAR && this.entered.length() > 0) {
                this.entered.deleteCharAt(this.entered.length() - 1);
            }

            // Checked after every key, so the entry unlocks as soon as it exactly equals the
            // stored text, with no confirm key; an empty entry never unlocks, as readResource
            // gives an empty code when heslo.txt is missing.
            if(this.entered.length() > 0 && this.password.compareTo(this.entered.toString()) == 0) {
                this.unlocked = true;
            }

            super.repaint();
        }
    }

    public static final String readResource(String name) {
        StringBuffer buf = new StringBuffer();
        InputStream is = null;
        DataInputStream dis = null;
        int ch;
        try {
            is = "".getClass().getResourceAsStream(new StringBuffer().append("/").append(name).toString());
            dis =  new DataInputStream(is);
            // Each byte becomes one char, so only single-byte text can match, and a trailing
            // newline in the file becomes part of the code.
            while((ch = dis.read()) != -1) {
                buf.append((char)ch);
            }
        }
        catch(Exception e) {}
        finally {
            // Each close has its own try, so one failing close neither skips the other nor escapes
            // the method.
            if(dis != null) {
                try {
                    dis.close();
                }
                catch(Exception e) {}
            }

            if(is != null) {
                try {
                    is.close();
                }
                catch(Exception e) {}
            }
        }

        return buf.toString();
    }
}
