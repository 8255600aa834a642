// The rectangle a sprite collides with.
final class Hitbox
{
	int x;
	int y;
	int width;
	int height;

	final void set(int x, int y, int width, int height)
	{
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	final boolean intersects(Hitbox other)
	{
		// Edges are exclusive: a box ending at x 18 misses one that starts at x 18.
		return x < other.x + other.width && other.x < x + width && y < other.y + other.height && other.y < y + height;
	}
}
