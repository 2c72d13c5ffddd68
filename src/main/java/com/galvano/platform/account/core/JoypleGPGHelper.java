/*
 * Wraps one GoogleApiClient for Google Play Games sign-in (optionally with Google+), achievements,
 * leaderboards, events and quests, and relies on the host activity to forward its activity results
 * and permission results here. createApiClientBuilder records the requested client bits, the
 * listener and the activity, and leaves a pending builder. connect() builds and connects that
 * builder, sometimes after a GET_ACCOUNTS permission round trip. onConnected then copies the
 * requested bits into mCurrentClientsScope and persists the Games flag. Achievement, leaderboard,
 * score and event calls check that scope flag rather than the live connection, and each new
 * request overwrites the shared listener fields, so results go to whichever listener was
 * registered last.
 */
package com.galvano.platform.account.core;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks;
import com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.achievement.Achievements.LoadAchievementsResult;
import com.google.android.gms.games.quest.Milestone;
import com.google.android.gms.games.quest.Quest;
import com.google.android.gms.games.quest.QuestBuffer;
import com.google.android.gms.games.quest.Quests;
import com.google.android.gms.games.quest.Quests.ClaimMilestoneResult;
import com.google.android.gms.games.quest.Quests.LoadQuestsResult;
import com.google.android.gms.plus.Plus;
import com.galvano.platform.JR;
import com.galvano.platform.Galvano;
import com.galvano.platform.account.core.JoypleSession.JoypleStatusCallback;
import com.galvano.platform.account.exception.JoypleException;
import com.galvano.platform.account.exception.type.JoypleExceptionType;
import com.galvano.platform.account.internal.JoypleSharedPreferenceManager;
import com.galvano.platform.account.internal.Logger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both connection callback interfaces, so every builder it creates registers this same
 * instance for connect, suspend and failure events.
 */
public class JoypleGPGHelper
		implements ConnectionCallbacks, OnConnectionFailedListener {

	/**
	 * onActivityResult tests SIGNIN and QUEST by name; leaderboard and achievement results reach
	 * its generic status-listener branches.
	 */
	public static final int REQUEST_CODE_GPGHELPER_SIGNIN = 9001;
	public static final int REQUEST_CODE_GPGHELPER_LEADERBOARD = 9002;
	public static final int REQUEST_CODE_GPGHELPER_ACHIEVEMENT = 9003;
	public static final int REQUEST_CODE_GPGHELPER_QUEST = 9004;

	public static final int REQUEST_CODE_PERMISSION_GET_ACCOUNT = 222;
	public static final int REQUEST_CODE_RECOVER_PLAY_SERVICES = 3001;

	/**
	 * Result codes that onActivityResult checks after the standard RESULT_OK and RESULT_CANCELED.
	 */
	public static final int RESPONSE_CODE_GPGHELPER_LOGOUT = 10001;
	public static final int RESPONSE_CODE_GPGHELPER_SIGN_FAILED = 10002;

	/**
	 * Bit flags combined with | and tested with &; CLIENT_ALL works out to 0x01|0x02|0x08 = 0x0B.
	 */
	public static final int CLIENT_NONE = 0x00;
	public static final int CLIENT_GAMES = 0x01;
	public static final int CLIENT_PLUS = 0x02;
	public static final int CLIENT_SNAPSHOT = 0x08;
	public static final int CLIENT_ALL = CLIENT_GAMES | CLIENT_PLUS
			| CLIENT_SNAPSHOT;

	private JoypleGPGSignListener mSignInListener = null;
	private JoypleGPGResponseListener mQuestUIResultListener = null;
	private JoypleGPGStatusListener mStatusListener = null;
	private JoypleGPGPlusInfoListener mPlusInfoListener = null;
	/**
	 * True when only Games was requested. In that case connect() skips the GET_ACCOUNTS check,
	 * expires() leaves the Plus account alone, and onConnectionFailed uses
	 * REQUEST_CODE_GPGHELPER_SIGNIN as the resolution code. signIn sets it, createApiClientBuilder
	 * clears it when Plus is requested, and signOutEx resets it.
	 */
	private boolean mRequestOnlyPGS = false;

	private String accountName;
	private boolean isAccountGranted;
	private Activity mActivity;

	/**
	 * Pending builder that sits between createApiClientBuilder and a completed connect() pass;
	 * when it is non-null, a fresh client still has to be built from it.
	 */
	GoogleApiClient.Builder mGoogleApiClientBuilder = null;
	GoogleApiClient mGoogleApiClient = null;
	
	/**
	 * mRequestedClients holds what was last asked for. mCurrentClientsScope only takes that value
	 * once onConnected fires, and it loses the Games bit in signOutEx.
	 */
	int mRequestedClients = CLIENT_NONE;
	int mCurrentClientsScope = CLIENT_NONE;

	private static final String TAG = "[JoypleGPGHelper]";
	/**
	 * Holder idiom: the JVM initialises this nested class on the first getInstance() call, which
	 * gives one lazily created instance without explicit locking.
	 */
	private static final class JoypleGPGHolder {
		public static final JoypleGPGHelper instance = new JoypleGPGHelper();
	}

	public static JoypleGPGHelper getInstance() {
		return JoypleGPGHolder.instance;
	}

	public void signIn(Activity activity, JoypleGPGSignListener listener) {

		// If the Games scope flag is already set, no connection is tried and the listener gets a
		// GOOGLE_ERROR failure. Otherwise the outcome arrives later through onConnected,
		// onConnectionFailed or, after a resolution screen, onActivityResult.
		if (isConnectedGames()) {
			Logger.d(TAG+"connected games!!!");
			if (listener != null) {
				listener.onSignInResult(
						false,
						JoypleException
								.getJoypleExceptionTemplate(JoypleExceptionType.GOOGLE_ERROR));
			}
		} else {
			// Set before createApiClientBuilder, which keeps it true here because only
			// CLIENT_GAMES is requested.
			mRequestOnlyPGS = true;
			Logger.d("create APi Builder!!!");
			createApiClientBuilder(activity, CLIENT_GAMES, listener);

			connect();
		}
	}

	public void signOut(Activity activity, JoypleGPGSignListener listener) {
		Logger.d(TAG+"Sign Out!!!");

		// Only a connected client can sign out of Play Games; the local state is cleared either way.
		if (isSignIn()) {
			Games.signOut(mGoogleApiClient);
		}
		signOutEx();

		// The sign-out listener replaces mSignInListener, so later connection callbacks report to
		// it; it is told of success straight away.
		mSignInListener = listener;
		if (mSignInListener != null) {
			mSignInListener.onSignInResult(true, null);
		}
	}

	/**
	 * Clears the Games bit in memory and the persisted flag, so isConnectedGames and hasGamesScope
	 * both report false afterwards, while the client itself stays connected. mActivity comes from
	 * the last createApiClientBuilder call.
	 */
	public void signOutEx() {
		Logger.d(TAG+"Signout Ex!!!");
		mCurrentClientsScope &= ~CLIENT_GAMES;
		mRequestOnlyPGS = false;
		JoypleSharedPreferenceManager.setAllowedPlayGames(mActivity, false);
	}

	public void connect() {
		// With neither a built client nor a pending builder there is nothing to connect; otherwise
		// a pending builder replaces any existing client with a newly built one.
		if ((mGoogleApiClient == null) && (mGoogleApiClientBuilder == null)) {
			Logger.d(TAG+"mGoogleApiClient is null !!!");
			if (mSignInListener != null) {
				mSignInListener
						.onSignInResult(
								false,
								JoypleException
										.getJoypleExceptionTemplate(JoypleExceptionType.GOOGLE_ERROR));
			}
		} else {
			// bNext stays false only when GET_ACCOUNTS had to be requested. Connecting then
			// resumes in onRequestPermissionsResult, and the builder is not cleared on that path.
			boolean bNext = false;

			if (mGoogleApiClientBuilder != null) {
				mGoogleApiClient = mGoogleApiClientBuilder.build();
			}

			if (Galvano.isMarshmallow() && !mRequestOnlyPGS) {
				bNext = notifyPermission();
			} else {
				bNext = true;
			}

			// 마시멜로우 이상이고, Plus를 한번이라도 사용한 경우, Permssion을 체크한다.
			if (bNext) {
				if (mGoogleApiClient != null) {
					if (mGoogleApiClient.isConnected()) {
						// An already connected client has its default account cleared and
						// reconnects, so the account choice starts over.
						mGoogleApiClient.clearDefaultAccountAndReconnect();
					} else {
						mGoogleApiClient.connect();
					}
				} else {
					Logger.d(TAG+"mGoogleClient is null");
					if (mSignInListener != null) {
						mSignInListener
								.onSignInResult(
										false,
										JoypleException
												.getJoypleExceptionTemplate(JoypleExceptionType.GOOGLE_ERROR));
					}
				}

				// Once the builder is cleared, later connect() calls reuse the built client
				// instead of building another.
				mGoogleApiClientBuilder = null;
			}
		}
	}

	public void disconnect() {

		// Disconnects only a live client; a null client, or one still connecting, is left
		// untouched.
		if ((mGoogleApiClient != null) && (mGoogleApiClient.isConnected())) {
			mGoogleApiClient.disconnect();
		} else {
			Logger.d(TAG+"mGoogleApiClient is null !!!");
		}
	}

	/**
	 * True only for ConnectionResult.SUCCESS. Any other status gives false, even one the user
	 * could resolve.
	 */
	public boolean isGooglePlayServicesAvailableState(Activity activity) {
		int resultCode = GoogleApiAvailability.getInstance()
				.isGooglePlayServicesAvailable(activity);

		if (resultCode == ConnectionResult.SUCCESS) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Only reports. On failure it shows a toast and sends ACCESS_FAILED with GOOGLE_ERROR to the
	 * callback; on success it only logs.
	 */
	public void checkPlayServicesInstalled(final Activity activity,
			final JoypleStatusCallback joypleStatusCallback) {
		if (isGooglePlayServicesAvailableState(activity)) {
			Logger.d("[JoypleGPGHelper] Google Play Services installed.!!!!!!!!!!!!!!!!!!!!!!");
		} else {
			Logger.d("[JoypleGPGHelper] Google Play Services must be installed.!!!!!!!!!!!!!!!!!!!!!!!!");
			Toast.makeText(activity,
					"Google Play Services must be installed.",
					Toast.LENGTH_SHORT).show();
			if (null != joypleStatusCallback) {
				joypleStatusCallback
						.callback(
								JoypleSession
										.getActiveSession(),
								JoypleSession.State.ACCESS_FAILED,
								JoypleException
										.getJoypleExceptionTemplate(JoypleExceptionType.GOOGLE_ERROR));
			}
		}
	}

	/**
	 * A user-resolvable status opens the Play Services error dialog with
	 * REQUEST_CODE_RECOVER_PLAY_SERVICES. The callback fires only if that dialog is cancelled, and
	 * the dialog's result reaches onActivityResult's generic branches. A status that cannot be
	 * resolved finishes the activity.
	 */
	public void checkGooglePlayServicesAvailable(final Activity activity,
			final JoypleStatusCallback joypleStatusCallback) {
		GoogleApiAvailability apiAvailability = GoogleApiAvailability
				.getInstance();
		int resultCode = apiAvailability.isGooglePlayServicesAvailable(activity);

		if (resultCode != ConnectionResult.SUCCESS) {
			if (apiAvailability.isUserResolvableError(resultCode)) {
				apiAvailability.getErrorDialog(activity, resultCode,
						REQUEST_CODE_RECOVER_PLAY_SERVICES,
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								Logger.d("[JoypleGPGHelper] isGooglePlayServicesAvailable false getErrorDialog!!!!!!!!!!!!!!!!!!!!!!"
										+ REQUEST_CODE_RECOVER_PLAY_SERVICES);
								Toast.makeText(
										activity,
										"Google Play Services must be installed.",
										Toast.LENGTH_SHORT).show();
								if (null != joypleStatusCallback) {
									joypleStatusCallback
											.callback(
													JoypleSession
															.getActiveSession(),
													JoypleSession.State.ACCESS_FAILED,
													JoypleException
															.getJoypleExceptionTemplate(JoypleExceptionType.GOOGLE_ERROR));
								}
							}
						}).show();
			} else {
				Toast.makeText(activity, "This device is not supported",
						Toast.LENGTH_LONG).show();
				activity.finish();
			}
		}
	}

	/**
	 * When the Games scope flag is clear, this does nothing and never calls the listener.
	 * Otherwise the listener is stored and answered from onActivityResult when the achievements
	 * screen returns.
	 */
	public void showAchievements(Activity activity, JoypleGPGStatusListener listener) {

		if (isConnectedGames()) {
			Logger.d(TAG+"Achievemnets !!!");
			mStatusListener = listener;
			activity.startActivityForResult(Games.Achievements
					.getAchievementsIntent(mGoogleApiClient),
					REQUEST_CODE_GPGHELPER_ACHIEVEMENT);
		}
	}

	/**
	 * Loads achievements with forceReload true, indexes them by id and passes them to
	 * setAchievementValue, whose boolean goes to the listener. Status code 0 counts as success.
	 * The listener is called without a null check, so it must be non-null.
	 */
	public void reportProgress(final String achId, final double progress,
			final JoypleGPGStatusListener listener) {
		PendingResult<LoadAchievementsResult> result = Games.Achievements.load(
				mGoogleApiClient, true);
		result.setResultCallback(new ResultCallback<Achievements.LoadAchievementsResult>() {
			@Override
			public void onResult(LoadAchievementsResult loadAchievementsResult) {
				Map<String, Achievement> achievements = new HashMap<String, Achievement>();
				if (loadAchievementsResult != null
						&& loadAchievementsResult.getStatus().getStatusCode() == 0) {
					if (loadAchievementsResult.getAchievements() != null) {
						AchievementBuffer achievementBuffer = loadAchievementsResult.getAchievements();

						// setAchievementValue runs before the buffer is closed, while the buffered
						// Achievement entries can still be read.
						for (Achievement achievement : achievementBuffer) {
							achievements.put(achievement.getAchievementId(),
									achievement);
						}
						boolean isReportProgress = setAchievementValue(achId, progress, achievements);

						achievementBuffer.close();
						listener.onResult(isReportProgress);
					} else {
						listener.onResult(false);
					}
				} else {
					// A failed load may still hold a buffer, which is released here.
					if (loadAchievementsResult != null && loadAchievementsResult.getAchievements() != null) {
						loadAchievementsResult.getAchievements().close();
					}
					listener.onResult(false);
				}
			}
		});
	}

	/**
	 * Skipped silently when the Games scope flag is clear; the increment is issued without waiting
	 * for a result.
	 */
	public void incrementEvent(String eventId, int step) {
		if(isConnectedGames()) {
			Logger.d(TAG+"incrementalEvent eventId = "+eventId +" step = %d", step);
			Games.Events.increment(mGoogleApiClient, eventId, step);
		}
	}

	/**
	 * Not gated on the scope flag. A null listener keeps the previously stored one, which receives
	 * the chosen quest from onActivityResult.
	 */
	public void showAllQuestsUI(Activity activity, JoypleGPGResponseListener listener) {
		if(listener != null) {
			mQuestUIResultListener = listener;
		}

		Intent intent = Games.Quests.getQuestsIntent(mGoogleApiClient,
				Quests.SELECT_ALL_QUESTS);
		activity.startActivityForResult(intent, REQUEST_CODE_GPGHELPER_QUEST);
	}

	/**
	 * Responds with the first returned quest as JSON with status 0. It responds with a status-only
	 * object of -2 when the result is null, the status is non-zero or no quest matches. The
	 * success path returns early, so the listener (which must be non-null) is called once.
	 */
	public void fetchQuestById(String questId, final JoypleGPGResponseListener listener) {
		PendingResult<LoadQuestsResult> result = Games.Quests.loadByIds(mGoogleApiClient, true, questId);
		result.setResultCallback(new ResultCallback<LoadQuestsResult>() {
			@Override
			public void onResult(LoadQuestsResult loadQuestsResult) {
				JSONObject questObject ;

				if(loadQuestsResult != null) {
					int responseCode = loadQuestsResult.getStatus().getStatusCode();
					boolean isSuccess = false;
					if(responseCode == 0) {
						QuestBuffer  questBuffer = loadQuestsResult.getQuests();
						Logger.d(TAG+"count ...%d", questBuffer.getCount());
						if(questBuffer.getCount() > 0) {
							Quest quest = questBuffer.get(0);
							questObject = convertQuestToJSONObject(0, quest, null);
							listener.onResponse(questObject);
							isSuccess = true;
						}
						questBuffer.close();
						if(isSuccess)
							return;
					} else {
						loadQuestsResult.getQuests().close();
					}
				}
				questObject = convertQuestToJSONObject(-2, null, null);
				listener.onResponse(questObject);
			}
		});
	}

	/**
	 * On status 0 the listener gets the quest together with the milestone just claimed.
	 */
	public void claimMilestone(String questId, String milestoneId, final JoypleGPGResponseListener listener) {
		PendingResult<ClaimMilestoneResult> result = Games.Quests.claim(mGoogleApiClient, questId, milestoneId);
		result.setResultCallback(new ResultCallback<Quests.ClaimMilestoneResult>() {
			@Override
			public void onResult(ClaimMilestoneResult claimMilestoneResult) {
				JSONObject questObject;
				if(claimMilestoneResult != null) {
					int responseCode = claimMilestoneResult.getStatus().getStatusCode();
					if(responseCode == 0) {
						Quest quest = claimMilestoneResult.getQuest();
						Milestone milestone = claimMilestoneResult.getMilestone();
						questObject = convertQuestToJSONObject(responseCode, quest, milestone);
						listener.onResponse(questObject);
					} else {
						// Non-zero statuses are folded into a smaller set: 8001 becomes 6, 8000
						// becomes 5, 6 becomes 4, and anything else becomes 2. For example, 8000
						// yields {"status":5}.
						if(responseCode == 8001)
							responseCode = 6;
						else if(responseCode == 8000)
							responseCode = 5;
						else if(responseCode == 6)
							responseCode = 4;
						else
							responseCode = 2;

						questObject = convertQuestToJSONObject(responseCode, null, null);
						listener.onResponse(questObject);
					}

				} else {
					// A null claim result is reported with the same fallback status 2.
					questObject = convertQuestToJSONObject(2,null,  null);
					listener.onResponse(questObject);
				}
			}
		});


	}

	/**
	 * A null ldId opens the list of all leaderboards, otherwise the single board; nothing happens
	 * when the Games scope flag is clear.
	 */
	public void showLeaderBoardById(Activity activity, String ldId, JoypleGPGStatusListener listener) {

		if (isConnectedGames()) {
			Logger.d(TAG+"Leaderboard !!!");
			mStatusListener = listener;
			if (ldId == null) {
				activity.startActivityForResult(Games.Leaderboards
						.getAllLeaderboardsIntent(mGoogleApiClient),
						REQUEST_CODE_GPGHELPER_LEADERBOARD);
			} else {
				activity.startActivityForResult(Games.Leaderboards
						.getLeaderboardIntent(mGoogleApiClient, ldId),
						REQUEST_CODE_GPGHELPER_LEADERBOARD);
			}
		}
	}

	/**
	 * The score is submitted without waiting for a result, so true only means the call was issued
	 * with the scope flag set; false means the flag was clear.
	 */
	public void submitScore(long score, String leaderBoardId, JoypleGPGStatusListener listener) {
		if (isConnectedGames()) {
			Logger.d(TAG+"Submit Score - leaderBaord = " + leaderBoardId
					+ "Score = " + score);
			Games.Leaderboards.submitScore(mGoogleApiClient, leaderBoardId, score);
			if (listener != null) listener.onResult(true);
		} else {
			if (listener != null) listener.onResult(false);
		}
	}

	/**
	 * Adds APIs for each set bit of clientsToUse; CLIENT_SNAPSHOT adds nothing. It stores the
	 * listener, activity and requested bits and leaves the builder pending, so nothing connects
	 * until connect() is called. For example, CLIENT_GAMES|CLIENT_PLUS (3) adds both APIs and
	 * clears mRequestOnlyPGS.
	 */
	public GoogleApiClient.Builder createApiClientBuilder(Activity activity, int clientsToUse, JoypleGPGSignListener listener) {
		GoogleApiClient.Builder builder = new GoogleApiClient.Builder(activity, this, this);
		Logger.d(TAG+"createApiClientBuilder!!!");
		if ((clientsToUse & CLIENT_GAMES) != 0) {
			Logger.d(TAG+"Game scope");
			builder.addApi(Games.API, Games.GamesOptions.builder().build());
			builder.addScope(Games.SCOPE_GAMES);
		}

		if ((clientsToUse & CLIENT_PLUS) != 0) {
			Logger.d(TAG+"Plus scope");

			builder.addApi(Plus.API);
			// The four scopes are joined with spaces into one Scope string.
			builder.addScope(new Scope(TextUtils.join(" ",
					new String[]{
							"https://www.googleapis.com/auth/plus.login",
							"https://www.googleapis.com/auth/plus.me",
							"profile",
							"https://www.googleapis.com/auth/userinfo.email",
					})));
			mRequestOnlyPGS = false;
		}

		mSignInListener = listener;
		mActivity = activity;
		mRequestedClients = clientsToUse;
		mGoogleApiClientBuilder = builder;

		return builder;
	}

	/**
	 * Reads the persisted flag written by saveScope and signOutEx rather than the in-memory scope
	 * bits.
	 */
	public boolean hasGamesScope() {
		return JoypleSharedPreferenceManager.getAllowedPlayGames(mActivity);
	}

	/**
	 * Requires a client built with the Plus API, that is, one created with CLIENT_PLUS.
	 */
	public String getAccountName() {
		return Plus.AccountApi.getAccountName(mGoogleApiClient);
	}

	/**
	 * Reports whether Plus was among the last requested clients; it does not look at the
	 * connection.
	 */
	public boolean isConnectedPlus() {
		return ((mRequestedClients & CLIENT_PLUS) != 0);
	}

	public boolean isConnected() {
		return isSignIn();
	}

	/**
	 * False while no client has been built.
	 */
	public boolean isConnecting() {
		boolean connecting = false;
		if(mGoogleApiClient != null) {
			connecting = (mGoogleApiClient.isConnecting());
		}
		return connecting;
	}

	/**
	 * Live connection state, independent of the scope bits; signOutEx can clear the Games bit
	 * while the client stays connected.
	 */
	public boolean isSignIn() {
		return ((mGoogleApiClient != null) && (mGoogleApiClient.isConnected()));
	}

	/**
	 * Reflects the Games bit saved by onConnected, not the live client, so it stays true after a
	 * disconnect until signOutEx clears it.
	 */
	public boolean isConnectedGames() {
		return ((mCurrentClientsScope & CLIENT_GAMES) != 0);

	}

	/**
	 * Clears the default Plus account only when the last request was not Games-only.
	 */
	public void expires() {
		if(!mRequestOnlyPGS) {
			Logger.d(TAG+"expires mRequestOnlyPGS :::::::" + mRequestOnlyPGS);
			Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
		}
	}

	public void onActivityResult(Activity activity, int requestCode,
			int responseCode, Intent data) {
		if (responseCode == Activity.RESULT_OK) {

			// Request code 1 comes from onConnectionFailed, which starts a resolution with
			// CLIENT_GAMES, or from AuthClientGoogle's token recovery. A successful resolution
			// reconnects through connect().
			if (requestCode == REQUEST_CODE_GPGHELPER_SIGNIN
					|| requestCode == CLIENT_GAMES) {
				connect();
			} else if(requestCode == REQUEST_CODE_GPGHELPER_QUEST) {
				// The quests screen returns the chosen quest in the "quest" extra, which is
				// converted with status 0.
				Quest quest = data.getParcelableExtra("quest");

				if (mQuestUIResultListener != null) {
					mQuestUIResultListener.onResponse(convertQuestToJSONObject(0,quest, null));
				}
			} else {
				// Leaderboard, achievement and any other request codes land here, including
				// REQUEST_CODE_RECOVER_PLAY_SERVICES.
				if (mStatusListener != null) {
					mStatusListener.onResult(true);
				}
			}

		} else if (responseCode == Activity.RESULT_CANCELED) {

			if (requestCode == REQUEST_CODE_GPGHELPER_SIGNIN
					|| requestCode == CLIENT_GAMES) {
				// Cancelling a sign-in or resolution screen drops the Games flag before the
				// listener hears that the user cancelled.
				signOutEx();
				if (mSignInListener != null)
					mSignInListener
							.onSignInResult(
									false,
									JoypleException
											.getJoypleExceptionTemplate(JoypleExceptionType.USER_LOGIN_CANCELED));

			} else {
				if (mStatusListener != null)
					mStatusListener.onResult(false);
			}
		} else if (responseCode == RESPONSE_CODE_GPGHELPER_LOGOUT) {
			signOutEx();

		} else if (responseCode == RESPONSE_CODE_GPGHELPER_SIGN_FAILED) {
			// Uses the stored mActivity for resources and the toast, not the activity passed in.
			String msg = mActivity.getResources().getString(
					JR.string("joyple_alert_network_status"));
			Toast.makeText(mActivity, msg, Toast.LENGTH_LONG).show();

			if (mSignInListener != null) {
				mSignInListener
						.onSignInResult(
								false,
								JoypleException
										.getJoypleExceptionTemplate(JoypleExceptionType.CONNECTION_ERROR));
			}

		} else {
			// Any other result code goes to both stored listeners, and the quest listener receives
			// the raw code as its status; neither listener is cleared after use.
			if(mQuestUIResultListener !=null) {
				mQuestUIResultListener.onResponse(convertQuestToJSONObject(responseCode, null, null));
			}

			if (mStatusListener != null) {
				mStatusListener.onResult(false);
			}
		}
	}

	/**
	 * Resumes a connect() that stopped for the GET_ACCOUNTS request; that call had already built
	 * mGoogleApiClient. A single granted result connects or resets the client and clears the
	 * builder. Anything else, including an empty result array, reports GOOGLE_ERROR.
	 */
	public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
		if(requestCode == REQUEST_CODE_PERMISSION_GET_ACCOUNT) {
			if(grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Permission Granted
				Logger.d(TAG+"Permitted Get Account!!!");
				isAccountGranted= true;

				if (mGoogleApiClient != null) {
					if (mGoogleApiClient.isConnected()) {
						mGoogleApiClient.clearDefaultAccountAndReconnect();
					} else {
						mGoogleApiClient.connect();
					}
				} else {
					Logger.d(TAG+"mGoogleClient is null");
					if (mSignInListener != null) {
						mSignInListener
								.onSignInResult(
										false,
										JoypleException
												.getJoypleExceptionTemplate(JoypleExceptionType.GOOGLE_ERROR));
					}
				}

				mGoogleApiClientBuilder = null;
			} else {
				Logger.d(TAG+"Permission request was denied.!!!");
				isAccountGranted = false;

				if(mSignInListener != null) {
					mSignInListener
							.onSignInResult(
									false,
									JoypleException
											.getJoypleExceptionTemplate(JoypleExceptionType.GOOGLE_ERROR));
				}
			}
		}
	}

	/**
	 * Receives sign-in, sign-out and connection outcomes; the exception is null on success.
	 */
	public interface JoypleGPGSignListener {
		public void onSignInResult(boolean success, JoypleException exception);
	}

	public interface JoypleGPGStatusListener {
		public void onResult(boolean isSuccess);
	}

	/**
	 * Receives the JSON produced by convertQuestToJSONObject.
	 */
	public interface JoypleGPGResponseListener {
		public void onResponse(JSONObject questJson);
	}

	public interface JoypleGPGPlusInfoListener {
		public void onResultPlusInfo(String uniqueKey);
	}

	/**
	 * Connection Callback Listener
	 */
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		Logger.d(TAG+" GoogleApiClient.OnConnectionFailedListener onConnectionFailed() ");

		// The resolution request code follows mRequestOnlyPGS; onActivityResult treats either
		// value as a sign-in result.
		int reqCode;
		if (mRequestOnlyPGS) {
			reqCode = REQUEST_CODE_GPGHELPER_SIGNIN;
		} else {
			reqCode = CLIENT_GAMES;
		}

		int errorCode = result.getErrorCode();
		Logger.d(TAG+" GoogleApiClient.OnConnectionFailedListener onConnectionFailed() ERROR_CODE:::"+errorCode);
		// 14: connection timed out
		if(errorCode == ConnectionResult.NETWORK_ERROR || errorCode == 14) {
			// Network failures get a toast and CONNECTION_ERROR without trying a resolution.
			String msg = mActivity.getResources().getString(
					JR.string("joyple_alert_network_status"));
			Toast.makeText(mActivity, msg, Toast.LENGTH_LONG).show();

			if (mSignInListener != null) {
				mSignInListener
						.onSignInResult(
								false,
								JoypleException
										.getJoypleExceptionTemplate(JoypleExceptionType.CONNECTION_ERROR));
			}

		} else {
			if (result.hasResolution()) {
				try {
					// The resolution screen's result returns through onActivityResult with
					// reqCode, which calls connect() on RESULT_OK.
					result.startResolutionForResult(mActivity, reqCode);
				} catch (IntentSender.SendIntentException e) {
					Logger.d(TAG+" mConnectionResult.startResolutionForResult exception !!!!!");
					// If the resolution cannot be started, connecting is simply retried.
					if (mGoogleApiClient.isConnected()) {
						mGoogleApiClient.clearDefaultAccountAndReconnect();
					} else {
						mGoogleApiClient.connect();
					}
				}
			} else {
				Toast.makeText(mActivity, "Google Access Failed. hasResolution false.", Toast.LENGTH_LONG).show();
				if (mSignInListener != null) {
					mSignInListener
							.onSignInResult(
									false,
									JoypleException
											.getJoypleExceptionTemplate(JoypleExceptionType.GOOGLE_ERROR));
				}
				Logger.d(TAG+"onConnectionFaield");
			}
		}
	}

	@Override
	public void onConnectionSuspended(int cause) {
		// Reconnects immediately, resetting the account if the client still reports itself
		// connected.
		Logger.d(TAG+" GoogleApiClient.ConnectionCallbacks onConnectionSuspended() ");
		if (mGoogleApiClient.isConnected()) {
			mGoogleApiClient.clearDefaultAccountAndReconnect();
		} else {
			mGoogleApiClient.connect();
		}
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		// The listener is notified before saveScope runs, so isConnectedGames inside
		// onSignInResult still returns the previous scope state.
		if (mSignInListener != null) {
			mSignInListener.onSignInResult(true, null);
		}

		saveScope();
	}

	/**
	 * Private Method
	 */

	/** Permission **/
	private boolean notifyPermission() {
		// Returns true only when GET_ACCOUNTS is already granted. Otherwise both branches make the
		// same request and return false, and the answer comes back through
		// onRequestPermissionsResult.
		boolean isGrantedChoice = false;

		if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
			// Check if we already know whether the permission was requested and denied before and a rationale should be available.
			if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.GET_ACCOUNTS)) {
				// Permission is not granted
				ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.GET_ACCOUNTS}, REQUEST_CODE_PERMISSION_GET_ACCOUNT);
				Logger.d("Show RequestPerission Rationale");
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.GET_ACCOUNTS}, REQUEST_CODE_PERMISSION_GET_ACCOUNT);
			}

		} else {
			isGrantedChoice = true;
		}
		return isGrantedChoice;
	}

	/**
	 * Called from onConnected.
	 */
	private void saveScope() {

		Logger.d(TAG+"Save Scope!!!");

		// Replaces the bits rather than merging them, so a connection that requested only Plus
		// would clear an earlier Games bit.
		mCurrentClientsScope = mRequestedClients;

		boolean signInGames = false;

		if ((mCurrentClientsScope & CLIENT_GAMES) != 0) {
			signInGames = true;
		}

		Logger.d(TAG+"signInGames = " + Boolean.toString(signInGames));
		JoypleSharedPreferenceManager.setAllowedPlayGames(mActivity,
				signInGames);
	}

	/**
	 * Gated on the Games scope flag; progress is read as a percentage.
	 */
	private boolean setAchievementValue(final String achId, final double progress,
						  Map<String, Achievement> achievements) {

		if (isConnectedGames()) {
			Logger.d(TAG+"Achievement id = %s, progress = %f", achId,
					progress);

			Achievement ach = achievements.get(achId);
			// Any progress below 0.000001, including zero and negative values, only reveals the
			// achievement.
			if (progress < 0.000001) {
				Games.Achievements.reveal(mGoogleApiClient, achId);
				return true;
			}

			Logger.d(TAG + "check Step");

			boolean bIncremental = false;
			int curStep = 0;
			int totalStep = 0;

			// An id missing from the loaded map is handled as non-incremental, so it can still be
			// unlocked at 100.
			if (ach == null) {
				Logger.d(TAG +"Unable to locate achievement");
				bIncremental = false;
			} else {
				if (ach.getType() == Achievement.TYPE_INCREMENTAL) {
					bIncremental = true;
					curStep = ach.getCurrentSteps();
					totalStep = ach.getTotalSteps();
				}
			}
			if (bIncremental) {
				// This range check only logs; the value is still divided by 100 below.
				if (progress >= 0.0 && progress <= 1.0) {
					Logger.d(
							TAG + "Progress" + progress
									+ "is less than or equal to 1.");
				}
				// converting the percent to an absolute number of steps
				int targetSteps = (int) ((progress / 100.0) * totalStep);

				// For example, progress 50 with 10 total steps and 3 current gives a target of
				// (int)(0.5*10) = 5 and numSteps 2. A target at or below the current count returns
				// false without a call.
				int numSteps = targetSteps - curStep;

				Logger.d(TAG + "Target steps : " + targetSteps
						+ ", cur steps :" + curStep);
				Logger.d(TAG + "Steps to increment : " + numSteps);

				if (numSteps > 0) {
					Games.Achievements.increment(mGoogleApiClient, achId,
							numSteps);
					return true;
				} else {
					return false;
				}

			} else {
				// Non-incremental achievements unlock only at 100 or more; 99.9, for instance,
				// returns false.
				if (progress >= 100.0) {
					Logger.d(
							TAG + "Progress " + progress
									+ "interpreted as UNLOCK");

					Games.Achievements.unlock(mGoogleApiClient, achId);
					return true;

				} else {
					Logger.d(
							TAG + "Progress " + progress
									+ "not enough to unlock non-incremental achievement");

					return false;
				}
			}
		} else {
			return false;
		}
	}

	/**
	 * A non-zero statusCode yields only {"status": code}. Status 0 needs a non-null quest and
	 * fills the quest fields plus a nested "milestone" object.
	 */
	private JSONObject convertQuestToJSONObject (int statusCode, Quest quest, Milestone newMilestone) {
		JSONObject json = new JSONObject();
		JSONObject milestoneJson = new JSONObject();

		try {
			if (statusCode != 0) {
				json.put("status", statusCode);
			} else {
				json.put("status", 0 );
				json.put("id", quest.getQuestId());
				json.put("name", quest.getName());
				json.put("description", quest.getDescription());
				json.put("bannerurl", quest.getBannerImageUrl());
				json.put("iconurl", quest.getIconImageUrl());
				json.put("starttime", quest.getStartTimestamp());
				json.put("expirationtime", quest.getEndTimestamp());
				json.put("acceptedtime", quest.getAcceptedTimestamp());
				json.put("state", quest.getState());

				// get Milestone info
				 Milestone milestone ;
				// A milestone passed in by claimMilestone takes precedence over the quest's
				// current milestone.
				if(newMilestone != null) {
					milestone = newMilestone;
				} else {
					milestone = quest.getCurrentMilestone();
				}

				milestoneJson.put("id", milestone.getMilestoneId());
				milestoneJson.put("eventid", milestone.getEventId());
				milestoneJson.put("questid", quest.getQuestId());
				milestoneJson.put("currentcount", milestone.getCurrentProgress());
				milestoneJson.put("targetcount", milestone.getTargetProgress());
				// The reward bytes are decoded with the platform default charset.
				String rewardData = new String(milestone.getCompletionRewardData());
				milestoneJson.put("completionrewarddata", rewardData);
				milestoneJson.put("milestonestatus", milestone.getState());

				json.put("milestone",milestoneJson);

			}

		} catch(JSONException e) {
			// A JSONException is only logged, so the caller may receive a partly filled object.
			Logger.d(TAG+"JSONException ="+e.getMessage());
		}

		return json;

	}

}
