/**
 * Route finder over GameScene's tile map: a breadth-first search from the walker's cell that may
 * run over several calls. The route is stored goal first, pathX[pathIndex - 1], pathY[pathIndex -
 * 1] being the next cell and pathStep[i] the move into cell i: 0/1 walk left/right, 2 fall
 * straight down, 3/4 jump a one-cell gap left/right, 5/6 jump up a one-cell step left/right, 7
 * climb a ladder up, 8 climb it down.
 * Mode 1 walks and falls, mode 2 also jumps, mode 0 also climbs.
 */
public final class Path {
	public short[] pathX;

	public short[] pathY;

	public byte[] pathStep;

	public int pathIndex;

	public int pathLength;

	/**
	 * Cells the running search may still expand; 0 when no search runs.
	 */
	public int pathCounter;

	public boolean pathFound;

	private byte mode;

	private int width;

	private int goal;

	private int head;

	private int tail;

	/**
	 * Per cell 0 when unvisited, else ((parent << 4) | step) + 1.
	 */
	private int[] link;

	private int[] queue;

	/**
	 * Every array holds one entry per cell: the queue takes each cell at most once, and a route
	 * visits each cell at most once.
	 */
	public final void init(int mapWidth, int mapHeight, byte mode) {
		this.mode = mode;
		this.width = mapWidth;
		this.link = new int[mapWidth * mapHeight];
		this.queue = new int[this.link.length];
		this.pathX = new short[this.link.length];
		this.pathY = new short[this.link.length];
		this.pathStep = new byte[this.link.length];
	}

	/**
	 * Moves pathIndex on when the walker has reached the next cell, starts a new search when the
	 * walker and the target both stand on the ground and the target moved, the walker left the
	 * route or there is none, and then expands up to 256 cells of the search.
	 */
	public final void setTarget(short fromX, short fromY, short toX, short toY) {
		// The walker has reached the next cell, so that cell becomes the current one. At pathIndex
		// 0 the walker stands on the goal and nothing moves on.
		if (this.pathFound && (this.pathIndex > 0) && (fromX == this.pathX[this.pathIndex - 1])
				&& (fromY == this.pathY[this.pathIndex - 1])) {
			this.pathIndex--;
		}
		// pathX[pathIndex] is the cell the walker should stand on and pathX[0] is the goal. A
		// running search is never restarted, and neither end may be in the air.
		if ((this.pathCounter == 0) && standable(fromX, fromY) && standable(toX, toY)
				&& (!this.pathFound || (fromX != this.pathX[this.pathIndex])
						|| (fromY != this.pathY[this.pathIndex]) || (toX != this.pathX[0])
						|| (toY != this.pathY[0]))) {
			// 0 marks a cell unvisited, so every mark left by the last search must go.
			for (int i = this.link.length - 1; i >= 0; i--) {
				this.link[i] = 0;
			}
			this.head = 0;
			this.tail = 0;
			this.goal = toX + toY * this.width;
			// The start is its own parent, so the walk back from the goal stops on it.
			add(fromX, fromY, 0, fromX + fromY * this.width);
			// one more than the cells, so an exhausted search still reaches the empty-queue test
			this.pathCounter = this.link.length + 1;
		}
		// At most 256 cells are expanded per call, so a long search spreads over several calls.
		for (int work = 256; (this.pathCounter > 0) && (work > 0); work--) {
			// Tested before each expansion, so the search stops as soon as the goal is marked.
			if (this.link[this.goal] != 0) {
				this.pathLength = 0;
				// Follows the parents back from the goal. The start, being its own parent, is
				// written once and ends the walk.
				for (int cell = this.goal, prev = -1; cell != prev; cell = (this.link[cell] - 1) >> 4) {
					prev = cell;
					this.pathX[this.pathLength] = (short) (cell % this.width);
					this.pathY[this.pathLength] = (short) (cell / this.width);
					this.pathStep[this.pathLength++] = (byte) ((this.link[cell] - 1) & 15);
				}
				// The last entry is the start cell, where the walker stands now.
				this.pathIndex = this.pathLength - 1;
				this.pathFound = true;
				this.pathCounter = 0;
			} else if (this.head == this.tail) {
				// The queue ran empty without reaching the goal, so there is no route.
				this.pathIndex = 0;
				this.pathFound = false;
				this.pathCounter = 0;
			} else {
				this.pathCounter--;
				expand(this.queue[this.head++]);
			}
		}
	}

	public final void onRelease() {
		this.link = null;
		this.queue = null;
		this.pathX = null;
		this.pathY = null;
		this.pathStep = null;
	}

	/**
	 * Adds every cell one move away from cell: the fall first, then the left and right moves, then
	 * the ladders.
	 */
	private void expand(int cell) {
		int x = cell % this.width;
		int y = cell / this.width;
		// With nothing under the cell the walker can only fall, so no other move is tried.
		if (!blocked(x, y + 1)) {
			add(x, land(x, y), 2, cell);
			return;
		}
		for (int s = -1; s <= 1; s += 2) {
			// kind 0 for left, 1 for right
			int kind = (s + 1) >> 1;
			if (!blocked(x + s, y)) {
				add(x + s, y, kind, cell);
			}
			// Modes 0 and 2 jump.
			if (this.mode != 1) {
				// gap: the next cell open down to the floor and above, the one after it standable
				if (!blocked(x + s, y) && !blocked(x + s, y + 1) && !blocked(x + s, y - 1)
						&& standable(x + 2 * s, y)) {
					add(x + 2 * s, y, 3 + kind, cell);
				}
				// step: the high probe needs the two cells ahead solid and the second open two up
				if (blocked(x + s, y) && blocked(x + 2 * s, y) && !blocked(x, y - 1)
						&& !blocked(x + s, y - 1) && !blocked(x + 2 * s, y - 2)) {
					// The step lands one row up, on top of the solid cell ahead.
					add(x + s, y - 1, 5 + kind, cell);
				}
			}
		}
		// Only mode 0 climbs.
		if (this.mode == 0) {
			// up from a ladder cell to the first cell above the ladder, standing on its top
			int top = y;
			while (GameScene.tileTypeAt(x, top) == GameScene.ladderTileId) {
				top--;
			}
			// top < y means the cell itself is a ladder tile.
			if ((top < y) && standable(x, top)) {
				add(x, top, 7, cell);
			}
			// down through a ladder tile under the feet to the floor below
			if ((GameScene.tileTypeAt(x, y + 1) == GameScene.ladderTileId) && !blocked(x, y + 2)) {
				add(x, land(x, y + 2), 8, cell);
			}
		}
	}

	private void add(int x, int y, int kind, int parent) {
		int cell = x + y * this.width;
		// The first visit wins. In breadth-first order it has the fewest moves, and each cell
		// enters the queue once, so tail stays within the queue's length.
		if (this.link[cell] == 0) {
			// Example: parent 37 with step 2 gives (592 | 2) + 1 = 595. The + 1 keeps a start at
			// cell 0 with step 0 apart from an unvisited cell.
			this.link[cell] = ((parent << 4) | kind) + 1;
			this.queue[this.tail++] = cell;
		}
	}

	private static boolean blocked(int x, int y) {
		return GameScene.isBlocked(x, y, -1, -1);
	}

	private static boolean standable(int x, int y) {
		// The cell is open itself and has a blocked cell below it.
		return !blocked(x, y) && blocked(x, y + 1);
	}

	/**
	 * The row a fall from (x, y) ends in.
	 */
	private static int land(int x, int y) {
		// Drops until the cell below is blocked.
		while (!blocked(x, y + 1)) {
			y++;
		}
		return y;
	}
}
