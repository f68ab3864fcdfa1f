/*
 * Robolectric tests that launch GameActivity, play it through touch events and dialog clicks, and
 * check GameView's counters, its map string, the sounds played and the background. The helpers
 * turn board coordinates into touch positions the same way GameView divides the screen, and build
 * map strings in getMap's format from {row, column, kind} triples. Dialogs are reached through the
 * latest one shown. Each launch builds a fresh activity, while a game saved by one launch is
 * offered back by the next within the same test.
 */
package hung.nguyentien.pikachu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the game through GameActivity as the app starts it. Boards are set with setMap and start,
 * as Resume does; rows and columns count from 1.
 */
@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
	private ActivityController<GameActivity>	controller;
	private GameActivity						activity;
	private GameView							gameView;

	/**
	 * Resetting first keeps dialog() from returning a dialog shown before this launch; setup takes
	 * the activity through create, start and resume.
	 */
	private void launch() {
		ShadowAlertDialog.reset();
		controller = Robolectric.buildActivity(GameActivity.class).setup();
		activity = controller.get();
		gameView = activity.findViewById(R.id.gameView);
	}

	/** A board holding the given tiles as {row, column, kind} triples. */
	private static String map(int... tiles) {
		// Example: the triple 2, 2, 5 puts 5 at index 17; Arrays.toString's brackets and spaces
		// are then stripped to match getMap.
		int[] cells = new int[GameView.ROWS * GameView.COLS];
		for (int i = 0; i < tiles.length; i += 3) {
			cells[(tiles[i] - 1) * GameView.COLS + tiles[i + 1] - 1] = tiles[i + 2];
		}
		return Arrays.toString(cells).replaceAll("[\\[\\] ]", "");
	}

	private void play(String map) {
		gameView.setMap(map);
		gameView.start();
	}

	private int at(int row, int col) {
		return Integer.parseInt(gameView.getMap().split(",")[(row - 1) * GameView.COLS + col - 1]);
	}

	private void tap(int row, int col) {
		int cellWidth = ThisApplication.getScreenWidth() / (GameView.COLS + 2);
		int cellHeight = ThisApplication.getScreenHeight() / (GameView.ROWS + 3);
		// Down at the cell's centre: one row for the strip and half a cell in. Example: row 3 with
		// 100-pixel cells gives y = 450, which GameView reads as 450 / 100 - 1 = 3.
		gameView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, (col + 0.5f) * cellWidth, (row + 1.5f) * cellHeight, 0));
	}

	private boolean played(int sound) {
		// The sound pool is private, so it is read by reflection and checked by raw resource id.
		return shadowOf((SoundPool) ReflectionHelpers.getField(gameView, "soundPool")).wasResourcePlayed(sound);
	}

	private int background() {
		return shadowOf(((ImageView) activity.findViewById(R.id.imgBackground)).getDrawable()).getCreatedFromResId();
	}

	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void click(int button) {
		dialog().getButton(button).performClick();
		// Idling runs the work the click posts to the main thread before the test checks it.
		ShadowLooper.idleMainLooper();
	}

	private static void clickMenu(GameActivity activity, int item) {
		// Back opens the menu; the tests use item 1 for sound, 2 for high scores, and 3 to save
		// and leave.
		activity.onBackPressed();
		shadowOf(dialog()).clickOnItem(item);
	}

	private String message() {
		return shadowOf(dialog()).getMessage().toString();
	}

	@Test
	public void launchDealsLevelOneInPairs() {
		launch();
		assertEquals(1, gameView.getLevel());
		assertEquals(GameView.ROWS * GameView.COLS, gameView.getRemainingPikachu());
		// The 37 slots cover kinds 0 to 36: no cell may be empty and every kind must come an even
		// number of times.
		int[] counts = new int[37];
		for (String kind : gameView.getMap().split(",")) {
			counts[Integer.parseInt(kind)]++;
		}
		assertEquals(0, counts[0]);
		for (int count : counts) {
			assertEquals(0, count % 2);
		}
		assertEquals(R.drawable.level1, background());
		// No saved game, so no resume question.
		assertNull(dialog());
	}

	@Test
	public void saveAndQuitThenResumeOrNewGame() {
		launch();
		String board = map(2, 2, 5, 2, 3, 5, 4, 4, 6, 7, 9, 6);
		// Level, score and swaps are set before start, which keeps them for a set map; the four
		// tiles make the restored count 4.
		gameView.setLevel(3);
		gameView.setScore(120);
		gameView.setRemainingSwap(4);
		play(board);
		gameView.setRemainingTime(77);
		// Saving ends the activity; the next launch asks to resume.
		clickMenu(activity, 3);
		assertTrue(activity.isFinishing());

		launch();
		assertEquals(activity.getString(R.string.resume_confirm), message());
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals(board, gameView.getMap());
		assertEquals(3, gameView.getLevel());
		assertEquals(120, gameView.getScore());
		assertEquals(4, gameView.getRemainingPikachu());
		assertEquals(4, gameView.getRemainingSwap());
		assertEquals(77, gameView.getRemainingTime());
		assertEquals(R.drawable.level3, background());
		clickMenu(activity, 3);

		launch();
		// Declining deals a new game at level 1.
		click(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(1, gameView.getLevel());
		assertEquals(0, gameView.getScore());
		assertEquals(GameView.ROWS * GameView.COLS, gameView.getRemainingPikachu());
		assertEquals(R.drawable.level1, background());

		launch();
		// Once a new game was chosen, nothing is offered on the next launch.
		assertNull(dialog());
	}

	@Test
	public void highScoresKeepTheBestTenNamed() {
		launch();
		clickMenu(activity, 2);
		assertEquals(0, shadowOf(dialog()).getItems().length);
		String[] names = { "ann : x,y", " ", "bob", "p1", "p2", "p3", "p4", "p5", "p6", "p7", "p8" };
		int[] scores = { 50, 90, 70, 1, 2, 3, 4, 5, 6, 7, 8 };
		for (int i = 0; i < names.length; i++) {
			// Eleven wins fill the list past ten, so the lowest score, 1, drops out.
			activity.showWinDialog(scores[i]);
			((EditText) dialog().findViewById(R.id.txtYourName)).setText(names[i]);
			click(DialogInterface.BUTTON_POSITIVE);
		}
		clickMenu(activity, 2);
		// Sorted by score; a blank name becomes noname, and the colon and comma in a name become
		// spaces.
		String[] expected = { "noname : 90", "bob : 70", "ann   x y : 50", "p8 : 8", "p7 : 7", "p6 : 6", "p5 : 5", "p4 : 4", "p3 : 3", "p2 : 2" };
		assertArrayEquals(expected, shadowOf(dialog()).getItems());
	}

	@Test
	public void soundDialogSetsMusicVolume() {
		launch();
		AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		clickMenu(activity, 1);
		SeekBar seekBar = dialog().findViewById(R.id.seekBar);
		assertEquals(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), seekBar.getMax());
		int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		// One step right on the bar must change the music stream's volume to match.
		seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		assertNotEquals(volume, seekBar.getProgress());
		assertEquals(seekBar.getProgress(), audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void tapsSelectUnselectAndJoinPairs() {
		launch();
		// Kind 1 joins with two turns, 2 is walled in, 4 is in a row, 3 keeps a pair on the board.
		play(map(3, 2, 1, 3, 6, 1, 3, 4, 3, 4, 4, 3, 6, 6, 2, 5, 6, 3, 7, 6, 3, 6, 5, 3, 6, 7, 3, 6, 12, 2, 8, 2, 4, 8, 5, 4));
		tap(3, 2);
		tap(3, 6);
		assertEquals(0, at(3, 2) + at(3, 6));
		assertTrue(gameView.getScore() > 0);
		assertTrue(played(R.raw.connected));

		tap(6, 6);
		tap(6, 12);
		// Both kind 2 tiles stay, so the sum is still 2 + 2.
		assertEquals(4, at(6, 6) + at(6, 12));
		assertTrue(played(R.raw.error));

		// The selection moved to 6,12; another kind moves it again, and a second tap drops it.
		tap(8, 2);
		tap(8, 2);
		// The selection was dropped, so 8,5 starts a new one and nothing joins yet; 8,2 then joins
		// it across the empty 8,3 and 8,4.
		tap(8, 5);
		assertEquals(8, at(8, 2) + at(8, 5));
		tap(8, 2);
		assertEquals(0, at(8, 2) + at(8, 5));
	}

	@Test
	public void pathTakesAtMostThreeSegmentsThroughEmptyCells() {
		launch();
		play(map(
				// straight down a column
				2, 10, 1, 5, 10, 1,
				// one turn
				7, 12, 2, 9, 15, 2,
				// two turns round the outer ring above row 1, walled in below and between
				1, 2, 3, 1, 6, 3, 1, 4, 4, 2, 2, 5, 2, 6, 5,
				// three turns: crossed with kind 7
				5, 3, 6, 6, 4, 6, 5, 4, 7, 6, 3, 7));
		// Each pair must vanish; after each removal another pair can still be joined, kind 5 last
		// through the ring, so no shuffle moves the tiles.
		int[][] joined = { { 2, 10, 5, 10 }, { 7, 12, 9, 15 }, { 1, 2, 1, 6 } };
		for (int[] pair : joined) {
			tap(pair[0], pair[1]);
			tap(pair[2], pair[3]);
			assertEquals(0, at(pair[0], pair[1]) + at(pair[2], pair[3]));
		}
		tap(5, 3);
		tap(6, 4);
		// Every route from 5,3 to 6,4 passes 5,4 or 6,3, so both kind 6 tiles stay: 6 + 6.
		assertEquals(12, at(5, 3) + at(6, 4));
	}

	@Test
	public void timeRunningOutEndsGameAndRetryStartsOver() {
		launch();
		int fullTime = gameView.getRemainingTime();
		activity.onNextLevel(3);
		gameView.setLevel(3);
		gameView.setScore(40);
		// Two ticks, at one and two seconds, bring the time to 0 and end the game.
		gameView.setRemainingTime(2);
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals(activity.getString(R.string.game_over_time), message());
		assertTrue(played(R.raw.game_over));
		// The clock has stopped, so the time stays at 0.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertEquals(0, gameView.getRemainingTime());

		// Retry starts over at level 1 with score 0 and a full clock.
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, gameView.getLevel());
		assertEquals(0, gameView.getScore());
		assertEquals(fullTime, gameView.getRemainingTime());
		assertEquals(R.drawable.level1, background());
	}

	@Test
	public void pauseStopsTheClock() {
		launch();
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		int time = gameView.getRemainingTime();
		controller.pause();
		// While paused the time holds; after resume the next tick comes a second later.
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		assertEquals(time, gameView.getRemainingTime());
		controller.resume();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(time - 1, gameView.getRemainingTime());
	}

	@Test
	public void stuckBoardSpendsASwapOrEndsTheGame() {
		launch();
		// Once kind 3 goes, kinds 1 and 2 cross and neither pair can be joined.
		String board = map(5, 5, 1, 6, 6, 1, 5, 6, 2, 6, 5, 2, 1, 1, 3, 1, 2, 3);
		int swaps = gameView.getRemainingSwap();
		play(board);
		tap(1, 1);
		tap(1, 2);
		// Removing kind 3 leaves the crossed square stuck, so one swap is spent and the four tiles
		// are reshuffled, not removed.
		assertEquals(swaps - 1, gameView.getRemainingSwap());
		assertEquals(4, gameView.getRemainingPikachu());
		// In a 2x2 square only neighbours in a row or a column can join, so one of them must now
		// match 5,5.
		assertTrue(at(5, 5) == at(5, 6) || at(5, 5) == at(6, 5));

		// With no swap left, the same stuck board ends the game.
		gameView.setRemainingSwap(0);
		play(board);
		tap(1, 1);
		tap(1, 2);
		assertEquals(activity.getString(R.string.game_over_swap), message());
		assertTrue(played(R.raw.game_over));
	}

	@Test
	public void lastPairGoesToTheNextLevel() {
		launch();
		int fullTime = gameView.getRemainingTime();
		// Three seconds run off so that the refill on the next level shows.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		play(map(4, 4, 9, 4, 5, 9));
		tap(4, 4);
		tap(4, 5);
		// The adjacent kind 9 tiles are the last pair, so level 2 deals a full board.
		assertEquals(2, gameView.getLevel());
		assertEquals(GameView.ROWS * GameView.COLS, gameView.getRemainingPikachu());
		assertEquals(fullTime, gameView.getRemainingTime());
		assertEquals(R.drawable.level2, background());
		assertTrue(played(R.raw.next_level));
	}

	@Test
	public void lastPairOfLevelEightWins() {
		launch();
		gameView.setLevel(GameView.LAST_LEVEL);
		play(map(4, 4, 9, 4, 5, 9));
		tap(4, 4);
		tap(4, 5);
		int time = gameView.getRemainingTime();
		// After the win the clock no longer runs.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertEquals(time, gameView.getRemainingTime());
		assertEquals(8, gameView.getLevel());
		TextView lblScore = dialog().findViewById(R.id.lblScore);
		assertEquals(String.valueOf(gameView.getScore()), lblScore.getText().toString());

		// The next dialog has four items, and the fourth finishes the activity.
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals(4, shadowOf(dialog()).getItems().length);
		shadowOf(dialog()).clickOnItem(3);
		assertTrue(activity.isFinishing());
	}
}
