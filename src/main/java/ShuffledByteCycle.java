public final class ShuffledByteCycle {
	private byte kind;
	private byte[] pool0;
	private byte[] pool1;
	private byte[] pool3;
	private byte[] pool4;
	private int cursor;

	public ShuffledByteCycle(byte kind) {
		this.kind = kind;
		shuffleGroups();
	}

	// Refills the pool of this kind with the matching types, then shuffles it in place.
	private void shuffleGroups() {
		int i = 0;
		int swapIndex = 0;
		switch(kind) {
		case 0:
			pool0 = new byte[8];
			{
				byte count = 0;

				for(byte type = 0; type < 16; ++type) {
					if(Enemy.isRangedType(type) && Enemy.isGroundType(type)) {
						pool0[count] = type;
						++count;
					}
				}

				i = 0;

				while(true) {
					if(i >= pool0.length) {
						break;
					}

					swapIndex = ImageLoader.random(pool0.length - 1);
					byte temp = pool0[i];
					pool0[i] = pool0[swapIndex];
					pool0[swapIndex] = temp;

					++i;
				}
			}
			break;
		case 1:
			pool1 = new byte[3];
			{
				byte count = 0;

				for(byte type = 0; type < 16; ++type) {
					if(Enemy.isRangedType(type) && !Enemy.isGroundType(type)) {
						pool1[count] = type;
						++count;
					}
				}

				i = 0;

				while(true) {
					if(i >= pool1.length) {
						break;
					}

					swapIndex = ImageLoader.random(pool1.length - 1);
					{
						byte temp = pool1[i];
						pool1[i] = pool1[swapIndex];
						pool1[swapIndex] = temp;
					}

					++i;
				}
			}
			break;
		case 3:
			pool3 = new byte[11];
			{
				byte count = 0;

				for(byte type = 0; type < 16; ++type) {
					if(Enemy.isGroundType(type)) {
						pool3[count] = type;
						++count;
					}
				}

				i = 0;

				while(i < pool3.length) {
					swapIndex = ImageLoader.random(pool3.length - 1);

					byte temp = pool3[i];
					pool3[i] = pool3[swapIndex];
					pool3[swapIndex] = temp;

					++i;
				}
			}
			break;
		case 4:
			pool4 = new byte[5];
			{
				byte count = 0;

				for(byte type = 0; type < 16; ++type) {
					if(!Enemy.isGroundType(type)) {
						pool4[count] = type;
						++count;
					}
				}

				i = 0;

				while(true) {
					if(i >= pool4.length) {
						break;
					}

					swapIndex = ImageLoader.random(pool4.length - 1);
					byte temp = pool4[i];
					pool4[i] = pool4[swapIndex];
					pool4[swapIndex] = temp;

					++i;
				}
			}
		}

		cursor = 0;
}

	public final void reset() {
		shuffleGroups();
	}

	public final byte next() {
		switch(kind) {
		case 0:
			if(cursor < pool0.length) {
				return pool0[cursor++];
			} else {
				reset();
				return pool0[cursor++];
		}
		case 1:
			if(cursor < pool1.length) {
				return pool1[cursor++];
			} else {
				reset();
				return pool1[cursor++];
		}
		case 2:
		default:
			 break;
		case 3:
			if(cursor < pool3.length) {
				return pool3[cursor++];
			} else {
				reset();
				return pool3[cursor++];
		}
		case 4:
			if(cursor < pool4.length) {
				return pool4[cursor++];
			} else {
				reset();
				return pool4[cursor++];
		}
	}

		return -1;

}
}
