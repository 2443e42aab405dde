package rco.util;

/**
 * A marker drawn on a JAnimatedImage for an audio capture event.
 */
public class AudioGraphicEvent
{
	// 0 cursor, 1 square, 2 circle, 3 clear
	int type = 0;
	// location of the marker
	int x = 0;
	int y = 0;
	// diameter of the cursor and circle
	int d = 0;
	// width of the square
	int w = 0;

	/**
	 * Values are kept as given. Nothing checks that type is one of the four listed above.
	 */
	public AudioGraphicEvent(int type, int x, int y, int d, int w)
	{
		this.type = type;
		this.x = x;
		this.y = y;
		this.d = d;
		this.w = w;
	}
	public int getType()
	{
		return type;
	}
	public int getX()
	{
		return x;
	}
	public int getY()
	{
		return y;
	}
	public int getD()
	{
		return d;
	}
	public int getW()
	{
		return w;
	}
}
