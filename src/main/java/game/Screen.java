package game;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

//
// Base class for full-screen screens
class Screen {
    // data

    public int index;  // screen id


    // constructor

    public Screen(int id) {
        index = id;
    }


    // virtual functions, overridden by derived classes

    public void layout() {
    } // called when this screen is activated

    public void release() {
    } // called when this screen is disabled

    public void update(long beginTime, long endTime) {
    } // called every game loop
    public void paint(Graphics g) {
    } // called during paint sequence
    public void keyPressed(int keyCode) {
    } // handles key press events
    public void keyReleased(int keyCode) {
    } // handles key release events
    public void hide() {
    }

    public void reset() {
    }

    //
    //    Default commands for left & right softkeys
    //
    public Command getLeftCommand() {
        return GameMidlet.instance.defaultLeftCommand;
    }

    public Command getRightCommand() {
        return GameMidlet.instance.defaultRightCommand;
    }

}
