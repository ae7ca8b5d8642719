/*
 * Moves chains of coloured balls along joined track paths, inserts shot balls into them, and finds
 * and removes runs of three or more; it also holds static 16.16 fixed-point helpers and the HTTP
 * calls to a score server. Each chain is a list of Cell objects with a pusher cell (ball type 8)
 * at the rear, and its pusher is kept in pushers. In a Cell, link and next join balls that touch
 * (link points ahead, next behind), first and prev join logical neighbours across gaps, group is
 * the chain's front ball and owner is its pusher. initSprites must run before anything is drawn
 * and loadLevel before any chain is spawned; each tick, advanceChains moves cells and resolves
 * matches, and updateFrame handles timers, facing and animation. stepIndex walks paths forward and
 * nextIndex walks them backward, using the routes recorded for each chain when the cached level
 * reports done.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class MarbleBoard extends TextRenderer {

	public MarbleBoard(MainCanvas canvas, int capacity) {
		super(canvas, capacity);
	}

	/**
	 * Set by markDirty. While it is set, updateFrame stops re-applying path speeds to leaders: it
	 * clears the flag once any leader stands on a grouped path, and until then it calls resumeAll.
	 */
	private boolean needsSync;
	/**
	 * Per-path values unpacked from each path's flag word in loadLevel. Zone gives the ball size,
	 * speed the base chain speed, and group kind feeds lockedSlots; bounce marks paths where
	 * pushers flip, and cost holds two decimal digits.
	 */
	private byte[] zones;
	private byte[] speeds;
	private byte[] groupKinds;
	private boolean[] bounceFlags;
	private byte[] costs;
	/**
	 * Path geometry from loadLevel, indexed [path][point]: x and y in 16.16 (y already shifted by
	 * the view's vertical offset), plus the cumulative length, whose last entry is the path's
	 * total length.
	 */
	private int[][] pathXs;
	private int[][] pathYs;
	private int[][] pathLengths;
	private int pathCount;
	/**
	 * While true, setCellDirection turns scarab sprites half a turn; updateFrame sets it whenever
	 * reverse mode is active and clears it at the end of each frame.
	 */
	private boolean reverseDir;
	/**
	 * Counts the chains spawned since reset and supplies each new chain's slot number, so every
	 * spawned chain gets a fresh slot.
	 */
	private int spawnCount;
	private int maxChains;
	/**
	 * Slope cut-offs in 16.16, set in initSprites to about 0.41 and 2.41; directionBetween
	 * compares slopes with them to split motion into eight 45-degree sectors.
	 */
	private int nearThreshold;
	private int farThreshold;
	/**
	 * Index into startPaths of the path the next spawned chain enters on; it cycles round-robin.
	 */
	private int nextStartIndex;
	/**
	 * Colours 0 to 5 that pickRandomType found in the target chain, valid up to candidateCount.
	 */
	private int[] candidateKinds;
	private int candidateCount;
	/**
	 * Number of filled rows in pendingPairs and in removalRanges. Both arrays are searched for the
	 * first non-null row, so each count must match its filled rows.
	 */
	private int pairCount;
	private int mergeCount;
	/**
	 * Offset and path where insertBall places the new ball, and the side of the anchor it goes on
	 * (0 behind, 1 ahead).
	 */
	private int savedOffset;
	private int savedPath;
	private int insertSide;
	/**
	 * For group kinds 1 and 2, the slot of the last pusher whose leader stands on a path of that
	 * kind, or -1; updateLockedSlots rebuilds it each tick.
	 */
	private int[] lockedSlots;
	/**
	 * Per chain slot, -1 while the chain may move and 0 after blockedByOtherChain halted it;
	 * allocated only when loadLevel sees the cached level done.
	 */
	private int[] waitingChains;
	/**
	 * One drawable per ball, indexed by Cell.lane. A slot whose assets is null is free, and each
	 * new ball takes the first free one.
	 */
	public LevelScene[] sprites;
	public static MIDlet midlet;
	public static String language = "";
	/**
	 * Shadow overlays by size (zone minus one) and frame; paintBalls draws frame nextInt() - 1
	 * when that value is positive.
	 */
	public LevelScene[][] shadowSprites;
	/**
	 * Pushers of live chains in entries 0 to pusherCount - 1. Entry i always pairs with
	 * scarabSpriteGroups[g][i], which is why removePusher moves sprite state along with the pusher
	 * it swaps in.
	 */
	public Cell[] pushers;
	public static String[] ballImagePaths = {"/red", "/green", "/yellow", "/blue", "/purple", "/black", "/wild", "/fireball"};
	public static String[] moveNames = {"lefttoright", "lefttoidle", "righttoleft", "righttoidle", "idletoleft", "idletoright", "swap", "idle", "left", "right", "centerspin", "sidespin", "shoot"};
	public int pusherCount;
	/**
	 * Slot of the chain that scored the last shot match. Further matches on that chain raise the
	 * score multiplier; -1 clears it.
	 */
	public int focusId;
	/**
	 * The ball an in-flight insertion is anchored to; advanceChains completes the insertion when
	 * it meets this cell while the picker's pathStep is -1.
	 */
	public Cell pendingCell;
	/**
	 * Ball most recently added by insertBall. It stays locked, so paintBalls skips it, and its
	 * segment stays fixed until the insertion completes.
	 */
	public Cell insertedCell;
	/**
	 * Queue of up to 30 ball pairs to test for matches; a null second entry marks a freshly
	 * inserted ball checked on its own.
	 */
	public Cell[][] pendingPairs;
	/**
	 * Queue of up to 30 runs waiting for removal, each stored front ball first and rear ball
	 * second.
	 */
	public Cell[][] removalRanges;
	/**
	 * Rear and front ends of the run being scanned for a match; pickRandomType skips the balls
	 * between them.
	 */
	public Cell groupStart;
	public Cell groupEnd;
	/**
	 * Target speed at the last insertion, reused when the chain resumes; resumeAll sets the plain
	 * value 10.
	 */
	public int lastSpeed;
	public int trackedId;
	public int snapshotCount;
	/**
	 * Per group kind, the slot of a chain seen on a path of that kind while no pusher is locked
	 * there; advanceChains resets it each tick.
	 */
	public int[] fallbackIds;
	public int nearestEndPath;
	public boolean pendingStateChange;
	/**
	 * Per-path arrays filled in loadLevel: visibility and draw layer, copied into cells every
	 * frame; lane, which picks a branch (0 for none); and the previous, next and alternate joined
	 * path (-1 when there is none).
	 */
	public boolean[] visibleFlags;
	public byte[] layers;
	public byte[] lanes;
	public byte[] prevLinks;
	public byte[] nextLinks;
	public byte[] altLinks;
	/**
	 * Per chain slot, the path each path led to on that chain's last recorded walk, or -1.
	 * stepIndex writes it when recording, and stepIndex and nextIndex read it back.
	 */
	public byte[][] chainRoutes;
	/**
	 * Output of locateOnPath: the interpolated point in 16.16.
	 */
	public int curX;
	public int curY;
	public int stateTimer;
	public boolean slowActive;
	public boolean reverseActive;
	/**
	 * Paths with no predecessor (starts) and with no successor (ends), found in loadLevel; unused
	 * entries hold -1.
	 */
	public byte[] startPaths;
	public byte[] endPaths;
	/**
	 * Scarab animation sequence names, indexed by the 0 to 7 direction from directionBetween.
	 */
	public static String[] directionNames = {"downup", "downupright", "leftright", "updownright", "updown", "updownleft", "rightleft", "downupleft"};
	public static String[] bouncerPaths = {"/bouncerleft", "/bouncerright"};

	static {
		int[] ballColors = {16711680, 32768, 16776960, 255, 8388736, 1, 16777215};
	}

	/**
	 * Draws the balls and scarabs of one layer. Each 16.16 centre becomes an integer top-left
	 * pixel, shifted horizontally by the view offset. Colours 0 to 6 draw their own sprite plus an
	 * optional shadow, type 8 draws its chain's scarab offset by per-direction tables, and other
	 * types draw nothing here. Locked cells and cells on invisible paths are skipped.
	 */
	public final void paintBalls(Graphics g, int layer) {
		int left = this.canvas.getViewOffsetX();

		for (int i = 0; i < this.actorCount; ++i) {
			RandomMotion object = this.actors[i];
			Cell cell = (Cell) object;
			boolean drawn = cell.age == layer && cell.visible && !cell.locked;
			if (drawn) {
				int x = (object.currX - object.halfWidth >> 16) + left;
				int y = object.currY - object.halfHeight >> 16;
				int kind = cell.ballType;
				// Zones 1 to 3 map to sizes 0 to 2; zone 0 or below clamps to 0.
				int size = Math.max(cell.zone - 1, 0);
				if (0 <= kind && kind < 7) {
					if (this.sprites[cell.lane].assets != null) {
						this.sprites[cell.lane].drawCurrent(g, x, y);
					}
					int shadow = cell.nextInt();
					if (shadow > 0) {
						this.shadowSprites[size][shadow - 1].drawAt(g, x, y);
					}
				} else if (kind == 8) {
					int direction = cell.direction;
					// A scarab with no direction yet is not drawn. Sizes 0 and 1 use the small
					// scarab group and size 2 the large one, since 2 >> 1 is 1.
					if (direction != -1) {
						int group = size >> 1;
						int scarabX = x - Tables.dirTableA[group][direction];
						int scarabY = y - Tables.dirTableB[group][direction];
						this.scarabSpriteGroups[group][this.findPusherIndex(cell.slot)].drawCurrent(g, scarabX, scarabY);
					}
				}
			}
		}
	}

	public LevelScene[] scarabSprites;
	public LevelScene[][] scarabSpriteGroups;
	public LevelScene[][] colorSprites;

	/**
	 * Returns the pushers index for a chain slot, which is also that chain's scarab sprite column;
	 * unknown or negative slots fall back to 0.
	 */
	public final int findPusherIndex(int slot) {
		if (slot >= 0) {
			for (int i = 0; i < this.pusherCount; ++i) {
				if (this.pushers[i].slot == slot) {
					return i;
				}
			}
		}
		return 0;
	}

	/**
	 * Sets one speed along the leader's touching segment, walking next from pusher.group up to the
	 * first gap. When the cached level reports done, it also marks the chain as no longer waiting.
	 */
	private void setChainSpeed(int slot, int speed) {
		if (this.canvas.engine.cachedLevel.isDone()) {
			this.waitingChains[slot] = -1;
		}

		for (int i = 0; i < this.pusherCount; ++i) {
			Cell pusher = this.pushers[i];
			if (pusher.slot == slot) {
				Cell current = pusher.group;
				while (current != null) {
					current.setSpeed(speed);
					current = current.next;
				}
				break;
			}
		}
	}

	/**
	 * Drops a scarab coin at the pusher's position and then frees the pusher. The coin's flag is
	 * true only when this is the last chain, it is not the first frame, and canvas.animFrames is
	 * 0.
	 */
	public final void releasePusher(Cell cell) {
		this.canvas.board.dropScarabCoin(cell.currX, cell.currY, (this.pusherCount == 1 && !this.canvas.engine.cachedLevel.isFirstFrame() && this.canvas.animFrames == 0));
		this.removePusher(cell);
		cell.clearLinks();
		this.release(cell);
	}

	/**
	 * Swap-removes a pusher: the last entry moves into the freed index so the array stays packed.
	 */
	public final void removePusher(Cell cell) {
		for (int i = 0; i < this.pusherCount; ++i) {
			if (this.pushers[i].slot == cell.slot) {
				--this.pusherCount;
				// The last chain is gone, so its route is walked to the end and its slot, path and
				// offset are stored on the canvas.
				if (this.pusherCount == 0) {
					this.walkToEnd(cell.path, true, cell.slot);
					this.canvas.lapCount = cell.slot;
					this.canvas.checkpointCount = cell.path;
					this.canvas.currentCol = cell.offset;
				}

				// Sprites stay at fixed indices, so the moved pusher's scarab sprites are switched
				// to its direction and take over the frame of the old last sprite.
				if (i != this.pusherCount) {
					this.pushers[i] = this.pushers[this.pusherCount];
					this.pushers[i].nextBits(this.pushers[i].speed);
					int direction = this.pushers[i].direction;

					for (int group = 0; group < 2; ++group) {
						this.scarabSpriteGroups[group][i].selectSequence(directionNames[direction]);
						this.scarabSpriteGroups[group][i].setFrame(this.scarabSpriteGroups[group][this.pusherCount].frame);
					}
				}

				this.pushers[this.pusherCount] = null;
				break;
			}
		}
	}

	/**
	 * Chooses a colour for the next shot from those in the chain nearest the end, skipping the run
	 * between groupStart and groupEnd when that run is in the same chain. Colours are gathered as
	 * a bit set, so duplicates count once. Example: a chain holding 0, 3 and 3 gives candidates
	 * {0, 3}, and a roll of 57 picks index 57 % 2 = 1, colour 3. Returns -1 when there is no chain
	 * or it holds no colour from 0 to 5.
	 */
	public final int pickRandomType() {
		this.candidateCount = 0;
		int slot = this.findBestMatch(false);
		if (slot != -1) {
			Cell pusher = null;
			if (slot >= 0) {
				for (int i = 0; i < this.pusherCount; ++i) {
					if (this.pushers[i].slot == slot) {
						pusher = this.pushers[i];
						break;
					}
				}
			}

			Cell skipped = null;
			if (this.groupStart != null && this.groupStart.slot == slot) {
				skipped = this.groupStart;
			}

			if (pusher != null) {
				int kinds = 0;
				// Walks from the pusher toward the front through first, so gaps between segments
				// do not stop the scan.
				for (Cell current = pusher.first; current != null; current = current.first) {
					if (current == skipped) {
						if (skipped != null) {
							// Jumps to the front end of the skipped run; the loop step then moves
							// past it.
							while (skipped != this.groupEnd) {
								skipped = skipped.first;
							}

							current = skipped;
						}
					} else {
						kinds |= 1 << current.ballType;
					}
				}

				for (int kind = 0; kind < 6; ++kind) {
					if ((kinds & 1 << kind) != 0) {
						this.candidateKinds[this.candidateCount++] = kind;
					}
				}
			}
		}

		if (this.candidateCount != 0) {
			int pick = this.canvas.random.nextBounded(100) % this.candidateCount;
			return this.candidateKinds[pick];
		}
		return -1;
	}

	/**
	 * Linear scans over the three start slots and the two end slots that loadLevel fills.
	 */
	public final boolean isStartPath(int path) {
		for (int i = 0; i < this.startPaths.length; ++i) {
			if (this.startPaths[i] == path) {
				return true;
			}
		}

		return false;
	}

	public final boolean isEndPath(int path) {
		for (int i = 0; i < this.endPaths.length; ++i) {
			if (this.endPaths[i] == path) {
				return true;
			}
		}

		return false;
	}

	/**
	 * True when blockedByOtherChain halted the chain and it has not resumed; waitingChains exists
	 * only after loadLevel saw the cached level done.
	 */
	public final boolean isPending(int slot) {
		return this.waitingChains[slot] != -1;
	}

	/**
	 * kind must be 1 or 2, the only group kinds lockedSlots tracks.
	 */
	public final boolean isAnchored(int kind) {
		return this.lockedSlots[kind - 1] != -1;
	}

	public final boolean anyKindSet() {
		for (int i = 0; i < this.pusherCount; ++i) {
			if (this.groupKinds[this.pushers[i].group.path] != 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Ends both slow and reverse mode and sets every ball not held at a branch tip to 10.0 in
	 * 16.16 (655360).
	 */
	public final void resumeAll() {
		this.slowActive = false;
		this.reverseActive = false;
		this.lastSpeed = 10;

		for (int i = 0; i < this.actorCount; ++i) {
			Cell cell = (Cell) this.actors[i];
			if (!this.canvas.arrowSprite.isBranchTip(cell.slot)) {
				cell.setSpeed(655360);
			}
		}
	}

	/**
	 * Triggering again while slow only restarts timer 0. Otherwise reverse mode ends first, so the
	 * two modes never overlap, and each cell whose speed has an integer part above 1 is halved:
	 * 10.0 becomes 5.0, while 1.5 stays 1.5.
	 */
	public final void startSlowDown() {
		if (this.slowActive) {
			LevelScene.startTimer(0);
		} else {
			if (this.reverseActive) {
				this.stopReverse();
			}

			this.slowActive = true;
			LevelScene.startTimer(0);

			for (int i = 0; i < this.actorCount; ++i) {
				Cell cell = (Cell) this.actors[i];
				int speed = cell.speed;
				if (Math.abs(speed >> 16) > 1) {
					cell.setSpeed(speed >> 1);
				}
			}
		}
	}

	// Maps the slope between two points to one of the eight sprite directions.
	private int directionBetween(int x0, int x1, int y0, int y1) {
		// Returns 0 to 7 in the order of directionNames, clockwise from straight up (screen y
		// grows downward), or -1 when the points coincide. When dx is not 0, the 16.16 slope dy/dx
		// is bucketed against the two thresholds. Example: dx 10.0 and dy 5.0 give slope 0.5,
		// which is above 0.41 but not above 2.41, so the result is 3 (down-right). Leftward motion
		// maps the same buckets onto 5, 6 and 7, and steep slopes onto 0 or 4.
		int dx = x1 - x0;
		int dy = y1 - y0;
		if (dx != 0) {
			long slope = divFixedLong(dy, dx);
			if (dx < 0) {
				if (slope <= this.farThreshold) {
					if (slope <= this.nearThreshold) {
						if (slope <= -this.nearThreshold) {
							if (slope > -this.farThreshold) {
								return 5;
							}

							return 4;
						}

						return 6;
					}

					return 7;
				}
			} else {
				if (slope > this.farThreshold) {
					return 4;
				}

				if (slope > this.nearThreshold) {
					return 3;
				}

				if (slope > -this.nearThreshold) {
					return 2;
				}

				if (slope > -this.farThreshold) {
					return 1;
				}
			}
		} else {
			if (dy > 0) {
				return 4;
			}

			if (dy >= 0) {
				return -1;
			}
		}

		return 0;
	}

	/**
	 * Stores a scarab's direction, half-turned while reverseDir is set (1 becomes 5). It points
	 * both sprite sizes at that sequence and resizes the half extents from per-direction tables.
	 * The zone must be at least 1 so that the size index is 0 or 1.
	 */
	private void setCellDirection(Cell cell, int direction) {
		if (this.reverseDir) {
			direction = (direction + 4) % 8;
		}

		cell.direction = direction;

		for (int group = 0; group < 2; ++group) {
			this.scarabSpriteGroups[group][this.findPusherIndex(cell.slot)].selectSequence(directionNames[direction]);
		}

		int sizeIndex = cell.zone - 1 >> 1;
		cell.setHalfSize(Tables.dirTableC[sizeIndex][direction] << 15, Tables.dirTableD[sizeIndex][direction] << 15);
	}

	/**
	 * Turns a scarab toward the ball touching it ahead; nothing changes when it touches nothing or
	 * the two centres coincide.
	 */
	private void applyCellDirection(Cell cell) {
		if (cell != null) {
			RandomMotion ahead = cell.link;
			if (ahead != null) {
				int direction = cell.direction;
				int newDirection = this.directionBetween(cell.currX, ahead.currX, cell.currY, ahead.currY);
				if (newDirection != -1 && direction != newDirection) {
					this.setCellDirection(cell, newDirection);
				}
			}
		}
	}

	/**
	 * Removes every non-scarab ball whose centre lies strictly inside a square around (x, y). The
	 * half-side comes from Tables.stepTable, at the board's level 2 for negative power and at
	 * index 0 otherwise. When the cached level reports done, live projectiles in the square are
	 * claimed too. A negative-power blast that hits nothing counts stat 3; any other blast awards
	 * points for the removed count.
	 */
	public final void blastArea(int x, int y, int power) {
		int[] radii = Tables.stepTable;
		int removed = 0;
		boolean hit = false;
		int step;
		if (power < 0) {
			step = this.canvas.board.getLevel(2);
		} else {
			step = 0;
		}

		int radius = radii[step];
		int top = y - radius;
		int left = x - radius;
		int right = x + radius;
		int bottom = y + radius;

		for (int i = 0; i < this.actorCount; ++i) {
			Cell cell = (Cell) this.actors[i];
			if (cell.ballType != 8 && cell.currX > left && cell.currX < right && cell.currY > top && cell.currY < bottom) {
				hit = true;
				this.removeBall(cell);
				++removed;
			}
		}

		if (this.canvas.engine.cachedLevel.isDone()) {
			for (int i = 0; i < this.canvas.ballSprite.getItemCount(); ++i) {
				Projectile item = this.canvas.ballSprite.items[i];
				if (item.isLive() && item.currX > left && item.currX < right && item.currY > top && item.currY < bottom) {
					this.canvas.ballSprite.claimItem(item);
					hit = true;
				}
			}
		}

		// refreshSlots runs last so the surviving segments get their gap speeds and any chain left
		// without balls is released.
		this.compact();
		if (!hit && power < 0) {
			this.canvas.addStat(3, 1);
		} else {
			this.canvas.shooter.awardPoints(removed, power);
		}

		this.refreshSlots();
	}

	/**
	 * Recomputes lockedSlots for one group kind: the last pusher in array order whose leader is on
	 * a path of that kind wins, and -1 means none.
	 */
	private void updateLockedSlots(int kind) {
		int index = kind - 1;
		this.lockedSlots[index] = -1;

		for (int i = 0; i < this.pusherCount; ++i) {
			if (this.groupKinds[this.pushers[i].group.path] == kind) {
				this.lockedSlots[index] = this.pushers[i].slot;
			}
		}
	}

	/**
	 * Follows the chain's forward route until it reaches an end path. With update set, stepIndex
	 * records the route and each path is reported to the arrow sprite. The route is assumed to
	 * reach an end.
	 */
	private void walkToEnd(int path, boolean update, int slot) {
		while (!this.isEndPath(path)) {
			path = this.stepIndex(path, slot, true, update);
			if (update) {
				this.canvas.arrowSprite.tryAdvanceRight(path, this.lanes[path], false, true, false);
			}
		}
	}

	/**
	 * Speed for a chain released from a hold: the path speed, or 10.0 in game state 7; -2.0
	 * whenever reverse is active, which overrides both.
	 */
	private int resumeSpeed(int path) {
		int speed = this.getSpeed(path);
		if (this.canvas.gameState == 7) {
			speed = 655360;
		}

		if (this.reverseActive) {
			return -131072;
		}

		return speed;
	}

	/**
	 * Example: -6.0 becomes -3.0 while slow mode is on, but 1.0 stays 1.0 because its integer part
	 * is 1.
	 */
	public final int slowedSpeed(int speed) {
		if (this.slowActive && Math.abs(speed >> 16) > 1) {
			return speed >> 1;
		}

		return speed;
	}

	/**
	 * Ends slow mode by restoring path speeds on every chain.
	 */
	private void stopPhaseOne() {
		this.resetChainSpeeds();
		this.slowActive = false;
	}

	/**
	 * Loads every image the board draws and sizes its pools; it must run before paintBalls,
	 * spawnCell or updateFrame touch sprites. Ball assets cover the first seven ballImagePaths
	 * entries in three sizes, each a .png, .dat and .ani set such as /red1.png; the hundred
	 * per-ball slots start empty. Each scarab size is one shared asset with six per-chain copies,
	 * all starting on the first direction.
	 */
	public final void initSprites() {
		super.initialize();
		this.candidateKinds = new int[6];
		this.trackedId = -1;
		this.colorSprites = new LevelScene[7][];

		for (int color = 0; color < 7; ++color) {
			this.colorSprites[color] = new LevelScene[3];

			for (int size = 0; size < this.colorSprites[color].length; ++size) {
				this.colorSprites[color][size] = new LevelScene(this.canvas, false, false, false);
				this.colorSprites[color][size].readLevelAsset(ballImagePaths[color] + (size + 1) + ".png", ballImagePaths[color] + (size + 1) + ".dat", ballImagePaths[color] + (size + 1) + ".ani");
			}
		}

		this.sprites = new LevelScene[100];

		for (int i = 0; i < this.sprites.length; ++i) {
			this.sprites[i] = new LevelScene((LevelScene) null);
		}

		this.shadowSprites = new LevelScene[3][];

		for (int size = 0; size < this.shadowSprites.length; ++size) {
			this.shadowSprites[size] = new LevelScene[10];

			for (int frame = 0; frame < this.shadowSprites[size].length; ++frame) {
				this.shadowSprites[size][frame] = new LevelScene(this.canvas, false, false, false, false);
				this.shadowSprites[size][frame].selectSequenceFrames("/shadow" + (size + 1) + ".png", frame);
			}
		}

		// divFixed(41, 100) is 0.41 in 16.16 (26869); adding 2.0 gives about 2.41.
		this.nearThreshold = divFixed(41, 100);
		this.farThreshold = 131072 + this.nearThreshold;
		this.maxChains = 6;
		this.pushers = new Cell[this.maxChains];
		String[] scarabNames = new String[]{"/scarabsmall", "/scarab"};
		this.scarabSprites = new LevelScene[2];
		this.scarabSpriteGroups = new LevelScene[2][this.maxChains];

		for (int group = 0; group < 2; ++group) {
			this.scarabSprites[group] = new LevelScene(this.canvas, false, false, false);
			this.scarabSprites[group].readLevelAsset(scarabNames[group] + ".png", scarabNames[group] + ".dat", scarabNames[group] + ".ani");

			for (int i = 0; i < this.maxChains; ++i) {
				this.pushers[i] = null;
				this.scarabSpriteGroups[group][i] = new LevelScene(this.scarabSprites[group]);
				this.scarabSpriteGroups[group][i].selectSequence(directionNames[0]);
			}
		}

		// Capacities: 30 queued pairs, 30 queued removal ranges and two tracked group kinds.
		this.pendingPairs = new Cell[30][2];
		this.removalRanges = new Cell[30][2];
		this.lockedSlots = new int[2];
		this.fallbackIds = new int[2];
	}

	/**
	 * Matches each chain to the zone (ball size) of the path under each ball, then tries to join
	 * one pair of segments that now touch. The dirty flag lets each head be resized at most once
	 * per call, and the second pass clears it. At most one join happens per call, and the result
	 * says whether one did.
	 */
	public final boolean settleAll() {
		int headCount = 0;
		Cell[] heads = new Cell[this.actorCount];

		for (int i = 0; i < this.actorCount; ++i) {
			Cell cell = (Cell) this.actors[i];
			if (!cell.fixed && this.getZone(cell.path) != cell.zone) {
				Cell head = this.findHead(cell);
				int growth = 0;
				int headSpeed = head.speed;
				if (!head.dirty) {
					for (Cell current = head; current != null; current = current.next) {
						int zone = this.getZone(current.path);
						if (current.zone != zone) {
							// Growth is the sum of size increases in 16.16, ignoring a ball whose
							// old zone was -1. Example: two balls going from zone 1 to zone 2 add
							// 2.0.
							int diff = (zone << 16) - (current.zone << 16);
							if (diff > 0 && current.zone << 16 != -65536) {
								growth += diff;
							}

							current.zone = zone;
							if (current.ballType == 8) {
								int direction = current.direction;
								if (direction == -1) {
									direction = 0;
								}

								int sizeIndex = zone - 1 >> 1;
								current.setHalfSize(Tables.dirTableC[sizeIndex][direction] << 15, Tables.dirTableD[sizeIndex][direction] << 15);
							} else {
								current.setHalfSize(StringTables.ballSizes[zone] << 15, StringTables.ballSizes[zone] << 15);
								// Balls keep their current animation frame when they switch to the
								// new size's asset.
								int frame = this.sprites[current.lane].frame;
								this.canvas.marbles.setSpriteFrame(current.lane, current.ballType, zone - 1, frame);
								current.nextBits(current.speed);
							}
						}
					}

					// Advances the head one unit at a speed equal to the growth, then restores the
					// head's own speed.
					if (growth > 0) {
						head.setSpeed(growth);
						head.advance(65536);
						head.setSpeed(headSpeed);
					}

					head.relayout();
					head.dirty = true;
					this.applyCellDirection(head.owner);
				}
			}

			// Front balls of segments, which have no touching ball ahead, are the heads tried for
			// joining below.
			if (cell.link == null) {
				heads[headCount++] = cell;
			}
		}

		boolean linked = false;
		for (int i = 0; i < headCount; ++i) {
			heads[i].dirty = false;

			for (int j = 0; j < headCount; ++j) {
				if (heads[i] != heads[j]) {
					Cell tail = this.findTail(heads[j]);
					boolean held = false;
					// A head of a chain held at a branch tip is not joined; with the done flag,
					// neither is a waiting chain's leader.
					if (this.canvas.arrowSprite.isBranchTip(heads[i].slot) || this.canvas.engine.cachedLevel.isDone() && this.isPending(heads[i].slot) && heads[i].group == heads[i]) {
						held = true;
					}

					if (!held) {
						linked = this.tryLink(heads[i], tail, true);
					}

					if (linked) {
						break;
					}
				}
			}

			if (linked) {
				break;
			}
		}

		return linked;
	}

	/**
	 * Sets each chain with balls to its head's path speed along the touching segment from the head
	 * backward, then lets refreshSlots set gap speeds and release empty chains.
	 */
	private void resetChainSpeeds() {
		for (int i = 0; i < this.pusherCount; ++i) {
			if (this.pushers[i].first != null) {
				Cell current = this.findHead(this.pushers[i]);
				int speed = this.getSpeed(current.path);

				while (current != null) {
					current.setSpeed(speed);
					current = current.next;
				}
			}
		}

		this.refreshSlots();
	}

	// Re-applies chain speeds and releases chains that have no balls left.
	private void refreshSlots() {
		// For each chain with balls, walks from the leader toward the pusher. At each gap (a ball
		// with nothing touching it from behind) it passes that ball to pushDelta and crosses the
		// gap through prev. The base speed is the pusher's own when its integer part is positive,
		// otherwise the path speed. If the pusher touches nothing ahead, propagate pulls the
		// segment in front of it back.
		int idleCount = 0;
		Cell[] idle = new Cell[this.maxChains];

		for (int i = 0; i < this.pusherCount; ++i) {
			if (this.pushers[i].first != null) {
				Cell current = this.pushers[i].group;
				int speed;
				if (this.pushers[i].speed >> 16 > 0) {
					speed = this.pushers[i].speed;
				} else {
					speed = this.getSpeed(this.pushers[i].path);
				}

				Cell cell;
				while (true) {
					cell = current;
					if (cell == this.pushers[i]) {
						break;
					}

					current = cell.next;
					if (current == null) {
						this.pushDelta(cell, speed);
						current = cell.prev;
					}
				}

				if (cell.link == null) {
					this.propagate(cell.first, cell.speed);
				}
			} else {
				idle[idleCount++] = this.pushers[i];
			}
		}

		// Empty chains are released only after the scan, because releasePusher swap-removes and
		// would shift entries that have not been visited yet.
		for (int i = 0; i < idleCount; ++i) {
			this.releasePusher(idle[i]);
		}
	}

	public final void markDirty() {
		this.needsSync = true;
	}

	public final boolean isDirty() {
		return this.needsSync;
	}

	/**
	 * Ends reverse mode and restores path speeds; updateFrame clears reverseDir itself.
	 */
	public final void stopReverse() {
		this.reverseActive = false;
		this.resetChainSpeeds();
	}

	// Sets the speed of a chain segment after a gap, pulling it back when the ends match.
	public final void pushDelta(Cell cell, int speed) {
		// cell is the rear ball of the segment in front of the gap, and cell.prev is the ball
		// behind the gap. The segment stops (0) when the two types differ, neither is wild, and
		// the ball behind is not a pusher facing an untouched rear. Otherwise it gets minus twice
		// the given speed, or minus the path speed when the given speed is not positive. Example:
		// speed 1.5 with matching ends gives -3.0, which slow mode halves to -1.5.
		if (!this.reverseActive) {
			int kind = cell.ballType;
			int prevKind = cell.prev.ballType;
			int delta;
			if (kind != prevKind && kind != 6 && prevKind != 6 && (prevKind != 8 || cell.next != null)) {
				delta = 0;
			} else {
				int magnitude;
				if (speed > 0) {
					magnitude = Math.abs(speed) << 1;
				} else {
					magnitude = this.getSpeed(cell.path);
				}

				delta = -magnitude;
			}

			int adjusted = this.slowedSpeed(delta);

			for (; cell != null; cell = cell.link) {
				cell.setSpeed(adjusted);
			}
		} else {
			Cell head = this.findHead(cell);
			int headSpeed;
			if (head == cell.group) {
				headSpeed = -131072;
			} else {
				headSpeed = 0;
			}

			for (; head != null; head = head.link) {
				head.setSpeed(headSpeed);
			}

			for (Cell current = cell.prev; current != null; current = current.next) {
				current.setSpeed(0);
			}
		}
	}

	/**
	 * Sends a segment backward at twice the given speed, through link toward its front; the sign
	 * of the input is ignored. Example: 3.0 gives -6.0, or -3.0 in slow mode.
	 */
	private void propagate(Cell cell, int speed) {
		int adjusted = -this.slowedSpeed(Math.abs(speed) << 1);

		while (cell != null) {
			cell.setSpeed(adjusted);
			cell = cell.link;
		}
	}

	/**
	 * Marks cell and every logical neighbour behind it, reached through prev, as led by leader.
	 */
	public static void setGroupOf(Cell leader, Cell cell) {
		while (cell != null) {
			cell.group = leader;
			cell = cell.prev;
		}
	}

	/**
	 * Creates a chain on the next start path: a head ball and its pusher, then ballCount - 1 more
	 * balls, each slid in just ahead of the pusher, which moves back by its own width. offset and
	 * speed are whole units turned into 16.16. Example: offset 40 puts the head at 40.0 and the
	 * pusher at 40.0 minus twice its half width. Each ball claims the first free sprite slot, and
	 * the head is returned.
	 */
	public final Cell spawnCell(int ballCount, int offset, int speed) {
		ActionPicker picker = this.canvas.picker;
		int kind;
		// When chains were spawned before but none is left, the head reuses the picker's next or
		// selected colour if it is 0 to 5, otherwise a colour already on the board, otherwise a
		// fresh chain colour.
		if (this.spawnCount > 0 && this.pusherCount == 0) {
			if (picker.nextType < 6) {
				kind = picker.nextType;
			} else if (picker.selected < 6) {
				kind = picker.selected;
			} else if (picker.boardTypeCount > 0) {
				kind = picker.pickBoardType();
			} else {
				kind = picker.pickChainType(true);
			}
		} else {
			kind = picker.pickChainType(true);
		}

		byte path = this.startPaths[this.nextStartIndex];
		Cell head = this.obtainBall();
		head.slot = this.spawnCount++;
		Cell pusher = this.obtainBall();
		pusher.slot = head.slot;
		// Assumes fewer than maxChains (6) chains exist, since pushers holds only that many.
		this.pushers[this.pusherCount++] = pusher;
		head.next = pusher;
		head.prev = pusher;
		head.link = null;
		head.first = null;
		head.owner = pusher;
		head.group = head;
		pusher.next = null;
		pusher.prev = null;
		pusher.link = head;
		pusher.first = head;
		pusher.owner = pusher;
		pusher.group = head;
		int startSpeed = speed << 16;
		int startOffset = offset << 16;
		this.locateOnPath(startOffset, path);
		head.init(startOffset, startSpeed, this.curX, this.curY, path, kind);
		int pusherOffset = startOffset - (head.halfWidth << 1);
		this.locateOnPath(pusherOffset, path);
		pusher.init(pusherOffset, startSpeed, this.curX, this.curY, path, 8);

		int sprite = 0;
		while (this.sprites[sprite].assets != null) {
			++sprite;
		}

		// A zone of 0 or less selects the largest size, 2.
		int size = head.zone > 0 ? head.zone - 1 : 2;
		this.canvas.marbles.setSpriteFrame(sprite, head.ballType, Math.max(size, 0), 0);
		head.lane = sprite;
		// Round-robin over the start paths, where an unused (-1) entry wraps back to 0. Example:
		// with startPaths {2, 5, -1}, index 1 moves to 2, finds -1 and becomes 0.
		this.nextStartIndex = (this.nextStartIndex + 1) % this.startPaths.length;
		this.nextStartIndex = this.startPaths[this.nextStartIndex] == -1 ? 0 : this.nextStartIndex;

		for (int i = 0; i < ballCount - 1; ++i) {
			int nextKind = picker.pickChainType(false);
			Cell tail = this.findTail(head);
			if (tail.ballType == 8) {
				int spriteIndex = 0;
				Cell ball = this.obtainBall();
				ball.slot = tail.slot;
				ball.next = tail;
				ball.prev = tail;
				ball.link = tail.link;
				ball.first = tail.first;
				tail.link.next = ball;
				tail.first.prev = ball;
				tail.link = ball;
				tail.first = ball;
				int tailOffset = tail.offset;
				ball.init(tailOffset, head.speed, this.curX, this.curY, tail.path, nextKind);
				ball.owner = tail;
				ball.group = head;
				tail.offset = tailOffset - (tail.halfWidth << 1);

				while (this.sprites[spriteIndex].assets != null) {
					++spriteIndex;
				}

				int ballSize = ball.zone > 0 ? ball.zone - 1 : 2;
				this.canvas.marbles.setSpriteFrame(spriteIndex, ball.ballType, Math.max(ballSize, 0), 0);
				ball.lane = spriteIndex;
			}
		}

		return head;
	}

	/**
	 * Reuses a pooled cell when acquire returns one, otherwise allocates one, and appends it to
	 * the actors; callers set its links and call init.
	 */
	private Cell obtainBall() {
		Cell cell = (Cell) this.acquire();
		if (cell == null) {
			cell = new Cell(this);
		}

		this.actors[this.actorCount++] = cell;
		return cell;
	}

	/**
	 * Triggering again restarts timer 2. Otherwise slow mode ends first; then each chain's front
	 * segment, from the leader back to its first gap, gets -2.0 and everything behind that segment
	 * stops.
	 */
	public final void startReverse() {
		if (this.reverseActive) {
			LevelScene.startTimer(2);
		} else {
			if (this.slowActive) {
				this.stopPhaseOne();
			}

			this.reverseActive = true;
			this.reverseDir = true; // scarabs face the other way while the chains retreat
			LevelScene.startTimer(2);

			for (int i = 0; i < this.pusherCount; ++i) {
				Cell current = this.pushers[i].group;
				if (current != this.pushers[i]) {
					int speed = -131072;

					while (current != null) {
						current.setSpeed(speed);
						if (current.next == null) {
							speed = 0;
						}
						current = current.prev;
					}
				}
			}
		}
	}

	/**
	 * Removes every ball of the given colour plus every wild ball from all chains, scoring 100 per
	 * ball at the board's star position. The next logical ball is read before each removal because
	 * removeBall clears the links.
	 */
	public final void removeBallsOfType(int kind) {
		int removed = 0;

		for (int i = 0; i < this.pusherCount; ++i) {
			Cell current = this.pushers[i].first;
			if (current != null) {
				while (current != null) {
					Cell cell = current;
					int cellKind = cell.ballType;
					current = cell.first;
					if (cellKind == kind || cellKind == 6) {
						++removed;
						this.removeBall(cell);
					}
				}
			}
		}

		this.compact();
		if (removed > 0) {
			this.canvas.addStat(0, removed);
			this.canvas.addScore(removed * 100, 1, 0, 0, this.canvas.boardSprite.getStarX() << 16, this.canvas.boardSprite.getScreenY() << 16, true, 1);
		}

		this.refreshSlots();
	}

	/**
	 * Unlinks one ball: touching neighbours lose their contact link, the logical list closes over
	 * the hole, and if the ball led its chain, the ball behind becomes leader of everything
	 * behind. A held chain (waiting, or at a branch tip) is resumed first. The sprite slot is
	 * freed and, for colours other than wild, the picker's count drops by one. cell.prev is
	 * dereferenced, so the cell must have a logical neighbour behind it.
	 */
	public final void removeBall(Cell cell) {
		if (this.canvas.engine.cachedLevel.isDone() ? this.isPending(cell.slot) : this.canvas.arrowSprite.isBranchTip(cell.slot)) {
			this.setChainSpeed(cell.slot, this.resumeSpeed(cell.path));
		}

		if (cell.equals(this.pendingCell)) {
			this.pendingCell = null;
		}

		if (cell.link != null) {
			cell.link.next = null;
		}

		if (cell.next != null) {
			cell.next.link = null;
		}

		if (cell.first != null) {
			cell.first.prev = cell.prev;
		}

		cell.prev.first = cell.first;
		if (cell.group == cell) {
			setGroupOf(cell.prev, cell);
		}

		cell.clearLinks();
		int kind = cell.ballType;
		if (kind != 8) {
			this.sprites[cell.lane].resetAnimation();
			this.sprites[cell.lane].assets = null;
			if (kind != 6) {
				this.canvas.picker.adjustCount(cell.ballType, -1);
			}
		}

		this.release(cell);
	}

	/**
	 * Restarts a stopped, waiting chain once the path after this cell is no longer inside another
	 * chain's span.
	 */
	public final void checkStopped(Cell cell) {
		int path = cell.path;
		int slot = cell.slot;
		boolean isLeader = cell.group == cell;
		int nextPath = this.stepIndex(path, slot, isLeader, false);
		if (cell.speed == 0 && this.isPending(cell.slot) && this.blockedByOtherChain(cell, nextPath, false) == 0) {
			this.setChainSpeed(cell.slot, this.resumeSpeed(cell.path));
			return;
		}

		if (cell.speed != 0 && this.pathLength(cell.path) <= (cell.halfWidth << 2) + cell.offset && cell.speed > 0 && this.blockedByOtherChain(cell, this.stepIndex(cell.path, cell.slot, true, false), true) != 1) {
			return;
		}
	}

	/**
	 * Hands every ball ahead of cell, reached through first, to target's pusher and slot. When the
	 * cached level reports done, it builds one route table for the joined chain: all -1 at first,
	 * then the old chain's recorded links stepping back from its leader to where the target's
	 * route reaches cell's path, then links stepping back from there to a start path. Both slots
	 * then share that array. A focus on the old slot moves to the target.
	 */
	public final void mergeCells(Cell target, Cell cell) {
		Cell current = cell.first;
		int oldSlot = cell.slot;
		int newSlot = target.slot;

		while (current != null) {
			current.owner = target;
			current.slot = newSlot;
			current = current.first;
		}

		if (this.canvas.engine.cachedLevel.isDone()) {
			Cell leader = cell.first.group;
			byte[] links = new byte[this.pathCount];

			for (int i = 0; i < links.length; ++i) {
				links[i] = -1;
			}

			int path = target.group.path;
			int other = leader.path;
			while (path != cell.path) {
				path = this.stepIndex(path, newSlot, true, true);
			}

			while (other != path) {
				links[other] = this.chainRoutes[oldSlot][other];
				other = this.nextIndex(other, oldSlot);
			}

			this.stepIndex(path, target.group.slot, true, true);
			int from = oldSlot;

			while (true) {
				links[other] = this.chainRoutes[from][other];
				other = this.nextIndex(other, newSlot);
				if (this.isStartPath(other)) {
					break;
				}
				from = newSlot;
			}

			links[other] = this.chainRoutes[newSlot][other];
			this.chainRoutes[newSlot] = links;
			this.chainRoutes[oldSlot] = links;
		}

		if (this.focusId == oldSlot) {
			this.focusId = target.slot;
		}
	}

	/**
	 * Returns 1 when path lies in another chain's span, which is walked backward from that chain's
	 * leader to its pusher or a start path. Finding path at that pusher's own path, or while that
	 * pusher is on cell's path, returns 0 at once. With stop set and the cached level done, a
	 * blocked chain is halted and marked waiting. Returns 0 when no chain covers path.
	 */
	private int blockedByOtherChain(Cell cell, int path, boolean stop) {
		for (int i = 0; i < this.pusherCount; ++i) {
			Cell pusher = this.pushers[i];
			Cell leader = pusher.group;
			int current = leader.path;
			if (leader != cell) {
				while (current != pusher.path && !this.isStartPath(current)) {
					if (current != path) {
						current = this.nextIndex(current, leader.slot);
						continue;
					}

					if (path != pusher.path && pusher.path != cell.path) {
						if (this.canvas.engine.cachedLevel.isDone() && stop) {
							this.setChainSpeed(cell.slot, 0);
							this.waitingChains[cell.slot] = 0;
						}
						return 1;
					}
					return 0;
				}
			}
		}
		return 0;
	}

	/**
	 * Reads /bg<level>paths.dat and rebuilds all path state. For each path: a point-count byte, a
	 * flag int, then x, y and cumulative-length ints. After that: two branch records, the field
	 * width and offset, two bouncer records and the shooter position. Any exception ends loading
	 * silently and keeps whatever was read so far.
	 */
	public final void loadLevel(int level) {
		try {
			String fileName = "/bg" + level + "paths" + ".dat";
			DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(fileName));
			this.pathCount = stream.readByte();
			this.pathXs = new int[this.pathCount][];
			this.pathYs = new int[this.pathCount][];
			this.pathLengths = new int[this.pathCount][];
			this.visibleFlags = new boolean[this.pathCount];
			this.zones = new byte[this.pathCount];
			this.layers = new byte[this.pathCount];
			this.speeds = new byte[this.pathCount];
			this.groupKinds = new byte[this.pathCount];
			this.bounceFlags = new boolean[this.pathCount];
			this.costs = new byte[this.pathCount];
			this.lanes = new byte[this.pathCount];
			this.nextLinks = new byte[this.pathCount];
			this.prevLinks = new byte[this.pathCount];
			this.startPaths = new byte[3];
			this.endPaths = new byte[2];
			this.altLinks = null;
			this.chainRoutes = null;

			for (int i = 0; i < this.startPaths.length; ++i) {
				this.startPaths[i] = -1;
			}

			for (int i = 0; i < this.endPaths.length; ++i) {
				this.endPaths[i] = -1;
			}

			int topOffset = this.canvas.getViewOffsetY() << 16;

			for (int path = 0; path < this.pathCount; ++path) {
				byte pointCount = stream.readByte();
				int flags = stream.readInt();
				// Flag layout: bit 0 visible, bits 1-4 layer, 5-8 zone, 9-12 speed, 13-14 group
				// kind, bit 15 bounce, 17-19 lane, 20-26 cost. Example: 2113 (1 + 2 << 5 + 4 << 9)
				// is visible, zone 2, speed 4.
				this.visibleFlags[path] = (flags & 1) == 1;
				this.layers[path] = (byte) ((flags & 30) >> 1);
				this.zones[path] = (byte) ((flags & flagMask(4, 5)) >> 5);
				this.speeds[path] = (byte) ((flags & flagMask(4, 9)) >> 9);
				this.groupKinds[path] = (byte) ((flags & flagMask(2, 13)) >> 13);
				// The bounce test takes bits 15 and 16 and needs the value 1, so a set bit 16
				// makes it false.
				this.bounceFlags[path] = (flags & flagMask(2, 15)) >> 15 == 1;
				this.lanes[path] = (byte) ((flags & flagMask(3, 17)) >> 17);
				this.costs[path] = (byte) ((flags & flagMask(7, 20)) >> 20);

				this.pathXs[path] = new int[pointCount];
				this.pathYs[path] = new int[pointCount];
				this.pathLengths[path] = new int[pointCount];
				readInts(stream, this.pathXs[path]);
				readInts(stream, this.pathYs[path]);

				// Shifts every y by the view's vertical offset.
				for (int point = 0, count = this.pathYs[path].length; point < count; ++point) {
					try {
						this.pathYs[path][point] += topOffset;
					} catch (Exception e) {
					}
				}

				readInts(stream, this.pathLengths[path]);
			}

			// Each branch record holds x, y, an enabled flag, a packed int split into bits 1-2,
			// 3-4, 5-7 and 8-10, and three bytes passed on as two sides and a path.
			for (int branch = 0; branch < 2; ++branch) {
				int branchX = stream.readInt();
				int branchY = stream.readInt();
				boolean enabled = stream.readBoolean();
				int packed = stream.readInt();
				byte firstSide = stream.readByte();
				byte secondSide = stream.readByte();
				byte branchPath = stream.readByte();
				this.canvas.arrowSprite.branches[branch].configure(branchX, branchY, enabled, (packed & 6) >> 1, (packed & 24) >> 3, (packed & 224) >> 5, (packed & 1792) >> 8, branchPath, firstSide, secondSide);
			}

			// Field width and offset are whole units turned into 16.16.
			int fieldWidth = stream.readInt() << 16;
			int fieldOffset = stream.readInt() << 16;

			// Bouncer 0 is placed back from the field width by a fixed amount and faces left;
			// bouncer 1 is placed the same amount past its x. Both are raised by a fixed height
			// and lowered by the field and view offsets.
			for (int side = 0; side < 2; ++side) {
				SphereEffect bouncer = (SphereEffect) this.canvas.bouncers.actors[side];
				boolean enabled = stream.readBoolean();
				int bouncerX = stream.readInt() << 16;
				int bouncerY = (stream.readInt() << 16) + topOffset + fieldOffset - 1671168;
				int left;
				boolean facesLeft;
				if (side != 0) {
					left = bouncerX + 1540096;
					facesLeft = false;
				} else {
					left = bouncerX + fieldWidth - 1540096;
					facesLeft = true;
				}
				bouncer.setBounds(left, bouncerY, 1540096, 1671168, enabled, facesLeft);
			}

			// Tutorial markers 6 and 7 are placed beside each enabled bouncer.
			if (!this.canvas.exiting) {
				int halfWidth = this.canvas.tutorialSprite.getSpanWidth(25) >> 1;
				int offsetY = 40 - this.canvas.tutorialSprite.offsetsY[13];
				SphereEffect leftBouncer = (SphereEffect) this.canvas.bouncers.actors[0];
				if (leftBouncer.enabled) {
					int x = (leftBouncer.prevX >> 16) - halfWidth - this.canvas.tutorialSprite.offsetsX[13];
					int y = (leftBouncer.prevY >> 16) + offsetY;
					this.canvas.setMarkerPosition(6, x, y);
				}

				SphereEffect rightBouncer = (SphereEffect) this.canvas.bouncers.actors[1];
				if (rightBouncer.enabled) {
					int x = (rightBouncer.prevX >> 16) - halfWidth - this.canvas.tutorialSprite.offsetsX[14];
					int y = (rightBouncer.prevY >> 16) + offsetY;
					this.canvas.setMarkerPosition(7, x, y);
				}
			}

			this.canvas.shooter.moveTo(stream.readInt());
			stream.close();
			System.gc();
			int startCount = 0;
			int endCount = 0;

			// paths are joined where an end point lies within two units of another path's start
			for (int path = 0; path < this.pathCount; ++path) {
				// The search stops early once both neighbours are found, and the first match in
				// index order wins. A path with no successor becomes an end path that points to
				// itself; a path with no predecessor becomes a start path. At most three starts
				// and two ends fit.
				this.prevLinks[path] = -1;
				this.nextLinks[path] = -1;

				for (int other = 0; other < this.pathCount && (this.prevLinks[path] == -1 || this.nextLinks[path] == -1); ++other) {
					if (path != other) {
						if (this.prevLinks[path] == -1 && Math.abs(this.pathXs[path][0] - this.pathXs[other][this.pathXs[other].length - 1]) <= 131072 && Math.abs(this.pathYs[path][0] - this.pathYs[other][this.pathYs[other].length - 1]) <= 131072) {
							this.prevLinks[path] = (byte) other;
						}

						if (this.nextLinks[path] == -1 && Math.abs(this.pathXs[path][this.pathXs[path].length - 1] - this.pathXs[other][0]) <= 131072 && Math.abs(this.pathYs[path][this.pathYs[path].length - 1] - this.pathYs[other][0]) <= 131072) {
							this.nextLinks[path] = (byte) other;
						}
					}
				}

				if (this.nextLinks[path] == -1) {
					this.endPaths[endCount++] = (byte) path;
					this.nextLinks[path] = (byte) path;
				}

				if (this.prevLinks[path] == -1) {
					this.startPaths[startCount++] = (byte) path;
				}
			}

			// Only when the cached level reports done: each path also gets an alternate successor
			// among lane-4 paths starting at its end, and each chain slot, counted by the cached
			// level's posX, gets an empty route table and a not-waiting flag.
			if (this.canvas.engine.cachedLevel.isDone()) {
				this.altLinks = new byte[this.pathCount];

				for (int path = 0; path < this.pathCount; ++path) {
					this.altLinks[path] = -1;

					for (int other = 0; other < this.pathCount && this.altLinks[path] == -1; ++other) {
						if (path != other && this.altLinks[path] == -1 && this.lanes[other] == 4 && Math.abs(this.pathXs[path][this.pathXs[path].length - 1] - this.pathXs[other][0]) <= 131072 && Math.abs(this.pathYs[path][this.pathYs[path].length - 1] - this.pathYs[other][0]) <= 131072) {
							this.altLinks[path] = (byte) other;
						}
					}
				}

				int chainCount = this.canvas.engine.cachedLevel.posX;
				this.chainRoutes = new byte[chainCount][];
				this.waitingChains = new int[chainCount];

				for (int chainSlot = 0; chainSlot < chainCount; ++chainSlot) {
					this.chainRoutes[chainSlot] = new byte[this.pathCount];

					for (int path = 0; path < this.chainRoutes[chainSlot].length; ++path) {
						this.chainRoutes[chainSlot][path] = -1;
					}

					this.waitingChains[chainSlot] = -1;
				}

				this.canvas.ballSprite.loadItems(this.lanes);
				this.canvas.ballSprite.startLevel(this.canvas.engine.cachedLevel.phase);
			}
			return;
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Erases a chain's recorded route ahead of its leader, or ahead of path when the slot has no
	 * live chain, up to an end path. next is read before each entry is cleared because reading it
	 * uses that entry.
	 */
	public final void clearRoute(int slot, int path) {
		for (int i = 0; i < this.pusherCount; ++i) {
			if (this.pushers[i].group.slot == slot) {
				path = this.pushers[i].group.path;
			}
		}

		int next = this.stepIndex(path, slot, true, false);
		if (this.canvas.engine.cachedLevel.isDone() && slot != -1) {
			while (true) {
				int current = next;
				if (this.isEndPath(current) || current == -1) {
					return;
				}

				next = this.stepIndex(current, slot, false, false);
				this.chainRoutes[slot][current] = -1;
			}
		}
	}

	// Interpolates the point at the given offset along a path into curX and curY.
	public final void locateOnPath(int offset, int path) {
		// Offsets wrap into [0, total): with total 100.0, -30.0 becomes 70.0 and 130.0 becomes
		// 30.0. The segment comes from a binary search over the cumulative lengths, and the point
		// is a linear blend. Example: lengths {0, 10.0, 30.0} with offset 20.0 in segment 1 give
		// ratio 0.5, halfway between points 1 and 2.
		int total = this.pathLengths[path][this.pathLengths[path].length - 1];
		if (offset < 0) {
			offset = offset % total + total;
			offset %= total;
		} else if (offset >= total) {
			offset %= total;
		}

		int segment = MainCanvas.binarySearch(this.pathLengths[path], offset, 1, this.pathLengths[path].length);
		int nextSegment = segment + 1;
		int ratio = divFixed(offset - this.pathLengths[path][segment], this.pathLengths[path][nextSegment] - this.pathLengths[path][segment]);
		this.curX = this.pathXs[path][segment] + mulFixed(this.pathXs[path][nextSegment] - this.pathXs[path][segment], ratio);
		this.curY = this.pathYs[path][segment] + mulFixed(this.pathYs[path][nextSegment] - this.pathYs[path][segment], ratio);
	}

	/**
	 * Releases every cell and empties the pusher table, freeing ball sprite slots on the way;
	 * scarab cells hold no ball sprite.
	 */
	public final void removeCells() {
		for (int i = 0; i < this.actorCount; ++i) {
			Cell cell = (Cell) this.actors[i];
			cell.clearLinks();
			if (cell.ballType != 8) {
				int sprite = cell.lane;
				this.sprites[sprite].resetAnimation();
				this.sprites[sprite].assets = null;
			}

			this.release(cell);
		}

		for (int i = 0; i < this.pusherCount; ++i) {
			this.pushers[i] = null;
		}

		this.pusherCount = 0;
		this.compact();
	}

	/**
	 * Returns the leader of each chain in pusher order, as a new array that findBestMatch sorts.
	 */
	public final Cell[] snapshotCells() {
		Cell[] leaders = new Cell[this.pusherCount];
		this.snapshotCount = 0;
		for (int i = 0; i < this.pusherCount; ++i) {
			leaders[i] = this.pushers[i].group;
			++this.snapshotCount;
		}

		return leaders;
	}

	public final int countEndPaths() {
		int count = 0;

		for (int i = 0; i < this.endPaths.length; ++i) {
			if (this.endPaths[i] != -1) {
				++count;
			}
		}

		return count;
	}

	private int getZone(int path) {
		return this.zones[path];
	}

	/**
	 * Turns the path's whole speed byte into 16.16 and divides it by StringTables.scaleK in fixed
	 * point.
	 */
	public final int getSpeed(int path) {
		return divFixed(this.speeds[path] << 16, StringTables.scaleK);
	}

	public final int getRawSpeed(int path) {
		return this.speeds[path];
	}

	/**
	 * Cost bytes hold two decimal digits: 57 gives cost 5 and colour index 7.
	 */
	public final int getCost(int path) {
		return this.costs[path] / 10;
	}

	public final int getColorIndex(int path) {
		return this.costs[path] % 10;
	}

	public final int getEndPath(int index) {
		return this.endPaths[index];
	}

	/**
	 * Half the ball size for the zone of the cell's path, in 16.16, since a shift of 15 is half of
	 * a shift of 16.
	 */
	public final int getCellRadius(Cell cell) {
		return StringTables.ballSizes[this.getZone(cell.path)] << 15;
	}

	/**
	 * Always returns false; name is still dereferenced, so a null name throws.
	 */
	public static boolean isScoreLow(String name) {
		name.length();
		return false;
	}

	/**
	 * Clears per-level chain state; the arrays built by initSprites and loadLevel are kept.
	 */
	public final void reset() {
		for (int i = 0; i < 6; ++i) {
			this.candidateKinds[i] = 0;
		}

		for (int i = 0; i < this.lockedSlots.length; ++i) {
			this.lockedSlots[i] = -1;
			this.fallbackIds[i] = -1;
		}

		this.candidateCount = 0;
		this.focusId = -1;
		this.pusherCount = 0;
		this.reverseDir = false;
		this.needsSync = false;
		this.slowActive = false;
		this.reverseActive = false;
		this.spawnCount = 0;
		this.groupEnd = null;
		this.groupStart = null;
		this.pendingStateChange = false;
	}

	/**
	 * Runs each frame. It ends reverse mode after its level-based duration (unless an insertion is
	 * still fixed) and slow mode after its own, and advances animations. Then, for each cell, it
	 * syncs speeds, flips pushers on bounce paths, copies path visibility and layer, updates
	 * facing and places the tracked chain's marker. reverseDir is true throughout this pass while
	 * reverse is active.
	 */
	public final void updateFrame() {
		if (this.reverseActive) {
			this.reverseDir = true;
			long duration = StringTables.stepT[this.canvas.board.getLevel(4)];
			if (LevelScene.elapsedTime(2) > duration && (this.insertedCell == null || this.insertedCell != null && !this.insertedCell.fixed)) {
				this.stopReverse();
			}
		}

		if (this.slowActive) {
			long duration = StringTables.stepR[this.canvas.board.getLevel(1)];
			if (LevelScene.elapsedTime(0) > duration) {
				this.stopPhaseOne();
			}
		}

		for (int i = 0; i < 100; ++i) {
			if (this.sprites[i].assets != null) {
				this.sprites[i].advanceFrame(false);
			}
		}

		for (int group = 0; group < 2; ++group) {
			for (int i = 0; i < this.maxChains; ++i) {
				this.scarabSpriteGroups[group][i].advanceFrame(false);
			}
		}

		int state = this.canvas.gameState;

		for (int i = 0; i < this.actorCount; ++i) {
			Cell cell = (Cell) this.actors[i];
			// In state 7, every unfixed front ball is re-spaced and its pusher re-aimed.
			if (state == 7 && cell.link == null && !cell.fixed) {
				cell.relayout();
				this.applyCellDirection(cell.owner);
			}

			if (state == 2) {
				// Leaders moving forward get their segment reset to the current path speed, halved
				// in slow mode, when it differs.
				if (cell.group == cell) {
					if (!this.needsSync) {
						int speed = this.getSpeed(cell.path);
						if (cell.speed > 0 && cell.speed != this.slowedSpeed(speed) && !cell.fixed) {
							int adjusted = this.slowedSpeed(speed);

							for (Cell current = cell; current != null; current = current.next) {
								current.setSpeed(adjusted);
							}
						}
					} else if (this.anyKindSet()) {
						this.needsSync = false;
					} else {
						this.resumeAll();
					}
				}

				// A pusher on a bounce path flips once, and only when no pusher is on the last
				// listed start path or on the path after it.
				if (cell.ballType == 8 && this.bounceFlags[cell.path] && !cell.flipped) {
					boolean occupied = false;
					int nextPath = 0;
					byte startPath = 0;

					for (int j = 0; j < this.startPaths.length; ++j) {
						if (this.startPaths[j] != -1) {
							startPath = this.startPaths[j];
							nextPath = this.stepIndex(startPath, cell.slot, false, false);
						}
					}

					for (int j = 0; j < this.pusherCount; ++j) {
						if (this.pushers[j].path == startPath || this.pushers[j].path == nextPath) {
							occupied = true;
						}
					}

					if (!occupied) {
						cell.flipped = true;
						this.canvas.tickAnimation(false);
					}
				}
			}

			cell.visible = this.visibleFlags[cell.path];
			cell.age = this.layers[cell.path];
			int direction = this.directionBetween(cell.prevX, cell.currX, cell.prevY, cell.currY);
			int oldDirection = cell.direction;
			if (direction != -1 && oldDirection != direction) {
				if (cell.ballType == 8) {
					// Pushers turn freely in reverse. Otherwise they ignore direct 180-degree
					// flips and turns made outside the playfield bounds.
					if (this.reverseDir || (oldDirection == -1 || Math.abs(oldDirection - direction) != 4) && 0 <= cell.currX >> 16 && this.canvas.boardSprite.baseIndex <= cell.currY >> 16 && cell.currX >> 16 <= this.canvas.getPlayfieldWidth()) {
						this.setCellDirection(cell, direction);
					}
				} else {
					cell.direction = direction;
					// Directions 4 to 7 (down and every leftward direction) mirror the ball
					// sprite.
					this.sprites[cell.lane].reversed = direction > 3;
				}
			}

			// The tracked chain's marker is decided once, as soon as its leader is visible inside
			// the playfield. The left marker shows when the leader is past the board's left edge,
			// the right marker when it is past the right edge.
			if (this.trackedId != -1 && cell.slot == this.trackedId) {
				Cell leader = cell.group;
				int leaderX = leader.currX >> 16;
				if (leader.prevX > 0 && leader.prevX < this.canvas.getPlayfieldWidth() << 16 && leader.prevY > 0 && leader.prevY < this.canvas.boardSprite.getScreenX() << 16 && leader.visible) {
					this.trackedId = -1;
					int markerY = Math.max(this.canvas.boardSprite.baseIndex + 3, (leader.currY >> 16) - (this.canvas.tutorialSprite.getSpanHeight(21) >> 1)) - this.canvas.tutorialSprite.offsetsY[9];
					int left = this.canvas.boardSprite.posX + this.canvas.boardSprite.phase;
					int right = left + this.canvas.boardSprite.pathIndex;
					if (left > leaderX + (leader.halfWidth >> 16)) {
						this.canvas.showMarker(2);
						this.canvas.setMarkerPosition(2, this.canvas.boardSprite.posX, markerY);
					} else if (right < leaderX - (leader.halfWidth >> 16)) {
						this.canvas.showMarker(3);
						int markerX = this.canvas.boardSprite.pathIndex - this.canvas.tutorialSprite.getSpanWidth(22) - this.canvas.tutorialSprite.offsetsX[9];
						this.canvas.setMarkerPosition(3, markerX, markerY);
					}
				}
			}
		}

		// reverseDir drops here so that setCellDirection calls outside this pass are not
		// half-turned; the next frame sets it again if reverse is still active.
		this.reverseDir = false;
		this.compact();
	}

	/**
	 * Queues a pair in the first free row; callers must keep fewer than 30 pairs pending.
	 */
	public final void addCellPair(Cell first, Cell second) {
		int index;
		for (index = 0; this.pendingPairs[index][0] != null; ++index) {
		}

		this.pendingPairs[index][0] = first;
		this.pendingPairs[index][1] = second;
		++this.pairCount;
	}

	/**
	 * Tests whether back, the ball ahead, touches front, the ball behind, and joins them. The
	 * distance walks forward from front's path, adding each path it leaves to back's offset; a
	 * second failed walk returns false. Example: front at 95.0 on a path of length 100.0 and back
	 * at 3.0 on the next path give 103.0 - 95.0 = 8.0, which touches when the half widths sum to
	 * at least 8.0. With attach set, Cell.attach joins them; otherwise only the link fields are
	 * set.
	 */
	private boolean tryLink(Cell front, Cell back, boolean attach) {
		int attempts = -1;
		int steps = 0;
		int targetOffset = back.offset;
		int targetPath = back.path;
		int offset = front.offset;
		int path = front.path;

		while (path != targetPath) {
			targetOffset += this.pathLength(path);
			int slot = front.slot;
			boolean isLeader = front == front.group;
			path = this.stepIndex(path, slot, isLeader, false);
			// When both balls are on end paths, they are compared as they stand.
			if (this.isEndPath(path) && this.isEndPath(targetPath)) {
				break;
			}

			// retry once from the other ball when the walk hits an end
			if (this.isEndPath(path) || steps > 2) {
				++attempts;
				targetOffset = front.offset;
				targetPath = front.path;
				offset = back.offset;
				path = back.path;
				steps = 0;
			}

			if (attempts == 1) {
				return false;
			}

			++steps;
		}

		if (targetOffset - offset <= front.halfWidth + back.halfWidth && targetOffset - offset >= -(front.halfWidth + back.halfWidth)) {
			if (attach) {
				boolean frontFirst;
				// When a pusher meets a ball of another chain, the ball receives the pusher.
				// Otherwise front receives back when they are logical neighbours, and back
				// receives front when they are not.
				if (back.ballType == 8 && front.owner != back || front.ballType == 8 && back.owner != front) {
					if (front.ballType == 8) {
						frontFirst = false;
					} else {
						frontFirst = true;
					}
				} else if (front.first == back) {
					frontFirst = true;
				} else {
					frontFirst = false;
				}

				Cell receiver;
				if (!frontFirst) {
					receiver = back;
				} else {
					receiver = front;
					front = back;
				}

				receiver.attach(front);
				return true;
			}

			front.link = back;
			front.first = back;
			back.next = front;
			back.prev = front;
			return true;
		}

		return false;
	}

	// Inserts a shot ball next to the target and speeds up the balls ahead to open a gap.
	public final int insertBall(Cell target, int side) {
		// Returns the whole time units the gap takes to open. The pushed balls move at the
		// target's speed plus 6.0. Example: diameter 12.0 and target speed 2.0 give a gap time of
		// 12 / 6 = 2.0, during which the pushed balls cover 16.0; the new ball's initial
		// coordinates are therefore 4.0 past its path offset, and 2 is returned. The new ball
		// starts locked and its whole segment fixed.
		this.insertSide = side;
		int spacing = target.halfWidth << 1;
		this.lastSpeed = target.speed;
		int pushSpeed = this.lastSpeed + 393216;
		int offset;
		int path;
		// Four placements: an isolated target; behind a target with nothing touching it behind;
		// ahead of a target with nothing touching it ahead; or beside a touching neighbour. Side 0
		// means behind and 1 ahead. Where the new ball takes over a spot, the ball there and the
		// balls touching ahead of it are pushed forward.
		if (target.next == null && target.link == null) {
			if (side != 0) {
				offset = target.offset + (target.halfWidth << 1);

				// An offset past the path's end carries over into the following path.
				for (path = target.path; offset > this.pathLength(path); path = this.stepIndex(path, target.slot, target.group == target, false)) {
					offset -= this.pathLength(path);
				}

				this.savedOffset = offset;
				this.savedPath = path;
				this.pendingCell = target;
			} else {
				offset = target.offset;
				this.savedOffset = offset;
				path = target.path;
				this.savedPath = path;
				this.pendingCell = target;
				target.setSpeed(pushSpeed);
			}
		} else if (side == 0 && target.next == null) {
			offset = target.offset;
			this.savedOffset = offset;
			path = target.path;
			this.savedPath = path;
			this.pendingCell = target;

			for (Cell current = target; current != null; current = current.link) {
				current.setSpeed(pushSpeed);
			}
		} else if (side == 1 && target.link == null) {
			offset = target.offset + (target.halfWidth << 1);

			for (path = target.path; offset > this.pathLength(path); path = this.stepIndex(path, target.slot, target.group == target, true)) {
				offset -= this.pathLength(path);
			}

			this.savedOffset = offset;
			this.savedPath = path;
			this.pendingCell = target;
		} else {
			Cell current;
			if (side != 0) {
				offset = target.link.offset;
				this.savedOffset = offset;
				path = target.link.path;
				this.savedPath = path;
				this.pendingCell = target.link;
				current = target.link;
				// If the ball ahead has nothing beyond it, the insertion is treated as going
				// behind that ball.
				if (target.link.link == null) {
					this.insertSide = 0;
				}
			} else {
				offset = target.offset;
				this.savedOffset = offset;
				path = target.path;
				this.savedPath = path;
				current = target;
				this.pendingCell = target;
			}

			for (; current != null; current = current.link) {
				current.setSpeed(pushSpeed);
			}
		}

		int gapTime = Math.max(divFixed(spacing, pushSpeed - this.lastSpeed), 65536);
		int shift = mulFixed(gapTime, pushSpeed) - spacing;
		int newOffset = offset + shift;
		if (shift > 0) {
			// Projects the offset forward across paths. With the done flag it follows nextLinks,
			// or altLinks when the next path's item is active.
			while (newOffset >= this.pathLength(path)) {
				newOffset -= this.pathLength(path);
				if (this.canvas.engine.cachedLevel.isDone()) {
					if (this.canvas.ballSprite.isItemActive(this.nextLinks[path])) {
						path = this.altLinks[path];
						continue;
					}
					path = this.nextLinks[path];
					continue;
				}

				int slot = target.slot;
				boolean isLeader = target == target.group;
				path = this.stepIndex(path, slot, isLeader, false);
			}
		} else {
			// A negative shift steps backward through nextIndex, adding each earlier path's
			// length.
			for (; newOffset < 0; newOffset = this.pathLength(path) + newOffset) {
				path = this.nextIndex(path, target.slot);
			}
		}

		this.locateOnPath(newOffset, path);
		Cell anchor = this.pendingCell;
		Cell ball = this.obtainBall();
		ball.slot = anchor.slot;
		int sprite;
		for (sprite = 0; this.sprites[sprite].assets != null; ++sprite) {
		}

		int size = ball.zone > 0 ? ball.zone - 1 : 2;
		this.canvas.marbles.setSpriteFrame(sprite, this.canvas.picker.selected, Math.max(size, 0), 0);
		ball.nextBits(this.lastSpeed);
		ball.lane = sprite;
		ball.owner = anchor.owner;
		ball.init(this.savedOffset, this.lastSpeed, this.curX, this.curY, this.savedPath, this.canvas.picker.selected);
		// With nothing touching the anchor from behind, the ball goes behind it, joins the
		// anchor's group and may touch the logical ball behind.
		if (this.insertSide == 0 && anchor.next == null) {
			Cell behind = anchor.prev;
			ball.prev = behind;
			if (behind != null) {
				behind.first = ball;
			}

			anchor.next = ball;
			anchor.prev = ball;
			ball.link = anchor;
			ball.first = anchor;
			ball.next = null;
			ball.group = anchor.group;
			if (behind != null) {
				this.tryLink(behind, ball, false);
			}
		} else if (this.insertSide == 1 && anchor.link == null) {
			ball.link = null;
			ball.next = anchor;
			ball.prev = anchor;
			anchor.link = ball;
			Cell ahead = anchor.first;
			anchor.first = ball;
			ball.first = ahead;
			if (ahead == null) {
				for (Cell current = ball; current != null; current = current.prev) {
					current.group = ball;
				}
			} else {
				ahead.prev = ball;
				ball.group = ahead.group;
			}

			if (ahead != null) {
				this.tryLink(ball, ahead, false);
			}
		} else {
			anchor.next.link = ball;
			anchor.prev.first = ball;
			ball.next = anchor.next;
			ball.prev = anchor.prev;
			ball.link = anchor;
			ball.first = anchor;
			anchor.next = ball;
			anchor.prev = ball;
			ball.group = anchor.group;
		}

		this.insertedCell = ball;
		this.insertedCell.locked = true;

		for (Cell current = this.findHead(this.insertedCell); current != null; current = current.next) {
			current.fixed = true;
		}

		return gapTime >> 16;
	}

	/**
	 * Picks the chain whose leader is nearest an end path, measured as the summed lengths of the
	 * paths still ahead, and returns its slot. Ties go to the higher slot, since leaders are
	 * sorted by slot and <= keeps the later one. Example: distances 300.0, 200.0 and 200.0 for
	 * slots 0, 1 and 2 give slot 2. Returns -1 with no chains and 0 if anything throws;
	 * nearestEndPath gets the end path the winner reaches.
	 */
	public final int findBestMatch(boolean update) {
		int best = 0;
		Cell[] leaders = this.snapshotCells();
		try {
			if (this.snapshotCount == 0) {
				return -1;
			}

			int bestDistance = -1;

			// Exchange sort by slot, over at most maxChains leaders.
			for (int i = 0; i < this.snapshotCount; ++i) {
				for (int j = i + 1; j < this.snapshotCount; ++j) {
					if (leaders[i].slot > leaders[j].slot) {
						Cell swap = leaders[i];
						leaders[i] = leaders[j];
						leaders[j] = swap;
					}
				}
			}

			for (int i = 0; i < this.snapshotCount; ++i) {
				int path = leaders[i].path;
				int distance = 0;

				while (!this.isEndPath(path)) {
					path = this.stepIndex(path, leaders[i].slot, true, update);
					distance += this.pathLength(path);
					// Without the done flag and with update set, each path on the way is reported
					// to the arrows, together with whether another chain blocks it.
					if (!this.canvas.engine.cachedLevel.isDone() && update) {
						LevelScene arrows = this.canvas.arrowSprite;
						byte lane = this.lanes[path];
						boolean open;
						if (this.blockedByOtherChain(leaders[i], path, false) == 1) {
							open = false;
						} else {
							open = true;
						}
						arrows.tryAdvanceRight(path, lane, false, open, false);
					}
				}

				if (bestDistance == -1) {
					bestDistance = distance;
				}

				if (distance <= bestDistance) {
					this.nearestEndPath = path;
					bestDistance = distance;
					best = i;
				}
			}

			// When the winner's index and the chain count have the same parity, the winner's route
			// is walked once more, recording when update is set. Example: with 3 chains and best
			// index 1 the parities differ, so there is no extra walk.
			if ((best & 1) == (this.snapshotCount & 1)) {
				int path = leaders[best].path;
				if (!this.canvas.engine.cachedLevel.isDone()) {
					this.walkToEnd(path, update, leaders[best].slot);
				} else {
					while (!this.canvas.marbles.isEndPath(path)) {
						path = this.canvas.marbles.stepIndex(path, leaders[best].slot, true, update);
					}
				}
			}
		} catch (Exception e) {
			return 0;
		}

		return leaders[best].slot;
	}

	/**
	 * Main per-tick step. In states 2 and 7 it updates branch holds, moves every cell, records
	 * group-kind fallbacks and finishes a pending insertion. Outside state 7 it then resolves
	 * queued pairs into matches, scores them and removes at most one queued run. Finally it
	 * applies a requested state change and compacts the actors.
	 */
	public final void advanceChains(int elapsed) {
		boolean inserted = false;
		int matched = -1;
		int state = this.canvas.gameState;
		ActionPicker picker = this.canvas.picker;
		if (state == 2 || state == 7) {
			boolean arrowReset = false;
			this.updateLockedSlots(1);
			this.updateLockedSlots(2);
			this.fallbackIds[0] = -1;
			Cell placed = null;
			this.fallbackIds[1] = -1;

			for (int i = 0; i < this.actorCount; ++i) {
				// Branch gates apply only without the done flag. A leader asks to pass the gate on
				// its path (the next path when moving backward), and a pusher asks on the path
				// behind it. A -1 answer halts the chain and parks its slot on that lane; a 1
				// answer to the parked chain releases it.
				if (!this.canvas.engine.cachedLevel.isDone()) {
					int result = 0;
					Cell cell = (Cell) this.actors[i];
					int path = cell.path;
					if (cell.group == cell) {
						if (cell.speed < 0) {
							path = this.stepIndex(cell.path, cell.slot, true, false);
						}

						LevelScene arrows = this.canvas.arrowSprite;
						byte lane = this.lanes[path];
						boolean backwards = cell.speed < 0;
						boolean open = this.blockedByOtherChain(cell, this.canvas.marbles.stepIndex(path, cell.slot, true, false), false) != 1;
						result = arrows.tryAdvanceRight(path, lane, backwards, open, arrowReset);
						if (result == 1) {
							arrowReset = true;
						}
					} else if (cell.ballType == 8) {
						if (cell.speed >= 0) {
							path = this.nextIndex(cell.path, cell.slot);
						}

						if (path >= 0 && path < this.pathCount) {
							LevelScene arrows = this.canvas.arrowSprite;
							byte lane = this.lanes[path];
							boolean backwards = cell.speed <= 0;
							result = arrows.tryAdvanceLeft(path, lane, backwards);
						}
					}

					if (result != -1) {
						if (result == 1 && cell.slot == this.canvas.arrowSprite.getBranchPos(this.lanes[path])) {
							this.setChainSpeed(cell.slot, this.resumeSpeed(cell.path));
							this.canvas.arrowSprite.setBranchPos(this.lanes[path], -1);
						}
					} else {
						this.setChainSpeed(cell.slot, 0);
						this.canvas.arrowSprite.setBranchPos(this.lanes[path], cell.slot);
					}
				}

				this.actors[i].advance(elapsed);
				Cell moved = (Cell) this.actors[i];
				// Enables option 2 as soon as any cell's next path is an end path.
				if (this.isEndPath(this.stepIndex(moved.path, moved.slot, true, false))) {
					this.canvas.setOptionEnabled(2, true);
				}

				if (this.lockedSlots[0] == -1 && this.groupKinds[((Cell) this.actors[i]).path] == 1) {
					this.fallbackIds[0] = ((Cell) this.actors[i]).slot;
				}

				if (this.lockedSlots[1] == -1 && this.groupKinds[((Cell) this.actors[i]).path] == 2) {
					this.fallbackIds[1] = ((Cell) this.actors[i]).slot;
				}

				// Meeting pendingCell while the picker's pathStep is -1 marks the shot as landed.
				if (picker.pathStep == -1) {
					if (!this.actors[i].equals(this.pendingCell)) {
						if (this.pendingCell == null && this.insertedCell != null && this.insertedCell.fixed) {
							this.insertedCell.locked = false;
						}
					} else {
						placed = (Cell) this.actors[i];
					}
				}
			}

			// Completes an insertion. The anchor's segment resumes at the pre-insertion speed,
			// except when it is the leader segment and ends at the pusher: then it takes -2.0 if
			// reverse is on and the target was stopped, and otherwise the speed of the ball behind
			// the new one. The new ball is then unlocked and queued for a match check on its own.
			if (placed != null) {
				Cell current = this.findHead(placed);
				int speed = this.lastSpeed;
				if (current == current.group && this.findTail(current).ballType == 8) {
					if (this.reverseActive && this.lastSpeed == 0) {
						speed = -131072;
					} else {
						speed = this.insertedCell.prev.speed;
					}
				}

				int adjusted = this.slowedSpeed(speed);

				for (; current != null; current = current.next) {
					current.setSpeed(adjusted);
				}

				inserted = true;

				for (Cell fixedCell = this.findHead(this.insertedCell); fixedCell != null; fixedCell = fixedCell.next) {
					fixedCell.fixed = false;
				}

				this.insertedCell.locked = false;
				this.addCellPair(this.insertedCell, null);
				this.pendingCell = null;
			}
		}

		if (state != 7) {
			Cell[] pair = null;

			while (this.pairCount > 0) {
				int index;
				for (index = 0; this.pendingPairs[index][0] == null; ++index) {
				}

				pair = new Cell[2];

				for (int j = 0; j < 2; ++j) {
					pair[j] = this.pendingPairs[index][j];
					this.pendingPairs[index][j] = null;
				}

				--this.pairCount;
				Cell hit = pair[0];
				Cell other = pair[1];
				int kind = hit.ballType;
				int otherKind;
				if (other != null) {
					otherKind = other.ballType;
				} else {
					otherKind = -1;
				}

				// Pairs of different types are dropped, unless one of them is wild and neither is
				// a pusher.
				if (other != null && kind != otherKind && (kind == 8 || otherKind == 8 || kind != 6 && otherKind != 6)) {
					this.groupStart = null;
					this.groupEnd = null;
					matched = -1;
					continue;
				}

				// Counts for the run around hit: balls of hit's colour, wild balls, and a second
				// colour reached through wilds; together they must reach three. Example: a red hit
				// with one red touching ahead, one touching behind and no wilds ends with
				// kindCount 3 and matched 3.
				int secondCount = 0;
				int wildCount = 0;
				int kindCount = 0;
				// wild balls (kind 6) extend a run; groupStart and groupEnd mark its two ends
				scan: {
					Cell back;
					found: {
						if (kind < 6) {
							kindCount = 1;
							if (hit.next != null && hit.next.ballType != 8 && hit.next.ballType != 6 && hit.next.ballType != kind || hit.link == null || hit.link.ballType != 6) {
								if (hit.link != null && hit.link.ballType != 6 && hit.link.ballType != kind || hit.next == null || hit.next.ballType != 6) {
									Cell front;
									if (hit.link != null) {
										if (hit.link.ballType == 6) {
											Cell end;
											for (end = hit; end.next != null && end.next.ballType == kind; end = end.next) {
												++kindCount;
											}

											back = hit;
											this.groupStart = end;

											while (back.link != null && back.link.ballType == 6) {
												back = back.link;
												++wildCount;
											}

											if (back.link != null) {
												otherKind = back.link.ballType;
												for (; back.link != null && back.link.ballType == otherKind; back = back.link) {
													++secondCount;
												}
											}
											break found;
										}

										front = hit;
									} else {
										front = hit;
									}

									while (front.next != null) {
										int nextKind = front.next.ballType;
										if (nextKind == kind) {
											front = front.next;
											++kindCount;
											continue;
										}

										if (nextKind != 6) {
											break;
										}

										++wildCount;
										front = front.next;
									}

									this.groupStart = front;
									back = hit;

									while (true) {
										if (back.link == null) {
											break;
										}

										int linkKind = back.link.ballType;
										if (linkKind != kind) {
											if (linkKind == 6) {
												back = back.link;
												++wildCount;
												continue;
											}
											break;
										}

										back = back.link;
										++kindCount;
									}
									break found;
								}

								Cell end;
								for (end = hit; end.link != null; end = end.link) {
									int linkKind = end.link.ballType;
									if (linkKind != 6 && linkKind != kind) {
										break;
									}

									if (linkKind != 6) {
										++kindCount;
									} else {
										++wildCount;
									}
								}

								this.groupEnd = end;
								Cell front = hit;

								while (front.next != null && front.next.ballType == 6) {
									front = front.next;
									++wildCount;
								}

								if (front.next != null) {
									otherKind = front.next.ballType;
								}

								if (otherKind != 8) {
									while (front.next != null) {
										int nextKind = front.next.ballType;
										if (nextKind != otherKind) {
											if (nextKind == 6) {
												++wildCount;
												front = front.next;
												continue;
											}
											break;
										}

										++secondCount;
										front = front.next;
									}
								}

								this.groupStart = front;
								break scan;
							}

							Cell front;
							for (front = hit; front.next != null; front = front.next) {
								int nextKind = front.next.ballType;
								if (nextKind != 6 && nextKind != kind) {
									break;
								}

								if (nextKind != 6) {
									++kindCount;
								} else {
									++wildCount;
								}
							}

							back = hit;
							this.groupStart = front;

							for (; back.link != null && back.link.ballType == 6; back = back.link) {
								++wildCount;
							}

							if (back.link != null) {
								otherKind = back.link.ballType;
							}

							while (back.link != null) {
								int linkKind = back.link.ballType;
								if (linkKind != otherKind) {
									if (linkKind == 6) {
										back = back.link;
										++wildCount;
										continue;
									}
									break;
								}

								++secondCount;
								back = back.link;
							}
						} else {
							// A hit that is neither a colour nor wild is not scanned.
							if (kind != 6) {
								break scan;
							}

							// A wild hit takes as its kind the colour of the first non-wild run
							// behind it.
							wildCount = 1;
							Cell front = hit;

							while (front.next != null && front.next.ballType == 6) {
								front = front.next;
								++wildCount;
							}

							if (front.next != null) {
								int nextKind = front.next.ballType;
								if (nextKind != 8) {
									while (true) {
										if (front.next == null) {
											kind = nextKind;
											break;
										}

										int afterKind = front.next.ballType;
										if (afterKind != nextKind) {
											if (afterKind == 6) {
												++wildCount;
												front = front.next;
												continue;
											}

											kind = nextKind;
											break;
										}

										front = front.next;
										++kindCount;
									}
								}
							}

							back = hit;
							this.groupStart = front;

							while (back.link != null && back.link.ballType == 6) {
								back = back.link;
								++wildCount;
							}

							if (back.link != null) {
								otherKind = back.link.ballType;

								while (back.link != null) {
									int linkKind = back.link.ballType;
									if (linkKind != otherKind) {
										if (linkKind == 6) {
											back = back.link;
											++wildCount;
											continue;
										}
										break;
									}

									++secondCount;
									back = back.link;
								}
							}
						}
					}

					this.groupEnd = back;
				}

				// A run of three or more lowers the picker's colour counts, may drop a power-up,
				// and is queued for removal.
				matched = kindCount + wildCount + secondCount;
				if (matched >= 3) {
					if (kindCount > 0) {
						this.canvas.picker.adjustCount(kind, -kindCount);
					}

					if (secondCount > 0) {
						this.canvas.picker.adjustCount(otherKind, -secondCount);
					}

					if (this.canvas.matchesValue(0, 2)) {
						this.canvas.board.dropPowerUp(hit.prevX, hit.prevY, hit.ballType);
					}

					// Queued runs are stored front to back: groupEnd is the front ball and
					// groupStart the rear ball.
					Cell rangeStart = this.groupEnd;
					Cell rangeEnd = this.groupStart;
					boolean overlapped = false;

					// widen a queued removal range that overlaps this one instead of adding a new range
					ranges: for (int j = 0; j < this.removalRanges.length; ++j) {
						if (this.removalRanges[j][0] != null) {
							Cell pairStart = this.removalRanges[j][0];
							Cell pairEnd = this.removalRanges[j][1];
							Cell scanned = pairStart;

							// When the new run shares a ball with a queued run, the queued front
							// end is replaced unless it lies further forward, and the rear end
							// likewise unless it lies further back.
							for (Cell current = rangeStart; current != rangeEnd.next; current = current.next) {
								while (scanned != pairEnd.next) {
									if (current != scanned) {
										scanned = scanned.next;
										continue;
									}

									Cell matchBack = scanned;
									for (Cell walk = current; walk != rangeStart && matchBack != pairStart; walk = walk.link, matchBack = matchBack.link) {
									}

									if (matchBack == pairStart) {
										this.removalRanges[j][0] = rangeStart;
									}

									for (; current != rangeEnd && scanned != pairEnd; current = current.next, scanned = scanned.next) {
									}

									if (scanned == pairEnd) {
										this.removalRanges[j][1] = rangeEnd;
									}

									overlapped = true;
									continue ranges;
								}
							}

							overlapped = false;
						}
					}

					if (!overlapped) {
						int free;
						for (free = 0; this.removalRanges[free][0] != null; ++free) {
						}

						this.removalRanges[free][0] = rangeStart;
						this.removalRanges[free][1] = rangeEnd;
						++this.mergeCount;
					}

					this.findHead(this.groupEnd).relayout();
					this.groupStart.relayout();
					this.applyCellDirection(this.groupStart.owner);
					this.groupStart = null;
					this.groupEnd = null;
					continue;
				}

				matched = -1;
				this.findHead(this.groupEnd).relayout();
				this.groupStart.relayout();
				this.applyCellDirection(this.groupStart.owner);
				this.groupStart = null;
				this.groupEnd = null;
			}

			// Scoring gives 100 per ball, plus a chain bonus of 100 for each step counter 1 is
			// above 2. Example: 4 balls with counter 1 at 4 score 400 plus a 200 bonus. A shot
			// match uses counter 3 as the streak and moves the focus to this chain; each further
			// match on the focused chain raises the multiplier by one.
			if (matched != -1) {
				Cell hit = pair[0];
				this.canvas.addStat(0, matched);
				int chain = this.canvas.getCounter(1) - 2;
				int score = matched * 100;
				int bonus = 0;
				if (chain > 0) {
					bonus = 0 + chain * 100;
				}

				int textY = hit.currY - (hit.halfHeight << 1);
				if (inserted) {
					this.canvas.clearCounter(2);
					int streak = this.canvas.getCounter(3);
					this.canvas.addScore(score, 1, bonus, streak, hit.currX, textY, true, 1);
					this.canvas.incrementCounter(1);
					this.canvas.raiseStat(5, this.canvas.getCounter(1));
					this.canvas.clearCounter(3);
					this.focusId = hit.slot;
					if (!this.canvas.hasAward(5, 1)) {
						if (streak > 0) {
							this.canvas.incrementCounter(4);
							if (this.canvas.getCounter(4) == 3) {
								this.canvas.setOptionEnabled(3, true);
							}
						} else {
							this.canvas.clearCounter(4);
						}
					}
				} else {
					int multiplier;
					if (this.focusId == hit.slot) {
						this.canvas.incrementCounter(2);
						multiplier = this.canvas.getCounter(2) + 1;
						this.canvas.raiseStat(6, multiplier);
					} else {
						multiplier = 1;
					}

					this.canvas.addScore(score, multiplier, bonus, 0, hit.currX, textY, true, 1);
				}

				this.canvas.board.dropMatchCoin(matched, hit.currX, hit.currY);
			} else if (inserted && pair[0] == this.insertedCell) {
				Cell hit = pair[0];
				this.canvas.resetMenus();
				this.focusId = -1;
				if (!hit.isSameKind(hit.link) && !hit.isSameKind(hit.next)) {
					this.canvas.addStat(3, 1);
				}

				int speed;
				if (hit.owner.speed >> 16 <= 0) {
					speed = this.getSpeed(hit.owner.path);
				} else {
					speed = hit.owner.speed;
				}

				if (hit.link == null && hit.first != null) {
					this.pushDelta(hit.first, speed);
				}

				if (hit.next == null) {
					this.pushDelta(hit, speed);
				}
			}

			// Removes one queued run per call: the segment in front gets a gap speed from
			// pushDelta, the segment behind resumes, and the run's balls are released from rear to
			// front.
			if (this.mergeCount > 0) {
				int index;
				for (index = 0; this.removalRanges[index][0] == null; ++index) {
				}

				Cell[] range = new Cell[2];

				for (int j = 0; j < 2; ++j) {
					range[j] = this.removalRanges[index][j];
					this.removalRanges[index][j] = null;
				}

				--this.mergeCount;
				Cell first = range[0];
				Cell last = range[1];
				// Speed handed to both sides: usually the pusher's speed; the rear ball's own
				// speed when it is not positive and no pusher touches the run from behind; and 0
				// for a non-leading run while the pusher moves backward.
				int speed;
				if (first.owner.speed >> 16 >= 0) {
					if (last.speed <= 0) {
						speed = last.speed;

						for (Cell current = last; current != null; current = current.next) {
							if (current.owner == current) {
								speed = first.owner.speed;
							}
						}
					} else {
						speed = first.owner.speed;
					}
				} else if (first.group == first) {
					speed = first.owner.speed;
				} else {
					speed = 0;
				}

				// With nothing touching the run's front, the logical ball ahead is rejoined to the
				// ball behind the run; if there is none, the ball behind becomes leader.
				Cell ahead = first.link;
				if (ahead == null) {
					if (first.first != null) {
						first.first.prev = last.prev;
						this.pushDelta(first.first, speed);
					} else {
						setGroupOf(last.prev, last.prev);
					}
				} else {
					ahead.next = null;
					ahead.prev = last.prev;
					this.pushDelta(ahead, speed);
				}

				Cell behind = last.next;
				if (behind != null) {
					behind.link = null;
					behind.first = first.first;
					Cell tail = this.findTail(behind);
					// The segment behind stops when it does not reach its own pusher and its rear
					// ball is moving forward.
					if (behind.owner != tail && tail.speed > 0) {
						speed = 0;
					}

					int adjusted = this.slowedSpeed(speed);

					for (; behind != null; behind = behind.next) {
						behind.setSpeed(adjusted);
					}
				} else {
					last.prev.first = first.first;
				}

				Cell pusher = last.owner;
				boolean hadMoving = false;

				// Releases from the rear ball forward through link. A locked ball in the run means
				// the in-flight insertion was swallowed, so the picker's path is finished and the
				// insertion state is cleared.
				while (true) {
					Cell current = last;
					if (current == first) {
						break;
					}

					if (current.locked) {
						hadMoving = true;
					}

					last = current.link;
					current.clearLinks();
					this.sprites[current.lane].resetAnimation();
					this.sprites[current.lane].assets = null;
					if (current.equals(this.pendingCell)) {
						this.pendingCell = null;
					}

					this.release(current);
				}

				if (first.locked) {
					hadMoving = true;
				}

				if (hadMoving) {
					this.canvas.picker.finishPath(false);

					for (Cell current = this.findHead(this.insertedCell); current != null; current = current.prev) {
						current.fixed = false;
					}

					this.insertedCell = null;
					this.pendingCell = null;
				}

				this.canvas.triggerIdleEffect();
				first.clearLinks();
				this.sprites[first.lane].resetAnimation();
				this.sprites[first.lane].assets = null;
				if (first.equals(this.pendingCell)) {
					this.pendingCell = null;
				}

				this.release(first);
				// A pusher left with no balls is released. Otherwise, if it touches no ball and
				// reverse is off, the remaining balls are pulled back toward it.
				if (pusher.first != null) {
					if (pusher.link == null && !this.reverseActive) {
						this.propagate(pusher.first, pusher.speed);
					}
				} else {
					this.releasePusher(pusher);
				}
			}
		}

		// A requested state change goes to state 7 while chains remain (entering it only once) and
		// to state 8 when none remain.
		if (this.pendingStateChange) {
			if (this.pusherCount != 0) {
				if (this.canvas.gameState != 7) {
					this.stateTimer = 0;
					this.canvas.setState(7);
				}
			} else {
				this.canvas.setState(8);
			}

			this.pendingStateChange = false;
		}

		this.compact();
	}

	/**
	 * Total length of a path in 16.16; a negative index gives 0.
	 */
	public final int pathLength(int path) {
		if (path >= 0) {
			return this.pathLengths[path][this.pathLengths[path].length - 1];
		}
		return 0;
	}

	/**
	 * Steps one path backward. With the done flag and a real slot, it looks up which path the
	 * chain's recorded route sends into path, falling back to prevLinks. Otherwise lane 0 uses
	 * prevLinks, and a branch in state 2 on its own path returns the branch's current side.
	 */
	public final int nextIndex(int path, int slot) {
		byte lane = this.lanes[path];
		if (this.canvas.engine.cachedLevel.isDone() && slot != -1) {
			for (int i = 0; i < this.chainRoutes[slot].length; ++i) {
				if (this.chainRoutes[slot][i] == path) {
					return i;
				}
			}
			return this.prevLinks[path];
		}

		if (lane == 0) {
			return this.prevLinks[path];
		}

		LevelScene branch = this.canvas.arrowSprite.branches[lane - 1];
		if (branch.state == 2 && path == branch.pathIndex) {
			return branch.getCurrentSide();
		}
		return this.prevLinks[path];
	}

	/**
	 * Steps one path forward, and an end path returns itself. With the done flag, advancing picks
	 * nextLinks, or altLinks when the next path's item is active, and records the choice when
	 * asked; not advancing replays the recorded route, which is -1 if nothing was recorded.
	 * Otherwise lane 0 uses nextLinks, and a branch in state 1 on its own path returns its current
	 * side.
	 */
	public final int stepIndex(int path, int slot, boolean advance, boolean record) {
		if (!this.isEndPath(path)) {
			byte lane = this.lanes[path];
			if (this.canvas.engine.cachedLevel.isDone()) {
				if (advance) {
					if (this.canvas.ballSprite.isItemActive(this.nextLinks[path])) {
						if (record) {
							this.chainRoutes[slot][path] = this.altLinks[path];
						}
						return this.altLinks[path];
					}

					if (record) {
						this.chainRoutes[slot][path] = this.nextLinks[path];
					}
					return this.nextLinks[path];
				}
				return this.chainRoutes[slot][path];
			}

			if (lane == 0) {
				return this.nextLinks[path];
			}

			LevelScene branch = this.canvas.arrowSprite.branches[lane - 1];
			if (branch.state == 1 && path == branch.pathIndex) {
				return branch.getCurrentSide();
			}
			return this.nextLinks[path];
		}
		return path;
	}

	/**
	 * Follows link to the front ball of the touching segment; it returns null only when there are
	 * no actors.
	 */
	public final Cell findHead(Cell cell) {
		if (0 < this.actorCount) {
			while (cell.link != null) {
				cell = cell.link;
			}

			if (cell.link == null) {
				return cell;
			}
		}
		return null;
	}

	/**
	 * Follows next to the rear ball of the touching segment; it returns null only when there are
	 * no actors.
	 */
	private Cell findTail(Cell cell) {
		if (0 < this.actorCount) {
			while (cell.next != null) {
				cell = cell.next;
			}

			if (cell.next == null) {
				return cell;
			}
		}
		return null;
	}

	// Packs a run of set bits of the given width starting at the given bit.
	private static int flagMask(int width, int shift) {
		// Example: flagMask(4, 5) sets bits 5 to 8, giving 480.
		int mask = 0;
		for (int i = 0; i < width; ++i) {
			mask |= 1 << shift + i;
		}
		return mask;
	}

	/**
	 * True when every set bit of bits is also set in mask: 5 within 7 is true, while 9 within 7 is
	 * false.
	 */
	public static boolean isSubsetOf(int bits, int mask) {
		if ((bits & mask) == bits) {
			return true;
		}
		return false;
	}

	/**
	 * Square root in 16.16 by eight Newton steps from (value + 1.0) / 2. Example: 4.0 starts at
	 * 2.5, then goes to 2.05, then to about 2.0006, and settles on 2.0.
	 */
	public static int sqrtFixed(int value) {
		int iterations = 8;
		int root = value + 65536 >> 1;
		do {
			root = (int) (root + (((long) value << 32) / root >> 16) >> 1);
		} while (--iterations != 0);
		return root;
	}

	/**
	 * Divides in 16.16 through a 64-bit intermediate: divFixed(3.0, 2.0) is 1.5. Plain integers
	 * work too, as divFixed(41, 100) gives 0.41. A zero divisor throws ArithmeticException.
	 */
	public static int divFixed(int value, int divisor) {
		return (int) (((long) value << 32) / divisor >> 16);
	}

	/**
	 * The 64-bit product keeps the full result before the shift: mulFixed(3.0, 0.5) is 1.5.
	 */
	public static int mulFixed(int value, int factor) {
		return (int) ((long) value * factor >> 16);
	}

	/**
	 * Same as divFixed but returns the 64-bit result unnarrowed, so steep slopes in
	 * directionBetween keep their size.
	 */
	public static long divFixedLong(long value, long divisor) {
		return (value << 32) / divisor >> 16;
	}

	/**
	 * Fills the array from the stream; a failed read leaves that entry unchanged and the loop goes
	 * on.
	 */
	private static void readInts(DataInputStream stream, int[] values) {
		for (int i = 0; i < values.length; ++i) {
			try {
				values[i] = stream.readInt();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Points a ball sprite slot at the asset for a colour and size and sets its sphere animation
	 * to the given frame; a non-null assets then marks the slot as taken.
	 */
	private void setSpriteFrame(int spriteIndex, int color, int size, int frame) {
		this.sprites[spriteIndex].assets = this.colorSprites[color][size];
		this.sprites[spriteIndex].selectSequence("sphere");
		this.sprites[spriteIndex].setFrame(frame);
	}

	/**
	 * Reads the language from the language app property, trimmed, or uses the empty string when it
	 * is absent; every server request sends it.
	 */
	public static void init(MIDlet owner) {
		midlet = owner;
		language = midlet.getAppProperty("UNITYLANGUAGE");
		if (language != null) {
			language = language.trim();
		} else {
			language = "";
		}
	}

	/**
	 * Sets the MIDlet and language directly, without reading the app property.
	 */
	public static void initLanguage(MIDlet owner, String languageCode) {
		midlet = owner;
		language = languageCode;
	}

	// IO
	public static HttpConnection openServerConnection() throws IOException {
		// Opens the HTTP connection named by the entry-point app property; init or initLanguage
		// must have set midlet first.
		return (HttpConnection) Connector.open(midlet.getAppProperty("UNITYENTRYPOINT").trim());
	}

	/**
	 * Closes the output, then the input, then the connection, skipping nulls and ignoring close
	 * failures.
	 */
	public static void closeStreams(DataInputStream input, DataOutputStream output, HttpConnection connection) {
		if (output != null) {
			try {
				output.close();
			} catch (IOException e) {
			}
		}

		if (input != null) {
			try {
				input.close();
			} catch (IOException e) {
			}
		}

		if (connection != null) {
			try {
				((Connection) connection).close();
			} catch (IOException e) {
			}
		}
	}

	// Opens the POST body and writes the common request header.
	public static DataOutputStream openPostStream(HttpConnection connection, int version) throws IOException {
		// The request method and headers are set before the body stream is opened.
		connection.setRequestMethod("POST");
		String contentType = midlet.getAppProperty("UNITYCONTENTTYPE");
		if (contentType != null) {
			contentType = contentType.trim();
			if ("NONE".equals(contentType)) {
				contentType = null;
			}
		} else {
			contentType = "*/*";
		}

		if (contentType != null) {
			connection.setRequestProperty("content-type", contentType);
		}

		connection.setRequestProperty("accept", "*/*");
		DataOutputStream stream = new DataOutputStream(((OutputConnection) connection).openOutputStream());
		String userTag = midlet.getAppProperty("UNITYUSERTAG") != null ? midlet.getAppProperty("UNITYUSERTAG").trim() : "UNITYUSERID";
		// Body header, in order: int 90001; the user id from the property that the user-tag
		// property names, with a fixed default name; the int device id; the int game id (-1 if
		// absent or not a number); the language; int 0; and the request version.
		stream.writeInt(90001);
		stream.writeUTF(midlet.getAppProperty(userTag).trim());
		int gameId = -1;
		stream.writeInt(Integer.parseInt(midlet.getAppProperty("UNITYDEVICEID").trim()));

		try {
			String gameIdProperty = midlet.getAppProperty("UNITYGAMEID");
			if (gameIdProperty != null) {
				gameId = Integer.parseInt(gameIdProperty.trim());
			}
		} catch (Exception e) {
			gameId = -1;
		}

		stream.writeInt(gameId);
		stream.writeUTF(language);
		stream.writeInt(0);
		stream.writeInt(version);
		return stream;
	}

	/**
	 * Returns the body positioned after a response header of a long, an int, a string and an int,
	 * or null when the status is not 200 or cannot be read. Callers then fail on the null input
	 * and fall back to their default result.
	 */
	public static DataInputStream readServerResponse(HttpConnection connection) throws IOException {
		int responseCode;
		try {
			responseCode = connection.getResponseCode();
		} catch (IOException e) {
			responseCode = 0;
		}

		if (responseCode == 200) {
			DataInputStream stream = ((InputConnection) connection).openDataInputStream();
			stream.readLong();
			stream.readInt();
			stream.readUTF();
			stream.readInt();
			return stream;
		}

		return null;
	}

	/**
	 * Sends RATEGAME with the rating and an optional comment and returns the server's int, or 0 on
	 * any failure; the finally block closes everything even on the early return.
	 */
	public static int rateGame(int rating, String comment) {
		HttpConnection connection = null;
		DataOutputStream output = null;
		DataInputStream input = null;

		int result;
		try {
			connection = openServerConnection();
			output = openPostStream(connection, 1);
			output.writeUTF("RATEGAME");
			output.writeInt(rating);
			if (comment != null) {
				output.writeUTF(comment);
			}

			input = readServerResponse(connection);
			result = input.readInt();
			return result;
		} catch (Exception e) {
			result = 0;
		} finally {
			closeStreams(input, output, connection);
		}

		return result;
	}

	/**
	 * Sends LookupUserProp with the key, returns the server's int (0 on failure) and appends the
	 * reply string to reply.
	 */
	public static int lookupUserProp(String key, StringBuffer reply) {
		HttpConnection connection = null;
		DataOutputStream output = null;
		DataInputStream input = null;
		int result = 0;

		try {
			connection = openServerConnection();
			output = openPostStream(connection, 1);
			output.writeUTF("LookupUserProp");
			output.writeUTF(key);
			input = readServerResponse(connection);
			result = input.readInt();
			reply.append(input.readUTF());
		} catch (Exception e) {
		} finally {
			closeStreams(input, output, connection);
		}

		return result;
	}

	/**
	 * Sends REGISTERUSER with the name and optional extra, returns the server's int (0 on failure)
	 * and appends the reply string to reply.
	 */
	public static int registerUser(String userName, String extra, StringBuffer reply) {
		HttpConnection connection = null;
		DataOutputStream output = null;
		DataInputStream input = null;
		int result = 0;

		try {
			connection = openServerConnection();
			output = openPostStream(connection, 1);
			output.writeUTF("REGISTERUSER");
			output.writeUTF(userName);
			if (extra != null) {
				output.writeUTF(extra);
			}

			input = readServerResponse(connection);
			result = input.readInt();
			reply.append(input.readUTF());
		} catch (Exception e) {
		} finally {
			closeStreams(input, output, connection);
		}

		return result;
	}

	/**
	 * Null name and extra are sent as empty strings; a failure leaves the result at -1.
	 */
	public static int addHighScore(int score, String userName, String extra, StringBuffer reply) {
		HttpConnection connection = null;
		DataOutputStream output = null;
		DataInputStream input = null;
		int result = -1;

		try {
			connection = openServerConnection();
			output = openPostStream(connection, 1);
			output.writeUTF("addHighScore");
			output.writeInt(score);
			if (userName == null) {
				userName = "";
			}

			output.writeUTF(userName);
			if (extra == null) {
				extra = "";
			}

			output.writeUTF(extra);
			input = readServerResponse(connection);
			result = input.readInt();
			reply.append(input.readUTF());
		} catch (Exception e) {
		} finally {
			closeStreams(input, output, connection);
		}

		return result;
	}

	/**
	 * Sends getHighScore and returns the rest of the reply as an in-memory stream, so the network
	 * side can be closed before the caller parses it. A negative status or any exception gives
	 * null; an Error closes the output and connection and is rethrown.
	 */
	public static DataInputStream getHighScore(int first, int count, String userName) {
		HttpConnection connection = null;
		DataOutputStream output = null;
		DataInputStream input = null;

		try {
			connection = openServerConnection();
			output = openPostStream(connection, 1);
			output.writeUTF("getHighScore");
			output.writeInt(first);
			output.writeInt(count);
			if (userName == null) {
				userName = "";
			}

			output.writeUTF(userName);
			input = readServerResponse(connection);
			if (input.readInt() < 0) {
				input.close();
				input = null;
			} else {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				for (int c = input.read(); c != -1; c = input.read()) {
					body.write(c);
				}
				input.close();
				input = new DataInputStream(new ByteArrayInputStream(body.toByteArray()));
			}
		} catch (Exception e) {
			closeStreams(input, output, connection);
			return null;
		} catch (Error e) {
			closeStreams(null, output, connection);
			throw e;
		}

		// The network input was already closed after copying, so only the output and connection
		// are closed here.
		closeStreams(null, output, connection);
		return input;
	}
}
