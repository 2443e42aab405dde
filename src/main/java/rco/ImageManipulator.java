package rco;

import java.awt.Point;
import java.awt.geom.AffineTransform;

/* Defines the required ImageManipulator methods for RCOs that allow Pan and/or Zoom */
public interface ImageManipulator {
  // Set the panning offset to a particular value, but don't set it going
  public void setPanOffset(Point o);

  // Return the current position of the panning offset 
  public Point getPanOffset();

  // Set magnification factor to a particular value, but don't paint it yet
  public void setMagFactor(double m);

  // Return the current magnification factor
  public double getMagFactor();

  // Return the current transformation matrix
  public AffineTransform getTransform();

  // Set the transform immediately
  public void setTransform(AffineTransform t);

  // Apply a particular transformation matrix setting it immediately
  public void applyTransform(AffineTransform t);

  // Set the interpolation type to something other than the default
  public void setInterpolationType(int i);

  // Get the current interpolation type
  public int getInterpolationType();

  // Set the transformation and panning offset back to the default
  // value without repainting the image. Returns the transformation,
  // magnification factor, and panning position to what they were
  // upon initialization
  public void resetManipulation();
}
