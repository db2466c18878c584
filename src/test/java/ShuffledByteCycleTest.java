import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class ShuffledByteCycleTest {

	@Test
	public void eachRoundDealsEveryEnemyOfItsKindOnce() {
		byte[][] types = {
			{0, 1, 2, 3, 4, 5, 6, 13}, // 0: early waves, ranged ground units
			{8, 9, 10}, // 1: early fifth waves, ranged air units
			null,
			{0, 1, 2, 3, 4, 5, 6, 7, 13, 14, 15}, // 3: later waves, ground units
			{8, 9, 10, 11, 12}, // 4: later fifth waves, air units
		};
		for (byte kind = 0; kind < types.length; kind++) {
			if (types[kind] == null) {
				continue;
			}
			ShuffledByteCycle cycle = new ShuffledByteCycle(kind);
			// In each round of n draws every type of the kind comes out once; sorting makes the
			// order irrelevant.
			for (int round = 0; round < 3; round++) {
				byte[] dealt = new byte[types[kind].length];
				for (int i = 0; i < dealt.length; i++) {
					dealt[i] = cycle.next();
				}
				Arrays.sort(dealt);
				assertEquals("kind " + kind + ", round " + round, Arrays.toString(types[kind]), Arrays.toString(dealt));
			}
		}
		// A kind with no list gives -1.
		assertEquals("kind 2 has no enemies", -1, new ShuffledByteCycle((byte) 2).next());
	}
}
