package rco;

/* Defines the required ZoomController methods for RCOs that allow Zoom */
public interface ZoomController {
  // Set magnification factor to a particular value, but don't paint it yet
  public void setMagFactor(double m);
  
  // Return the current magnification factor
  public double getMagFactor();

  // Adjust the magnification factor, but don't paint it yet
  public void magnify(int x, int y, double magFactor);

  // Apply the specified magnification from x, y
  public void magnify(int x, int y);

  // Paint the transformation on the image
  public void paintImage(int interpolationType, int bandNumber, double value);
}
