/*
 * Holds the game's settings, progress and per-round tallies in public fields and stores them as
 * one fixed 589-byte record through Storage. The constructor asks Storage which content files
 * exist for six indexes, fills ironAvailable and crsAvailable, clears the board state and sets
 * defaults. load and save move the record, and serialize and deserialize walk the same field order
 * with a running offset. Most other methods work on the shared arrays through currentSlot, which
 * picks one of seven rows of slot data, or currentCube, which picks one entry of cubeFlags.
 * refreshIron and refreshPak fill the found arrays that updateSelectedIron, updateSelectedPak and
 * countPaksFound then read.
 */
package unnamed;

public final class GameSave {
	/**
	 * Shared buffer for building file names. Each lookup method clears it before use, so its text
	 * only lasts until the next lookup.
	 */
	public StringBuffer scratch = new StringBuffer(10);
	/**
	 * ironFound and pakFound are filled by refreshIron and refreshPak. An index counts when it was
	 * available at construction or when its prefixed image exists.
	 */
	public boolean[] ironFound = new boolean[6];
	public boolean[] pakFound = new boolean[6];
	/**
	 * Filled once by the constructor from hasIronTexture. Indexes 0 and 5 always come out true,
	 * because appendIronName gives them no name and an empty name counts as present.
	 */
	public boolean[] ironAvailable = new boolean[6];
	/**
	 * Filled once by the constructor: true when the pak name plus .crs exists in Storage.
	 */
	public boolean[] crsAvailable = new boolean[6];
	/**
	 * pairCounts, stockCounts and bonusCounts are final objects whose coordinates are saved as
	 * ints. reset zeroes them in place instead of replacing them.
	 */
	public final Point pairCounts;
	public final Vector3 stockCounts;
	public short pauseTicks;
	public byte speedLevel;
	public byte dropCount;
	public byte reserveCount;
	public short magicKey;
	public byte shieldLevel;
	public byte mineCount;
	public byte gateCount;
	/**
	 * Index into cubeFlags for resolveFlagLevel, so it must stay within 0 to 5.
	 */
	public byte currentCube;
	public byte cannonCount;
	public byte wallCount;
	public int unlockMask;
	public byte rotation;
	public byte selectedPakIndex;
	public byte selectedIronIndex;
	public byte enemyCount;
	public byte waveNumber;
	public byte difficultyLevel;
	public byte tutorialDone;
	public byte autoSave;
	public byte showHints;
	public byte cameraX;
	public byte cameraY;
	public byte cameraZoom;
	public byte smoothScroll;
	public byte gridVisible;
	public int elapsedTicks;
	public int scoreTotal;
	public int gold;
	public int lives;
	public byte goldBonus;
	public byte repairCount;
	public byte upgradeCount;
	/**
	 * Row of slotValues and slotStates used by the slot accessors. It must stay within 0 to 6 and
	 * is saved at byte 15.
	 */
	public byte currentSlot;
	public byte unlockedLevels;
	public byte musicVolume;
	public byte effectsVolume;
	public byte towerCount;
	public byte chainCount;
	public byte streakCount;
	public byte comboCount;
	public byte progressMark;
	public byte progressStep;
	public byte soundOn;
	public byte musicOn;
	public byte volume;
	public byte mode;
	public byte language;
	/**
	 * Written as one byte at offset 17 and read back sign-extended, so only -128 to 127 survive a
	 * save: 130 comes back as -126.
	 */
	public short level;
	/**
	 * reset sets this to 0x4d4. It is stored as a short at bytes 544 and 545.
	 */
	public short checksum;
	public byte sfxEnabled;
	public byte touchEnabled;
	public byte fullscreen;
	/**
	 * Stored as one byte at offset 97, with the same wrap as level.
	 */
	public short bestScore;
	public byte[] slotFlags;
	/**
	 * Seven rows of 18 signed byte entries, one row per slot. They are saved at bytes 105 to 230,
	 * between slotFlags (98 to 104) and slotStates (231 to 237).
	 */
	public byte[][] slotValues;
	public byte[] slotStates;
	public StringBuffer pakNameBuffer;
	public StringBuffer ironNameBuffer;
	public StringBuffer soundNameBuffer;
	public StringBuffer musicNameBuffer;
	public StringBuffer textureNameBuffer;
	public StringBuffer levelNameBuffer;
	public StringBuffer mapNameBuffer;
	public StringBuffer shortNameBuffer;
	public StringBuffer statusBuffer;
	/**
	 * 18 rows of 3 shorts. countCells counts the nonzero ones in a column. Saved at bytes 238 to
	 * 345.
	 */
	public short[][] cellGrid;
	/**
	 * Four layers of six cells with three columns each, saved as bytes 346 to 417. countCubes and
	 * isCubeComplete read it per column.
	 */
	public byte[][][] cubeGrid;
	public byte[] cubeFlags;
	/**
	 * These arrays hold three tallies each and are cleared together by clearTallies. They are
	 * saved from byte 418 in declaration order, with the sums as ints and the rest as shorts.
	 */
	public short[] attempts;
	public short[] hits;
	public short[] shots;
	public short[] kills;
	public short[] heightSamples;
	public int[] heightSums;
	public short[] spanSamples;
	public short[] depthSamples;
	public int[] depthSums;
	public short[] widthSamples;
	public short[] pairedHits;
	public short[] pairedShots;
	public short[] missedShots;
	public short[] groupTotals;
	public short[] groupHits;
	public short[] groupMisses;
	public short[] groupBonus;
	public short[] groupChains;
	public short[] groupStreaks;
	public final Vector3 bonusCounts;
	/** Saved at byte 549: the difficulty chosen in the menu, restored when a new round starts. */
	public byte savedDifficulty;
	/** Saved at byte 550: the event chosen in the menu, copied to courseChoice when a round starts. */
	public byte savedAim;
	/** Saved at byte 551: the event the next round setup plays (level is set from it). */
	public byte courseChoice;
	/** Not saved: the seat that played before a playoff. */
	public byte lastPlayer;
	/** Not saved: hint bits (bit 2). */
	public byte hintFlags;
	/** Not saved: 0 hides the HUD bars while the play state is idle. */
	public byte hudMode;
	// Per-round counters for the awards, not saved; resetStats clears them.
	public short strokes;
	public byte fairways;
	public byte chips;
	public byte misses;
	public byte streakA;
	public byte streakB;
	public byte streakC;
	public byte flags;
	public byte distanceAcc;
	public byte doubles;
	public short birdiePoints;

	static final String SAVE_FILE = "tw.dat";

	public GameSave() {
		this.pairCounts = new Point();
		this.stockCounts = new Vector3();
		pakNameBuffer = new StringBuffer(64);
		ironNameBuffer = new StringBuffer(64);
		soundNameBuffer = new StringBuffer(64);
		musicNameBuffer = new StringBuffer(64);
		textureNameBuffer = new StringBuffer(64);
		levelNameBuffer = new StringBuffer(64);
		mapNameBuffer = new StringBuffer(64);
		shortNameBuffer = new StringBuffer(8);
		statusBuffer = new StringBuffer(64);
		slotFlags = new byte[7];
		slotValues = new byte[7][18];
		slotStates = new byte[7];
		cellGrid = new short[18][3];
		cubeGrid = new byte[4][6][3];
		cubeFlags = new byte[6];
		attempts = new short[3];
		hits = new short[3];
		shots = new short[3];
		kills = new short[3];
		heightSamples = new short[3];
		heightSums = new int[3];
		spanSamples = new short[3];
		depthSamples = new short[3];
		depthSums = new int[3];
		widthSamples = new short[3];
		pairedHits = new short[3];
		pairedShots = new short[3];
		missedShots = new short[3];
		groupTotals = new short[3];
		groupHits = new short[3];
		groupMisses = new short[3];
		groupBonus = new short[3];
		groupChains = new short[3];
		groupStreaks = new short[3];
		bonusCounts = new Vector3();
		soundOn = 1;
		musicOn = 0;
		musicVolume = 1;
		effectsVolume = 1;
		sfxEnabled = 1;
		fullscreen = 0;
		showHints = 1;
		autoSave = 1;
		tutorialDone = 1;
		gridVisible = 1;
		smoothScroll = 1;
		touchEnabled = 1;
		goldBonus = 0;
		repairCount = 0;
		upgradeCount = 0;
		towerCount = 0;
		chainCount = 0;
		streakCount = 0;
		comboCount = 0;
		gold = 0;
		lives = 0;
		cannonCount = 0;
		wallCount = 0;
		scoreTotal = 0;
		rotation = 0;
		mode = 0;
		volume = 0;
		// ironAvailable is still all false while this loop runs, so appendIronName still yields
		// the names for 1 to 4 here. Afterwards only the missing indexes get a name.
		for(int i = 0; i < 6; i++)
			ironAvailable[i] = hasIronTexture(i);
		for(int i = 0; i < 6; i++)
			crsAvailable[i] = hasCrsFile(i);
		statusBuffer.setLength(0);
		clearAll();
		// speedLevel starts at 1, as reset also sets it, whereas resetStats sets it to 0.
		speedLevel = 1;
	}

	/**
	 * Returns true only when the file exists, reads as non-null, is exactly 589 bytes and
	 * deserialize accepts it. Only that last failure deletes the file, so a missing or wrongly
	 * sized file is left in place.
	 */
	public final boolean load()
	{
		if(!Storage.exists(SAVE_FILE))
			return false;
		byte data[] = Storage.loadFromPath(SAVE_FILE);
		if(data == null)
			return false;
		if(data.length != 589)
			return false;
		boolean loaded = deserialize(data);
		// A save that fails to parse is discarded
		if(!loaded)
			Storage.deleteArchive(SAVE_FILE);
		return loaded;
	}

	public final boolean save() {
		// serialize as shown always returns an array, so the result is whatever Storage.save
		// reports.
		byte data[] = serialize();
		if(data == null) {
			return false;
		}else {
			return Storage.save(SAVE_FILE, data, 589, false);
		}
	}

	/**
	 * Zeroes progress and all slot data but leaves settings such as language and sound, and also
	 * leaves the tallies, cells and cubes that clearAll handles. It then saves at once, so the
	 * cleared state replaces the file.
	 */
	public final void reset() {
		checksum = 0x4d4;
		stockCounts.x = 0;
		stockCounts.y = 0;
		stockCounts.z = 0;
		pairCounts.x = 0;
		pairCounts.y = 0;
		bonusCounts.x = 0;
		bonusCounts.y = 0;
		bonusCounts.z = 0;
		touchEnabled = 1;
		elapsedTicks = 0;
		level = 0;
		cameraX = 0;
		cameraY = 0;
		difficultyLevel = 0;
		cameraZoom = 0;
		waveNumber = 0;
		enemyCount = 0;
		mineCount = 0;
		gateCount = 0;
		unlockMask = 0;
		speedLevel = 1;
		dropCount = 0;
		shieldLevel = 0;
		magicKey = 0;
		progressMark = 0;
		progressStep = 0;
		bestScore = 0;
		clearSlotFlags();
		clearSlotValues();
		clearSlotStates();
		save();
	}

	public final void clearAll() {
		selectedPakIndex = 0;
		selectedIronIndex = 0;
		clearTallies();
		clearCells();
		clearCubes();
	}

	/**
	 * Clears the per-round award counters, the seats taken and the seats' strokes and holes.
	 */
	public final void resetStats() {
		// Unlike reset, it does not save, and it sets speedLevel to 0 rather than 1.
		speedLevel = 0;
		clearSlotValues();
		clearSlotStates();
		clearSlotFlags();
		bestScore = 0;
		strokes = 0;
		fairways = 0;
		chips = 0;
		misses = 0;
		streakA = 0;
		streakB = 0;
		streakC = 0;
		flags = 0;
		distanceAcc = 0;
		doubles = 0;
		birdiePoints = 0;
	}

	public final void clearCells() {
		for(int i = 0; i < 18; i++)
		{
			for(int j = 0; j < 3; j++)
				cellGrid[i][j] = 0;

		}

	}

	public final void clearTallies() {
		// pauseTicks is cleared with the tallies.
		pauseTicks = 0;
		for(int i = 0; i < 3; i++)
		{
			attempts[i] = 0;
			hits[i] = 0;
			shots[i] = 0;
			kills[i] = 0;
			heightSamples[i] = 0;
			heightSums[i] = 0;
			spanSamples[i] = 0;
			depthSamples[i] = 0;
			depthSums[i] = 0;
			widthSamples[i] = 0;
			pairedHits[i] = 0;
			pairedShots[i] = 0;
			missedShots[i] = 0;
			groupTotals[i] = 0;
			groupHits[i] = 0;
			groupMisses[i] = 0;
			groupBonus[i] = 0;
			groupChains[i] = 0;
			groupStreaks[i] = 0;
		}

	}

	private void clearSlotValues()
	{
		for(int i = 0; i < 7; i++)
		{
			for(int j = 0; j < 18; j++)
				slotValues[i][j] = 0;

		}

	}

	private void clearSlotStates() {
		for(int i = 0; i < 7; i++)
			slotStates[i] = 0;

	}

	private void clearSlotFlags() {
		for(int i = 0; i < 7; i++)
			slotFlags[i] = 0;

	}

	public final void clearCubes() {
		for(int i = 0; i < 4; i++)
		{
			for(int j = 0; j < 6; j++)
			{
				for(int k = 0; k < 3; k++)
					cubeGrid[i][j][k] = 0;

			}

		}

		for(int l = 0; l < 6; l++)
			cubeFlags[l] = 0;

	}

	/**
	 * 24 equals the four layers times six cells that countCubes scans per column, the most it can
	 * count when not summing.
	 */
	public static byte cubeLimit() {
		return 24;
	}

	/**
	 * Scans column i of every layer and cell. With sumValues it adds the stored bytes, so negative
	 * entries lower the total; otherwise it counts entries above zero. Example: a column holding
	 * 2, 0 and -1 in three cells and zero elsewhere gives 1 either way.
	 */
	public final int countCubes(int i, boolean sumValues) {
		int j = 0;
		for(int k = 0; k < 4; k++)
		{
			for(int l = 0; l < 6; l++)
				if(sumValues)
				{
					j += cubeGrid[k][l][i];
				} else
				if(cubeGrid[k][l][i] > 0)
					j++;

		}
		return j;
	}

	/**
	 * True only when cell j has a positive entry in column i on all four layers. The first
	 * argument is the column and the second is the cell.
	 */
	public final boolean isCubeComplete(int i, int j) {
		int k = 0;
		for(int l = 0; l < 4; l++)
			if(cubeGrid[l][j][i] > 0)
				k++;

		if(k == 4)
			return true;
		else
			return false;
	}

	/**
	 * 18 matches both the entries per slot row and the rows of cellGrid.
	 */
	public static byte slotCount() {
		return 18;
	}

	/**
	 * Counts the nonzero entries of column i across all 18 rows. The result is at most 18, so the
	 * byte cast cannot wrap.
	 */
	public final byte countCells(int i) {
		int j = 0;
		for(int k = 0; k < 18; k++)
			if(cellGrid[k][i] != 0)
				j++;

		return (byte)j;
	}

	/**
	 * Zero samples give 0 instead of dividing by zero.
	 */
	public final byte averageHeight(int i) {
		if(heightSamples[i] == 0)
			return 0;
		// Integer mean, truncated toward zero, minus 72. For example, sums of 905 over 10 samples
		// give 90 - 72 = 18. The byte cast wraps any result outside -128 to 127.
		return (byte)(heightSums[i] / heightSamples[i] - 72);
	}

	public final byte averageDepth(int i) {
		if(depthSamples[i] == 0)
			return 0;
		// Same scheme with an offset of 36: a sum of 500 over 10 samples gives 50 - 36 = 14.
		return (byte)(depthSums[i] / depthSamples[i] - 36);
	}

	public final byte hitRatio(int i) {
		if(shots[i] == 0)
			return 0;
		// Paired hits per hundred shots: 3 over 4 gives 75. The byte cast keeps results correct
		// only up to 127.
		return (byte)((pairedHits[i] * 100) / shots[i]);
	}

	public final byte missRatio(int i) {
		if(shots[i] == 0)
			return 0;
		// Uses the same shots denominator as hitRatio, so the two ratios are comparable.
		return (byte)((missedShots[i] * 100) / shots[i]);
	}

	public final byte bonusRatio(int i) {
		if(groupTotals[i] == 0)
			return 0;
		// kills per hundred of groupTotals, with a zero total giving 0.
		return (byte)((kills[i] * 100) / groupTotals[i]);
	}

	public final int hitPercent(int i) {
		if(attempts[i] == 0)
			return 0;
		// Returns an int with no byte cast: 7 hits over 9 attempts gives 77.
		return (hits[i] * 100) / attempts[i];
	}

	// Entries are numbered from 1
	public final short getSlotValue(byte entry) {
		// currentSlot picks the row. An entry of 0 or above 18 throws
		// ArrayIndexOutOfBoundsException.
		return (short)slotValues[currentSlot][entry - 1];
	}

	public final short addSlotValue(byte entry, byte delta) {
		// The += narrows to byte, so 120 plus 10 stores and returns -126. The short result is the
		// stored byte widened.
		return (short)(slotValues[currentSlot][entry - 1] += delta);
	}

	public final byte getSlotState() {
		return slotStates[currentSlot];
	}

	public final void setSlotState(byte state) {
		slotStates[currentSlot] = state;
	}

	public final byte slotStateAt(int i) {
		// Reads any row directly, ignoring currentSlot.
		return slotStates[i];
	}

	public final void setSlotStateAt(byte slot, byte state) {
		slotStates[slot] = state;
	}

	// Fixed 589-byte record starting with the format byte 47
	private byte[] serialize() {
		// Fields fill bytes 0 to 551 and the last 37 of the 589 stay zero. Any change to order or
		// width here must be matched in deserialize, or every later field is read from the wrong
		// offset.
		byte data[] = new byte[589];
		int i = 0;
		Storage.writeByte((byte)47, data, i++);
		Storage.writeByte(language, data, i++);
		Storage.writeByte(mode, data, i++);
		Storage.writeByte(volume, data, i++);
		Storage.writeByte(soundOn, data, i++);
		Storage.writeByte(sfxEnabled, data, i++);
		Storage.writeByte(musicOn, data, i++);
		Storage.writeByte(musicVolume, data, i++);
		Storage.writeByte(effectsVolume, data, i++);
		Storage.writeByte(fullscreen, data, i++);
		Storage.writeByte(showHints, data, i++);
		Storage.writeByte(autoSave, data, i++);
		Storage.writeByte(tutorialDone, data, i++);
		Storage.writeByte(gridVisible, data, i++);
		Storage.writeByte(smoothScroll, data, i++);
		Storage.writeByte(currentSlot, data, i++);
		Storage.writeByte(unlockedLevels, data, i++);
		// level here and bestScore below are narrowed to one byte, so their stored range is that
		// of a byte.
		Storage.writeByte((byte)level, data, i++);
		Storage.writeByte(cameraX, data, i++);
		Storage.writeByte(cameraY, data, i++);
		Storage.writeByte(difficultyLevel, data, i++);
		Storage.writeByte(cameraZoom, data, i++);
		Storage.writeByte(waveNumber, data, i++);
		Storage.writeByte(enemyCount, data, i++);
		Storage.writeByte(towerCount, data, i++);
		Storage.writeByte(goldBonus, data, i++);
		Storage.writeByte(repairCount, data, i++);
		Storage.writeByte(upgradeCount, data, i++);
		Storage.writeByte(chainCount, data, i++);
		Storage.writeByte(streakCount, data, i++);
		Storage.writeByte(comboCount, data, i++);
		// Ints and shorts go through Storage, which fixes their byte order. The first int starts
		// at offset 31, after the 31 single bytes.
		Storage.writeInt(elapsedTicks, data, i);
		i += 4;
		Storage.writeInt(stockCounts.x, data, i);
		i += 4;
		Storage.writeInt(stockCounts.y, data, i);
		i += 4;
		Storage.writeInt(stockCounts.z, data, i);
		i += 4;
		Storage.writeInt(pairCounts.x, data, i);
		i += 4;
		Storage.writeInt(pairCounts.y, data, i);
		i += 4;
		Storage.writeInt(bonusCounts.x, data, i);
		i += 4;
		Storage.writeInt(bonusCounts.y, data, i);
		i += 4;
		Storage.writeInt(bonusCounts.z, data, i);
		i += 4;
		Storage.writeShort(pauseTicks, data, i);
		i += 2;
		Storage.writeByte(speedLevel, data, i++);
		Storage.writeByte(dropCount, data, i++);
		Storage.writeByte(reserveCount, data, i++);
		Storage.writeByte(shieldLevel, data, i++);
		Storage.writeShort(magicKey, data, i);
		i += 2;
		Storage.writeByte(mineCount, data, i++);
		Storage.writeByte(gateCount, data, i++);
		Storage.writeByte(rotation, data, i++);
		Storage.writeByte(currentCube, data, i++);
		Storage.writeInt(unlockMask, data, i);
		i += 4;
		Storage.writeByte(cannonCount, data, i++);
		Storage.writeByte(wallCount, data, i++);
		Storage.writeInt(scoreTotal, data, i);
		i += 4;
		// cubeFlags take bytes 89 to 94, directly after scoreTotal.
		for(int j = 0; j < 6; j++)
			Storage.writeByte(cubeFlags[j], data, i++);

		Storage.writeByte(progressMark, data, i++);
		Storage.writeByte(progressStep, data, i++);
		Storage.writeByte((byte)bestScore, data, i++);
		for(int j = 0; j < 7; j++)
		{
			Storage.writeByte(slotFlags[j], data, i);
			i++;
		}

		for(int j = 0; j < 7; j++)
		{
			for(int k = 0; k < 18; k++)
			{
				Storage.writeByte(slotValues[j][k], data, i);
				i++;
			}

		}

		for(int j = 0; j < 7; j++)
		{
			Storage.writeByte(slotStates[j], data, i);
			i++;
		}

		// Each cell takes two bytes, so the grid fills 108 bytes.
		for(int j = 0; j < 18; j++)
		{
			for(int k = 0; k < 3; k++)
			{
				Storage.writeShort(cellGrid[j][k], data, i);
				i += 2;
			}

		}

		for(int j = 0; j < 4; j++)
		{
			for(int k = 0; k < 6; k++)
			{
				for(int m = 0; m < 3; m++)
					Storage.writeByte(cubeGrid[j][k][m], data, i++);

			}

		}

		for(int j = 0; j < 3; j++)
		{
			Storage.writeShort(attempts[j], data, i);
			i += 2;
		}

		for(int j = 0; j < 3; j++)
		{
			Storage.writeShort(hits[j], data, i);
			i += 2;
		}

		for(int j = 0; j < 3; j++)
		{
			Storage.writeShort(shots[j], data, i);
			i += 2;
		}

		for(int j = 0; j < 3; j++)
		{
			Storage.writeShort(kills[j], data, i);
			i += 2;
		}

		for(int j = 0; j < 3; j++)
		{
			Storage.writeShort(heightSamples[j], data, i);
			i += 2;
		}

		for(int j = 0; j < 3; j++)
		{
			Storage.writeInt(heightSums[j], data, i);
			i += 4;
		}

		for(int j = 0; j < 3; j++)
		{
			Storage.writeShort(spanSamples[j], data, i);
			i += 2;
		}

		for(int j = 0; j < 3; j++)
		{
			Storage.writeShort(depthSamples[j], data, i);
			i += 2;
		}

		for(int j = 0; j < 3; j++)
		{
			Storage.writeInt(depthSums[j], data, i);
			i += 4;
		}

		for(int j = 0; j < 3; j++)
		{
			Storage.writeShort(widthSamples[j], data, i);
			i += 2;
		}

		for(int j = 0; j < 3; j++)
		{
			Storage.writeShort(pairedHits[j], data, i);
			i += 2;
		}

		for(int j = 0; j < 3; j++)
		{
			Storage.writeShort(pairedShots[j], data, i);
			i += 2;
		}

		for(int j = 0; j < 3; j++)
		{
			Storage.writeShort(missedShots[j], data, i);
			i += 2;
		}

		for(int j = 0; j < 3; j++)
		{
			Storage.writeShort(groupTotals[j], data, i);
			i += 2;
		}

		for(int j = 0; j < 3; j++)
		{
			Storage.writeShort(groupHits[j], data, i);
			i += 2;
		}

		for(int j = 0; j < 3; j++)
		{
			Storage.writeShort(groupMisses[j], data, i);
			i += 2;
		}

		for(int j = 0; j < 3; j++)
		{
			Storage.writeShort(groupBonus[j], data, i);
			i += 2;
		}

		for(int j = 0; j < 3; j++)
		{
			Storage.writeShort(groupChains[j], data, i);
			i += 2;
		}

		for(int j = 0; j < 3; j++)
		{
			Storage.writeShort(groupStreaks[j], data, i);
			i += 2;
		}

		// Offset 544 here, after the last tally array ends at 543.
		Storage.writeShort(checksum, data, i);
		i += 2;
		Storage.writeByte(selectedPakIndex, data, i++);
		Storage.writeByte(selectedIronIndex, data, i++);
		Storage.writeByte(touchEnabled, data, i++);
		// Bytes 549 to 551 hold the menu's difficulty, the menu's event and the next event, which a
		// resumed round needs after a restart.
		Storage.writeByte(savedDifficulty, data, i++);
		Storage.writeByte(savedAim, data, i++);
		// No increment follows, so the offset ends on byte 551, the last one used.
		Storage.writeByte(courseChoice, data, i);
		return data;
	}

	/**
	 * Mirrors serialize offset for offset. Only the first byte is checked, so any 589-byte record
	 * that passes it overwrites every saved field.
	 */
	private boolean deserialize(byte data[]) {
		int i = 0;
		if(Storage.readByte(data, i++) != 47)
			return false;
		language = Storage.readByte(data, i++);
	new StringBuffer().append("<<--------->>>>>>>>>>Language:").append(language).toString();
	mode = Storage.readByte(data, i++);
	volume = Storage.readByte(data, i++);
	soundOn = Storage.readByte(data, i++);
	sfxEnabled = Storage.readByte(data, i++);
	musicOn = Storage.readByte(data, i++);
	musicVolume = Storage.readByte(data, i++);
	effectsVolume = Storage.readByte(data, i++);
	fullscreen = Storage.readByte(data, i++);
	showHints = Storage.readByte(data, i++);
	autoSave = Storage.readByte(data, i++);
	tutorialDone = Storage.readByte(data, i++);
	gridVisible = Storage.readByte(data, i++);
	smoothScroll = Storage.readByte(data, i++);
	currentSlot = Storage.readByte(data, i++);
	unlockedLevels = Storage.readByte(data, i++);
	// The casts to short sign-extend the stored byte, here and for bestScore.
	level = (short)Storage.readByte(data, i++);
	cameraX = Storage.readByte(data, i++);
	cameraY = Storage.readByte(data, i++);
	difficultyLevel = Storage.readByte(data, i++);
	cameraZoom = Storage.readByte(data, i++);
	waveNumber = Storage.readByte(data, i++);
	enemyCount = Storage.readByte(data, i++);
	towerCount = Storage.readByte(data, i++);
	goldBonus = Storage.readByte(data, i++);
	repairCount = Storage.readByte(data, i++);
	upgradeCount = Storage.readByte(data, i++);
	chainCount = Storage.readByte(data, i++);
	streakCount = Storage.readByte(data, i++);
	comboCount = Storage.readByte(data, i++);
	elapsedTicks = Storage.readInt(data, i);
	i += 4;
	stockCounts.x = Storage.readInt(data, i);
	i += 4;
	stockCounts.y = Storage.readInt(data, i);
	i += 4;
	stockCounts.z = Storage.readInt(data, i);
	i += 4;
	pairCounts.x = Storage.readInt(data, i);
	i += 4;
	pairCounts.y = Storage.readInt(data, i);
	i += 4;
	bonusCounts.x = Storage.readInt(data, i);
	i += 4;
	bonusCounts.y = Storage.readInt(data, i);
	i += 4;
	bonusCounts.z = Storage.readInt(data, i);
	i += 4;
	pauseTicks = Storage.readShort(data, i);
	i += 2;
	speedLevel = Storage.readByte(data, i++);
	dropCount = Storage.readByte(data, i++);
	reserveCount = Storage.readByte(data, i++);
	shieldLevel = Storage.readByte(data, i++);
	magicKey = Storage.readShort(data, i);
	i += 2;
	mineCount = Storage.readByte(data, i++);
	gateCount = Storage.readByte(data, i++);
	rotation = Storage.readByte(data, i++);
	currentCube = Storage.readByte(data, i++);
	unlockMask = Storage.readInt(data, i);
	i += 4;
	cannonCount = Storage.readByte(data, i++);
	wallCount = Storage.readByte(data, i++);
	scoreTotal = Storage.readInt(data, i);
	i += 4;
	for(int j = 0; j < 6; j++)
		cubeFlags[j] = Storage.readByte(data, i++);

	progressMark = Storage.readByte(data, i++);
	progressStep = Storage.readByte(data, i++);
	bestScore = (short)Storage.readByte(data, i++);
	for(int j = 0; j < 7; j++)
		slotFlags[j] = Storage.readByte(data, i++);

	for(int j = 0; j < 7; j++)
	{
		for(int k = 0; k < 18; k++)
			slotValues[j][k] = Storage.readByte(data, i++);

	}

	for(int j = 0; j < 7; j++)
		slotStates[j] = Storage.readByte(data, i++);

	for(int j = 0; j < 18; j++)
	{
		for(int k = 0; k < 3; k++)
		{
			cellGrid[j][k] = Storage.readShort(data, i);
			i += 2;
		}

	}

	for(int j = 0; j < 4; j++)
	{
		for(int k = 0; k < 6; k++)
		{
			for(int m = 0; m < 3; m++)
				cubeGrid[j][k][m] = Storage.readByte(data, i++);

		}

	}

	for(int j = 0; j < 3; j++)
	{
		attempts[j] = Storage.readShort(data, i);
		i += 2;
	}

	for(int j = 0; j < 3; j++)
	{
		hits[j] = Storage.readShort(data, i);
		i += 2;
	}

	for(int j = 0; j < 3; j++)
	{
		shots[j] = Storage.readShort(data, i);
		i += 2;
	}

	for(int j = 0; j < 3; j++)
	{
		kills[j] = Storage.readShort(data, i);
		i += 2;
	}

	for(int j = 0; j < 3; j++)
	{
		heightSamples[j] = Storage.readShort(data, i);
		i += 2;
	}

	for(int j = 0; j < 3; j++)
	{
		heightSums[j] = Storage.readInt(data, i);
		i += 4;
	}

	for(int j = 0; j < 3; j++)
	{
		spanSamples[j] = Storage.readShort(data, i);
		i += 2;
	}

	for(int j = 0; j < 3; j++)
	{
		depthSamples[j] = Storage.readShort(data, i);
		i += 2;
	}

	for(int j = 0; j < 3; j++)
	{
		depthSums[j] = Storage.readInt(data, i);
		i += 4;
	}

	for(int j = 0; j < 3; j++)
	{
		widthSamples[j] = Storage.readShort(data, i);
		i += 2;
	}

	for(int j = 0; j < 3; j++)
	{
		pairedHits[j] = Storage.readShort(data, i);
		i += 2;
	}

	for(int j = 0; j < 3; j++)
	{
		pairedShots[j] = Storage.readShort(data, i);
		i += 2;
	}

	for(int j = 0; j < 3; j++)
	{
		missedShots[j] = Storage.readShort(data, i);
		i += 2;
	}

	for(int j = 0; j < 3; j++)
	{
		groupTotals[j] = Storage.readShort(data, i);
		i += 2;
	}

	for(int j = 0; j < 3; j++)
	{
		groupHits[j] = Storage.readShort(data, i);
		i += 2;
	}

	for(int j = 0; j < 3; j++)
	{
		groupMisses[j] = Storage.readShort(data, i);
		i += 2;
	}

	for(int j = 0; j < 3; j++)
	{
		groupBonus[j] = Storage.readShort(data, i);
		i += 2;
	}

	for(int j = 0; j < 3; j++)
	{
		groupChains[j] = Storage.readShort(data, i);
		i += 2;
	}

	for(int j = 0; j < 3; j++)
	{
		groupStreaks[j] = Storage.readShort(data, i);
	new StringBuffer().append(groupStreaks[j]).append("").toString();
	i += 2;
	}

	checksum = Storage.readShort(data, i);
	i += 2;
	selectedPakIndex = Storage.readByte(data, i++);
	selectedIronIndex = Storage.readByte(data, i++);
	touchEnabled = Storage.readByte(data, i++);
	savedDifficulty = Storage.readByte(data, i++);
	savedAim = Storage.readByte(data, i++);
	courseChoice = Storage.readByte(data, i);
	return true;
	}

	/**
	 * Checks Storage for the iron name plus _iron.png. An index with no name counts as present
	 * without any lookup.
	 */
	private boolean hasIronTexture(int i) {
		scratch.setLength(0);
		appendIronName(i, scratch, false);
		if(scratch.length() == 0)
			return true;
		scratch.append("_iron.png");
		return Storage.exists(scratch.toString());
	}

	/**
	 * Builds a prefixed image name in scratch from the iron name. refreshIron calls it only for
	 * indexes whose texture was missing.
	 */
	private boolean hasIronImage(int i) {
		scratch.setLength(0);
		appendIronName(i, scratch, false);
		scratch.append(new StringBuffer().append((Object)scratch).append("_iron.png").toString());
		String fileName = scratch.toString();
		return Storage.exists(new StringBuffer().append("z9q").append(fileName).toString());
	}

	/**
	 * Every index from 0 to 5 has a pak name, so each of these lookups is that name plus .crs.
	 */
	private boolean hasCrsFile(int i) {
		scratch.setLength(0);
		appendPakName(i, scratch, false);
		scratch.append(".crs");
		return Storage.exists(scratch.toString());
	}

	/**
	 * Prefixed image lookup built from the pak name. refreshPak calls it only for indexes without
	 * a .crs file.
	 */
	private boolean hasPakImage(int i) {
		scratch.setLength(0);
		appendPakName(i, scratch, false);
		scratch.append(new StringBuffer().append((Object)scratch).append(".png").toString());
		String fileName = scratch.toString();
		return Storage.exists(new StringBuffer().append("z9q").append(fileName).toString());
	}

	public final void refreshIron() {
		for(int i = 0; i < 6; i++)
			ironFound[i] = ironAvailable[i] || hasIronImage(i);

	}

	public final void refreshPak()
	{
		for(int i = 0; i < 6; i++)
			pakFound[i] = crsAvailable[i] || hasPakImage(i);

	}

	public final void appendIronName(int i, StringBuffer buffer, boolean withExtension)
	{
		// Appends nothing for an index found at construction, and nothing for 0, 5 or any index
		// outside 1 to 4.
		if(!ironAvailable[i])
			switch(i)
			{
			case 1:
				buffer.append("vs");
				break;
			case 2:
				buffer.append("ld");
				break;
			case 3:
				buffer.append("rg");
				break;
			case 4:
				buffer.append("pc");
				break;
			}
		// The test reads the whole buffer, so a buffer that already held text gets .pak even when
		// no name was added.
		if(withExtension && buffer.length() > 0)
			buffer.append(".pak");
	}

	/**
	 * Static and independent of availability. An index outside 0 to 5 appends no name.
	 */
	public static void appendPakName(int i, StringBuffer buffer, boolean withExtension)
	{
		switch(i)
		{
		case 0:
			buffer.append("peb");
			break;
		case 1:
			buffer.append("tur");
			break;
		case 2:
			buffer.append("bet");
			break;
		case 3:
			buffer.append("and");
			break;
		case 4:
			buffer.append("saw");
			break;
		case 5:
			buffer.append("haz");
			break;
		}
		if(withExtension && buffer.length() > 0)
			buffer.append(".pak");
	}

	/**
	 * Reads pakFound as the last refreshPak left it, giving 0 to 6.
	 */
	public final byte countPaksFound() {
		byte count = 0;
		for(int i = 0; i < 6; i++)
			if(pakFound[i])
				count++;

		return count;
	}

	/**
	 * Only sets bits: adding the same bits twice changes nothing, and only reset clears the mask.
	 */
	public final void addFlags(int i) {
		unlockMask |= i;
	}

	/**
	 * Returns i + 1 when cubeFlags[currentCube] has bit 1 << i set, for i of 0, 1 or 2, and 0
	 * otherwise. Example: flags 5 give 1 for i 0, 0 for i 1 and 3 for i 2.
	 */
	public final int resolveFlagLevel(int i) {
		if((cubeFlags[currentCube] & 4) != 0 && i == 2)
			return 3;
		if((cubeFlags[currentCube] & 2) != 0 && i == 1)
			return 2;
		if((cubeFlags[currentCube] & 1) != 0 && i == 0)
			return 1;
		else
			return 0;
	}

	private int slotValueAt(int i) {
		// Takes a 1-based entry, as getSlotValue does.
		return slotValues[currentSlot][i - 1];
	}

	/**
	 * Sums all 18 entries of the current slot as ints, so unlike addSlotValue it does not wrap:
	 * eighteen entries of 100 give 1800.
	 */
	public final int totalSlotValue()
	{
		int i = 0;
		for(int j = 0; j < 18; j++)
			i += slotValueAt(j + 1);

		return i;
	}

	public final void updateSelectedPak()
	{
		byte index;
		// The scan has no upper bound, so at least one pakFound entry must be true or it runs past
		// index 5 and throws.
		for(index = 0; !pakFound[index]; index++);
		if(selectedPakIndex != index)
			selectedPakIndex = index;
	}

	public final void updateSelectedIron()
	{
		byte index;
		// After refreshIron, ironFound[0] is true because ironAvailable[0] always is, so this scan
		// stops at 0.
		for(index = 0; !ironFound[index]; index++);
		if(selectedIronIndex != index)
			selectedIronIndex = index;
	}

}
