package hung.nguyentien.pikachu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Plays the game through GameActivity as the app starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
	private ActivityController<GameActivity>	controller;
	private GameActivity						activity;
	private GameView							gameView;

	private void launch() {
		ShadowAlertDialog.reset();
		controller = Robolectric.buildActivity(GameActivity.class).setup();
		activity = controller.get();
		gameView = (GameView) activity.findViewById(R.id.gameView);
	}

	private int background() {
		return shadowOf(((ImageView) activity.findViewById(R.id.imgBackground)).getDrawable()).getCreatedFromResId();
	}

	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void launchDealsLevelOneInPairs() {
		launch();
		assertEquals(1, gameView.getLevel());
		assertEquals(GameView.ROWS * GameView.COLS, gameView.getRemainingPikachu());
		int[] counts = new int[37];
		for (String kind : gameView.getMap().split(",")) {
			counts[Integer.parseInt(kind)]++;
		}
		assertEquals(0, counts[0]);
		for (int count : counts) {
			assertEquals(0, count % 2);
		}
		assertEquals(R.drawable.level1, background());
		assertNull(dialog());
	}
}
