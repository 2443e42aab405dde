package rco;

import java.awt.Point;

/* Defines the required PanController methods for RCOs that allow Pan */

public interface PanController {
  // Set the panning offset to a particular value, but don't set it going
  public void setPanOffset(Point o);
  
  // Return the current position of the panning offset 
  public Point getPanOffset();

  // Start scrolling, mouse button is currently pressed
  public void startScroll(int x, int y);

  // Continue scrolling, mouse button is currently still pressed
  public void scroll(int x, int y);

  // End scrolling, mouse button was released
  public void stopScroll();
}
