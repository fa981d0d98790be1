/*
 * Loads a grid of frame images named by prefix, row and column, reusing and filling an optional
 * shared cache, then plays one row at a time as a timed sequence. setFrameData must run before
 * setSequence, because each sequence index selects an entry of frame data giving the loop delay,
 * repeat count and image row. draw advances frames from the time value it is given and paints the
 * current frame horizontally centred above the given point, while isFinished reports when a finite
 * repeat count has run out.
 */
package cmon;

import game.GameMidlet;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Animation {

    Image[][] images;
    private boolean visible = true;
    /**
     * Each entry holds: loop delay in tenths of a second, repeat count (0 means loop forever), and
     * row index into images.
     */
    private byte[][] frameData = null;
    private int sequence = -1;

    private int frameCount;
    private int frame;
    private int frameDelay;
    private int repeats;
    private long lastTick;

    private long startTime;
    private int loopsDone;
    private byte frameSet;

    private int halfWidth;
    private int height;

    /**
     * endRow -1 loads rows until one has no frames; images[0] holds startRow, so frame data row
     * indexes count from startRow.
     */
    public Animation(String prefix, String suffix, int startRow, int endRow, Hashtable cache) {
        Vector vector = new Vector();
        Vector rowVector = null;

        // frames are named prefix_row_col + suffix; a row ends at its first missing frame
        int row = startRow;
        // The inner loop only ends by an IOException, which createImage raises for a missing
        // resource.
        while (endRow == -1 || row < endRow) {
            Vector columnVector = new Vector();
            int col = 0;

            try {
                while (true) {
                    String frameKey = new StringBuffer().append(prefix).append("_").append(row).append("_").append(col).append(suffix).toString();

                    Image frameImage = null;
                    if (cache != null) {
                        frameImage = (Image) cache.get(frameKey);
                    }

                    if (frameImage == null) {
                        frameImage = Image.createImage(frameKey);
                        if (frameImage == null) {
                            throw new IOException(new StringBuffer().append("Cannot create ").append(frameKey).toString());
                        }

                        if (cache != null) {
                            cache.put(frameKey, frameImage);
                        }
                    }

                    columnVector.addElement(frameImage);
                    col++;
                }
            } catch (IOException ex) {
                // an empty row ends loading
                if (columnVector.size() != 0) {
                    vector.addElement(columnVector);
                    row++;
                    continue;
                }
            }

            break;
        }

        this.images = new Image[vector.size()][];

        for (int i = 0; i < images.length; i++) {
            rowVector = (Vector) vector.elementAt(i);
            this.images[i] = new Image[rowVector.size()];

            for (int j = 0; j < this.images[i].length; j++) {
                try {
                    this.images[i][j] = (Image) rowVector.elementAt(j);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public final void setFrameData(byte[][] d) {
        frameData = d;

        // Size comes from the first frame of the first row only, so other frames are expected to
        // match it.
        if (images[0][0] != null) {
            height = images[0][0].getHeight();
            halfWidth = images[0][0].getWidth() / 2;
        }
    }

    public final int getHalfWidth() {
        return halfWidth;
    }

    public final int getHeight() {
        return height;
    }

    /**
     * forceReset restarts the current sequence; a negative sequence stops drawing but keeps the
     * old timing values.
     */
    public final void setSequence(int newSequence, boolean forceReset, long currentStartTime) {
        if (sequence != newSequence || forceReset) {
            sequence = newSequence;

            if (sequence >= 0) {
                // each entry: delay, repeat count, frame row
                frameDelay = frameData[sequence][0] * 100;
                repeats = frameData[sequence][1];

                // A row index beyond the loaded rows leaves frameCount at 0 and nothing is drawn.
                frameCount = frameData[sequence][2] < images.length ? images[frameData[sequence][2]].length : 0;
                frameSet = frameData[sequence][2];
            }

            // A zero lastTick makes the next draw store the time and start from frame 0.
            lastTick = 0;
            startTime = currentStartTime;
            loopsDone = 0;
            frame = 0;
        }
    }

    public final int getSequence() {
        return sequence;
    }

    public final long getStartTime() {
        return startTime;
    }

    public final void draw(Graphics gc, int drawX, int drawY, long time) {
        if (visible && sequence != -1) {
            // A zero delay or used-up repeats freezes the animation on its current frame.
            if ((repeats == 0 || loopsDone < repeats) && frameDelay > 0) {
                if (lastTick == 0) {
                    lastTick = time;
                    frame = 0;
                } else {
                    int elapsed = (int) (time - lastTick);

                    if (elapsed > frameDelay / Math.max(1, frameCount)) {
                        frame++;

                        if (frame >= frameCount) {
                            loopsDone++;
                            // stay on the last frame once all repeats are done
                            frame = (repeats != 0 && loopsDone >= repeats) ? frame - 1 : 0;
                        }

                        lastTick = time;
                    }
                }
            }

            if (frameSet < images.length && images[frameSet].length > 0) {
                Image currentImage = images[frameSet][frame];
                int w2 = currentImage.getWidth() >> 1;

                // skip frames outside the screen
                if (drawX >= -w2 && drawX < GameMidlet.screenWidth + w2 && drawY >= 0 && currentImage != null && drawY < (GameMidlet.screenHeight + currentImage.getHeight())) {
                    // Frames are only drawn when they fall within half their width of the screen
                    // sides and their bottom edge lies between 0 and the screen height plus the
                    // frame height.
                    gc.drawImage(
                            currentImage, drawX, drawY,
                            Graphics.HCENTER | Graphics.BOTTOM);
                }
            }
        }
    }

    /**
     * Always false for endless sequences with repeat count 0.
     */
    final boolean isFinished() {
        return repeats != 0 && loopsDone >= repeats;
    }
}
