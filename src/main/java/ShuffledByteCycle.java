/**
 * Deals enemy type ids from a shuffled pool chosen by kind, one per call to next, and builds and
 * shuffles a fresh pool whenever the current one is used up. shuffleGroups fills the pool for the
 * kind by testing ids 0 to 15 with Enemy.isEarlyWaveType and Enemy.isGroundType, swaps each slot
 * with one picked by ImageLoader.random, and resets the cursor. The constructor and reset both run
 * it, so a pool always exists before next is called for kinds 0, 1, 3 and 4.
 */
public final class ShuffledByteCycle {
	private byte kind;
	private byte[] earlyGroundTypes;
	private byte[] earlyAirTypes;
	private byte[] lateGroundTypes;
	private byte[] lateAirTypes;
	private int cursor;

	public ShuffledByteCycle(byte kind) {
		this.kind = kind;
		shuffleGroups();
	}

	// Refills the pool of this kind with the matching types, then shuffles it in place.
	private void shuffleGroups() {
		int i = 0;
		int swapIndex = 0;
		// Only kinds 0, 1, 3 and 4 build a pool; any other kind leaves every array null and next
		// returns -1.
		switch(kind) {
		case 0:
			earlyGroundTypes = new byte[8];
			{
				byte count = 0;

				// The fixed length of 8 has to equal the number of ids that pass both tests, since
				// count indexes the array directly.
				for(byte type = 0; type < 16; ++type) {
					if(Enemy.isEarlyWaveType(type) && Enemy.isGroundType(type)) {
						earlyGroundTypes[count] = type;
						++count;
					}
				}

				i = 0;

				while(true) {
					if(i >= earlyGroundTypes.length) {
						break;
					}

					// Every slot is visited once and swapped with a slot picked by
					// ImageLoader.random(length - 1), so the pool keeps the same ids in a new
					// order.
					swapIndex = ImageLoader.random(earlyGroundTypes.length - 1);
					byte temp = earlyGroundTypes[i];
					earlyGroundTypes[i] = earlyGroundTypes[swapIndex];
					earlyGroundTypes[swapIndex] = temp;

					++i;
				}
			}
			break;
		case 1:
			earlyAirTypes = new byte[3];
			{
				byte count = 0;

				for(byte type = 0; type < 16; ++type) {
					if(Enemy.isEarlyWaveType(type) && !Enemy.isGroundType(type)) {
						earlyAirTypes[count] = type;
						++count;
					}
				}

				i = 0;

				while(true) {
					if(i >= earlyAirTypes.length) {
						break;
					}

					swapIndex = ImageLoader.random(earlyAirTypes.length - 1);
					{
						byte temp = earlyAirTypes[i];
						earlyAirTypes[i] = earlyAirTypes[swapIndex];
						earlyAirTypes[swapIndex] = temp;
					}

					++i;
				}
			}
			break;
		case 3:
			// Kind 3 takes every ground id regardless of wave, and kind 4 every non-ground id.
			lateGroundTypes = new byte[11];
			{
				byte count = 0;

				for(byte type = 0; type < 16; ++type) {
					if(Enemy.isGroundType(type)) {
						lateGroundTypes[count] = type;
						++count;
					}
				}

				i = 0;

				while(i < lateGroundTypes.length) {
					swapIndex = ImageLoader.random(lateGroundTypes.length - 1);

					byte temp = lateGroundTypes[i];
					lateGroundTypes[i] = lateGroundTypes[swapIndex];
					lateGroundTypes[swapIndex] = temp;

					++i;
				}
			}
			break;
		case 4:
			lateAirTypes = new byte[5];
			{
				byte count = 0;

				for(byte type = 0; type < 16; ++type) {
					if(!Enemy.isGroundType(type)) {
						lateAirTypes[count] = type;
						++count;
					}
				}

				i = 0;

				while(true) {
					if(i >= lateAirTypes.length) {
						break;
					}

					swapIndex = ImageLoader.random(lateAirTypes.length - 1);
					byte temp = lateAirTypes[i];
					lateAirTypes[i] = lateAirTypes[swapIndex];
					lateAirTypes[swapIndex] = temp;

					++i;
				}
			}
		}

		// The cursor goes back to 0 so next walks the new order from its start.
		cursor = 0;
}

	public final void reset() {
		shuffleGroups();
	}

	public final byte next() {
		switch(kind) {
		case 0:
			// Once all eight are dealt, reset builds a new shuffled pool and its first id is
			// returned, so next never runs out.
			if(cursor < earlyGroundTypes.length) {
				return earlyGroundTypes[cursor++];
			} else {
				reset();
				return earlyGroundTypes[cursor++];
		}
		case 1:
			if(cursor < earlyAirTypes.length) {
				return earlyAirTypes[cursor++];
			} else {
				reset();
				return earlyAirTypes[cursor++];
		}
		case 2:
		default:
			 break;
		case 3:
			if(cursor < lateGroundTypes.length) {
				return lateGroundTypes[cursor++];
			} else {
				reset();
				return lateGroundTypes[cursor++];
		}
		case 4:
			if(cursor < lateAirTypes.length) {
				return lateAirTypes[cursor++];
			} else {
				reset();
				return lateAirTypes[cursor++];
		}
	}

		// Reached only for kinds that have no pool.
		return -1;

}
}
