package game;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//
//    Screen showing a progress bar with optional images and a caption
public final class ProgressScreen extends Screen {
    // constants

    static int barHeight = 6;    // loading progress bar drawing height
    public static int padding = 1;    // loading progress bar drawing border
    static int iconX = 4;    // icon drawing x-position

    String topImageName;         // image name of the upper image (can be null)
    String bottomImageName;      // image name of the lower image (can be null)
    String caption;         // screen title
    int step;           // progress increment for each loop
    MenuListener listener;           // handlers
    int actionCode;     // action event code (-1 = none)
    int backgroundColor;       // screen background color
    int textColor;             // text color

    Image topImage, bottomImage;

    int progress;  // progress bar


    //
    //    Creates progress screen with action code assigned
    public ProgressScreen(int id, MenuListener listener, int step,
            String topImageName, String bottomImageName, String caption, int aBackgroundColor, int aTextColor, int actionCode) {

        super(id);
        this.actionCode = actionCode;
        this.listener = listener;
        this.step = step;
        this.topImageName = topImageName;
        this.bottomImageName = bottomImageName;
        this.caption = caption;
        this.backgroundColor = aBackgroundColor;
        this.textColor = aTextColor;
        // These sizes are static, so each new instance overwrites them for every progress screen.
        // Other levels keep the current ones.
        switch (GameMidlet.graphicsLevel) {
            case 0:
                padding = 0;
                barHeight = 2;
                iconX = 2;
                break;
            case 1:
                padding = 1;
                barHeight = 6;
                iconX = 4;
                break;
            case 2:
                padding = 2;
                barHeight = 10;
                iconX = 6;
                break;
        }
    }

    // Loads the images and resets progress
    public final void layout() {

        topImage = null;
        if (topImageName != null) {
            topImage = GameMidlet.loadImage(topImageName);
        }

        if (bottomImageName != null) {
            bottomImage = GameMidlet.loadImage(bottomImageName);
        }

        // reset progress
        progress = 0;
    }

    // Releases layouted data
    public final void release() {
        topImage = null;
        bottomImage = null;
    }

    // Move screen to next step at update point
    public final void update(long beginTime, long endTime) {
        // move to next step
        if (progress <= 100) {
            if (listener != null) {
                listener.onAction(progress);
            }
            // increase progress
            progress += step;
        }


    }

    //     Default key for this screen
    public final Command getRightCommand() {
        // -1 means no action, so the default command is used.
        if (actionCode != -1)
        {
            return GameMidlet.instance.actionCommand;
        }
        else {
            return super.getRightCommand();
        }
    }

    // Paints the screen
    public final void paint(Graphics gc) {

        int x = 0;
        int y = 0;

        gc.setColor(backgroundColor);
        gc.fillRect(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
        gc.setFont(GameMidlet.font);
        gc.setColor(textColor);

        // bar position
        int pbarheight = barHeight + padding * 2 + 1;
        y = GameMidlet.screenHeight - pbarheight;


        // draw upper image
        if (topImage != null) {
            // Centred in the space above the bar.
            gc.drawImage(topImage, GameMidlet.screenWidth >> 1, y >> 1,
                    Graphics.HCENTER | Graphics.VCENTER);
        }

        // draw lower image

        if (bottomImage != null) {
            // On its own the lower image is centred on the screen; with an upper image it is
            // pinned to the top edge.
            if (topImage == null) {
                gc.drawImage(bottomImage, GameMidlet.screenWidth >> 1, GameMidlet.screenHeight >> 1,
                        Graphics.HCENTER | Graphics.VCENTER);
            } else {
                gc.drawImage(bottomImage, GameMidlet.screenWidth >> 1, 0,
                        Graphics.TOP | Graphics.HCENTER);
            }
        }
        // draw action button when done, otherwise the progress bar
        if (progress >= 100 && actionCode != -1) {

            gc.drawImage(GameMidlet.actionIcon, iconX, GameMidlet.screenHeight - padding,
                    Graphics.LEFT | Graphics.BOTTOM);
            return;

        } else {
            gc.setColor(0xD25C1E);
            gc.fillRoundRect(2, y - 2, GameMidlet.screenWidth - 4 + 1, pbarheight, 3, 3);
            gc.setColor(0xF7C618);
            gc.drawRect(3, y - 1, GameMidlet.screenWidth - 4 - 2, pbarheight - 3);
            gc.setColor(0xEBC439);
            gc.fillRect(4, y, GameMidlet.screenWidth - 4 - 3, pbarheight - 4);
            //draw actual progress according to value
            gc.setColor(0xB02222);
            int pbarwidth = GameMidlet.screenWidth - 2 * (2 + padding) - 1;
            //check for sane value
            if ((pbarwidth * progress / 100) <= pbarwidth) {
                // Example: width 176 at level 1 gives 169; progress 40 fills 67.
                pbarwidth = pbarwidth * progress / 100;
            }
            gc.fillRect(2 + padding + 1, y - 2 + padding + 1, pbarwidth, barHeight - 1);
            //add some colour lines for "more graphic" feeling
            if (pbarwidth > 0) {
                x = 2 + padding + 1;
                int xe = x + padding;
                pbarwidth -= 2 * padding + 1;
                gc.setColor(0xF62222);
                int ys = y + padding;
                int ye = ys + barHeight - 2;
                for (int i = ys; i < ye; i += 2) {
                    gc.drawLine(xe, i, xe + pbarwidth, i);
                }
            }

        }

        // draw caption
        if (caption != null) {
            // Bottom edge at a third of the space above the bar.
            GameMidlet.drawText(gc, caption, (GameMidlet.screenWidth >> 1), (y / 3), textColor, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    //
    //    Performs the action once progress is complete
    public final void keyPressed(int keyCode) {
        // Keys are ignored until progress reaches 100; then the left softkey or fire runs the
        // action.
        if (progress >= 100) {
            if ((keyCode == GameMidlet.keyLeftSoft || keyCode == GameMidlet.keyFire) && actionCode != -1) {
                GameMidlet.performAction(actionCode);
            }
        }
    }

}
