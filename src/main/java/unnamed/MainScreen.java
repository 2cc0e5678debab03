/*
 * Runs the game as a GameEngine subclass: numbered engine commands are mapped onto Director.scene,
 * and each frame's update and paint are forwarded to it until command 3 shuts everything down.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class MainScreen extends GameEngine {
    private boolean finished;
    private boolean needsRedraw;

    public MainScreen(MIDlet host) {
        super(host);
    }

    /**
     * Each id is handled here first and then always passed on to GameEngine; once id 3 sets
     * finished, update and paint return at once, and only id 0 clears it again.
     */
    public void handleCommand(int id) {
        if (id == 0) {
            setDelay(40);
            finished = false;
            needsRedraw = true;
        } else if (id == 1) {
            Director.scene.resume();
        } else if (id == 2) {
            Director.paused = true;
            Director.scene.pause();
        } else if (id == 5) {
            Director.scene.refresh();
        } else if (id == 4) {
            Director.paused = true;
        } else if (id == 3) {
            finished = true;
            Director.scene.shutdown();
            Director.destroy();
        }
        super.handleCommand(id);
    }

    public void update() {
        if (finished) {
            return;
        }
        needsRedraw = true;
        prepare();
        Director.scene.update();
    }

    public void paint(Graphics g) {
        if (finished) {
            return;
        }
        needsRedraw = true;
        super.paint(g);
        if (!Director.scene.isLoaded()) {
            return;
        }
        Director.scene.paint(g);
    }
}
