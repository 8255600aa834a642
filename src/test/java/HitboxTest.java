/*
 * Boxes must collide on any overlap, in either order and when one lies inside the other, but not
 * when they only share an edge: box(10, 20, 8, 4) ends just before x 18 and y 24.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HitboxTest
{
	private static Hitbox box(int x, int y, int width, int height)
	{
		Hitbox box = new Hitbox();
		box.set(x, y, width, height);
		return box;
	}

	@Test
	public void rectanglesCollideOnlyWhereTheyOverlap()
	{
		Hitbox box = box(10, 20, 8, 4);
		assertTrue(box.intersects(box(15, 22, 8, 8)));
		assertTrue(box(15, 22, 8, 8).intersects(box));
		assertTrue(box.intersects(box(12, 21, 1, 1)));
		assertFalse(box.intersects(box(18, 20, 4, 4)));
		assertFalse(box.intersects(box(10, 24, 8, 4)));
		assertFalse(box.intersects(box(2, 20, 8, 4)));
		assertFalse(box.intersects(box(10, 10, 8, 10)));
	}
}
