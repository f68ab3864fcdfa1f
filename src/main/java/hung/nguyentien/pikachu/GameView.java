/*
 * Runs one game of joining pairs of matching tiles: it deals and draws the board, turns taps into
 * selections, and removes two tiles of one kind when findPath joins them with at most three
 * straight segments through empty cells. A one-second tick on the main thread counts the level's
 * time down. After each pair, removePair decides whether to win, deal the next level, shuffle at
 * the cost of a swap, or end the game. setActivity must come before start, since dealing a level
 * and ending the game call back into the activity. The setters and setMap restore a saved game
 * before start, which then keeps it.
 */
package hung.nguyentien.pikachu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The board: ROWS x COLS cells inside a ring of cells that are always empty, under a strip with the
 * time bar and the score. Board indexes count the ring, so tiles sit at rows 1 to ROWS and columns
 * 1 to COLS, and 0 is an empty cell. Each cell is a twelfth of the screen's height and an
 * eighteenth of its width, with the strip in the first row of cells.
 */
public class GameView extends View {
	static final int				ROWS				= 9;
	static final int				COLS				= 16;
	static final int				LAST_LEVEL			= 8;
	/**
	 * Seconds per level: tick takes one off each second, so a level lasts five minutes.
	 */
	private static final int		TIME_PER_LEVEL		= 300;
	/**
	 * Swaps for a whole game: start refills them, but startLevel does not.
	 */
	private static final int		SWAP_PER_GAME		= 10;
	private static final int		POINTS_PER_PAIR		= 10;
	/**
	 * Milliseconds the joining path stays drawn before hidePath clears it.
	 */
	private static final int		PATH_SHOW_TIME		= 300;
	/**
	 * A board cell stores the index into this array plus one, keeping 0 for empty. With 144 cells
	 * and 36 kinds, startLevel deals each kind four times.
	 */
	private static final int[]		TILE_IDS			= { R.drawable._1, R.drawable._2, R.drawable._3, R.drawable._4, R.drawable._5, R.drawable._6, R.drawable._7, R.drawable._8, R.drawable._9,
			R.drawable._10, R.drawable._11, R.drawable._12, R.drawable._13, R.drawable._14, R.drawable._15, R.drawable._16, R.drawable._17, R.drawable._18,
			R.drawable._19, R.drawable._20, R.drawable._21, R.drawable._22, R.drawable._23, R.drawable._24, R.drawable._25, R.drawable._26, R.drawable._27,
			R.drawable._28, R.drawable._29, R.drawable._30, R.drawable._31, R.drawable._32, R.drawable._33, R.drawable._34, R.drawable._35, R.drawable._36 };

	private GameActivity			activity;
	/**
	 * The tick, hidePath and touch handling all run on the main thread.
	 */
	private final Handler			handler				= new Handler(Looper.getMainLooper());
	/**
	 * At most four sounds at once, on the music stream, so the music volume governs them.
	 */
	private final SoundPool			soundPool			= new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
	private final int				soundConnected, soundError, soundGameOver, soundNextLevel;
	private final Bitmap[]			tiles				= new Bitmap[TILE_IDS.length];
	private final Paint				paint				= new Paint();
	private final Rect				cell				= new Rect();
	/**
	 * Taken from the screen's size, not the view's, and used both to place taps and to draw.
	 */
	private final int				cellWidth, cellHeight;
	private final float				lineWidth, timeBarMargin;
	/**
	 * Rows 0 and ROWS + 1 and columns 0 and COLS + 1 are never filled by startLevel, shuffle or
	 * setMap, so a path may run round the outside of the tiles.
	 */
	private final int[][]			board				= new int[ROWS + 2][COLS + 2];
	/**
	 * remainingPikachu counts tiles, not pairs, and the level ends only when it reaches exactly 0.
	 */
	private int						level, score, remainingPikachu, remainingSwap, remainingTime;
	/**
	 * isMapSet is true from setMap until the next start, telling start to keep the restored board;
	 * isPlaying gates taps and the clock.
	 */
	private boolean					isMapSet, isPlaying;
	// The selected cell as {row, column}, and the joining path's corners while it shows.
	private int[]					selected, path;

	/**
	 * Once a second: takes a second off, redraws the bar, and posts itself again while time is
	 * left; at 0 it stops posting and ends the game.
	 */
	private final Runnable			tick				= new Runnable() {
		@Override
		public void run() {
			remainingTime--;
			invalidate();
			if (remainingTime > 0) {
				handler.postDelayed(this, 1000);
			} else {
				gameOver(R.string.game_over_time);
			}
		}
	};

	private final Runnable			hidePath			= new Runnable() {
		@Override
		public void run() {
			path = null;
			invalidate();
		}
	};

	public GameView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Eighteen columns span the screen: the ring's two plus COLS. Example: a width of 1800
		// pixels gives cells 100 pixels wide.
		cellWidth = ThisApplication.getScreenWidth() / (COLS + 2);
		// Twelve rows: the strip, the ring's two and ROWS.
		cellHeight = ThisApplication.getScreenHeight() / (ROWS + 3);
		lineWidth = getResources().getDimension(R.dimen.line_width);
		timeBarMargin = getResources().getDimension(R.dimen.time_bar_margin);
		for (int i = 0; i < TILE_IDS.length; i++) {
			tiles[i] = BitmapFactory.decodeResource(getResources(), TILE_IDS[i]);
		}
		soundConnected = soundPool.load(context, R.raw.connected, 1);
		soundError = soundPool.load(context, R.raw.error, 1);
		soundGameOver = soundPool.load(context, R.raw.game_over, 1);
		soundNextLevel = soundPool.load(context, R.raw.next_level, 1);
	}

	/**
	 * Needed before start, as startLevel and gameOver call the activity.
	 */
	public void setActivity(GameActivity activity) {
		this.activity = activity;
	}

	/**
	 * Plays on from what was set when setMap came first, else starts a new game at level 1.
	 */
	public void start() {
		// A fresh game resets score and swaps and deals level 1; a restored map keeps whatever the
		// setters put.
		if (!isMapSet) {
			score = 0;
			remainingSwap = SWAP_PER_GAME;
			startLevel(1);
		}
		// Cleared so a later start without setMap begins a new game.
		isMapSet = false;
		isPlaying = true;
		resume();
		invalidate();
	}

	/**
	 * Drops any restored board, so this always begins again at level 1 with score 0.
	 */
	public void replay() {
		isMapSet = false;
		start();
	}

	public void pause() {
		// isPlaying stays set, so resume restarts the clock; the part of a second already run is
		// lost, since resume waits a full second.
		handler.removeCallbacks(tick);
	}

	public void resume() {
		if (isPlaying) {
			// Removing first keeps a repeated resume from running two clocks at once.
			handler.removeCallbacks(tick);
			handler.postDelayed(tick, 1000);
		}
	}

	/**
	 * Resets time, tile count and selection but not score or swaps, then deals and shuffles.
	 */
	private void startLevel(int newLevel) {
		level = newLevel;
		remainingTime = TIME_PER_LEVEL;
		remainingPikachu = ROWS * COLS;
		selected = null;
		// Two tiles of each kind in turn, so every kind comes in pairs.
		for (int i = 0; i < ROWS * COLS; i++) {
			// Example: cells 0 and 1 get kind 1, cells 2 and 3 kind 2, and cell 72 starts kind 1
			// again; cell 17 sits at row 2, column 2.
			board[i / COLS + 1][i % COLS + 1] = i / 2 % TILE_IDS.length + 1;
		}
		shuffle();
		activity.onNextLevel(level);
	}

	private void stop() {
		// With isPlaying false, taps are ignored and resume does nothing.
		isPlaying = false;
		handler.removeCallbacks(tick);
	}

	private void gameOver(int message) {
		stop();
		play(soundGameOver);
		activity.showGameOverDialog(message);
	}

	private void play(int soundId) {
		soundPool.play(soundId, 1, 1, 0, 0, 1);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The first row of cells is the strip, so the board's row 0 starts one cell down. Example:
		// with 100-pixel cells, y = 350 gives row 2.
		int row = (int) event.getY() / cellHeight - 1;
		int col = (int) event.getX() / cellWidth;
		// Always returns true so the view keeps getting the gesture; only a down on a tile inside
		// the ring counts.
		if (!isPlaying || event.getAction() != MotionEvent.ACTION_DOWN || row < 1 || row > ROWS || col < 1 || col > COLS || board[row][col] == 0) {
			return true;
		}
		if (selected == null) {
			selected = new int[] { row, col };
		} else if (selected[0] == row && selected[1] == col) {
			selected = null;
		} else {
			int[] found = null;
			if (board[row][col] == board[selected[0]][selected[1]]) {
				found = findPath(selected[0], selected[1], row, col);
			}
			// A different kind or a blocked path costs nothing but the sound, and moves the
			// selection to the new cell.
			if (found == null) {
				play(soundError);
				selected = new int[] { row, col };
			} else {
				removePair(found);
			}
		}
		invalidate();
		return true;
	}

	private void removePair(int[] found) {
		// The first and last corners are the two tapped cells.
		board[found[0]][found[1]] = 0;
		board[found[6]][found[7]] = 0;
		selected = null;
		path = found;
		// Reposting restarts the timer, so a new path shows for the full time.
		handler.removeCallbacks(hidePath);
		handler.postDelayed(hidePath, PATH_SHOW_TIME);
		score += POINTS_PER_PAIR;
		remainingPikachu -= 2;
		play(soundConnected);
		// An empty board wins on the last level, and otherwise deals the next level with time
		// refilled and swaps kept; only a board with tiles left is checked for being stuck.
		if (remainingPikachu == 0 && level == LAST_LEVEL) {
			stop();
			activity.showWinDialog(score);
		} else if (remainingPikachu == 0) {
			play(soundNextLevel);
			startLevel(level + 1);
		} else if (!canJoinAny()) {
			// With no swap left the stuck board ends the game; otherwise one swap buys a shuffle
			// that leaves a joinable pair.
			if (remainingSwap == 0) {
				gameOver(R.string.game_over_swap);
			} else {
				remainingSwap--;
				shuffle();
			}
		}
	}

	/**
	 * Shuffles the tiles among the cells that hold one, again until some pair can be joined.
	 */
	private void shuffle() {
		// Kinds are gathered and written back in the same row-major order of filled cells, so
		// empty cells stay empty and each kind keeps its count.
		List<Integer> kinds = new ArrayList<Integer>();
		for (int i = 0; i < ROWS * COLS; i++) {
			if (board[i / COLS + 1][i % COLS + 1] != 0) {
				kinds.add(board[i / COLS + 1][i % COLS + 1]);
			}
		}
		do {
			Collections.shuffle(kinds);
			int k = 0;
			for (int i = 0; i < ROWS * COLS; i++) {
				if (board[i / COLS + 1][i % COLS + 1] != 0) {
					board[i / COLS + 1][i % COLS + 1] = kinds.get(k++);
				}
			}
		} while (!canJoinAny());
	}

	private boolean canJoinAny() {
		// Each unordered pair of cells is tried once, with j starting after i; an empty first cell
		// ends its inner loop at once, and the first joinable pair returns. At worst that is 10296
		// pairs.
		for (int i = 0; i < ROWS * COLS; i++) {
			int kind = board[i / COLS + 1][i % COLS + 1];
			for (int j = i + 1; kind != 0 && j < ROWS * COLS; j++) {
				if (kind == board[j / COLS + 1][j % COLS + 1] && findPath(i / COLS + 1, i % COLS + 1, j / COLS + 1, j % COLS + 1) != null) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns the shortest path of at most three straight segments that joins the two cells through
	 * empty cells, as the row and column of its four corners from the first cell to the second, or
	 * null. Its middle segment runs down a column or along a row, the ring's included.
	 */
	private int[] findPath(int r1, int c1, int r2, int c2) {
		int kind1 = board[r1][c1];
		int kind2 = board[r2][c2];
		// Both ends are emptied for the search so each segment's check may include them; they are
		// restored before returning.
		board[r1][c1] = 0;
		board[r2][c2] = 0;
		int[] best = null;
		int bestLength = Integer.MAX_VALUE;
		// Middle segment down column c: along row r1 to c, down to r2, then along row r2 to c2.
		// Zero-length segments let straight and one-turn paths fit the same four corners. Example:
		// from (2,10) to (5,10), c = 10 gives length 3 and corners 2,10 2,10 5,10 5,10.
		for (int c = 0; c < COLS + 2; c++) {
			int length = Math.abs(c - c1) + Math.abs(r2 - r1) + Math.abs(c2 - c);
			// Strict less-than keeps the first of equally short paths.
			if (length < bestLength && isEmpty(r1, c1, r1, c) && isEmpty(r1, c, r2, c) && isEmpty(r2, c, r2, c2)) {
				best = new int[] { r1, c1, r1, c, r2, c, r2, c2 };
				bestLength = length;
			}
		}
		// Middle segment along row r, with rows and columns swapped; it replaces the column's path
		// only if it is shorter.
		for (int r = 0; r < ROWS + 2; r++) {
			int length = Math.abs(r - r1) + Math.abs(c2 - c1) + Math.abs(r2 - r);
			if (length < bestLength && isEmpty(r1, c1, r, c1) && isEmpty(r, c1, r, c2) && isEmpty(r, c2, r2, c2)) {
				best = new int[] { r1, c1, r, c1, r, c2, r2, c2 };
				bestLength = length;
			}
		}
		board[r1][c1] = kind1;
		board[r2][c2] = kind2;
		return best;
	}

	private boolean isEmpty(int r1, int c1, int r2, int c2) {
		// Checks every cell from one point to the other, both included; findPath only passes
		// points that share a row or a column.
		for (int r = Math.min(r1, r2); r <= Math.max(r1, r2); r++) {
			for (int c = Math.min(c1, c2); c <= Math.max(c1, c2); c++) {
				if (board[r][c] != 0) {
					return false;
				}
			}
		}
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Three quarters across: the time bar fills up to here less its margins, and the score is
		// written from here.
		float scoreX = getWidth() * 3 / 4;
		paint.setColor(Color.GREEN);
		// The bar shrinks with the time left: at 150 of 300 seconds it is half its full width.
		canvas.drawRect(timeBarMargin, timeBarMargin, timeBarMargin + (scoreX - 2 * timeBarMargin) * remainingTime / TIME_PER_LEVEL, cellHeight - timeBarMargin, paint);
		paint.setColor(Color.WHITE);
		paint.setTextSize(cellHeight - 2 * timeBarMargin);
		// The text fills the strip's height less its margins, with its baseline at the strip's
		// bottom margin.
		canvas.drawText(String.valueOf(score), scoreX, cellHeight - timeBarMargin, paint);
		for (int r = 1; r <= ROWS; r++) {
			for (int c = 1; c <= COLS; c++) {
				// Board row r is drawn one cell lower, below the strip; the ring is never drawn.
				cell.set(c * cellWidth, (r + 1) * cellHeight, (c + 1) * cellWidth, (r + 2) * cellHeight);
				if (selected != null && selected[0] == r && selected[1] == c) {
					// Translucent black, drawn before the tile so it lies under it.
					paint.setColor(0x99000000);
					canvas.drawRect(cell, paint);
				}
				if (board[r][c] != 0) {
					canvas.drawBitmap(tiles[board[r][c] - 1], null, cell, null);
				}
			}
		}
		if (path != null) {
			paint.setColor(Color.RED);
			paint.setStrokeWidth(lineWidth);
			for (int i = 0; i < 6; i += 2) {
				// Joins corner i/2 to the next at cell centres: half a cell in, and one more row
				// down for the strip.
				canvas.drawLine((path[i + 1] + 0.5f) * cellWidth, (path[i] + 1.5f) * cellHeight, (path[i + 3] + 0.5f) * cellWidth, (path[i + 2] + 1.5f) * cellHeight, paint);
			}
		}
	}

	/**
	 * The board's cells row by row, comma-separated, as setMap reads them back.
	 */
	public String getMap() {
		// ROWS * COLS values without the ring, as kind numbers with 0 for empty.
		StringBuilder map = new StringBuilder();
		for (int i = 0; i < ROWS * COLS; i++) {
			map.append(i == 0 ? "" : ",").append(board[i / COLS + 1][i % COLS + 1]);
		}
		return map.toString();
	}

	/**
	 * Sets the board that the next start plays on, and counts its tiles.
	 */
	public void setMap(String map) {
		// Reads the first ROWS * COLS values in getMap's order; level, score, swaps and time come
		// only from their setters.
		String[] cells = map.split(",");
		remainingPikachu = 0;
		for (int i = 0; i < ROWS * COLS; i++) {
			board[i / COLS + 1][i % COLS + 1] = Integer.parseInt(cells[i]);
			if (board[i / COLS + 1][i % COLS + 1] != 0) {
				remainingPikachu++;
			}
		}
		selected = null;
		isMapSet = true;
	}

	public int getLevel() {
		return level;
	}

	/**
	 * Only stores the number; onNextLevel is not called.
	 */
	public void setLevel(int level) {
		this.level = level;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public int getRemainingPikachu() {
		return remainingPikachu;
	}

	/**
	 * removePair moves on only when this reaches exactly 0, so it has to match the tiles on the
	 * board.
	 */
	public void setRemainingPikachu(int remainingPikachu) {
		this.remainingPikachu = remainingPikachu;
	}

	public int getRemainingSwap() {
		return remainingSwap;
	}

	public void setRemainingSwap(int remainingSwap) {
		this.remainingSwap = remainingSwap;
	}

	public int getRemainingTime() {
		return remainingTime;
	}

	/**
	 * Read by the next tick and by onDraw; it neither starts nor stops the clock.
	 */
	public void setRemainingTime(int remainingTime) {
		this.remainingTime = remainingTime;
	}
}
