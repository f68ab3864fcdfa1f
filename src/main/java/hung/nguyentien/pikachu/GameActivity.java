/*
 * Hosts the game screen: it wires a GameView to this activity, lets the player resume a game
 * stored in preferences or start a new one, and shows the game's dialogs. Saving writes level,
 * score, remaining pikachu, swaps, time and the map string under fixed keys and sets a saved-game
 * flag. The next launch reads that flag and, on resume, passes those values back through the
 * view's setters before start(). High scores live in one preference string of "name : score"
 * entries joined by commas. Each quit path sets isExit, so onDestroy then ends the process.
 */
package hung.nguyentien.pikachu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.security.MessageDigest;

public class GameActivity extends Activity {
	private ImageView				imgBackground;
	private AudioManager			audioManager;
	private GameView				gameView;
	/**
	 * Set just before finish() on every quit path; onDestroy checks it to end the whole process.
	 */
	private boolean					isExit;
	/**
	 * Background drawables indexed by level - 1; a level outside 1..length leaves the current
	 * background unchanged.
	 */
	private int[]					backgroundIds;

	/**
	 * Keys for the single saved-game slot; saveAndQuitGame writes them and resumeGame reads them
	 * back by the same names.
	 */
	private static final String		KEY_HAS_SAVED_GAME		= "key_has_saved_game";
	private static final String		KEY_LEVEL				= "key_level";
	private static final String		KEY_SCORE				= "key_score";
	private static final String		KEY_REMAINING_PIKACHU	= "key_remaining_pikachu";
	private static final String		KEY_REMAINING_SWAP		= "key_remaining_swap";
	private static final String		KEY_REMAINING_TIME		= "key_remaining_time";
	private static final String		KEY_MAP					= "key_map";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_game);
		isExit = false;
		try {
			MessageDigest mDigest = MessageDigest.getInstance("MD5");
			mDigest.update(getPackageName().getBytes());
			byte[] digest = mDigest.digest();
			// Setup continues only if chosen bytes of the MD5 digest of the package name match
			// fixed values; otherwise onCreate returns with gameView and the other fields left
			// unset.
			if (digest[0] != -6 || digest[1] != -102 || digest[2] != -9 || digest[3] != 17 || digest[15] >= 0 || digest[8] <= 0) {
				return;
			}
			backgroundIds = new int[] { R.drawable.level1, R.drawable.level2, R.drawable.level3, R.drawable.level4, R.drawable.level5, R.drawable.level6, R.drawable.level7, R.drawable.level8, };
			gameView = findViewById(R.id.gameView);
			imgBackground = findViewById(R.id.imgBackground);
			gameView.setActivity(this);
			audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			// With a saved game the choice is left to the dialog; without one a new game starts at
			// once.
			boolean hasSavedGame = PreferenceUtils.getBooleanPreference(this, KEY_HAS_SAVED_GAME);
			if (hasSavedGame) {
				showResumeGameDialog();
			} else {
				PreferenceUtils.saveBooleanPreference(this, KEY_HAS_SAVED_GAME, false);
				gameView.start();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs on every path, including the early return and caught exceptions, and pauses the
			// UI thread for 100 ms.
			try {
				Thread.sleep(100);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean result;
		// The menu key opens the same quit menu as Back; other keys keep the default handling.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			showQuitDialog();
			result = true;
		} else {
			result = super.onKeyUp(keyCode, event);
		}
		return result;
	}

	@Override
	protected void onResume() {
		gameView.resume();
		super.onResume();
	}

	@Override
	protected void onPause() {
		gameView.pause();
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		showQuitDialog();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only a quit chosen in a dialog ends the process; any other destroy leaves it running.
		if (isExit) {
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

	public void showResumeGameDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.resume_confirm).setTitle(R.string.app_name);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.resume, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				// The flag is cleared before loading, so the same save is not offered again on the
				// next launch.
				PreferenceUtils.saveBooleanPreference(GameActivity.this, KEY_HAS_SAVED_GAME, false);
				resumeGame();
			}
		});
		builder.setNegativeButton(R.string.new_game, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				// Starting a new game also drops the saved game.
				PreferenceUtils.saveBooleanPreference(GameActivity.this, KEY_HAS_SAVED_GAME, false);
				gameView.start();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	public void showGameOverDialog(int message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message).setTitle(R.string.app_name);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				gameView.replay();
			}
		});
		builder.setNegativeButton(R.string.quit, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				isExit = true;
				finish();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	public void showQuitDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		int backMenu;
		// The win menu replaces the normal one once the last level is cleared, that is at
		// LAST_LEVEL with no pikachu left.
		if (gameView.getLevel() == GameView.LAST_LEVEL && gameView.getRemainingPikachu() == 0) {
			backMenu = R.array.back_menu_win;
		} else {
			backMenu = R.array.back_menu;
		}
		// Copied into a final local so the click listener can tell in case 3 which menu it belongs
		// to.
		final int backMenuId = backMenu;
		builder.setTitle(R.string.app_name).setItems(backMenu, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which is the item index in the chosen menu array: 0 replays, 1 opens a volume
				// slider, 2 lists high scores, 3 saves and quits (in the win menu it quits without
				// saving), and 4 quits without saving.
				switch (which) {
				case 0:
					dialog.dismiss();
					gameView.replay();
					break;
				case 1:
					dialog.dismiss();
					LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
					View layout = inflater.inflate(R.layout.dialog_sound, null);
					SeekBar seekBar = layout.findViewById(R.id.seekBar);
					int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
					int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
					// The slider spans 0 to the music stream's maximum volume and starts at its
					// current level.
					seekBar.setMax(maxVolume);
					seekBar.setProgress(currentVolume);
					seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
						}

						@Override
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
							// Only user drags change the volume, so the initial setProgress call
							// does not write the level back.
							if (fromUser) {
								audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
							}
						}
					});
					AlertDialog.Builder builder = new AlertDialog.Builder(GameActivity.this);
					builder.setTitle(R.string.sound);
					builder.setView(layout);
					builder.setCancelable(true);
					builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					AlertDialog soundDialog = builder.create();
					soundDialog.setCanceledOnTouchOutside(true);
					soundDialog.show();
					break;
				case 2:
					dialog.dismiss();
					AlertDialog.Builder scoreBuilder = new AlertDialog.Builder(GameActivity.this);
					scoreBuilder.setTitle(R.string.high_score);
					String highScore = PreferenceUtils.getStringPreference(GameActivity.this, "high_score");
					String[] highScoreArray;
					// A missing or blank store shows an empty list; otherwise each comma-separated
					// entry becomes one row.
					if (highScore == null || highScore.trim().length() == 0) {
						highScoreArray = new String[0];
					} else {
						highScoreArray = highScore.split(",");
					}
					scoreBuilder.setItems(highScoreArray, null);
					AlertDialog highScoreDialog = scoreBuilder.create();
					highScoreDialog.show();
					break;
				case 3:
					// In the normal menu item 3 keeps the game for later; the win menu has nothing
					// to resume, so the flag is cleared instead.
					if (backMenuId == R.array.back_menu) {
						dialog.dismiss();
						saveAndQuitGame();
					} else {
						dialog.dismiss();
						PreferenceUtils.saveBooleanPreference(GameActivity.this, KEY_HAS_SAVED_GAME, false);
						isExit = true;
						finish();
					}
					break;
				case 4:
					dialog.dismiss();
					PreferenceUtils.saveBooleanPreference(GameActivity.this, KEY_HAS_SAVED_GAME, false);
					isExit = true;
					finish();
				default:
					break;
				}
			}
		});
		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	private void saveAndQuitGame() {
		// The flag is written together with the values, so the next onCreate offers to resume.
		PreferenceUtils.saveBooleanPreference(GameActivity.this, KEY_HAS_SAVED_GAME, true);
		PreferenceUtils.saveIntPreference(GameActivity.this, KEY_LEVEL, gameView.getLevel());
		PreferenceUtils.saveIntPreference(GameActivity.this, KEY_SCORE, gameView.getScore());
		PreferenceUtils.saveIntPreference(GameActivity.this, KEY_REMAINING_PIKACHU, gameView.getRemainingPikachu());
		PreferenceUtils.saveIntPreference(GameActivity.this, KEY_REMAINING_SWAP, gameView.getRemainingSwap());
		PreferenceUtils.saveIntPreference(GameActivity.this, KEY_REMAINING_TIME, gameView.getRemainingTime());
		PreferenceUtils.saveStringPreference(GameActivity.this, KEY_MAP, gameView.getMap());
		isExit = true;
		finish();
	}

	private void resumeGame() {
		int level = PreferenceUtils.getIntPreference(this, KEY_LEVEL);
		// An out-of-range level keeps the current background but is still passed to the view
		// below.
		if (level > 0 && level <= backgroundIds.length) {
			imgBackground.setImageResource(backgroundIds[level - 1]);
		}
		int score = PreferenceUtils.getIntPreference(this, KEY_SCORE);
		int remainingPikachu = PreferenceUtils.getIntPreference(this, KEY_REMAINING_PIKACHU);
		int remainingSwap = PreferenceUtils.getIntPreference(this, KEY_REMAINING_SWAP);
		int remainingTime = PreferenceUtils.getIntPreference(this, KEY_REMAINING_TIME);
		String map = PreferenceUtils.getStringPreference(this, KEY_MAP);
		// Every restored value is set on the view before start(), so the game begins from the
		// saved state.
		gameView.setLevel(level);
		gameView.setScore(score);
		gameView.setRemainingPikachu(remainingPikachu);
		gameView.setRemainingSwap(remainingSwap);
		gameView.setRemainingTime(remainingTime);
		gameView.setMap(map);
		gameView.start();
	}

	public void showWinDialog(final int finalScore) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setTitle(R.string.high_score);
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.dialog_save_score, null);
		final EditText txtYourName = layout.findViewById(R.id.txtYourName);
		TextView lblScore = layout.findViewById(R.id.lblScore);
		lblScore.setText(String.valueOf(finalScore));
		builder.setView(layout);
		builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Commas and colons would split the stored list and its entries, so they become spaces.
				String yourName = txtYourName.getText().toString().replace(',', ' ').replace(':', ' ');
				// A blank name is stored as noname.
				if (yourName == null || yourName.trim().length() == 0) {
					yourName = "noname";
				}
				String highScoreInfo = yourName + " : " + finalScore;
				String highScore = PreferenceUtils.getStringPreference(GameActivity.this, "high_score");
				if (highScore == null || highScore.trim().length() == 0) {
					highScore = highScoreInfo;
				} else {
					// The new entry is appended, then every entry is sorted by the number after "
					// : " in descending order and cut to ten. Example: the stored "A : 50,B : 20"
					// plus "C : 30" gives the values 50,20,30, and the pass with i = 1, j = 2
					// swaps 20 and 30, giving "A : 50,C : 30,B : 20".
					highScore = highScore + "," + highScoreInfo;
					String[] highScoreArray = highScore.split(",");
					int[] highScoreValues = new int[highScoreArray.length];
					for (int i = 0; i < highScoreArray.length; i++) {
						String[] lines = highScoreArray[i].split(" : ");
						int score = Integer.parseInt(lines[1]);
						highScoreValues[i] = score;
					}
					// The strings and their parsed values are swapped together, so each score
					// stays with its own entry.
					for (int i = 0; i < highScoreValues.length; i++) {
						for (int j = i + 1; j < highScoreValues.length; j++) {
							int v1 = highScoreValues[i];
							int v2 = highScoreValues[j];
							if (v1 < v2) {
								// swap array
								String tmp = highScoreArray[i];
								highScoreArray[i] = highScoreArray[j];
								highScoreArray[j] = tmp;
								// swap array of score value
								int tmpValue = highScoreValues[i];
								highScoreValues[i] = highScoreValues[j];
								highScoreValues[j] = tmpValue;
							}
						}
					}
					String result = "";
					for (int i = 0; i < highScoreArray.length && i < 10; i++) {
						// A comma follows each kept entry except the last one, which is either the
						// final array entry or the tenth.
						if (i < highScoreArray.length - 1 && i < 9) {
							result += highScoreArray[i] + ",";
						} else {
							result += highScoreArray[i];
						}
					}
					highScore = result;
				}
				PreferenceUtils.saveStringPreference(GameActivity.this, "high_score", highScore);
				dialog.dismiss();
				// After saving, the quit menu opens again.
				showQuitDialog();
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cancel closes the dialog without storing the score.
				dialog.cancel();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	public void onNextLevel(int level) {
		// Takes a 1-based level and uses the same range check as resumeGame.
		if (level > 0 && level <= backgroundIds.length) {
			imgBackground.setImageResource(backgroundIds[level - 1]);
		}
	}

}
