/*
 * Abstract base for screen elements that subclasses update, paint, show, hide and release; it
 * keeps a layer number, visibility, an active flag and the engine from Director.engine.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Widget
{
   protected GameEngine game;
   private boolean done, ready;
   protected boolean active;
   private int layer;
   private boolean visible;
   
   public Widget ()
   {
      this.layer = 0;
      // Read once at construction, so later changes to Director.engine do not reach this widget.
      game = Director.engine;
      done = false;
      active = false;
      ready = false;
      visible = true;
   }
   
   public abstract void update ();

   public boolean isDone ()
   {
      return done;
   }
   
   public abstract void paint (Graphics g);

   public void setVisible (boolean visible) {
	   this.visible = visible;
   }
   
   public boolean isVisible () {
	   return visible;
   }
   
   public void setLayer (int layer) {
	   this.layer = layer;
   }
   
   public int getLayer () {
	   return layer;
   }
   
   public void setActive (boolean active) {
	   this.active = active;
   }
   
   public abstract void show ();
   public abstract void hide ();
   public abstract void release ();
}
